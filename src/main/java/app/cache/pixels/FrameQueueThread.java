/*
 * Plays frames on its own thread. FrameWriter appends FrameChunks to the synchronized frames list
 * from the decoder thread and sets hasWork and ended, while run() advances index, hands each frame
 * to processFrame and waits on lock for its delay. Every wait is on lock, so cancel() and
 * addFrame's notifyAll wake it early. Without retainFrames each frame is nulled once taken, and
 * after the last written frame plays the list is cleared and the preview's startDecoding is
 * called.
 */
package app.cache.pixels;

import app.camera.CameraPreview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class FrameQueueThread extends Thread {
    // 线程同步锁（从外部优雅暂停）
    public final Object lock = new Object();
    // 记录解码得到的帧（解码线程与播放线程共用，逐项同步）
    public final List<FrameChunk> frames;
    // 回调
    public final QueueCallback callback;
    // 缓存大小（已加入的像素数）
    public long queuedPixels;
    // 当前播放位置
    public volatile int index;
    // 是否保留已播放的帧
    public volatile boolean retainFrames;
    public volatile boolean paused;
    // 是否有待播放的帧
    public volatile boolean hasWork;
    // 是否已写入完毕
    public volatile boolean ended;
    public volatile boolean cancelled;

    /**
     * 子线程
     */
    @Override
    public final void run() {
        // 安全轮询
        while (true) {
            // 暂停中，或者是初始状态
            if (paused || !hasWork) {
                // Checked before waiting, so a cancelled idle thread clears its frames and exits
                // instead of parking.
                if (cancelled) {
                    clearFrames();
                    return;
                }
                // 等待新的帧或状态变化；持锁后再查一次，刚发生的变化不会错过
                synchronized (lock) {
                    try {
                        if ((paused || !hasWork) && !cancelled) lock.wait();
                    } catch (Throwable t1) {
                    }
                }
            } else {
                if (cancelled) break;
                if (index < 0) {
                    index = 0;
                }
                // 已播完时从头开始
                if (ended && index >= frames.size()) {
                    // Looping playback: once writing has ended and every frame has played, start
                    // again at frame 0.
                    index = 0;
                }

                // 当前的播放位置
                int playIndex;
                // 本轮可播放的帧数
                int frameCount = frames.size();
                // frameCount is read once per pass, so frames appended meanwhile are played on the
                // next outer pass.
                while (true) {
                    playIndex = index;
                    if (playIndex >= frameCount) break;
                    if (cancelled) break;
                    if (paused) break;
                    // 取出对应的帧
                    FrameChunk fc;
                    // Retained frames stay in the list for the next loop. Otherwise set(playIndex,
                    // null) takes the frame and drops the list's reference while keeping every
                    // index stable.
                    if (retainFrames) {
                        // 暂时保留
                        fc = frames.get(playIndex);
                    } else {
                        // 一次性
                        fc = frames.set(playIndex, null);
                    }

                    // 空帧直接跳过
                    if (fc != null) {
                        // 尝试显示
                        long s = System.nanoTime();
                        boolean shown = processFrame(fc, frameCount,
                                index, true);
                        // 计算消耗的时长
                        s = System.nanoTime() - s;
                        if (shown) { // 成功
                            // 控制帧播放速度
                            long waitMs = fc.delay > 0 ? fc.delay :
                                    100L;
                            // Time spent in processFrame is deducted: a 100 ms delay with 30 ms of
                            // processing waits 70 ms, and there is no wait if processing took
                            // longer. A delay of 0 or less falls back to 100 ms.
                            waitMs = waitMs - s / 1000000L;

                            if (waitMs > 0L) {
                                // Waiting on lock instead of sleeping lets cancel() cut the delay
                                // short.
                                synchronized (lock) {
                                    try {
                                        // 等待到时间结束或者提前被通知
                                        lock.wait(waitMs, 0);
                                    } catch (Throwable t1) {
                                    }
                                }
                            }
                        }
                    }
                    // Also advances past null and unshown frames, so a skipped slot never stalls
                    // playback.
                    index++;
                }

                if (cancelled) break;
                // Playback is finished only when writing has ended, frames are not retained and
                // this pass reached the end of the list.
                if (ended && !retainFrames && playIndex >= frames.size() && callback != null) {
                    // 释放帧队列
                    clearFrames();
                    // 回调播放完成

                    boolean retainFrames = this.retainFrames;
                    boolean paused = this.paused;
                    CameraPreview.NoopListener listener = (CameraPreview.NoopListener) callback;
                    if (!retainFrames) {
                        listener.preview.startDecoding(retainFrames, paused);
                    }
                    return;
                }
            }
        }


        // 取消
        clearFrames();
    }

    public FrameQueueThread(QueueCallback callback, boolean retainFrames, boolean paused) {
        super("____________________ARR____________________" + callback.hashCode());
        setPriority(Thread.MAX_PRIORITY);
        // Synchronized because FrameWriter adds entries from the decoder thread while this thread
        // reads and nulls them.
        frames = Collections.synchronizedList(new ArrayList<>(2));

        // 初始化变量
        this.callback = callback;
        index = 0;
        queuedPixels = 0L;
        this.retainFrames = retainFrames;
        this.paused = paused;
        hasWork = false;
        ended = false;
        cancelled = false;
    }

    // 处理一帧，返回是否需要按延迟等待
    public abstract boolean processFrame(FrameChunk fc, int frameCount, int position, boolean reportProgress);

    public final void clearFrames() {
        // 帧占用释放
        frames.clear();
        // 手动触发GC
        Runtime.getRuntime().gc();
    }

    /**
     * The flag is set before notifying, so a woken run() sees it and leaves through clearFrames.
     */
    public final void cancel() {
        // 取消标记
        cancelled = true;
        synchronized (lock) {
            // 唤醒等待中的线程
            lock.notifyAll();
        }
    }

}
