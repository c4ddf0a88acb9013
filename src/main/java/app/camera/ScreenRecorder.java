/*
 * One shared object holds the capture settings and the state that the panel, a CaptureThread and a
 * FrameSink thread all read. createCapture mirrors the screen into an ImageReader. The capture
 * thread polls that reader, crops and subsamples the newest image into RGBA bytes, and adds each
 * frame to frameQueue. The sink thread writes the queued frames one at a time. A null
 * mediaProjection is the shared end signal: release() sets it under the instance lock, the capture
 * loop stops on it, and the sink drains what is left and exits.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.util.Pair;

import app.frames.Frame;
import app.image.task.WorkerThread;
import lib.graphics.bitmap.BitmapUtils;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The capture engine. RecordActivity copies the frame settings in and starts a CaptureThread on a
 * virtual display of the screen; the captured area goes to the sink: an ImageSink writes the frames
 * of a recording, a DelayedRecordTask saves one screenshot, a QuickRecordTask reads one QR code.
 * The panel (RecordOverlay) polls the state and gets message 102 when the capture starts (TRUE)
 * and when it has ended (the sink, or FALSE when cancelled).
 */
public final class ScreenRecorder {
    /**
     * All state lives in public fields of this one instance, shared by the UI code and by the
     * capture and sink threads.
     */
    public static final ScreenRecorder INSTANCE = new ScreenRecorder();

    public MediaProjectionManager projectionManager;
    /** Null when no capture runs: release() clears it. */
    public volatile MediaProjection mediaProjection;
    public ImageReader imageReader;
    public VirtualDisplay virtualDisplay;
    /** The panel's handler, which gets message 102. */
    public Handler handler;
    /** The RAW folder the frames (and screenshots) are written to. */
    public File outputDir;

    /** The screen's density (dpi), and its size in pixels. */
    public int densityDpi;
    public int contentWidth;
    public int contentHeight;
    public int frameX, frameY, frameWidth, frameHeight;
    public int framePerSecond;
    /** At most framePerSecond frames a second are taken when set. */
    public boolean isFrameLimit;
    /** The captured area of the screen: the frame inside its margin. */
    public int captureX, captureY, captureWidth, captureHeight;
    /** The captured area is shrunk by this divisor (at least 1). */
    public float scale = 1.0F;
    /** Set for a recording: the settings' rate and limit apply and large areas are shrunk. */
    public boolean advancedMode;

    /** System.nanoTime() of the last frame taken (0: none yet) and of the capture's start. */
    public long lastFrameTime, startTime;
    /** System.nanoTime() at which the countdown reaches 0; below 1 while no capture runs. */
    public volatile long baseTimestamp;
    /**
     * The countdown's length in ns, shown by the panel until the capture starts: how long a
     * recording may run, or how long a corner task waits before it captures.
     */
    public long timeOffset;

    /** Frames taken by the capture thread (shown by the panel). */
    public volatile int frameCount;
    /** Frames written by the sink, and their files. */
    public volatile int encodedFrames;
    public final List<Frame> frames = Collections.synchronizedList(new ArrayList<Frame>());
    /** Captured frames waiting for the sink; one leaves the queue once the sink has handled it. */
    public final ConcurrentLinkedQueue<Pair<Frame, byte[]>> frameQueue = new ConcurrentLinkedQueue<>();

    public volatile boolean recording;
    /** Set when the last capture was stopped with stopRecording(true). */
    public boolean cancelled;
    public CaptureThread captureThread;
    /** Where the captured frames go. */
    public volatile FrameSink sink;

    public boolean isRecording() {
        return recording;
    }

