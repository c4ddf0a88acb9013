/*
 * Base for stream decoders. Subclasses implement decode and push frames to sink, while status,
 * paused and lock are shared with the threads that pause, resume and cancel them through
 * waitAndCheck.
 */
package app.cache.pixels;

import java.io.IOException;
import java.io.InputStream;

public abstract class FrameDecoder {
    // 解码状态（0 表示正常）
    public volatile int status;
    // 是否暂停解码
    public volatile boolean paused;
    // 同步锁
    public final Object lock;
    // 帧输出
    public final FrameWriter sink;

    public FrameDecoder(FrameWriter sink) {
        lock = new Object();
        this.sink = sink;
        // 状态初始归零
        status = 0;
        paused = false;
    }

    public abstract int decode(InputStream in) throws IOException;

    // 慢速流的一次 read 可能只给出一部分：反复读取，直到读满 length 字节或流结束，返回读到的字节数
    public static int readFully(InputStream in, byte[] buffer, int length) throws IOException {
        int count = 0;
        // A short count means the stream ended first, and GifDecoder treats that as truncated
        // data.
        for (int n; count < length && (n = in.read(buffer, count, length - count)) > 0; ) {
            count += n;
        }
        return count;
    }

    // 暂停时等待唤醒，返回状态是否正常
    public final boolean waitAndCheck() {
        // When not paused no lock is taken, so the normal path costs one volatile read.
        if (paused) {
            synchronized (lock) {
                try {
                    // 存在线程的暂停；持锁后再查一次，刚到的恢复或取消不会错过
                    if (paused && status == 0) lock.wait();
                } catch (Throwable ignored) {
                }
            }
        }
        // 重新激活之际，进行状态验证
        return status == 0;

    }
}
