package app.ui.progress;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.camera.AppIntents;

import com.selmevan.screentogif.R;

/** Wrapper为AlertDialog添加布局视图. */
public class InflatedAlertDialog extends AlertDialog {

    public View contentView; // 布局

    /**
     * 构建对话框并新增一个布局.
     * @param context 本地化环境
     * @param theme   主题样式
     * @param layout  控件布局
     * @param overlay 覆盖其它应用
     */
    public InflatedAlertDialog(Context context, int theme, int layout, boolean overlay) {
        super(context, theme);
        Window window; // 对话框窗口
        // Overlay type is applied only when asked for and a window exists; it must be set before
        // the dialog is first shown.
        if (overlay && (window = getWindow()) != null) {
            int type = WindowManager.LayoutParams.TYPE_PHONE;
            // TYPE_PHONE is refused for overlays on platform levels that have
            // TYPE_APPLICATION_OVERLAY, so the newer type is used there.
            if (AppIntents.supportsNotificationChannels()) type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            window.setType(type);
        }
        // A layout id of 0 adds no view and leaves contentView null, so subclasses must check it.
        if (layout > 0) { // 新增布局
            LayoutInflater li; // 布局加载器
            li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (li != null) setView(contentView = li.inflate(layout, null, false));
        }
        setIcon(R.drawable.nb); // 设置图标
        setTitle(AppIntents.buildAppLabel(context, false)); // 设置标题
    }
}
