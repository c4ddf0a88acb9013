/*
 * Holds where one frame's pixels are stored, with its size and timing. Every field is fixed at
 * construction except scaledDelay.
 */
package app.frames;

import java.io.File;

/**
 * One recorded frame of the gallery: a {@code timestamp_width_height_delay.raw} file in the RAW
 * folder and what its name tells.
 */
public final class Frame {
    /**
     * Set by the capture from its running frame counter.
     */
    public final int index;
    public final File file;
    public final int width;
    public final int height;
    /**
     * Milliseconds since the capture started.
     */
    public final long timestamp;
    /** The recorded delay in milliseconds. */
    public final int delay;
    /** Set on the reversed copies that "append reversed" adds. */
    public final boolean marked;
    /** The delay at the speed set for the range ({@code FrameAdapter.applyScalePercent}); 0 = none. */
    public int scaledDelay;

    public Frame(int index, File file, int width, int height, long timestamp, int delay, boolean marked) {
        this.index = index;
        this.file = file;
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
        this.delay = delay;
        this.marked = marked;
    }
}
