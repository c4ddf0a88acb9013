package com.selmevan.screentogif;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import app.overlay.OverlayView;
import app.overlay.RecordOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Start program, not a test: starts the app in its host (Robolectric) as a user does and writes
 * what the screen then shows to PNG files. Run with {@code mvn -B test -Dtest=StartApp}.
 *
 * <p>The launcher intent opens MainActivity with the overlay permission granted; the service
 * MainActivity starts is created and started as Android would; the windows it adds to the
 * WindowManager (the capture frame and the panel under it) are drawn to {@code frame.png},
 * {@code panel.png} and, placed at their window positions on a grey screen, {@code screen.png},
 * under {@code <build dir>/screens/} (target/ unless -Dbuild.dir is given).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new IllegalStateException("no launcher activity in the manifest");
        System.out.println("launcher intent: " + launch);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();

        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) throw new IllegalStateException("MainActivity started no service");
        System.out.println("started service: " + started);
        Robolectric.buildService(OverlayService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // the service closes every activity: Android then destroys the finished MainActivity
        if (main.get().isFinishing()) main.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = ((ShadowWindowManagerImpl) shadowOf(wm)).getViews();
        System.out.println("windows on screen: " + windows.size());
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        Bitmap screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.GRAY);
        Canvas screenCanvas = new Canvas(screen);
        File dir = new File(System.getProperty("build.dir", "target"), "screens");
        dir.mkdirs();
        for (int i = 0; i < windows.size(); i++) {
            View view = windows.get(i);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            screenCanvas.drawBitmap(bitmap, params.x, params.y, null);
            String name = view instanceof OverlayView ? "frame" : view instanceof RecordOverlay ? "panel" : "window" + i;
            write(bitmap, new File(dir, name + ".png"),
                    view.getClass().getSimpleName() + " at " + params.x + "," + params.y);
        }
        write(screen, new File(dir, "screen.png"), "screen " + metrics.widthPixels + "x" + metrics.heightPixels);
    }

    private static void write(Bitmap bitmap, File file, String what) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(what + " " + bitmap.getWidth() + "x" + bitmap.getHeight() + ": " + file.getAbsolutePath());
    }
}
