/*
 * Drives recording, the delayed screenshot and the QR scan end to end. A test puts a Bitmap in
 * FakeScreenCapture.screen, presses the record button or taps a frame corner, and answers
 * RecordActivity's consent request. It then pumps the main looper until a result shows. Results
 * are checked where the app leaves them: raw RGBA frames in the RAW external files directory,
 * whose names carry width, height and delay; the PNG behind a share intent; or the URL dialog and
 * a toast. Each test gets a new overlay from StartTest.startOverlay after clearing ActivityStack,
 * and releases the shared ScreenRecorder singleton when it ends.
 */
package com.selmevan.screentogif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import app.camera.ActivityStack;
import app.camera.FakeScreenCapture;
import app.camera.FrameSettings;
import app.camera.ScreenRecorder;
import app.overlay.OverlayController;
import app.overlay.RecordOverlay;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Recording, the delayed screenshot and the QR scan, started from the overlay's record button and corners, on the stand-in screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {FakeScreenCapture.ShadowReader.class, FakeScreenCapture.ShadowScanner.class})
public class RecordTest {
    // The same singleton in every test, so awaitFrames reads its frameCount live and stopCapture
    // must release it after each test.
    final ScreenRecorder recorder = ScreenRecorder.INSTANCE;
    final Application app = RuntimeEnvironment.getApplication();
    OverlayController c;
    RecordOverlay panel;

    @Before
    public void startOverlay() {
        // Cleared first because, as StartTest shows, a MainActivity launch with another activity
        // on the stack only finishes itself and starts no service.
        ActivityStack.activities.clear();
        c = StartTest.startOverlay().get().overlayController;
        panel = c.panelView;
    }

    @After
    public void stopCapture() {
        recorder.release();
    }

    /** The screen: black, with the capture area (the frame inside its margin) in one colour. */
    static Bitmap screen(int areaColour) {
        Bitmap screen = Bitmap.createBitmap(FrameSettings.contentWidth, FrameSettings.contentHeight, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.BLACK);
        // The area is the frame inset by the margin on every side: a frame at x 50, 116 wide, with
        // margin 8 gives x 58 and a right edge of 58 + 116 - 16 = 158, so 100 columns.
        int m = FrameSettings.margin, x = FrameSettings.frameX + m, y = FrameSettings.frameY + m;
        Canvas canvas = new Canvas(screen);
        // clipRect's right and bottom edges are exclusive, so exactly the area's pixels take the
        // colour and the margin stays black.
        canvas.clipRect(x, y, x + FrameSettings.frameWidth - 2 * m, y + FrameSettings.frameHeight - 2 * m);
        canvas.drawColor(areaColour);
        return screen;
    }

