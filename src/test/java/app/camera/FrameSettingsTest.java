/*
 * Sets the static screen geometry before each test, then checks FrameSettings' derived bounds, the
 * clamping and step rounding of frame sizes, and the limits on the frame rate.
 */
package app.camera;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class FrameSettingsTest {
    @Before
    public void screen() {
        FrameSettings.margin = 8;
        FrameSettings.toolbarHeight = 50;
        FrameSettings.contentWidth = 400;
        FrameSettings.contentHeight = 600;
        FrameSettings.minX = 116;
        FrameSettings.minY = 66;
        FrameSettings.isFrameStep = false;
        FrameSettings.isFrameFloat = false;
        FrameSettings.updateBounds();
        // Set after updateBounds, so each test starts from a 216 × 216 frame.
        FrameSettings.frameWidth = 216;
        FrameSettings.frameHeight = 216;
    }

    @Test
    public void boundsLeaveRoomForThePanelUnlessItFloats() {
        assertEquals(416, FrameSettings.maxX);
        assertEquals(566, FrameSettings.maxY);
        FrameSettings.isFrameFloat = true;
        FrameSettings.updateBounds();
        // With the panel floating, maxY grows by 50, the toolbarHeight set above.
        assertEquals(616, FrameSettings.maxY);
    }

    @Test
    public void sizesAreClampedAndStepModeRoundsTheInsideToTens() {
        // 10 is raised to minX (116) and 5000 is lowered to maxY (566).
        FrameSettings.updateFrameRect(0, 0, 10, 5000);
        assertEquals(116, FrameSettings.frameWidth);
        assertEquals(566, FrameSettings.frameHeight);

        // no room right of x: the width stays
        FrameSettings.updateFrameRect(300, 0, 200, 100);
        assertEquals(300, FrameSettings.frameX);
        assertEquals(116, FrameSettings.frameWidth);

        FrameSettings.isFrameStep = true;
        // Step mode rounds the part beyond 16 to tens: 124 becomes 120 and 105 becomes 110, so a
        // half rounds up.
        FrameSettings.updateFrameRect(0, 0, 16 + 124, 16 + 105);
        assertEquals(16 + 120, FrameSettings.frameWidth);
        assertEquals(16 + 110, FrameSettings.frameHeight);
    }

    @Test
    public void theFrameRateIsKeptBetween5And50AndANegativeOneIs12() {
        // 3 is raised to 5, and 99 is lowered to 50.
        FrameSettings.setFramePerSecond(3);
        assertEquals(5, FrameSettings.framePerSecond);
        FrameSettings.setFramePerSecond(99);
        assertEquals(50, FrameSettings.framePerSecond);
        FrameSettings.setFramePerSecond(-1);
        assertEquals(12, FrameSettings.framePerSecond);
    }
}
