/*
 * Robolectric test, with native graphics, of the animation player. It encodes three gallery frames
 * to GIF and APNG, plays each in AnimationActivity, and also plays the gallery's frames through
 * the preview item. The SurfaceView shadow gives the activity a shared BitmapHolder that records
 * every post from the render thread: the frame shown, sampled pixels and when drawing began. play
 * checks order, size, colour, delay, pausing and a silent shutdown. A second test cuts the files
 * short and expects a failure toast, a finishing activity and a cleared static player.
 */
package com.selmevan.screentogif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.cache.pixels.FrameChunk;
import app.cache.pixels.FrameQueueThread;
import app.camera.CameraPreview;
import app.frames.FrameAdapter;
import app.image.palette.PaletteWriter;
import app.image.palette.png.PngWriter;
import app.image.task.PaletteBuildTask;
import image.gif.encoder.GifEncoder;
import image.gif.encoder.Placeholder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The player plays the encoders' GIF and APNG and the gallery's frames on its surface. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayTest.BitmapSurfaceView.class)
public class PlayTest {
    /**
     * Tiny 8 x 6 frames on an 80 x 80 surface. Fitting the width gives 80 x 60, which leaves 10 px
     * bands above and below, so a sample at y = 2 sees the background.
     */
    static final int W = 8, H = 6, VIEW = 80;
    static final int[] COLOURS = {0xFF0000, 0x00FF00, 0x0000FF};
    /**
     * Fields in hundredths: "12" gives 120 ms, "25" gives 250 ms and "8" gives 80 ms, which are
     * the values in DELAYS.
     */
    static final String[] DELAY_FIELDS = {"12", "25", "8"};
    static final int[] DELAYS = {120, 250, 80};

    /** The host's part: a surface that draws into a bitmap and keeps what each post showed. */
    static final class BitmapHolder implements SurfaceHolder {
        /**
         * Filled by the activity through addCallback; start then replays surface creation on each
         * callback.
         */
        final List<Callback> callbacks = new ArrayList<>();
        final Bitmap bitmap = Bitmap.createBitmap(VIEW, VIEW, Bitmap.Config.ARGB_8888);
        /** Posts of the player's renderer thread: frame number, chunk, centre and top-edge colour, time. */
        final List<Object[]> posts = new ArrayList<>();

        @Override public void addCallback(Callback callback) { callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) {}
        @Override public void setFixedSize(int width, int height) {}
        @Override public void setSizeFromLayout() {}
        @Override public void setFormat(int format) {}
        @Override public void setKeepScreenOn(boolean screenOn) {}
        /** When the renderer began drawing: it counts each frame's delay from there. */
        final ThreadLocal<Long> lockedAt = new ThreadLocal<>();

