/*
 * Shared helpers for the Robolectric gallery and player tests. They write frame files in the
 * recorder's raw layout, start GalleryActivity, run the main looper, find rows, pick popup or
 * toolbar items, and decode encoded files back into frame chunks. Work posted to the main looper
 * runs only when the test idles it, so every action is followed by idle, idleFor or waitFor before
 * its result is checked.
 */
package com.selmevan.screentogif;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import app.cache.pixels.FrameChunk;
import app.cache.pixels.FrameDecoder;
import app.cache.pixels.FrameQueueThread;
import app.cache.pixels.FrameWriter;
import app.cache.pixels.GifDecoder;
import app.cache.pixels.PngDecoder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Frames written as the recorder writes them, the gallery opened on them, and its menus used. */
final class GalleryTestSupport {
    static final int W = 160, H = 120;

    /** {@code RAW/<timestamp>_<width>_<height>_<delay>.raw}: R, G, B, A bytes, one colour. */
    static File writeFrame(long timestamp, int width, int height, String delay, int rgb) throws Exception {
        // The name carries the timestamp, size and delay, so the file itself holds only pixels:
        // width * height * 4 bytes, for example 160 * 120 * 4 = 76800.
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("RAW");
        File file = new File(dir, timestamp + "_" + width + "_" + height + "_" + delay + ".raw");
        byte[] bytes = new byte[width * height * 4];
        for (int i = 0; i < bytes.length; i += 4) {
            // The cast keeps the low byte of each shift, so 0x00FF00 gives R 0x00, G 0xFF, B 0x00,
            // and alpha is always opaque.
            bytes[i] = (byte) (rgb >> 16);
            bytes[i + 1] = (byte) (rgb >> 8);
            bytes[i + 2] = (byte) rgb;
            bytes[i + 3] = (byte) 0xFF;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    static void writeFrames(int... colours) throws Exception {
        // Timestamps rise by one from 1000, and every frame is W x H with delay field "10", which
        // is 100 ms.
        for (int i = 0; i < colours.length; i++) writeFrame(1000 + i, W, H, "10", colours[i]);
    }

    static GalleryActivity open() {
        // setup() runs the activity through create, start and resume; the idle then runs whatever
        // those steps posted.
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms of real time for up to 10 s, idling the looper on each pass, because
        // background threads post their results there and those run only when the looper is idled.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what);
    }

    static View row(GalleryActivity activity, int position) {
        // Returns null when the position has no bound holder, for example when it is scrolled off,
        // which is why frameMenu scrolls first.
        RecyclerView.ViewHolder holder = activity.recyclerView.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** Long-presses a row and picks an item of its menu, which must be enabled. */
    static void frameMenu(GalleryActivity activity, int position, int itemId) {
        // The scroll and a 100 ms idle lay the row out so that row() finds it before the
        // long-press.
        activity.recyclerView.scrollToPosition(position);
        idleFor(100);
        row(activity, position).performLongClick();
        pick(itemId);
    }

    static void pick(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        // The listener is called directly rather than through a click, so the item's enabled state
        // is asserted here.
        assertTrue(item.getTitle() + " enabled", item.isEnabled());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        idle();
    }

    static void toolbarItem(GalleryActivity activity, int itemId) {
        // Visibility is asserted because performIdentifierAction runs the item without regard to
        // whether it is shown.
        assertTrue(activity.toolbar.getMenu().findItem(itemId).isVisible());
        activity.toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** The file decoded by the player's own decoder: each frame's ARGB pixels, size and delay. */
    static List<FrameChunk> decode(File file) throws Exception {
        // processFrame is overridden only to return false; the chunks are read from queue.frames
        // once decoding has returned.
        FrameQueueThread queue = new FrameQueueThread(new app.cache.pixels.QueueCallback() {
        }, true, true) {
            @Override
            public boolean processFrame(FrameChunk fc, int frameCount, int position, boolean reportProgress) {
                return false;
            }
        };
        FrameWriter writer = new FrameWriter(queue, true);
        // A .gif name picks the GIF decoder and any other name the PNG decoder, both writing
        // through the same FrameWriter.
        FrameDecoder decoder = file.getName().endsWith(".gif") ? new GifDecoder(writer) : new PngDecoder(writer);
        try (InputStream in = new FileInputStream(file)) {
            decoder.decode(in);
        }
        assertTrue("decoded " + file, decoder.status == 0);
        return queue.frames;
    }
}
