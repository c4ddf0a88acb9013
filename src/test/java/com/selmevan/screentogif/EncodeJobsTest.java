/*
 * Robolectric tests with native graphics that check the gallery's encode jobs end to end. They
 * write raw frames, start GIF or APNG encoding from the toolbar, join the PaletteBuildTask thread,
 * and decode the output to check colours and delays. Other tests check permission handling,
 * cancellation and a failed frame read. The last tests run PaletteBuildTask directly on the test
 * thread with a GifEncoder or PngWriter, to check frame merging, palette reduction, small colour
 * tables and tiny deflate streams.
 */
package com.selmevan.screentogif;

import static com.selmevan.screentogif.GalleryTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.TextView;

import app.cache.pixels.FrameChunk;
import app.frames.Frame;
import app.frames.FrameAdapter;
import app.image.loader.ImageLoader;
import app.image.palette.PaletteWriter;
import app.image.palette.png.PngWriter;
import app.image.task.PaletteBuildTask;
import app.ui.progress.ProgressDialog;
import image.gif.encoder.GifEncoder;
import image.gif.encoder.Placeholder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EncodeJobsTest {
    /**
     * Plain RGB without alpha, compared with decoded pixels masked by 0xFFFFFF.
     */
    private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;
    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Grants storage access up front, so the encode starts without a permission request.
     */
    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    private static File finishEncoding(GalleryActivity a) throws Exception {
        // Read before the join, since the static field names the running encoder.
        PaletteBuildTask task = GalleryActivity.encodeThread;
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The 20 s bound makes a stuck encoder fail the assertions below instead of hanging the
        // run.
        task.join(20000);
        // Runs the UI work posted by the finished task, after which progressDialog must be null.
        idle();
        assertNull(a.progressDialog);
        return a.outputFile;
    }

    /** The player is opened on the file, and the "open output" item opens it again. */
    private static void assertPlayerOpened(GalleryActivity a, File out, String mime) {
        // The first pass checks the intent sent when encoding ends, then taps the open-output
        // item; the second pass checks the intent that tap sent.
        for (int i = 0; i < 2; i++) {
            Intent intent = shadowOf(a).getNextStartedActivity();
            assertEquals(AnimationActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(out.getPath(), intent.getStringExtra("STATUS_ANIMATION_PATH"));
            assertEquals(mime, intent.getStringExtra("STATUS_ANIMATION_MIME"));
            if (i == 0) toolbarItem(a, R.id.ma);
        }
    }

    private static void assertFrames(List<FrameChunk> frames, int[] colours, int[] delays) {
        assertEquals(colours.length, frames.size());
        for (int i = 0; i < colours.length; i++) {
            FrameChunk f = frames.get(i);
            assertEquals(W, f.width);
            assertEquals(H, f.height);
            // Samples the pixel near the middle and the last pixel of each frame.
            assertEquals(colours[i], f.pixels[W * H / 2 + W / 2] & 0xFFFFFF);
            assertEquals(colours[i], f.pixels[W * H - 1] & 0xFFFFFF);
            assertEquals(delays[i], f.delay);
        }
    }

    @Test
    public void encodeGifAfterStoragePermissionWithSpeedInDelays() throws Exception {
        writeFrames(RED, GREEN, BLUE);
        GalleryActivity a = open();
        frameMenu(a, 1, R.id.lt);
        frameMenu(a, 2, R.id.yt);
        // Speed 2.00X halves the 100 ms delays of frames 2 and 3 to 50.
        pick(R.id.za); // 2.00X on frames 2 and 3

        toolbarItem(a, R.id.va);
        // With no permission yet, the job asks with request code 101 and shows no progress dialog.
        assertEquals(101, shadowOf(a).getLastRequestedPermission().requestCode);
        assertNull(a.progressDialog);
        grant();
        // Delivers a granted result as if the user had accepted, which starts the encode.
        a.onRequestPermissionsResult(101, STORAGE,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idleFor(20);
        File out = finishEncoding(a);
        // The GIF lands in the public Pictures folder.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), out.getParentFile());
        assertTrue(out.getName().endsWith(".gif"));
        assertPlayerOpened(a, out, "image/gif");
        assertFrames(decode(out), new int[] {RED, GREEN, BLUE}, new int[] {100, 50, 50});
    }

    @Test
    public void encodeApng() throws Exception {
        grant();
        writeFrames(RED, GREEN, BLUE);
        GalleryActivity a = open();
        toolbarItem(a, R.id.ya);
        File out = finishEncoding(a);
        assertTrue(out.getName().endsWith(".png"));
        assertPlayerOpened(a, out, "image/png");
        assertFrames(decode(out), new int[] {RED, GREEN, BLUE}, new int[] {100, 100, 100});
        // A plain PNG decoder sees only the default image, and it must be the first, red, frame.
        Bitmap still = BitmapFactory.decodeStream(new FileInputStream(out));
        assertEquals(W, still.getWidth());
        assertEquals(RED, still.getPixel(3, 3) & 0xFFFFFF);
    }

    @Test
    public void cancelledEncodeLeavesNoFile() throws Exception {
        grant();
        writeFrames(RED, GREEN, BLUE);
        GalleryActivity a = open();
        // holds the encoder before its second frame until the cancel button has been pressed
        CountDownLatch gate = new CountDownLatch(1);
        // The list blocks reads past index 0 only on the encoder's thread, so UI reads of the same
        // list go through.
        FrameAdapter.INSTANCE.frames = new ArrayList<Frame>(FrameAdapter.INSTANCE.frames) {
            @Override
            public Frame get(int index) {
                if (index > 0 && Thread.currentThread() instanceof PaletteBuildTask) {
                    try {
                        gate.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                return super.get(index);
            }
        };
        toolbarItem(a, R.id.va);
        PaletteBuildTask task = GalleryActivity.encodeThread;
        TextView count = a.progressDialog.findViewById(R.id.k);
        // "1 / 3" shows once the first frame is done and the encoder is held before the second.
        waitFor("progress 1 / 3", () -> "1 / 3".equals(String.valueOf(count.getText())));
        File out = a.outputFile;
        assertTrue(out.isFile());
        // The cancel button is pressed while the encoder is held, and the gate opens only after
        // that.
        a.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        gate.countDown();
        task.join(20000);
        idle();
        // A cancelled job leaves no file, starts no player and keeps the open-output item hidden.
        assertFalse(out.exists());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.toolbar.getMenu().findItem(R.id.ma).isVisible());
    }

    @Test
    public void unreadableFrameShowsErrorToastLeavesNoFileAndHidesOutputItem() throws Exception {
        grant();
        writeFrames(RED, GREEN, BLUE);
        GalleryActivity a = open();
        toolbarItem(a, R.id.ya);
        // A first, successful encode leaves a file that the failing one must not remove.
        File earlier = finishEncoding(a);
        shadowOf(a).getNextStartedActivity();
        // Waits until no thumbnail load is pending, so none is reading the file deleted next.
        waitFor("thumbnails", () -> ImageLoader.instance.pendingViews.isEmpty());
        assertTrue(FrameAdapter.INSTANCE.frames.get(1).file.delete());
        toolbarItem(a, R.id.va);
        finishEncoding(a);
        assertNull(a.outputFile);
        // Pictures holds only the earlier file, so the failed job's output is gone.
        assertArrayEquals(new String[] {earlier.getName()},
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.yb)));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.toolbar.getMenu().findItem(R.id.ma).isVisible());
    }

    private static File encode(PaletteWriter writer, int colours, ArrayList<Frame> frames, int w, int h) throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out" + colours);
        // run() rather than start(), so the job completes on the test thread before encode
        // returns.
        new PaletteBuildTask(frames, out, writer, colours, w, h).run();
        return out;
    }

    @Test
    public void apngOfRepeatedFramesCountsOnlyTheFramesWritten() throws Exception {
        File red = writeFrame(1, W, H, "10", RED), green = writeFrame(2, W, H, "10", GREEN);
        ArrayList<Frame> frames = new ArrayList<>();
        // Red twice, then green, each at 100 ms.
        for (File f : new File[] {red, red, green}) frames.add(new Frame(frames.size(), f, W, H, 0, 100, false));
        File out = encode(new PngWriter(W, H, 3, 0, 4, true), -1, frames, W, H);
        // a repeated frame lengthens the one before it; acTL's frame count says how many there are
        try (RandomAccessFile file = new RandomAccessFile(out, "r")) {
            // Offset 41 is acTL's frame count: the 8-byte signature, the 25-byte IHDR chunk (4 + 4
            // + 13 + 4), then acTL's length and type fields.
            file.seek(41);
            assertEquals(2, file.readInt());
        }
        File png = new File(out.getPath() + ".png");
        assertTrue(out.renameTo(png));
        // The repeated red frame is merged into one frame of 100 + 100 = 200 ms.
        assertFrames(decode(png), new int[] {RED, GREEN}, new int[] {200, 100});
    }

    @Test
    public void gifOfManyColoursIsReducedToANearPalette() throws Exception {
        int w = 64, h = 64;
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("RAW");
        ArrayList<Frame> frames = new ArrayList<>();
        byte[][] pixels = new byte[2][w * h * 4];
        for (int n = 0; n < 2; n++) {
            for (int i = 0; i < w * h; i++) {
                int x = i % w, y = i / w;
                // Red climbs along x (falling in the second frame), green along y, and blue along
                // both, so the frames hold far more than 256 colours.
                pixels[n][4 * i] = (byte) (n == 0 ? x * 4 : 255 - x * 4);
                pixels[n][4 * i + 1] = (byte) (y * 4);
                pixels[n][4 * i + 2] = (byte) ((x + y) * 2);
                pixels[n][4 * i + 3] = (byte) 255;
            }
            // The name follows the timestamp_width_height_delay pattern that raw frames use.
            File f = new File(dir, n + "_64_64_10.raw");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(pixels[n]);
            }
            frames.add(new Frame(n, f, w, h, n, 100, false));
        }
        File out = encode(new GifEncoder(w, h, 0, new Placeholder()), 256, frames, w, h);
        File gif = new File(out.getPath() + ".gif");
        assertTrue(out.renameTo(gif));
        List<FrameChunk> decoded = decode(gif);
        assertEquals(2, decoded.size());
        for (int n = 0; n < 2; n++) {
            long error = 0;
            for (int i = 0; i < w * h; i++) {
                int argb = decoded.get(n).pixels[i];
                for (int c = 0; c < 3; c++) {
                    // c = 0, 1, 2 picks red, green and blue from the ARGB int, compared with the
                    // source bytes at 4 × i + c.
                    int diff = Math.abs((argb >> (16 - 8 * c) & 0xFF) - (pixels[n][4 * i + c] & 0xFF));
                    assertTrue("pixel " + i + " channel " + c + " off by " + diff, diff <= 48);
                    error += diff;
                }
            }
            // The total must stay below a mean of 8 per channel over all pixels.
            assertTrue("mean error " + error / (3.0 * w * h), error < 3 * w * h * 8);
        }
    }

    @Test
    public void gifWithAColourLimitBelowItsTableSizeAndAOnePixelApngInBothDeflateModes() throws Exception {
        // three colours in bands, with room for three: the colour table still holds four entries
        int w = 6, h = 2;
        byte[] bytes = new byte[w * h * 4];
        int[] bands = {RED, GREEN, BLUE};
        for (int i = 0; i < w * h; i++) {
            // i % w / 2 gives bands two columns wide: columns 0–1 red, 2–3 green, 4–5 blue.
            int rgb = bands[i % w / 2];
            bytes[4 * i] = (byte) (rgb >> 16);
            bytes[4 * i + 1] = (byte) (rgb >> 8);
            bytes[4 * i + 2] = (byte) rgb;
            bytes[4 * i + 3] = (byte) 255;
        }
        File raw = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("RAW"), "1_6_2_10.raw");
        try (FileOutputStream out = new FileOutputStream(raw)) {
            out.write(bytes);
        }
        ArrayList<Frame> frames = new ArrayList<>();
        frames.add(new Frame(0, raw, w, h, 0, 100, false));
        File out = encode(new GifEncoder(w, h, 0, new Placeholder()), 3, frames, w, h);
        File gif = new File(out.getPath() + ".gif");
        assertTrue(out.renameTo(gif));
        int[] decoded = decode(gif).get(0).pixels;
        // With room for three colours, each band must come back exact.
        for (int i = 0; i < w * h; i++) assertEquals(bands[i % w / 2], decoded[i] & 0xFFFFFF);

        // a frame far smaller than the deflate stream's own header and checksum
        File dot = writeFrame(2, 1, 1, "10", GREEN);
        for (boolean oneShot : new boolean[] {true, false}) {
            frames.clear();
            frames.add(new Frame(0, dot, 1, 1, 0, 100, false));
            out = encode(new PngWriter(1, 1, 1, 0, 4, oneShot), -1, frames, 1, 1);
            // Each mode gets its own name, so the second rename does not land on the first file.
            File png = new File(out.getPath() + oneShot + ".png");
            assertTrue(out.renameTo(png));
            assertEquals(GREEN, decode(png).get(0).pixels[0] & 0xFFFFFF);
        }
    }
}
