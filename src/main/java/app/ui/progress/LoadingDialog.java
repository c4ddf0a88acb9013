/*
 * Shows a plain dialog whose look comes from a fixed style resource and whose whole content is one
 * layout.
 */
package app.ui.progress;

import android.app.Dialog;
import android.content.Context;

import com.selmevan.screentogif.R;

/** 加载对话框. */
public final class LoadingDialog extends Dialog {

    /**
     * 加载对话框.
     *
     * @param context 本地化环境
     */
    public LoadingDialog(Context context) {
        super(context, R.style.x);
        setContentView(R.layout.q);
    }
}
