/*
 * Short-lived activity that asks for screen-capture consent and, once granted, configures the
 * shared ScreenRecorder and starts capturing before finishing. onCreate stores the
 * MediaProjectionManager in the recorder and opens the system consent screen with request code
 * 1002. onActivityResult copies frame geometry and timing from FrameSettings, works out the
 * capture rectangle and scale, obtains the projection, rebuilds the capture surface and replaces
 * any capture thread. A configuration change tears down the image reader and virtual display and
 * builds them again.
 */
package com.selmevan.screentogif;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;

import app.camera.AppIntents;
import app.camera.FrameSettings;
import app.camera.ScreenRecorder;

public final class RecordActivity extends Activity {
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first creation asks for consent, so a re-creation does not ask twice.
        if(savedInstanceState == null) {
            ScreenRecorder recorder = ScreenRecorder.INSTANCE;
            // The string is the system service name for media projection; a null manager means no
            // consent screen is opened.
            MediaProjectionManager projectionManager=(MediaProjectionManager) this.getSystemService("media_projection");
            recorder.projectionManager = projectionManager;
            if(projectionManager != null) this.startActivityForResult(projectionManager.createScreenCaptureIntent(), 1002);
        }
    }
    @Override public final void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // rebuild the capture surface for the new configuration
        ScreenRecorder recorder = ScreenRecorder.INSTANCE;
        try {
            // The listener is detached before closing. Each step swallows its own error, so
            // createCapture still runs even if nothing was built yet.
            recorder.imageReader.setOnImageAvailableListener(null, null);
            recorder.imageReader.close();
        }catch(Throwable ignore) {
            // ignore
        }
        try {
            recorder.virtualDisplay.release();
        }catch(Throwable ignore) {
            // ignore
        }
        recorder.createCapture();
    }
    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A refusal or any other request skips setup, but the activity finishes either way.
        if(resultCode == RESULT_OK && requestCode==1002) {
            ScreenRecorder recorder = ScreenRecorder.INSTANCE;
            recorder.densityDpi = FrameSettings.densityDpi;
            recorder.contentWidth = FrameSettings.contentWidth;
            recorder.contentHeight = FrameSettings.contentHeight;
            recorder.frameX = FrameSettings.frameX;
            recorder.frameY = FrameSettings.frameY;
            recorder.frameWidth = FrameSettings.frameWidth;
            recorder.frameHeight = FrameSettings.frameHeight;
            recorder.framePerSecond = FrameSettings.framePerSecond;
            recorder.isFrameLimit = FrameSettings.isFrameLimit;
            // the captured area lies inside the frame's inset on every side
            recorder.captureX = FrameSettings.frameX + FrameSettings.margin;
            recorder.captureY = FrameSettings.frameY + FrameSettings.margin;
            // The margin is removed on both sides, so frameWidth 500 with margin 10 gives 480.
            int captureWidth = FrameSettings.frameWidth - FrameSettings.margin * 2;
            recorder.captureWidth = captureWidth;
            int captureHeight = FrameSettings.frameHeight - FrameSettings.margin * 2;
            recorder.captureHeight = captureHeight;
            float scale = 1.0F;
            if(recorder.advancedMode) {
                // shrink so the longer side is at most 640 pixels
                if(captureWidth > 640 || captureHeight > 640) {
                    // The scale is the longer side divided by 640, so 1280x720 gives 2.0, while
                    // 400x300 keeps 1.0.
                    scale = (captureWidth <= captureHeight ? captureHeight : captureWidth) / 640.0F;
                }
            }else {
                // Outside advanced mode the rate is fixed at 5 and the frame limit is turned off,
                // overriding FrameSettings; the scale stays 1.
                recorder.framePerSecond = 5;
                recorder.isFrameLimit = false;
            }
            recorder.scale = scale;
            try {
                // If this throws, the recorder keeps whatever projection it held before.
                recorder.mediaProjection=recorder.projectionManager.getMediaProjection(resultCode, data);
            }catch(Throwable ignore) {
                // ignore
            }
            // Timing and counters are reset before createCapture, so the new session counts from
            // zero.
            recorder.lastFrameTime = 0L;
            recorder.startTime = 0L;
            recorder.frameCount = 0;
            recorder.createCapture();
            Handler handler = recorder.handler;
            // Posts message 102 with TRUE to the recorder's handler at once, but only if that
            // handler exists.
            if(handler != null) handler.sendMessageDelayed(handler.obtainMessage(102, Boolean.TRUE), 0L);
            ScreenRecorder.CaptureThread previousThread = recorder.captureThread;
            ScreenRecorder.CaptureThread captureThread;
            // A running thread is cancelled and a new one is always built, because a Java Thread
            // cannot be started twice.
            if(previousThread == null) {
                captureThread = recorder.new CaptureThread();
            }else {
                previousThread.cancel();
                captureThread = recorder.new CaptureThread();
            }
            recorder.captureThread = captureThread;
            captureThread.start();
            recorder.recording = true;
            recorder.encodedFrames = 0;
            recorder.frames.clear();
        }
        // Finishes in every case, whether or not recording started.
        AppIntents.finishQuietly(this);
    }
}
