/*
 * Keeps the WindowManager and the two overlay windows, the frame view and the record panel, with
 * their layout params, and changes those windows in place. createLayoutParams builds params for
 * either window, setRecordingFlag lets touches pass through the frame while recording, and
 * updatePanelLayout keeps the panel under the frame as it moves. The view and param fields are
 * public and start null, so both update methods do nothing until a caller assigns them.
 */
package app.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import app.camera.AppIntents;
import app.camera.FrameSettings;

import java.lang.reflect.Field;

public final class OverlayController {
    public WindowManager windowManager;
    public OverlayView frameView;
    public RecordOverlay panelView;
    public LayoutParams viewParams, panelParams;

    public OverlayController(final Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setRecordingFlag(final boolean recording) {
        if (null != frameView && null != viewParams) {
            frameView.setRecording(recording);
            if (recording) {
                // While recording, the frame window takes no touches, so they reach whatever lies
                // beneath it.
                viewParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            } else {
                viewParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            }
            try {
                // A failure here is swallowed, and viewParams keeps the new flags either way.
                windowManager.updateViewLayout(frameView, viewParams);
            } catch (Throwable ignored) {
            }
        }
    }

    public void updatePanelLayout(final int x, final int y, final int width, final int height) {
        if (null != panelView && null != panelParams) {
            // With the floating layout the panel is offset by the toolbar
            // height instead of the frame height, aligned with the frame's
            // left edge.
            panelParams.x = x;
            // For example, frame y 100 and height 300 give panel y 400 in the normal layout.
            panelParams.y = y + (FrameSettings.isFrameFloat ? FrameSettings.toolbarHeight : height);
            panelParams.width = width;
            try {
                windowManager.updateViewLayout(panelView, panelParams);
            } catch (Throwable ignored) {
            }
        }
    }

    public LayoutParams createLayoutParams(final int x, final int y, final int width, final int height, final int flags, final int gravity) {
        // The window type depends on AppIntents.supportsNotificationChannels, while the flags and
        // gravity are the caller's.
        final LayoutParams params = new LayoutParams(width, height, AppIntents.supportsNotificationChannels() ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_PHONE, flags, PixelFormat.RGBA_8888);
        try {
            final Field privateFlagsField = params.getClass().getField("privateFlags");
            privateFlagsField.setAccessible(true);
            int currentFlags = privateFlagsField.getInt(params);
            // Set bit 0x40 of the hidden privateFlags field; failures are ignored.
            currentFlags |= 0x40;
            privateFlagsField.set(params, currentFlags);
        } catch (Throwable ignored) {
        }
        params.x = x;
        params.y = y;
        params.gravity = gravity;
        return params;
    }
}
