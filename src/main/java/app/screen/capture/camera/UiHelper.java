/*
 * Reports a playback decode failure found off the UI thread by posting a toast and closing the
 * activity on the UI thread.
 */
package app.screen.capture.camera;

import android.app.Activity;
import android.widget.Toast;

import app.camera.AppIntents;

import com.selmevan.screentogif.R;

/**
 * Tells the user about a file the player can't play.
 */
public final class UiHelper {
    /**
     * Called from the decoder thread. On the UI thread it shows a toast and ends the player; a
     * player that is already ending (its decoder was cancelled) is left alone.
     */
    public static void onDecodeFailed(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (activity.isFinishing()) return;
                Toast.makeText(activity, R.string.play_failed, Toast.LENGTH_LONG).show();
                // Runs after the toast is queued; a toast keeps showing after its activity
                // finishes.
                AppIntents.finishQuietly(activity);
            }
        });
    }
}
