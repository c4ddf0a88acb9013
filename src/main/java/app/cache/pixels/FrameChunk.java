/*
 * Holds one decoded frame for the playback queue: its pixel array, width, height and delay in
 * milliseconds.
 */
package app.cache.pixels;

public final class FrameChunk {
    // 延迟（毫秒）
    public final int delay;
    // 像素
    public final int[] pixels;
    // 尺寸
    public final int width;
    public final int height;

    public FrameChunk(int[] p, int w, int h, int d) {
        pixels = p;
        width = w;
        height = h;
        delay = d;
    }
}
