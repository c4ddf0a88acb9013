/*
 * Robolectric test of the screen overlay. It starts the overlay service, sends raw touch sequences
 * to the frame view, and checks that the static FrameSettings geometry and both windows' layout
 * params follow. A drag inside the frame moves it, clamped between -margin and the max bounds, and
 * the panel stays directly below it at the same width. Taps on the top-left and top-right corners
 * minimize the frame and start a capture. Since FrameSettings is static, every assertion reads it
 * fresh after the touch.
 */
package com.selmevan.screentogif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.camera.FrameSettings;
import app.overlay.OverlayController;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    /** One finger on the frame: raw screen coordinates, view coordinates relative to its window. */
    static void touch(OverlayController c, int action, int rawX, int rawY) {
        // Down time and event time are 0. Idling after each event lets posted window updates run
        // before the next one arrives.
        MotionEvent event = MotionEvent.obtain(0, 0, action, rawX, rawY, 0);
        event.offsetLocation(-c.viewParams.x, -c.viewParams.y);
        c.frameView.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Down, one move, then up: the single move covers the whole distance.
     */
    static void drag(OverlayController c, int fromX, int fromY, int toX, int toY) {
        touch(c, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(c, MotionEvent.ACTION_MOVE, toX, toY);
        touch(c, MotionEvent.ACTION_UP, toX, toY);
    }

    /**
     * The frame window sits at the stored origin, and the panel starts right below it at y =
     * frameY + frameHeight, with the same x and width.
     */
    static void assertPanelUnderFrame(OverlayController c) {
        assertEquals(FrameSettings.frameX, c.viewParams.x);
        assertEquals(FrameSettings.frameY, c.viewParams.y);
        assertEquals(FrameSettings.frameX, c.panelParams.x);
        assertEquals(FrameSettings.frameY + FrameSettings.frameHeight, c.panelParams.y);
        assertEquals(FrameSettings.frameWidth, c.panelParams.width);
    }

    @Test
    public void theFrameAndPanelAreShownDraggedHeldOnScreenAndMinimized() {
        OverlayService service = StartTest.startOverlay().get();
        OverlayController c = service.overlayController;
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        assertTrue(((ShadowWindowManagerImpl) shadowOf(wm)).getViews()
                .containsAll(Arrays.asList(c.frameView, c.panelView)));
        assertEquals(FrameSettings.frameWidth, c.frameView.getWidth());
        assertPanelUnderFrame(c);

        // a drag inside the frame moves it, the panel follows
        int x = FrameSettings.frameX, y = FrameSettings.frameY;
        // Pressing at the frame's centre keeps the touch away from the corner handles, so the
        // frame moves.
        int midX = x + FrameSettings.frameWidth / 2, midY = y + FrameSettings.frameHeight / 2;
        drag(c, midX, midY, midX + 30, midY + 40);
        assertEquals(x + 30, FrameSettings.frameX);
        assertEquals(y + 40, FrameSettings.frameY);
        assertPanelUnderFrame(c);

        // past the bottom-right edge it is held at the bounds, past the top-left at -margin
        midX = FrameSettings.frameX + FrameSettings.frameWidth / 2;
        midY = FrameSettings.frameY + FrameSettings.frameHeight / 2;
        // 5000 px is far past any bound, so the result shows the clamp: frameX becomes maxX -
        // frameWidth, which puts the right edge on maxX, and y is clamped the same way.
        drag(c, midX, midY, midX + 5000, midY + 5000);
        assertEquals(FrameSettings.maxX - FrameSettings.frameWidth, FrameSettings.frameX);
        assertEquals(FrameSettings.maxY - FrameSettings.frameHeight, FrameSettings.frameY);
        assertPanelUnderFrame(c);
        midX = FrameSettings.frameX + FrameSettings.frameWidth / 2;
        midY = FrameSettings.frameY + FrameSettings.frameHeight / 2;
        // Dragged the other way, the origin stops at -margin on both axes.
        drag(c, midX, midY, midX - 5000, midY - 5000);
        assertEquals(-FrameSettings.margin, FrameSettings.frameX);
        assertEquals(-FrameSettings.margin, FrameSettings.frameY);
        assertPanelUnderFrame(c);

        // a tap on the top-left handle minimizes the frame and hides the panel, a second restores
        int hx = FrameSettings.frameX + 2, hy = FrameSettings.frameY + 2;
        // A drag to the same point acts as a tap, and the +2 offset lands inside the top-left
        // corner. While minimized, the frame view shrinks to handleSize wide.
        drag(c, hx, hy, hx, hy);
        assertTrue(c.frameView.minimized);
        assertEquals(View.GONE, c.panelView.getVisibility());
        assertEquals(c.frameView.handleSize, c.frameView.getWidth());
        drag(c, hx, hy, hx, hy);
        assertEquals(View.VISIBLE, c.panelView.getVisibility());

        // the geometry is saved before a capture starts (top-right corner)
        int cx = FrameSettings.frameX + FrameSettings.frameWidth - 2;
        // A tap 2 px in from the top-right corner saves frameX and frameY under these keys and
        // starts RecordActivity.
        drag(c, cx, hy, cx, hy);
        SharedPreferences prefs = service.getSharedPreferences("PREFERENCE_FILE", Context.MODE_PRIVATE);
        assertEquals(FrameSettings.frameX, prefs.getInt("PREFERENCE_FRAME_X", 0));
        assertEquals(FrameSettings.frameY, prefs.getInt("PREFERENCE_FRAME_Y", 0));
        assertEquals(RecordActivity.class.getName(),
                shadowOf(service.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
