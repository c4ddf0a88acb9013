/*
 * Robolectric tests, run with native graphics, that write raw frame files, open the gallery on
 * them and drive it through taps, drags, swipes, row menus and the toolbar. Each test builds its
 * frames through GalleryTestSupport and opens the activity. It then alternates actions with idling
 * or polling the main looper, so that image loads and comparisons posted back from other threads
 * get to run. Most steps hold one reference to FrameAdapter.INSTANCE.frames and check it after
 * each edit, because the edits change that same list in place.
 */
package com.selmevan.screentogif;

import static com.selmevan.screentogif.GalleryTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.frames.Frame;
import app.frames.FrameAdapter;
import app.image.loader.ImageLoader;
import app.ui.progress.HistogramDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryJobsTest {
    /**
     * Colours as 24-bit RGB with no alpha, the same form colourOf and colourAt return, so the two
     * compare directly.
     */
    private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;

    /**
     * Null while the view has no drawable, or has one that is not a bitmap such as the histogram,
     * so callers can poll before a load has finished.
     */
    private static Bitmap bitmapOf(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /**
     * Samples the centre pixel and masks off alpha. A 0 means no bitmap yet, which never equals
     * any of the test colours, so waitFor keeps polling until the image arrives.
     */
    private static int colourOf(ImageView view) {
        Bitmap bitmap = bitmapOf(view);
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF;
    }

    /**
     * Down time and event time are both now. The event goes through the list's own dispatch so its
     * item touch handling sees it, and it is recycled afterwards because obtain hands out pooled
     * events.
     */
    private static void touch(RecyclerView list, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * All 16 pixels share one grey value, so one bin holds every count; after draw, the test
     * expects grayPath to span the 256 x 100 bounds exactly.
     */
    @Test
    public void histogramOfOneChannelFillsTheWholeHeight() {
        Bitmap grey = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        grey.eraseColor(0xFF808080);
        HistogramDrawable histogram = new HistogramDrawable(grey, false, false, false, true);
        histogram.setBounds(0, 0, 256, 100);
        histogram.draw(new Canvas(Bitmap.createBitmap(256, 100, Bitmap.Config.ARGB_8888)));
        RectF area = new RectF();
        histogram.grayPath.computeBounds(area, true);
        assertEquals(new RectF(0, 0, 256, 100), area);
    }

    @Test
    public void galleryShowsFramesAndRowsCanBeTappedDraggedAndSwiped() throws Exception {
        // Frames 1000, 1002 and 1003 share the W x H size and remain in timestamp order; only the
        // first file's handle is kept, for the detail checks.
        File first = writeFrame(1000, W, H, "10", RED);
        writeFrame(1001, 80, 60, "10", WHITE); // another size: skipped
        writeFrame(1002, W, H, "00000120", GREEN);
        writeFrame(1003, W, H, "12", BLUE);
        GalleryActivity a = open();

        ArrayList<Frame> frames = FrameAdapter.INSTANCE.frames;
        assertEquals(3, frames.size());
        // a delay field shorter than eight characters is in hundredths, an eight-character one in ms
        assertEquals(100, frames.get(0).delay);
        assertEquals(120, frames.get(1).delay);
        assertEquals(120, frames.get(2).delay);
        // The first frame is selected on open, so the details show its file name, its folder and
        // its 160 x 120 size.
        assertEquals(first.getName(), a.nameText.getText().toString());
        assertEquals(first.getName(), a.toolbar.getTitle().toString());
        assertEquals(first.getParent(), a.pathText.getText().toString());
        assertEquals("160 x 120", a.dimensionText.getText().toString());
        assertFalse(a.sizeText.getText().toString().isEmpty());
        assertFalse(a.dateText.getText().toString().isEmpty());

        // the large image, the row's thumbnail (shrunk to the loader's small size) and the histogram
        ImageView thumb = row(a, 0).findViewById(R.id.qn);
        // The preview, the thumbnail and the histogram load off the main thread, so the test polls
        // until both views show red and the histogram drawable is in place.
        waitFor("images", () -> colourOf(a.previewView) == RED && colourOf(thumb) == RED
                && a.thumbnailView.getDrawable() instanceof HistogramDrawable);
        assertEquals(W, bitmapOf(a.previewView).getWidth());
        Bitmap small = bitmapOf(thumb);
        assertTrue(Math.max(small.getWidth(), small.getHeight()) <= ImageLoader.instance.smallSize);
        // Cross-multiplying checks that the shrunk thumbnail keeps the 4:3 ratio; for example 80 x
        // 60 gives 80 * 120 = 60 * 160 = 9600.
        assertEquals(small.getWidth() * H, small.getHeight() * W);
        HistogramDrawable histogram = (HistogramDrawable) a.thumbnailView.getDrawable();
        // Every one of the 160 * 120 = 19200 pixels is pure red, so all of them fall into red bin
        // 255 and green bin 0.
        assertEquals(W * H, histogram.redCounts[255]);
        assertEquals(W * H, histogram.greenCounts[0]);
        // An unmarked row's label is its position plus one over the count, with a slash; compare
        // the marked row's label later.
        assertEquals("1 / 3", ((TextView) row(a, 0).findViewById(R.id.q)).getText().toString());

        // a tap on another frame selects it
        row(a, 2).performClick();
        waitFor("blue preview", () -> colourOf(a.previewView) == BLUE);
        assertEquals(2, FrameAdapter.INSTANCE.selectedIndex);
        assertTrue(row(a, 2).isSelected());

        // dragging the first row past the second swaps them
        RecyclerView list = a.recyclerView;
        View v0 = row(a, 0);
        float y = v0.getTop() + v0.getHeight() / 2f, x = v0.getLeft() + v0.getWidth() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // The drag is started directly on the row's holder. Six moves then step x by a quarter of
        // a row width each, and the up lands 1.5 widths from the start, past the second row.
        a.itemTouchHelper.startDrag(list.getChildViewHolder(v0));
        for (int step = 1; step <= 6; step++) touch(list, MotionEvent.ACTION_MOVE, x + step * v0.getWidth() / 4f, y);
        touch(list, MotionEvent.ACTION_UP, x + 1.5f * v0.getWidth(), y);
        // Idling lets the drop settle and the adapter's move finish before the list is read.
        idleFor(1000);
        // The red file now sits at index 1 and green (1002) at index 0; the selection is expected
        // at 1, the dragged row's new place.
        Frame red = frames.get(1);
        assertEquals(RED, colourAt(red));
        assertEquals(1002, frames.get(0).timestamp);
        assertEquals(1, FrameAdapter.INSTANCE.selectedIndex);

        // swiping a row down removes it
        View v2 = row(a, 2);
        // Moving straight down by up to twice the list's height swipes the blue row out.
        // assertSame then checks that the same red Frame instance is still at index 1.
        float x2 = v2.getLeft() + v2.getWidth() / 2f, y2 = v2.getTop() + v2.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x2, y2);
        for (int step = 1; step <= 8; step++) touch(list, MotionEvent.ACTION_MOVE, x2, y2 + step * list.getHeight() / 4f);
        touch(list, MotionEvent.ACTION_UP, x2, y2 + 2 * list.getHeight());
        idleFor(2000);
        assertEquals(2, frames.size());
        assertSame(red, frames.get(1));
    }

    /**
     * Reads the first three bytes of the raw file, which are the R, G and B of its first pixel as
     * writeFrame lays them out, and packs them into 0xRRGGBB.
     */
    private static int colourAt(Frame frame) throws Exception {
        byte[] pixel = new byte[3];
        try (FileInputStream in = new FileInputStream(frame.file)) {
            in.read(pixel);
        }
        return (pixel[0] & 0xFF) << 16 | (pixel[1] & 0xFF) << 8 | pixel[2] & 0xFF;
    }

    @Test
    public void frameMenuEditsTheList() throws Exception {
        // Six red frames, then green, blue and white, with timestamps 1000 to 1008.
        writeFrames(RED, RED, RED, RED, RED, RED, GREEN, BLUE, WHITE);
        GalleryActivity a = open();
        ArrayList<Frame> frames = FrameAdapter.INSTANCE.frames;

        // jump to the next frame that differs: the list scrolls to it
        assertTrue(a.layoutManager.findLastVisibleItemPosition() < 6);
        frameMenu(a, 0, R.id.xt);
        assertNotNull(a.pendingDialog);
        // The jump works behind pendingDialog, so the test waits for the dialog to close before
        // checking the scroll.
        waitFor("similarity", () -> !a.pendingDialog.isShowing());
        assertTrue(a.layoutManager.findLastVisibleItemPosition() >= 6);

        frameMenu(a, 1, R.id.ht); // delete before
        assertEquals(8, frames.size());
        // Deleting before index 1 drops only 1000. Deleting after index 6 then drops white (1008),
        // leaving 1001 to 1007.
        assertEquals(1001, frames.get(0).timestamp);
        frameMenu(a, 6, R.id.dt); // delete after: red x5, green, blue
        assertEquals(7, frames.size());
        assertEquals(1007, frames.get(6).timestamp);

        // a range (given end to start) with a speed of 0.50X doubles the delays inside it
        frameMenu(a, 3, R.id.lt);
        // The range is given from row 3, then row 1, and the second choice opens a further popup
        // that pick reads as the latest one.
        frameMenu(a, 1, R.id.yt);
        pick(R.id.ia);
        // Rows 1 to 3 get 100 ms x 2 = 200, while the rows outside the range stay at 0, the value
        // that clear range later leaves everywhere.
        int[] expected = {0, 200, 200, 200, 0, 0, 0};
        for (int i = 0; i < 7; i++) assertEquals(expected[i], frames.get(i).scaledDelay);
        a.recyclerView.scrollToPosition(0);
        idleFor(100);
        // Row 2, inside the range, has the adapter's shared highlightDrawable as its label
        // background, while row 0, outside it, has none.
        assertSame(FrameAdapter.INSTANCE.highlightDrawable, row(a, 2).findViewById(R.id.q).getBackground());
        assertNull(row(a, 0).findViewById(R.id.q).getBackground());
        frameMenu(a, 2, R.id.mt); // clear range
        for (Frame f : frames) assertEquals(0, f.scaledDelay);
        assertEquals(-1, FrameAdapter.INSTANCE.rangeStart);

        // append reversed: copies of frames 5..1, marked, then delete the marked ones
        frameMenu(a, 0, R.id.jt);
        // Seven frames plus five copies gives 12. Index 7 copies index 5, shares its file and
        // takes timestamp 1008, one past the highest, 1007.
        assertEquals(12, frames.size());
        assertSame(frames.get(5).file, frames.get(7).file);
        assertTrue(frames.get(7).marked && !frames.get(6).marked);
        assertEquals(1008, frames.get(7).timestamp);
        a.recyclerView.scrollToPosition(7);
        idleFor(100);
        // A marked row's label uses a backslash where unmarked rows use a slash.
        assertEquals("8 \\ 12", ((TextView) row(a, 7).findViewById(R.id.q)).getText().toString());
        frameMenu(a, 0, R.id.wt);
        assertEquals(7, frames.size());
        for (Frame f : frames) assertFalse(f.marked);

        // the toolbar's reset reloads every frame from the folder, and their images even when a
        // tap had just queued a load
        waitFor("images", () -> ImageLoader.instance.pendingViews.isEmpty());
        row(a, 1).performClick();
        toolbarItem(a, R.id.la);
        assertEquals(9, FrameAdapter.INSTANCE.frames.size());
        waitFor("images after reset", () -> ImageLoader.instance.pendingViews.isEmpty());
    }

    @Test
    public void jumpWithTwoFramesClosesTheLoadingDialog() throws Exception {
        // With only two frames the jump must still close its dialog, and the selection stays at
        // index 0.
        writeFrames(RED, GREEN);
        GalleryActivity a = open();
        frameMenu(a, 0, R.id.xt);
        waitFor("similarity", () -> !a.pendingDialog.isShowing());
        assertEquals(0, FrameAdapter.INSTANCE.selectedIndex);
    }
}