    /** RecordActivity, started by the overlay, asks for consent and the user agrees. */
    void consent() {
        // The overlay's start of RecordActivity is queued on the application; taking the next one
        // here also fails if anything else was started before it.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, and during that it asks for
        // consent with startActivityForResult, read on the next line.
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class, started).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The same consent intent is also queued on the application; taking it here keeps a later
        // await on getNextStartedActivity from returning it instead of the gallery or share
        // intent.
        assertEquals(request.intent, shadowOf(app).getNextStartedActivity()); // the consent screen
        // RESULT_OK with consentData's projection binder lets the app's real MediaProjection code
        // start capturing.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, FakeScreenCapture.consentData());
        shadowOf(Looper.getMainLooper()).idle();
        // Once it has handed the consent on, RecordActivity must have finished itself.
        assertTrue(activity.isFinishing());
    }

    /** Lets the panel's 200 ms poll run until {@code value} gives non-null (at most 30 s). */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        long end = System.nanoTime() + 30_000_000_000L;
        T result;
        while ((result = value.get()) == null) {
            assertTrue("timed out", System.nanoTime() < end);
            // Sleeps in real time so the capture thread, which the looper does not drive, can
            // progress; the looper's clock then moves 200 ms, so the panel's poll runs once per
            // pass.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return result;
    }

    /** Waits for the capture thread's count to pass {@code count}. */
    void awaitFrames(int count) throws InterruptedException {
        // With count 0 this waits for the first frame; the lambda yields null, which keeps await
        // polling, until frameCount is greater than count.
        await(() -> recorder.frameCount > count ? true : null);
    }

    /** Every pixel of {@code rgba} (R, G, B, A bytes) is {@code colour}. */
    static void assertAll(int colour, byte[] rgba) {
        for (int i = 0; i < rgba.length; i += 4) {
            // Rebuilds Color's ARGB int from R,G,B,A order, masking each byte with 0xff so a
            // negative byte does not sign-extend: bytes FF,00,00,FF give 0xFFFF0000, Color.RED.
            int argb = (rgba[i + 3] & 0xff) << 24 | (rgba[i] & 0xff) << 16 | (rgba[i + 1] & 0xff) << 8 | rgba[i + 2] & 0xff;
            // assertEquals is reached only on a mismatch, so there it always fails, naming the
            // pixel index and both colours in hex.
            if (argb != colour) assertEquals("pixel " + i / 4, Integer.toHexString(colour), Integer.toHexString(argb));
        }
    }

    /** A tap on the frame at (dx, dy) from its top-left corner. */
    void tapFrame(int dx, int dy) {
        // Press and release at one point in screen coordinates, found by adding the frame's
        // position to the offset.
        OverlayTest.drag(c, FrameSettings.frameX + dx, FrameSettings.frameY + dy,
                FrameSettings.frameX + dx, FrameSettings.frameY + dy);
    }

    @Test
    public void recordWritesTheFramesAsTheGalleryReadsThemThenOpensIt() throws Exception {
        // frames left from an earlier recording: the dialog's OK deletes them (and screenshots) first
        File dir = app.getExternalFilesDir("RAW");
        File leftRaw = new File(dir, "00000000_2_2_00000100.raw"), leftPng = new File(dir, "shot.png");
        // createNewFile gives false when the file already exists, so this fails if an earlier run
        // left them behind.
        assertTrue(leftRaw.createNewFile() && leftPng.createNewFile());
        FakeScreenCapture.screen = screen(Color.RED);
        // Record first shows the export dialog rather than starting capture.
        panel.recordButton.performClick();
        assertTrue(panel.exportDialog.isShowing());
        panel.exportDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 10 s for the dialog's cleanup task, then idles again so anything it left on
        // the main looper runs before the deletion and the consent request are checked.
        panel.exportDialog.cleanupTask.join(10_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!leftRaw.exists() && !leftPng.exists());
        consent();
        // pauseButton shows while recording, and recordButton shows again once it stops.
        assertEquals(View.VISIBLE, panel.pauseButton.getVisibility());
        awaitFrames(0);
        FakeScreenCapture.screen = screen(Color.BLUE);
        // frameCount is read when this line runs: with n frames so far it waits for more than n +
        // 1, two more frames, so the last file is taken after the screen turned blue.
        awaitFrames(recorder.frameCount + 1);
        panel.pauseButton.performClick();
        // Pausing stops the recording and opens GalleryActivity; await pumps the looper until that
        // start is queued.
        Intent gallery = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(View.VISIBLE, panel.recordButton.getVisibility());

        String[] names = dir.list();
        Arrays.sort(names);
        // At least one red frame plus two more, and one file per frame, so the leftovers are gone
        // and no frame is missing.
        assertTrue(names.length >= 3);
        assertEquals(recorder.frameCount, names.length);
        int width = FrameSettings.frameWidth - 2 * FrameSettings.margin;
        int height = FrameSettings.frameHeight - 2 * FrameSettings.margin;
        for (String name : names) {
            // timestamp_width_height_delay.raw, the delay in ms at eight characters
            String[] fields = name.split("[_.]");
            assertEquals(name, "raw", fields[4]);
            assertEquals(name, width, Integer.parseInt(fields[1]));
            assertEquals(name, height, Integer.parseInt(fields[2]));
            assertEquals(name, 8, fields[3].length());
            // Each file is bare pixels, four bytes each and no header: a 100x80 area gives 32000
            // bytes.
            assertEquals(name, width * height * 4, new File(dir, name).length());
        }
        // Relies on the sorted names putting the first capture first and the last one last.
        assertAll(Color.RED, Files.readAllBytes(new File(dir, names[0]).toPath()));
        assertAll(Color.BLUE, Files.readAllBytes(new File(dir, names[names.length - 1]).toPath()));
    }

    // w1000dp-h800dp at mdpi is 1000x800 pixels, wide enough for the 800-pixel area set below.
    @Test
    @Config(qualifiers = "w1000dp-h800dp-mdpi")
    public void aLargeAreaIsShrunkToAtMost640PixelsAndTheFrameRateIsHeld() throws Exception {
        // capture area 800x400 at (8, 8): left half red, right half blue
        FrameSettings.frameX = 0;
        FrameSettings.frameY = 0;
        FrameSettings.frameWidth = 800 + 2 * FrameSettings.margin;
        FrameSettings.frameHeight = 400 + 2 * FrameSettings.margin;
        // Five frames a second means at least 1000 / 5 = 200 ms between frames, the bound checked
        // on each name's delay.
        FrameSettings.framePerSecond = 5;
        FrameSettings.isFrameLimit = true;
        Bitmap screen = screen(Color.BLUE);
        Canvas canvas = new Canvas(screen);
        // The area starts m pixels in, so clipping to 400 + m columns paints exactly its left 400
        // columns red over the blue; a height of 1000 takes in every row.
        canvas.clipRect(0, 0, 400 + FrameSettings.margin, 1000);
        canvas.drawColor(Color.RED);
        FakeScreenCapture.screen = screen;
        panel.recordButton.performClick();
        consent();
        // More than two frames, so at least three files are checked.
        awaitFrames(2);
        panel.pauseButton.performClick();
        // Only drains the gallery start, which this test does not check again.
        await(() -> shadowOf(app).getNextStartedActivity());

        File dir = app.getExternalFilesDir("RAW");
        String[] names = dir.list();
        Arrays.sort(names);
        for (String name : names) {
            // 800 / 1.25 = 640 wide, 400 / 1.25 = 320 high, at most 5 frames a second
            String[] fields = name.split("[_.]");
            assertEquals(name, "640", fields[1]);
            assertEquals(name, "320", fields[2]);
            assertTrue(name, Integer.parseInt(fields[3]) >= 200);
            byte[] rgba = Files.readAllBytes(new File(dir, name).toPath());
            // Each row is 640 * 4 bytes; the 400 red columns shrink to 320, so a row's first 320
            // pixels must be red and the last 320 blue.
            for (int y = 0; y < 320; y++) {
                assertAll(Color.RED, Arrays.copyOfRange(rgba, y * 640 * 4, (y * 640 + 320) * 4));
                assertAll(Color.BLUE, Arrays.copyOfRange(rgba, (y * 640 + 320) * 4, (y + 1) * 640 * 4));
            }
        }
    }

    @Test
    public void theTopRightCornerSharesAPngOfTheAreaAfterFiveSeconds() throws Exception {
        FakeScreenCapture.screen = screen(Color.GREEN);
        long tapped = System.nanoTime();
        // Two pixels in from the frame's right edge and top: the top-right corner.
        tapFrame(FrameSettings.frameWidth - 2, 2);
        consent();
        Intent share = await(() -> shadowOf(app).getNextStartedActivity());
        // Checked against System.nanoTime, so the five seconds must pass in real time; the
        // looper's clock, which await moves 200 ms per pass, would reach them far sooner.
        assertTrue(System.nanoTime() - tapped >= 5_000_000_000L);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        // The Uri comes from the media scan callback as a file Uri, so its path is the PNG on
        // disk.
        byte[] file = Files.readAllBytes(new File(share.getData().getPath()).toPath());
        Bitmap png = BitmapFactory.decodeByteArray(file, 0, file.length);
        // The PNG holds the capture area alone: its size equals the area's, and both corners are
        // green, not the black outside it.
        assertEquals(FrameSettings.frameWidth - 2 * FrameSettings.margin, png.getWidth());
        assertEquals(FrameSettings.frameHeight - 2 * FrameSettings.margin, png.getHeight());
        assertEquals(Color.GREEN, png.getPixel(0, 0));
        assertEquals(Color.GREEN, png.getPixel(png.getWidth() - 1, png.getHeight() - 1));
    }

    @Test
    public void theBottomLeftCornerShowsAQrCodesTextOrTellsNoneWasFound() throws Exception {
        String text = "https://example.com/qr?id=6";
        Bitmap screen = screen(Color.WHITE);
        // The 200x200 matrix includes QRCodeWriter's white quiet zone. Only set modules are drawn
        // black, on the white area, 10 pixels in from its top-left corner. The area must be at
        // least 210 pixels each way for the whole code to be captured.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int left = FrameSettings.frameX + FrameSettings.margin + 10, top = FrameSettings.frameY + FrameSettings.margin + 10;
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y)) screen.setPixel(left + x, top + y, Color.BLACK);
        FakeScreenCapture.screen = screen;
        // Two pixels in from the left edge and bottom: the bottom-left corner.
        tapFrame(2, FrameSettings.frameHeight - 2);
        // Each corner tap starts RecordActivity again and needs consent again.
        consent();
        // urlDialog stays null until a scan finds a code, so await polls the field directly.
        await(() -> panel.urlDialog);
        assertTrue(panel.urlDialog.isShowing());
        assertEquals(text, panel.urlDialog.urlInput.getText().toString());
        panel.urlDialog.dismiss();

        // An all-white area holds no code, so the second scan must end in the R.string.ib toast
        // instead of the dialog.
        FakeScreenCapture.screen = screen(Color.WHITE);
        tapFrame(2, FrameSettings.frameHeight - 2);
        consent();
        String toast = app.getString(R.string.ib);
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()) ? toast : null);
    }
}
