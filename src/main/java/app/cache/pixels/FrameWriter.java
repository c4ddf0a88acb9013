/*
 * Feeds decoded frames into a FrameQueueThread from the decoder's thread. addFrame appends a
 * FrameChunk and wakes the player, then throttles the decoder by sleeping when unplayed frames
 * pile up, and turns off retention once too many pixels have been queued. signalEnd marks the
 * stream complete.
 */
package app.cache.pixels;

public final class FrameWriter {
    // 图片队列
    public final FrameQueueThread queue;

    // 终止标识
    public final void signalEnd() {
        if (queue == null) return;
        // 标记有待播放的帧
        queue.hasWork = true;
        // 标记已写入完毕
        queue.ended = true;
    }

    // 加入帧
    public final void addFrame(int[] pixels, int width, int height, int delay) {
        // 校验
        if (pixels == null || queue == null) return;

        // 封装帧
        FrameChunk fc = new FrameChunk(pixels, width, height, delay);

        // 入队逻辑
        if (!queue.cancelled) {
            // 累计已加入的像素数
            queue.queuedPixels = queue.queuedPixels + pixels.length;
            // 加入队列
            queue.frames.add(fc);

            // 唤醒等待中的播放线程
            if (!queue.hasWork) {
                // hasWork is set before notifying under lock, so the player's re-check under lock
                // cannot miss it.
                queue.hasWork = true;
                synchronized (queue.lock) {
                    queue.lock.notifyAll();
                }
            }
        }

        // 当前队列长度限制逻辑
        FrameQueueThread fqt = queue;
        // 尚未播放的帧数
        int pending = fqt.frames.size() - fqt.index;
        // 积压过多时按剩余帧的延迟休眠
        if (pending > 20 || pending * fc.pixels.length > 7340032) {
            // 剩余帧的总延迟
            int totalDelay = 0;
            // Sums delays from the second-to-last frame down to just past index: with index 5 and
            // 30 frames, slots 28 down to 6. Null slots add nothing.
            for (int i = fqt.frames.size() - 2; i > fqt.index; i--) {
                FrameChunk cache = fqt.frames.get(i);
                if (cache != null) {
                    totalDelay = totalDelay + cache.delay;
                }
            }

            if (totalDelay > 0) {
                try {
                    java.lang.Thread.sleep(totalDelay);
                } catch (Throwable t1) {
                }
            }
        }
        // 保留帧时若缓存过大，则停止保留并释放已播放的帧
        FrameQueueThread fq = queue;
        if (fq.retainFrames && fq.queuedPixels > 7340032) {
            fq.retainFrames = false;
        } else {
            return;
        }
        // Nulls already played frames backwards from index, stopping at the first slot that is
        // already null.
        for (int i = fq.index; i > -1; i--) {
            FrameChunk tmp = fq.frames.set(i, null);
            if (tmp == null) break;
        }
        Runtime.getRuntime().gc();
    }

    public FrameWriter(FrameQueueThread fQueue, boolean isQueueRight) {
        queue = fQueue;
    }
}
