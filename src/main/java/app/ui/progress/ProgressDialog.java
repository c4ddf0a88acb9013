/*
 * Shows a non-cancelable alert dialog with a message line, a progress bar, a percent label and a
 * progress-over-total label, all taken from the layout InflatedAlertDialog inflates. The
 * constructor looks these views up once, and setProgress and setMessage then update them, doing
 * nothing when a view is missing.
 */
package app.ui.progress;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.camera.TextFormat;

import com.selmevan.screentogif.R;

/** 进度对话框. */
public final class ProgressDialog extends InflatedAlertDialog {

    public TextView messageView;  // 消息文本视图
    public TextView percentView;  // 百分比视图
    public TextView detailView;  // 进度详细视图
    public ProgressBar progressBar; // 进度条

    /**
     * 构建进度提示框实例.
     *
     * @param context  本地化环境
     * @param overlay  覆盖其它应用
     */
    public ProgressDialog(Context context, boolean overlay) {
        super(context, 0, R.layout.i, overlay);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // If the parent inflated nothing, every view field stays null and the setters below
        // quietly do nothing.
        if ((contentView == null)) return;
        messageView = contentView.findViewById(R.id.w);
        progressBar = contentView.findViewById(R.id.x);
        percentView = contentView.findViewById(R.id.y);
        detailView = contentView.findViewById(R.id.k);
    }

    /**
     * 设置进度和最大值.
     *
     * @param progress  当前进度
     * @param total  最大进度
     */
    public final void setProgress(int progress, int total) {
        // Out-of-range calls are ignored: progress must lie in 0..total, so a negative total
        // rejects every call.
        if ((0 <= progress) && (progress <= total) &&
            (progressBar != null) &&
            (percentView != null) &&
            (detailView != null)) {
            progressBar.setMax(total);
            progressBar.setProgress(progress);
            // Shows two decimals in the default locale, so 1 of 3 gives "33.33 %". A total of 0
            // can only pass with progress 0 and shows 0.00 instead of dividing by zero.
            percentView.setText(new StringBuilder()
                    .append(String.format("%.2f", Float.valueOf((total == 0 ? 0.0F : progress * 100.0F / total) + 0.0F)))
                    .append(" %"));
            detailView.setText(TextFormat.joinPair(null, progress, total, " / "));
        }
    }

    /**
     * 设置提示信息.
     *
     * @param text  消息文本
     */
    @Override
    public void setMessage(CharSequence text) {
        if (messageView == null) return;
        messageView.setText(text);
    }
}
