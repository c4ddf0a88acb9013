package app.ui.progress;

import android.view.View;

/** 视图点击代理. */
public final class ViewClickDelegate implements View.OnClickListener {

    public final View view; // 传入的视图

    /**
     * 构建一个视图点击监听器.
     *
     * @param target 对应触发点击行为的视图
     */
    public ViewClickDelegate(View target) {
        view = target;
    }

    /**
     * 将点击事件传递给传入的视图对象.
     *
     * @param v 视图点击事件
     */
    @Override
    public void onClick(View v) {
        // Forwards every click to the stored view, whichever v was clicked; a null target ignores
        // clicks.
        if (view == null) return;
        view.performClick();
    }
}
