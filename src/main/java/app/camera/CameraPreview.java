/*
 * Plays decoded frames onto a surface: startDecoding starts a FrameRenderer thread, then a
 * FileDecoderThread whose decoder feeds frames through a FrameWriter into that renderer. The
 * renderer draws each frame fitted to the size recorded by surfaceChanged and remembers the last
 * reported frame, so a resize can redraw it. Surface destruction pauses both threads; creation
 * resumes them or starts decoding again.
 */
package app.camera;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceHolder;

import app.cache.pixels.FileDecoderThread;
import app.cache.pixels.FilePixelLoader;
import app.cache.pixels.FrameCallback;
import app.cache.pixels.FrameChunk;
import app.cache.pixels.FrameDecoder;
import app.cache.pixels.FrameQueueThread;
import app.cache.pixels.FrameWriter;
import app.cache.pixels.GifDecoder;
import app.cache.pixels.PngDecoder;
import app.cache.pixels.QueueCallback;

public final class CameraPreview implements SurfaceHolder.Callback {
    public FrameCallback source;
    public boolean useGifDecoder;
    public boolean usePngDecoder;
    public boolean useFramesDecoder;

    public CameraPreview(FrameCallback source, String path, int background,
                  boolean useGifDecoder,
                  boolean usePngDecoder,
                  boolean useFramesDecoder) {
        this.source = source;
        this.path = path;
        this.background = background;
        this.frozen = false;
        this.useGifDecoder = useGifDecoder;
        this.usePngDecoder = usePngDecoder;
        this.useFramesDecoder = useFramesDecoder;
    }

    /**
     * Each flag is set before notifyAll so a thread woken from waiting on that lock sees the new
     * value; an absent thread is simply skipped.
     */
    public final void setPaused(boolean paused) {
        if (decodeThread != null) {
            FrameDecoder decoder = decodeThread.decoder;
            if (decoder != null) {
                decoder.paused = paused;
                synchronized (decoder.lock) {
                    decoder.lock.notifyAll();
                }
            }
        }
        if (renderThread != null) {
            renderThread.paused = paused;
            synchronized (renderThread.lock) {
                renderThread.lock.notifyAll();
            }
        }
    }

    public final boolean isPaused() {
        return renderThread != null && renderThread.paused;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // A paused preview resumes unless frozen, in which case it stays paused; with no
            // render thread, or an unpaused one, decoding restarts. Throwables are swallowed here.
            if (isPaused()) {
                if (!frozen) {
                    setPaused(false);
                }
            } else {
                startDecoding(false, false);
            }
        } catch (Throwable t) {
        }
    }

    public final class NoopListener implements QueueCallback {
        public final CameraPreview preview = CameraPreview.this;
    }

    public final void startDecoding(boolean retainFrames, boolean paused) {
        if (decodeThread != null) {
            decodeThread.notifyWaiters();
        }
        if (renderThread != null) {
            renderThread.cancel();
        }
        // The renderer starts before the decoder so frames written by the decoder already have a
        // running consumer.
        renderThread = new FrameRenderer(new NoopListener(), retainFrames, paused);
        renderThread.start();
        FrameWriter frameHandler = new FrameWriter(renderThread, false);
        FrameDecoder frameDecoder = null;
        // Flags are checked in the order GIF, PNG, frames; when none is set the decoder thread
        // receives a null decoder.
        if(useGifDecoder) {
            frameDecoder = new GifDecoder(frameHandler);
        } else if(usePngDecoder) {
            frameDecoder = new PngDecoder(frameHandler);
        } else if(useFramesDecoder) {
            frameDecoder = new FilePixelLoader(frameHandler);
        }
        decodeThread = new FileDecoderThread(source, path, frameDecoder);
        decodeThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Zero sizes are ignored, keeping the last usable dimensions for scaling.
        if (width < 1 || height < 1) {
            return;
        }
        viewWidth = width;
        viewHeight = height;
        if (renderThread != null) {
            // Redraws the remembered frame at the new size; reportProgress false leaves the
            // position counters and currentFrame untouched.
            renderThread.processFrame(currentFrame, -1, -1, false);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            setPaused(true);
        } catch (Throwable t) {
        }
    }

    public FileDecoderThread decodeThread;

    public String path;
    public int background;
    /**
     * When set, surfaceCreated leaves a paused preview paused instead of resuming it.
     */
    public boolean frozen;

    public SurfaceHolder holder;
    public final class FrameRenderer extends FrameQueueThread {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public Canvas canvas;

        public FrameRenderer(QueueCallback listener, boolean retainFrames, boolean paused) {
            super(listener, retainFrames, paused);
        }

        @Override public final boolean processFrame(FrameChunk frame, int frameCount, int position,
                boolean reportProgress) {
            // Returns false without drawing for an empty or missing frame, a missing holder, or
            // when lockCanvas yields null because the surface is not available.
            if (frame == null || frame.width < 1 || frame.height < 1 || holder == null) {
                return false;
            }
            if (reportProgress) {
                // maxPosition keeps the largest frame count seen, and frameNumber is one-based, so
                // position 0 shows as frame 1.
                maxPosition = Math.max(maxPosition, frameCount);
                frameNumber = position + 1;
                currentFrame = frame;
            }
            canvas = holder.lockCanvas();
            if (canvas == null) {
                return false;
            }
            // Fit the frame inside the view, centred on the longer free axis
            float scale;
            // Cross-multiplying compares aspect ratios without dividing: a 1080x1920 view and
            // 640x480 frame give 518400, not above 1228800, so scale is 1.6875, the frame is 810
            // high and shifts down 555.
            if (viewWidth * frame.height > viewHeight * frame.width) {
                scale = viewHeight / frame.height;
                canvas.translate((viewWidth - frame.width * scale) / 2, 0);
            } else {
                scale = viewWidth / frame.width;
                canvas.translate(0, (viewHeight - frame.height * scale) / 2);
            }
            canvas.scale(scale, scale);
            // drawColor fills the whole clip regardless of the transform, painting the bars around
            // the fitted frame.
            canvas.drawColor(background);
            canvas.drawBitmap(frame.pixels, 0, frame.width, 0, 0, frame.width, frame.height, true, paint);
            holder.unlockCanvasAndPost(canvas);
            return true;
        }
    }

    public float viewWidth;
    public float viewHeight;

    public FrameRenderer renderThread;
    public FrameChunk currentFrame;
    public int maxPosition;
    public int frameNumber;
}
