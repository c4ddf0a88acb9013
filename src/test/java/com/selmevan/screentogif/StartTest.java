/*
 * Covers MainActivity's start paths. Without overlay permission, its dialog sends the user to the
 * overlay settings, and a refusal stops the service and kills the process. With permission,
 * OverlayService runs in the foreground. The tests also cover a tap on the service's notification
 * while recording, and a launcher start over an open gallery. ShadowSettings.setCanDrawOverlays
 * picks the branch, and startOverlay is the setup RecordTest and SettingsTest build on.
 */
package com.selmevan.screentogif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import app.camera.ActivityStack;
import app.camera.FrameSettings;
import app.camera.ScreenRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static Intent launcherIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** The user starts the app with the overlay permission; the service it starts is created. */
    static ServiceController<OverlayService> startOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        launch(launcherIntent());
        // Robolectric only queues started services, so the test takes the intent MainActivity
        // queued and builds the service from it.
        Intent started = shadowOf(app()).getNextStartedService();
        ServiceController<OverlayService> service =
                Robolectric.buildService(OverlayService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Before
    public void clearStack() {
        // ActivityStack is static, so entries left by another test would change what MainActivity
        // does, as the last test shows.
        ActivityStack.activities.clear();
    }

    @Test
    public void withoutPermissionTheDialogAsksForOverlaySettingsAndARefusalExits() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = launch(launcherIntent());
        assertTrue(activity.permissionDialog.isShowing());
        assertNotNull(activity.permissionDialog.contentView);
        ShadowActivity shadow = shadowOf(activity);
        // Discarded so that the next request read is the one the button makes.
        shadow.getNextStartedActivityForResult(); // first creation opens the settings at once
        activity.permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", request.intent.getAction());
        // The settings page is opened for this app's own package.
        assertEquals("package:com.selmevan.screentogif", request.intent.getDataString());
        assertNull(shadowOf(app()).getNextStartedService());

        // A refusal in the settings comes back as RESULT_CANCELED; the activity then stops
        // OverlayService and kills the process, and still starts no service.
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(OverlayService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void withPermissionTheServiceRunsInTheForegroundAndItsNotificationResetsTheRecorder() {
        ServiceController<OverlayService> service = startOverlay();
        ShadowService shadow = shadowOf(service.get());
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals("S2G_002", notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification's tap intent carries 101 under FrameSettings.encodedTag.
        assertEquals(101, tap.getIntExtra(FrameSettings.encodedTag, -1));
        assertTrue(ActivityStack.activities.isEmpty());

        // recording is set directly; launching MainActivity with the tap intent must clear it and
        // restart the service, one stop followed by one start.
        ScreenRecorder.INSTANCE.recording = true;
        launch(tap);
        assertFalse(ScreenRecorder.INSTANCE.isRecording());
        assertEquals(OverlayService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(OverlayService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aLauncherStartWhileTheGalleryIsOpenOnlyClosesItself() {
        ShadowSettings.setCanDrawOverlays(true);
        // Built but not set up, so only the object goes on the stack.
        ActivityStack.addActivity(Robolectric.buildActivity(GalleryActivity.class).get());
        MainActivity activity = launch(launcherIntent());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app()).getNextStartedService());
        // The stack still holds just the gallery, so the finished MainActivity is not on it.
        assertEquals(1, ActivityStack.activities.size());
    }
}