        @Override public Canvas lockCanvas() {
            // Kept per thread, so each post pairs with the lock taken on the same thread.
            lockedAt.set(System.nanoTime());
            return new Canvas(bitmap);
        }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, VIEW, VIEW); }
        @Override public Surface getSurface() { return null; }

        /**
         * Only posts from a FrameQueueThread while a player exists are recorded. posts is locked
         * because the render thread adds to it while the test thread reads.
         */
        @Override public void unlockCanvasAndPost(Canvas canvas) {
            CameraPreview player = AnimationActivity.player;
            if (!(Thread.currentThread() instanceof FrameQueueThread) || player == null) return;
            synchronized (posts) {
                posts.add(new Object[]{player.frameNumber, player.currentFrame, bitmap.getPixel(VIEW / 2, VIEW / 2),
                        bitmap.getPixel(VIEW / 2, 2), lockedAt.get()});
            }
        }

        int count() {
            synchronized (posts) {
                return posts.size();
            }
        }
    }

    /**
     * Static because the shadow cannot reach the test instance; start replaces it before each
     * activity is built.
     */
    static BitmapHolder holder;

    @Implements(SurfaceView.class)
    public static class BitmapSurfaceView extends ShadowSurfaceView {
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    private ActivityController<AnimationActivity> controller;

    @After
    public void tearDown() {
        // Calling finish first makes isFinishing true during the lifecycle calls that follow.
        if (controller != null) {
            controller.get().finish();
            controller.pause().stop().destroy();
        }
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Allows 15 s of real time, advancing the looper's clock by 20 ms on each pass so that its
        // delayed posts run.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what);
    }

    /** The frames as the recorder writes them: RAW/timestamp_width_height_delay.raw, RGBA bytes. */
    static void writeFrames() throws Exception {
        for (int i = 0; i < COLOURS.length; i++) GalleryTestSupport.writeFrame(1000 + i, W, H, DELAY_FIELDS[i], COLOURS[i]);
    }

    /** Encodes the gallery's frames the way its encode items do. */
    static File encode(String name, PaletteWriter writer, int colorLimit) {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        // Runs the task on the test thread, over the adapter's current frames, and returns once
        // the file is written.
        PaletteBuildTask task = new PaletteBuildTask(FrameAdapter.INSTANCE.frames, file, writer, colorLimit, W, H);
        task.run();
        assertTrue(file.length() > 0);
        return file;
    }

    /** Starts the player on the gallery's intent and plays the host's surface callbacks. */
    AnimationActivity start(Intent intent) {
        // A fresh holder per start, so posts from an earlier player are not counted.
        holder = new BitmapHolder();
        controller = Robolectric.buildActivity(AnimationActivity.class, intent).setup();
        // The callbacks are copied before iterating, then each gets surfaceCreated followed by
        // surfaceChanged at 80 x 80.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.callbacks)) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, VIEW, VIEW);
        }
        return controller.get();
    }

    /** Plays until each frame showed twice: in order, with its size, colour and delay; then pauses and leaves. */
    void play(Intent intent, int[] delays) throws Exception {
        AnimationActivity activity = start(intent);
        Set<String> counters = new HashSet<>();
        waitFor("frames drawn", () -> {
            // Every counter text seen is collected, so 1/3, 2/3 and 3/3 must all have shown, and
            // more than five posts are needed before the check passes.
            counters.add(activity.currentFrameView.getText() + "/" + activity.frameCountView.getText());
            return holder.count() > 5 && counters.containsAll(List.of("1/3", "2/3", "3/3"));
        });
        List<Object[]> posts;
        synchronized (holder.posts) {
            posts = new ArrayList<>(holder.posts);
        }
        // Each post is compared with the one before it. frameNumber is 1-based, so after frame 3
        // the expected index is 3 % 3 = 0, which is frame 1 again.
        for (int i = 1; i < posts.size(); i++) {
            Object[] post = posts.get(i);
            int index = (Integer) post[0] - 1;
            FrameChunk chunk = (FrameChunk) post[1];
            assertEquals(((Integer) posts.get(i - 1)[0]) % 3, index);
            assertEquals(W + "x" + H + " " + delays[index], chunk.width + "x" + chunk.height + " " + chunk.delay);
            assertEquals(0xFF000000 | COLOURS[index], post[2]);
            // the frame fills the width and is centred: the band above it shows the background
            assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.k), post[3]);
            // Lock times are in nanoseconds and divided by 1000000 to get milliseconds. Half the
            // delay is the floor, for example at least 60 ms after a 120 ms frame, to allow for
            // timer slack.
            long waited = ((Long) post[4] - (Long) posts.get(i - 1)[4]) / 1000000;
            int before = (Integer) posts.get(i - 1)[0] - 1;
            assertTrue("waited " + waited + " after frame " + before, waited >= delays[before] / 2);
        }
        // Checked only for intents that carry STATUS_ANIMATION_PATH.
        if (intent.hasExtra("STATUS_ANIMATION_PATH")) assertEquals(W + " x " + H, activity.dimensionsView.getText().toString());

        // pause: no more frames, the counters stand still and the play mark shows
        activity.playIcon.performClick();
        // The real-time sleeps let the render thread stop. The post count and counter are sampled,
        // then compared again after 600 ms more.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        int drawn = holder.count();
        CharSequence shown = activity.currentFrameView.getText();
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        assertEquals(drawn, holder.count());
        assertEquals(shown, activity.currentFrameView.getText());
        assertTrue(activity.playIcon.getDrawable() != null);

        // leaving ends the player's threads quietly
        Thread[] threads = {AnimationActivity.player.decodeThread, AnimationActivity.player.renderThread};
        tearDown();
        controller = null;
        for (Thread thread : threads) {
            thread.join(5000);
            assertTrue(!thread.isAlive());
        }
        shadowOf(Looper.getMainLooper()).idle();
        // No toast means the shutdown was not reported as a failure.
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void playsGifApngAndGalleryFrames() throws Exception {
        writeFrames();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, FrameAdapter.INSTANCE.frames.size());

        File gif = encode("a.gif", new GifEncoder(W, H, 0, new Placeholder()), 256);
        gallery.openAnimation(gif, "image/gif");
        play(shadowOf(gallery).getNextStartedActivity(), DELAYS);

        File png = encode("a.png", new PngWriter(W, H, 3, 0, 4, true), -1);
        gallery.openAnimation(png, "image/png");
        play(shadowOf(gallery).getNextStartedActivity(), DELAYS);

        // the preview item plays the gallery's frames, a speed set on a range included
        FrameAdapter adapter = FrameAdapter.INSTANCE;
        // A range of frame 1 alone at 50 %: its 250 ms becomes 500 ms, while the other frames keep
        // their delays.
        adapter.rangeStart = 1;
        adapter.rangeEnd = 1;
        adapter.applyScalePercent(50);
        // The item is run directly, and the intent it starts must target AnimationActivity.
        gallery.toolbar.getMenu().performIdentifierAction(R.id.ca, 0);
        Intent preview = shadowOf(gallery).getNextStartedActivity();
        assertEquals(AnimationActivity.class.getName(), preview.getComponent().getClassName());
        play(preview, new int[]{120, 500, 80});
    }

    @Test
    public void truncatedFileIsReportedAndEndsThePlayer() throws Exception {
        writeFrames();
        Robolectric.buildActivity(GalleryActivity.class).setup();
        File[] files = {encode("t.gif", new GifEncoder(W, H, 0, new Placeholder()), 256),
                encode("t.png", new PngWriter(W, H, 3, 0, 4, true), -1)};
        for (File file : files) {
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                // The GIF is cut to half its length and the PNG to 80 bytes, so both files end
                // before their frames do.
                raf.setLength(file.getName().endsWith(".gif") ? raf.length() / 2 : 80);
            }
            AnimationActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), AnimationActivity.class)
                    .putExtra("STATUS_ANIMATION_PATH", file.getPath())
                    .putExtra("STATUS_ANIMATION_MIME", file.getName().endsWith(".gif") ? "image/gif" : "image/png"));
            // The player finishes the activity on failure, so the test polls isFinishing.
            waitFor("failure reported", activity::isFinishing);
            assertEquals(activity.getString(R.string.play_failed), ShadowToast.getTextOfLatestToast());
            controller.pause().stop().destroy();
            controller = null;
            // After destroy the static player must be null, and the toast is reset so the next
            // file's check cannot see this one's toast.
            assertEquals(null, AnimationActivity.player);
            ShadowToast.reset();
        }
    }
}
