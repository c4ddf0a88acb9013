/*
 * Runs one FrameDecoder on its own maximum-priority thread. run() opens the file at path, passes
 * the stream to decode, and calls UiHelper.onDecodeFailed with the listener's activity when decode
 * returns non-zero or throws. notifyWaiters and cancel are meant for other threads. They act only
 * through the decoder's lock and status, which waitAndCheck inside the decoder re-reads after each
 * wake-up.
 */
package app.cache.pixels;

import app.screen.capture.camera.UiHelper;

import com.selmevan.screentogif.AnimationActivity;

import java.io.FileInputStream;

public final class FileDecoderThread extends Thread {
    // 解码器实例
    public final FrameDecoder decoder;
    // 解码失败的回调
    public volatile FrameCallback listener;
    // 文件路径
    public final String path;

    // 工作线程
    @Override
    public final void run() {
        // Stays null when path is null, and decode is then called with null.
        FileInputStream in = null;
        try {
            // 内容流
            if (path != null) {
                in = new FileInputStream(path);
            }
            // 执行解码
            if (0 != decoder.decode(in)) {
                // 解码出错，由监听者做善后处理
                FrameCallback listener = this.listener;
                // The volatile field is read once, so the null check and the cast use the same
                // object.
                if (listener != null) {
                    UiHelper.onDecodeFailed(((AnimationActivity.PlayerListener) listener).activity);
                }
            }
        } catch (Throwable t1) {
            // 回调错误
            FrameCallback listener = this.listener;
            if (listener != null) {
                UiHelper.onDecodeFailed(((AnimationActivity.PlayerListener) listener).activity);
            }
        } finally {
            // 流关闭
            try {
                in.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public FileDecoderThread(FrameCallback l, String p, FrameDecoder d) {
        super("____________________AR____________________" + d.hashCode());
        // 采用最高优先级
        setPriority(Thread.MAX_PRIORITY);
        listener = l;
        path = p;
        decoder = d;
    }

    /**
     * 唤醒暂停中的解码器
     */
    public final void notifyWaiters() {
        if (decoder == null) return;
        synchronized (decoder.lock) {
            decoder.lock.notifyAll();
        }
    }

    /**
     * 取消解码：置错误状态，唤醒暂停中的解码器后其循环即结束
     */
    public final void cancel() {
        if (decoder == null) return;
        // 取消标记
        decoder.status = 1;
        synchronized (decoder.lock) {
            // 唤醒等待中的线程
            decoder.lock.notifyAll();
        }
    }
}
