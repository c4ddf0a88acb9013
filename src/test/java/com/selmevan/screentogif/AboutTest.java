/*
 * Drives the gallery's toolbar under Robolectric. It opens the about dialog and checks its version
 * line. It checks that the mail line and AppIntents.sendEmail start mail intents, and that the
 * exit item kills the process.
 */
package com.selmevan.screentogif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import app.camera.AppIntents;
import app.ui.AboutDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test
    public void aboutShowsTheVersionAndTheMailLineStartsAMailAndExitEndsTheApp() throws Exception {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        gallery.toolbar.getMenu().performIdentifierAction(R.id.or, 0);
        // Runs the work the menu action posted to the main looper, which shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AboutDialog about = (AboutDialog) gallery.aboutDialog;
        assertTrue(about.isShowing());
        String version = gallery.getPackageManager().getPackageInfo(gallery.getPackageName(), 0).versionName;
        assertEquals(gallery.getString(R.string.k) + " v" + version, about.versionView.getText().toString());

        about.emailView.performClick();
        // Recorded intents are consumed in order, so the next call sees only the one sendEmail
        // starts.
        Intent mail = shadowOf(gallery.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:" + about.email, mail.getDataString());
        // a body given to a mail is its text
        AppIntents.sendEmail(gallery, about.email, "body");
        assertEquals("body", shadowOf(gallery.getApplication()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        gallery.toolbar.getMenu().performIdentifierAction(R.id.nr, 0);
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
