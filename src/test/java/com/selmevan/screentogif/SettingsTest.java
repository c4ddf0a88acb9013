/*
 * Opens the settings dialog from the panel, types values and presses OK. It then checks that
 * FrameSettings, the overlay's two window layouts, the frame view and the saved preferences all
 * follow. The dialog works on the capture area while FrameSettings hold the frame around it, so a
 * typed x of 20 is stored as frameX 20 - margin, and a width of 200 as 200 + 2 * margin.
 */
package com.selmevan.screentogif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;

import app.camera.FrameSettings;
import app.overlay.OverlayController;
import app.overlay.RecordOverlay;
import app.ui.SettingsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Clicks the panel's R.id.kn view and idles the looper so the dialog is showing before it is
     * returned.
     */
    static SettingsDialog open(RecordOverlay panel) {
        panel.findViewById(R.id.kn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(panel.settingsDialog.isShowing());
        return panel.settingsDialog;
    }

    /**
     * Each value goes in as text, as a user types it; after OK the looper is idled so the dialog's
     * work and the relayout run before any check.
     */
    static void ok(SettingsDialog dialog, String x, String y, String w, String h, String fps) {
        dialog.xInput.setText(x);
        dialog.yInput.setText(y);
        dialog.widthInput.setText(w);
        dialog.heightInput.setText(h);
        dialog.fpsInput.setText(fps);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void okAppliesTheTypedValuesAndSavesThemAndEmptyFieldsAreClamped() {
        OverlayService service = StartTest.startOverlay().get();
        OverlayController c = service.overlayController;
        int m = FrameSettings.margin;
        SettingsDialog dialog = open(c.panelView);
        // The x field shows the area's left edge, frameX + margin, not frameX.
        assertEquals(String.valueOf(FrameSettings.frameX + m), dialog.xInput.getText().toString());
        dialog.stepCheck.setChecked(false);
        // Unchecking limitCheck is what makes isFrameLimit false, and false is also what gets
        // saved.
        dialog.limitCheck.setChecked(false);
        ok(dialog, "20", "30", "200", "150", "25");
        assertFalse(dialog.isShowing());
        assertEquals(20 - m, FrameSettings.frameX);
        assertEquals(30 - m, FrameSettings.frameY);
        assertEquals(200 + 2 * m, FrameSettings.frameWidth);
        assertEquals(150 + 2 * m, FrameSettings.frameHeight);
        assertEquals(25, FrameSettings.framePerSecond);
        assertFalse(FrameSettings.isFrameLimit);
        assertEquals(FrameSettings.frameX, c.viewParams.x);
        assertEquals(FrameSettings.frameY, c.viewParams.y);
        // The panel window sits right below the frame window, at its bottom edge, and matches its
        // width.
        assertEquals(FrameSettings.frameY + FrameSettings.frameHeight, c.panelParams.y);
        assertEquals(FrameSettings.frameWidth, c.panelParams.width);
        assertEquals(FrameSettings.frameWidth, c.frameView.getWidth());
        // The defaults of 0 and true differ from the expected values, so a key that was never
        // written fails these checks.
        SharedPreferences prefs = service.getSharedPreferences("PREFERENCE_FILE", Context.MODE_PRIVATE);
        assertEquals(20 - m, prefs.getInt("PREFERENCE_FRAME_X", 0));
        assertEquals(200 + 2 * m, prefs.getInt("PREFERENCE_FRAME_WIDTH", 0));
        assertEquals(25, prefs.getInt("PREFERENCE_FRAME_PER_SECOND", 0));
        assertFalse(prefs.getBoolean("PREFERENCE_IS_FRAME_LIMIT", true));

        // an empty field reads as -1: the position is clamped to -margin, the size to the
        // minimum, the frame rate falls back to 12
        ok(open(c.panelView), "", "", "", "", "");
        assertEquals(-m, FrameSettings.frameX);
        assertEquals(-m, FrameSettings.frameY);
        assertEquals(FrameSettings.minX, FrameSettings.frameWidth);
        assertEquals(FrameSettings.minY, FrameSettings.frameHeight);
        assertEquals(12, FrameSettings.framePerSecond);
        // The window params follow the clamped values as well as FrameSettings.
        assertEquals(-m, c.viewParams.x);
        assertEquals(FrameSettings.minX, c.panelParams.width);

        // the neutral button stops the service and exits
        open(c.panelView).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OverlayService.class.getName(),
                shadowOf(service.getApplication()).getNextStoppedService().getComponent().getClassName());
        // ShadowProcess records the kill instead of ending the test's process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
