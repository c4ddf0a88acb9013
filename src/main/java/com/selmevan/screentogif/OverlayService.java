/*
 * Foreground service that adds two floating windows through one shared OverlayController: an
 * OverlayView at the frame position from FrameSettings and a RecordOverlay next to it. The
 * controller holds the window manager, both views and their layout params. Creating the service
 * closes every activity in ActivityStack and posts its notification, and each later start command
 * closes the activities again. onDestroy removes both windows and clears the controller's
 * references.
 */
package com.selmevan.screentogif;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.WindowManager;

import app.camera.ActivityStack;
import app.camera.AppIntents;
import app.camera.FrameSettings;
import app.overlay.OverlayController;
import app.overlay.OverlayView;
import app.overlay.RecordOverlay;

public final class OverlayService extends Service {
    public OverlayController overlayController;
    public RecordOverlay indicatorView;
    public OverlayView overlayView;
    @Override public final void onCreate() {
        super.onCreate();
        overlayController = new OverlayController(this);
        // create the frame overlay and attach it to the window manager
        overlayView = new OverlayView(this);
        overlayView.setOverlayController(overlayController);
        OverlayController controller = overlayController;
        OverlayView view = overlayView;
        int frameX = FrameSettings.frameX;
        int frameY = FrameSettings.frameY;
        // Checking against the controller's current frame view keeps the same view from being
        // added twice.
        if(view != null && view != controller.frameView) {
            try {
                WindowManager windowManager = controller.windowManager;
                controller.frameView = view;
                // The frame window wraps its content at frameX and frameY; the last two arguments
                // are also used unchanged for the indicator window.
                windowManager.addView(view, controller.viewParams = controller.createLayoutParams(frameX, frameY, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, 1832, 51));
            }catch(Throwable ignore) {
                // ignore
            }
        }
        // create the indicator and place it below the frame (or at the compact offset)
        indicatorView = new RecordOverlay(this);
        indicatorView.setOverlayController(overlayController);
        OverlayController indicatorController = overlayController;
        RecordOverlay indicator = indicatorView;
        int indicatorX = FrameSettings.frameX;
        int indicatorY = FrameSettings.frameY;
        int frameWidth = FrameSettings.frameWidth;
        int frameHeight = FrameSettings.frameHeight;
        if(indicator != null && indicator != indicatorController.panelView) {
            try {
                WindowManager windowManager = indicatorController.windowManager;
                indicatorController.panelView = indicator;
                // Indicator top is frame top plus frame height, or toolbarHeight in the floating layout.
                // For frameY 100 and frameHeight 400 it sits at 500. Its width matches the frame.
                windowManager.addView(indicator, indicatorController.panelParams = indicatorController.createLayoutParams(
                        indicatorX, (FrameSettings.isFrameFloat ? FrameSettings.toolbarHeight : frameHeight) + indicatorY, frameWidth, WindowManager.LayoutParams.WRAP_CONTENT, 1832, 51));
            }catch(Throwable ignore) {
                // ignore
            }
        }

        // Once the overlays are placed, every activity on the stack is finished, leaving only the
        // floating windows.
        ActivityStack.finishAll();
        try {
            // Moves the service to the foreground with a fixed notification id and channel. A
            // failure is swallowed, so the overlays stay in place either way.
            startForeground(129011, AppIntents.buildNotification(
                    this, "S2G_002", MainActivity.class, R.drawable.sb,
                    this.getString(R.string.k), this.getString(R.string.k),
                    this.getString(R.string.wb)));
        }catch(Throwable ignore) {
            // ignore
        }
    }

    @Override public final int onStartCommand(Intent intent, int flags, int startId) {
        ActivityStack.finishAll();
        // START_STICKY asks the system to re-create the service if it is killed.
        return START_STICKY;
    }

    @Override public final IBinder onBind(Intent intent) {
        // Binding is not offered, so clients get no binder.
        return null;
    }

    @Override public final boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for later binds.
        return true;
    }

    @Override public final void onDestroy() {
        super.onDestroy();
        try{
            stopForeground(true);
        }catch(Throwable ignore) {
            // ignore
        }
        OverlayController controller = overlayController;
        if(controller != null) {
            OverlayView view = controller.frameView;
            if(view != null) {
                WindowManager windowManager = controller.windowManager;
                // A view is removed and cleared only when a window manager is present; otherwise
                // the reference is kept.
                if(windowManager != null) {
                    try {
                        windowManager.removeView(view);
                    }catch(Throwable ignore) {
                        // ignore
                    }
                    controller.frameView = null;
                }
            }
            RecordOverlay indicator = controller.panelView;
            if(indicator != null) {
                WindowManager windowManager = controller.windowManager;
                if(windowManager != null) {
                    try {
                        windowManager.removeView(indicator);
                    }catch(Throwable ignore) {
                        // ignore
                    }
                    controller.panelView = null;
                }
            }
            // Leaves the controller without params or a window manager, so it cannot add views
            // again.
            controller.viewParams = null;
            controller.panelParams = null;
            controller.windowManager = null;
        }
    }
}