    /**
     * An ImageReader of the whole screen and a virtual display mirroring the screen into it. The
     * projection's end (onStop) ends the capture.
     */
    public void createCapture() {
        final MediaProjection projection = mediaProjection;
        // With no projection nothing is built, and the capture loop, which needs a projection,
        // ends at once.
        if (projection == null)
            return;
        // The reader has the screen's own pixel size, so captureX and captureY are screen
        // coordinates. Its two buffers let acquireLatestImage skip an older image in favour of the
        // newest.
        imageReader = ImageReader.newInstance(contentWidth, contentHeight, PixelFormat.RGBA_8888, 2);
        // The callback is registered before the display is created, so a stop that comes from
        // outside the app at any point runs release() on the handler's thread.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                release();
            }
        }, handler);
        virtualDisplay = projection.createVirtualDisplay("capture", contentWidth, contentHeight,
                densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(), null, handler);
    }

    /**
     * Ends the capture: the thread stops taking frames, the display, reader and projection are
     * released. Frames already queued are still handled by the sink.
     */
    public synchronized void release() {
        // The projection is read and cleared first. Its null is what stops the capture loop and
        // the sink's drain loop, and holding the lock means no capture() is in the middle of an
        // image while it changes.
        final MediaProjection projection = mediaProjection;
        mediaProjection = null;
        if (captureThread != null)
            captureThread.cancel();
        // release() can run more than once, from the projection's onStop and from the end of the
        // capture thread. A second call finds these fields null, and the catches swallow the
        // NullPointerExceptions that follow.
        try {
            virtualDisplay.release();
        } catch (Throwable ignore) {
        }
        virtualDisplay = null;
        try {
            imageReader.close();
        } catch (Throwable ignore) {
        }
        imageReader = null;
        try {
            projection.stop();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Called once the capture is over and its frames are handled: tells the panel (message 102)
     * with the sink, so it shows the result, or with FALSE when cancelled.
     */
    public void stopRecording(boolean cancelled) {
        // The sink is taken and cleared before anything else, so the message carries the sink that
        // just ended while later reads of this.sink see none.
        final FrameSink sink = this.sink;
        this.sink = null;
        this.cancelled = cancelled;
        // The sink's loop checks this flag, stops, and clears the queue in its finally block, so
        // frames not yet written are dropped.
        if (sink != null && cancelled)
            sink.cancelled = true;
        recording = false;
        advancedMode = false;
        baseTimestamp = 0L;
        final Handler handler = this.handler;
        if (handler != null)
            handler.sendMessageDelayed(handler.obtainMessage(102, cancelled ? Boolean.FALSE : sink), 0L);
    }

    /**
     * Takes the newest screen image, cuts the capture area, shrinks it by scale and queues the
     * RGBA pixels for the sink. A recording (kind 201) takes frames until the countdown ends; a
     * corner task takes one frame when it ends. Then the capture is released.
     */
    public final class CaptureThread extends Thread {
        public volatile boolean cancelled;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            final ScreenRecorder recorder = ScreenRecorder.this;
            final FrameSink sink = recorder.sink;
            // Starting a Thread twice throws IllegalThreadStateException, so only a sink still in
            // state NEW is started here.
            if (sink != null && sink.getState() == State.NEW)
                sink.start();
            recorder.startTime = System.nanoTime();
            // For example, a timeOffset of 10 s puts baseTimestamp 10,000,000,000 ns after
            // startTime. Frame timestamps are measured from startTime.
            recorder.baseTimestamp = recorder.startTime + recorder.timeOffset;
            boolean taken = false;
            while (sink != null && !cancelled && recorder.mediaProjection != null) {
                final long now = System.nanoTime();
                final boolean due = now >= recorder.baseTimestamp;
                // A recording (201) stops once the countdown is due. A corner task stops on the
                // pass after its one frame was taken.
                if (sink.kind == 201 ? due : taken)
                    break;
                // For a recording without the limit, every pass wants a frame. With the limit at
                // 12 fps the gap must reach 1,000,000,000 / 12 = 83,333,333 ns, and a
                // lastFrameTime of 0 skips the check. Math.max keeps a rate of 0 from dividing by
                // zero. A corner task wants a frame only once the countdown is due.
                final boolean wanted = sink.kind == 201 ? !recorder.isFrameLimit || recorder.lastFrameTime == 0L
                        || now - recorder.lastFrameTime >= 1000000000L / Math.max(1, recorder.framePerSecond) : due;
                // After a frame the loop goes round again without sleeping. When no frame is
                // wanted or no image is ready, it sleeps 5 ms, and an interrupt ends the loop.
                if (wanted && capture(now)) {
                    taken = true;
                    continue;
                }
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // When cancelled, release() has already run, since it is what sets the flag. Otherwise
            // this release nulls the projection, which tells the sink that no more frames will
            // come.
            if (!cancelled)
                recorder.release();
        }

        /** Queues the newest image's capture area; false when there is no image. */
        private boolean capture(long now) {
            final ScreenRecorder recorder = ScreenRecorder.this;
            synchronized (recorder) {
                // release() holds the same lock, so nothing is queued after it returns.
                if (cancelled || recorder.mediaProjection == null || recorder.imageReader == null)
                    return false;
                final Image image;
                try {
                    // A reader that can no longer deliver throws; that counts as no image, and the
                    // loop tries again after its sleep.
                    image = recorder.imageReader.acquireLatestImage();
                } catch (RuntimeException e) {
                    return false;
                }
                if (image == null)
                    return false;
                final byte[] pixels;
                final int width, height;
                try {
                    // RGBA_8888 has one plane. Its rows may be padded, so rowStride can exceed
                    // width times pixelStride, and rows are addressed by rowStride.
                    final Image.Plane plane = image.getPlanes()[0];
                    final ByteBuffer buffer = plane.getBuffer();
                    final int pixelStride = plane.getPixelStride();
                    final int rowStride = plane.getRowStride();
                    // The area is kept inside the image, then every scale-th pixel is taken.
                    final int left = Math.max(0, recorder.captureX);
                    final int top = Math.max(0, recorder.captureY);
                    final int right = Math.min(image.getWidth(), recorder.captureX + recorder.captureWidth);
                    final int bottom = Math.min(image.getHeight(), recorder.captureY + recorder.captureHeight);
                    final float scale = Math.max(1.0F, recorder.scale);
                    // A 300 × 200 area at scale 2 gives a 150 × 100 frame built from every second
                    // row and column. The casts round down, so at scale 1.5 a 301-pixel span gives
                    // 200.
                    width = (int) ((right - left) / scale);
                    height = (int) ((bottom - top) / scale);
                    // An area wholly outside the image, or narrower than scale, yields no frame.
                    if (width < 1 || height < 1)
                        return false;
                    pixels = new byte[width * height * 4];
                    // The row buffer reaches only the last pixel's four bytes, not a full stride,
                    // so the bottom row, which may end before its stride does, is read without
                    // running past the buffer. For a 300-pixel span with pixelStride 4 that is 299
                    // × 4 + 4 = 1200 bytes.
                    final byte[] row = new byte[(right - left - 1) * pixelStride + 4];
                    for (int y = 0, i = 0; y < height; y++) {
                        // The source row is top plus the floor of y times scale; at scale 1.5,
                        // output row 3 reads source row top + 4.
                        buffer.position((top + (int) (y * scale)) * rowStride + left * pixelStride);
                        buffer.get(row);
                        for (int x = 0; x < width; x++, i += 4) {
                            System.arraycopy(row, (int) (x * scale) * pixelStride, pixels, i, 4);
                        }
                    }
                } finally {
                    // Closing returns the buffer to the reader; with only two buffers, images left
                    // open would make later acquires fail.
                    image.close();
                }
                // Timestamp: ms since the start; delay: ms since the previous frame (the nominal
                // frame time for the first).
                final int delay = recorder.lastFrameTime == 0L ? 1000 / Math.max(1, recorder.framePerSecond) :
                        (int) ((now - recorder.lastFrameTime) / 1000000L);
                recorder.lastFrameTime = now;
                final long timestamp = (now - recorder.startTime) / 1000000L;
                // The name's fields are separated by '_'. BitmapUtils.decodeFileBitmap reads
                // fields 1 and 2 back as width and height, so those must stay in place.
                final String name = TextFormat.formatPadded((int) timestamp, 8) +
                        '_' + width + '_' + height + '_' + TextFormat.formatPadded(delay, 8) + ".raw";
                // The index is frameCount before the increment below. The file path is fixed now,
                // though the sink writes the file later.
                final Frame frame = new Frame(recorder.frameCount, new File(recorder.outputDir, name),
                        width, height, timestamp, delay, false);
                recorder.frameQueue.add(Pair.create(frame, pixels));
                recorder.frameCount++;
                return true;
            }
        }
    }

    /**
     * Where the captured frames go: a thread that handles the queued frames until the capture has
     * ended and the queue is empty. kind is 201 (recording), 401 (screenshot) or 301 (QR code); a
     * sink that got no frame ends cancelled, one that fails ends failed (result: the error) and
     * ends the capture.
     */
    public abstract class FrameSink extends WorkerThread {
        /**
         * Chooses the loop rule in CaptureThread.run: 201 runs until the countdown is due, and any
         * other kind takes one frame.
         */
        public final int kind;
        /**
         * Read by the panel after message 102. Set by the subclasses on success and by run() on
         * failure.
         */
        public volatile Object result;

        FrameSink(int kind) {
            this.kind = kind;
        }

        /**
         * Called on the sink's thread, in queue order; an exception from it fails the sink.
         */
        abstract void write(Frame frame, byte[] pixels) throws Exception;

        @Override
        public final void run() {
            // True once write() has returned normally at least once; a sink that ends without that
            // is marked cancelled.
            boolean handled = false;
            try {
                while (!cancelled) {
                    // Read before the queue: once the capture is released, nothing more is queued.
                    final boolean ended = mediaProjection == null;
                    final Pair<Frame, byte[]> next = frameQueue.peek();
                    if (next == null) {
                        if (ended)
                            break;
                        Thread.sleep(5L);
                        continue;
                    }
                    // The frame leaves the queue only after write() returns, so a failing write
                    // leaves it queued until the finally block clears it.
                    write(next.first, next.second);
                    handled = true;
                    frameQueue.poll();
                }
            } catch (Throwable t) {
                // Any Throwable lands here, including an InterruptedException from the sleep.
                // release() then stops the capture thread, so no more frames are queued.
                failed = true;
                result = t;
                release();
            } finally {
                // A screenshot task cancelled before its countdown is due gets no frame and ends
                // cancelled. A QR sink that set failed in write() keeps that state. In both cases
                // the queue is cleared, so its frames never reach the next sink.
                if (!handled && !failed)
                    cancelled = true;
                if (failed || cancelled)
                    frameQueue.clear();
            }
        }
    }

    /** A recording: each frame becomes outputDir/timestamp_width_height_delay.raw, RGBA bytes. */
    public final class ImageSink extends FrameSink {
        public ImageSink() {
            super(201);
        }

        @Override
        void write(Frame frame, byte[] pixels) throws Exception {
            // Only the pixel bytes are written, with no header; the file name carries the size.
            try (FileOutputStream out = new FileOutputStream(frame.file)) {
                out.write(pixels);
            }
            // A frame enters the list only after its file is written and closed, so frames and
            // encodedFrames count finished files only.
            frames.add(frame);
            encodedFrames++;
        }
    }

    /** The screenshot: the captured area as a PNG in outputDir; result is its file. */
    public final class DelayedRecordTask extends FrameSink {
        public DelayedRecordTask() {
            super(401);
        }

        @Override
        void write(Frame frame, byte[] pixels) throws Exception {
            final Bitmap bitmap = BitmapUtils.rgbaBitmap(pixels, frame.width, frame.height);
            // The name comes from the wall clock at write time, not from the frame's capture
            // timestamp.
            final File file = new File(outputDir,
                    TextFormat.formatDateTime(System.currentTimeMillis(), '_', '_', '_') + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument has no effect. A false return becomes
                // an IOException, which fails the sink with that exception as its result.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                    throw new IOException(file.getPath());
            } finally {
                bitmap.recycle();
            }
            result = file;
        }
    }

    /** The QR scan: the captured area decoded as a QR code; result is its text, none: failed. */
    public final class QuickRecordTask extends FrameSink {
        public QuickRecordTask() {
            super(301);
        }

        @Override
        void write(Frame frame, byte[] pixels) {
            try {
                // The capture thread queues one frame for this kind, so there is a single decode
                // attempt. A ReaderException sets failed and leaves result null.
                result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new DownsampledLuminanceSource(frame.width, frame.height, pixels)))).getText();
            } catch (ReaderException e) {
                failed = true;
            }
        }
    }
}
