/*
 * Entry activity that makes sure the app may draw overlays, then starts OverlayService and leaves
 * the rest to it. A launcher start while a GalleryActivity is in ActivityStack simply closes.
 * Otherwise it registers itself and tries to start the service. Without overlay permission it
 * shows a dialog and opens the system overlay settings for this package with request code 1001.
 * When it returns, onActivityResult tries again and stops the service and exits if permission is
 * still missing.
 */
package com.selmevan.screentogif;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import app.camera.ActivityStack;
import app.camera.AppIntents;
import app.camera.FrameSettings;
import app.camera.ScreenRecorder;
import app.ui.progress.InflatedAlertDialog;
import app.util.StringFormatter;

@SuppressLint("NewApi")
public final class MainActivity extends Activity {
    public static final int defaultMode = 0;
    public InflatedAlertDialog permissionDialog;
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        boolean isGalleryMode;
        // Scans the shared activity list under the class lock, newest entry first.
        synchronized(ActivityStack.class) {
            isGalleryMode = false;
            for (int i = ActivityStack.activities.size() - 1; i > -1; --i) {
                final Activity item = ActivityStack.activities.get(i);
                if (item != null && GalleryActivity.class.isInstance(item)) {
                    isGalleryMode = true;
                    break;
                }
            }
        }
        if(isGalleryMode && intent != null && Intent.ACTION_MAIN.equals(intent.getAction())) {
            AppIntents.finishQuietly(this);
            return;
        }
        ActivityStack.addActivity(this);
        // An extra equal to 101 asks for the recorder to be reset before the service starts; a
        // missing extra reads as -1 and means no reset.
        final boolean resetRecorder = intent != null && intent.getIntExtra(FrameSettings.encodedTag, -1) == 101;
        if(startOverlayService(resetRecorder)) return;
        // On first creation the settings screen opens right away, on top of the dialog the failed
        // start has just shown.
        if (savedInstanceState == null) requestOverlayPermission(1001);
    }
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1001) {
            if (startOverlayService(false)) return;
            AppIntents.stopServiceAndExit(this, OverlayService.class);
        }
    }
    @Override public final void onDestroy() {
        if(permissionDialog != null) permissionDialog.dismiss();
        ActivityStack.removeActivity(this);
        super.onDestroy();
    }
    public final boolean startOverlayService(boolean forceInit) {
        // The runtime check applies only above API 22. On older versions the start goes ahead
        // without it.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !Settings.canDrawOverlays(this)) {
            // Any earlier dialog is dismissed so that repeated calls never stack dialogs.
            if(permissionDialog != null) permissionDialog.dismiss();
            permissionDialog= new InflatedAlertDialog(this, 0, R.layout.l, false);
            permissionDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.bu), new OpenSettingsClickListener());
            permissionDialog.show();
            return false;
        }
        if(forceInit) {
            ScreenRecorder recorder = ScreenRecorder.INSTANCE;
            // Taken before release runs and then passed to stopRecording.
            boolean wasFresh = recorder.projectionManager == null || recorder.mediaProjection==null;
            recorder.release();
            recorder.stopRecording(wasFresh);
            try{
                this.stopService(new Intent(this, OverlayService.class));
            }catch(Throwable ignore) {
                // ignore
            }
        }
        final boolean modernApi = AppIntents.supportsNotificationChannels();
        try {
            Intent serviceIntent = new Intent(this, OverlayService.class);
            try {
                // On the newer path the service is started as a foreground service, and
                // OverlayService calls startForeground in its onCreate. Start failures are
                // swallowed.
                if(modernApi) {
                    this.startForegroundService(serviceIntent);
                }else {
                    this.startService(serviceIntent);
                }
            }catch(Throwable ignore) {
                // ignore
            }
        }catch(Throwable ignore) {
            // ignore
        }
        // True means permission was present and a start was attempted, not that the service is
        // running.
        return true;
    }
    public final void requestOverlayPermission(int requestCode) {
        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse(StringFormatter.builder("package:").append(this.getPackageName()).toString()));
        this.startActivityForResult(intent, requestCode);
    }
    public final class OpenSettingsClickListener implements DialogInterface.OnClickListener {
        @Override public final void onClick(DialogInterface dialog, int which) {
            requestOverlayPermission(1001);
        }
    }
}
