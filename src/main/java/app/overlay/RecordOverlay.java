/*
 * A floating toolbox view that starts, stops and monitors screen recording through the shared
 * ScreenRecorder. The constructor inflates the layout, wires the buttons and hands a
 * MessageHandler and the RAW output folder to the recorder. The recorder and the dialogs then
 * report back here by message: 102 marks start or finish, and on start a 101 message refreshes the
 * timer, frame count and progress every 200 ms until cleared. When recording ends, a FrameSink
 * result selects what opens next: the gallery, a share intent or a UrlDialog. onDetachedFromWindow
 * ends the loop, unhooks the recorder and dismisses any open dialog.
 */
package app.overlay;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import app.camera.AppIntents;
import app.camera.FileExtensions;
import app.camera.FrameSettings;
import app.camera.ScreenRecorder;
import app.camera.StringHelper;
import app.camera.TextFormat;

import app.ui.RecordingDialog;
import app.ui.SettingsDialog;
import app.ui.UrlDialog;

import com.selmevan.screentogif.GalleryActivity;
import com.selmevan.screentogif.R;
import com.selmevan.screentogif.RecordActivity;

import java.io.File;
import java.util.Objects;

/**
 * Floating window recording toolbox.
 */
public final class RecordOverlay extends LinearLayout {
    public static final int initialValue = 0;
    /**
     * Created in the constructor and given to the recorder and export dialog; null after detach,
     * which every reposting path checks.
     */
    public MessageHandler handler;
    /**
     * Must be set through setOverlayController before a 102 message can update buttons, since that
     * case does nothing while it is null.
     */
    public OverlayController overlayController;
    public RecordingDialog exportDialog;
    public SettingsDialog settingsDialog;
    public UrlDialog urlDialog;
    /**
     * App-specific external folder, also assigned to the recorder's outputDir; leftover files here
     * decide between exporting and recording anew.
     */
    public File rawDir;

    public ImageView settingsButton, recordButton, pauseButton;
    public ProgressBar progressBar;
    public TextView xText, yText, widthText, heightText;
    public TextView minutesText, secondsText, frameCountText, fpsText;

    public RecordOverlay(Context context) {
        super(context);

        final LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If no inflater is available, every view field stays null and the null checks in the
        // other methods turn them into no-ops.
        if (inflater != null) {
            final View rootView = inflater.inflate(R.layout.s, this);
            this.settingsButton = (ImageView) rootView.findViewById(R.id.kn);
            this.settingsButton.setOnClickListener(new SettingsClickListener());
            this.recordButton = (ImageView) rootView.findViewById(R.id.hb);
            this.recordButton.setOnClickListener(new RecordClickListener());
            this.pauseButton = (ImageView) rootView.findViewById(R.id.zb);
            this.pauseButton.setOnClickListener(new PauseClickListener());
            this.progressBar = (ProgressBar) rootView.findViewById(R.id.qb);
            // noinspection unused
            final TableLayout tlbWindow = (TableLayout) rootView.findViewById(R.id.nb);
            this.xText = (TextView) rootView.findViewById(R.id.ib);
            this.yText = (TextView) rootView.findViewById(R.id.eb);
            this.widthText = (TextView) rootView.findViewById(R.id.sb);
            this.heightText = (TextView) rootView.findViewById(R.id.gb);
            this.minutesText = (TextView) rootView.findViewById(R.id.tb);
            this.secondsText = (TextView) rootView.findViewById(R.id.rb);
            this.frameCountText = (TextView) rootView.findViewById(R.id.ub);
            this.fpsText = (TextView) rootView.findViewById(R.id.fb);

            this.handler = new MessageHandler();

            // getExternalFilesDir can return null when shared storage is unavailable, and the
            // raw-file check then finds nothing.
            File dir = context.getExternalFilesDir("RAW");
            this.rawDir = dir;

            final ScreenRecorder recorder = ScreenRecorder.INSTANCE;
            // From here the recorder posts its 102 and 101 messages to this overlay.
            recorder.handler = this.handler;
            recorder.outputDir = dir;
        }
    }

    public final class MessageHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            if (msg == null)
                return;
            switch (msg.what) {
                // periodic status refresh
                case 101:
                    // The 101 case reschedules itself, so one message starts a refresh every 200
                    // ms until the queue is cleared or the handler is nulled.
                    updateStatus();
                    if (RecordOverlay.this.handler != null)
                        RecordOverlay.this.handler.sendEmptyMessageDelayed(101, 200L);
                    // Hides the toolbox while FrameSettings.isFrameFloat is set, and repeats each
                    // tick in case it was shown again.
                    if (FrameSettings.isFrameFloat)
                        RecordOverlay.this.setVisibility(GONE);
                    final ScreenRecorder recorder = ScreenRecorder.INSTANCE;
                    // Without an active projection, capture has stopped. Queued frames still
                    // draining keep the progress bar up, and an empty queue restores the record
                    // button and calls stopRecording(false).
                    if (recorder.projectionManager == null || recorder.mediaProjection == null) {
                        if (recorder.frameQueue.size() > 0) {
                            showProgress(RecordOverlay.this, true);
                        } else {
                            showProgress(RecordOverlay.this, false);
                            recorder.stopRecording(false);
                        }
                    }
                    break;
                // start a new recording
                case 2:
                    startRecording(RecordOverlay.this);
                    break;
                // recording started (true) or finished with a result
                case 102: {
                    final RecordOverlay overlay = RecordOverlay.this;
                    final Object sourceObject = msg.obj;
                    // Nothing happens until the controller and both buttons exist, so early
                    // messages are dropped.
                    if (overlay.overlayController == null ||
                            overlay.recordButton == null || overlay.pauseButton == null)
                        break;
                    // Any payload other than Boolean true means recording finished. Clearing all
                    // queued messages ends the 101 refresh loop before the buttons swap back.
                    if (!(sourceObject instanceof Boolean) || !(boolean) sourceObject) {
                        if (overlay.handler != null)
                            overlay.handler.removeCallbacksAndMessages(null);
                        overlay.overlayController.setRecordingFlag(false);
                        overlay.recordButton.setVisibility(VISIBLE);
                        overlay.pauseButton.setVisibility(GONE);
                        if (sourceObject instanceof ScreenRecorder.FrameSink) {
                            final ScreenRecorder.FrameSink state =
                                    (ScreenRecorder.FrameSink) sourceObject;
                            final Context context = overlay.getContext();
                            if (context == null)
                                return;
                            // The sink's kind picks the follow-up; each case reports failure with
                            // a toast that includes state.result.
                            switch (state.kind) {
                                case 201: {
                                    // A failure toast is shown, but the gallery opens either way.
                                    if (state.failed) {
                                        FrameSettings.showToast(context, context.getString(R.string.hb), state.result);
                                    }
                                    AppIntents.startTaskActivity(
                                            overlay.getContext(), GalleryActivity.class);
                                    break;
                                }
                                case 401:
                                    if (state.failed || state.result == null) {
                                        FrameSettings.showToast(context,
                                                context.getString(R.string.jb), state.result);
                                    } else {
                                        AppIntents.shareFile(context,
                                                state.result.toString(), "image/png");
                                    }
                                    break;
                                case 301:
                                    if (state.failed || state.cancelled || state.result == null) {
                                        FrameSettings.showToast(context,
                                                context.getString(R.string.ib), state.result);
                                    } else {
                                        // A UrlDialog already on screen wins, and the return
                                        // leaves the whole handler without creating another; a
                                        // hidden one is dismissed and replaced.
                                        if (overlay.urlDialog != null) {
                                            if (overlay.urlDialog.isShowing())
                                                return;
                                            else
                                                overlay.urlDialog.dismiss();
                                        }
                                        overlay.urlDialog = new UrlDialog(
                                                context, state.result.toString());
                                        overlay.urlDialog.show();
                                        overlay.urlDialog.updateButtons();
                                    }
                                    break;
                            }
                        }
                    } else {
                        // Recording started: the first 101 is queued, and from then on the status
                        // refresh repeats itself.
                        if (overlay.handler != null)
                            overlay.handler.sendEmptyMessageDelayed(101, 200L);
                        overlay.overlayController.setRecordingFlag(true);
                        overlay.recordButton.setVisibility(GONE);
                        overlay.pauseButton.setVisibility(VISIBLE);
                    }
                    break;
                }
                // default: no-op
            }
        }
    }

    /**
     * Prepares the shared recorder for a fresh capture and opens RecordActivity as a task.
     * requireNonNull throws for a null overlay before any recorder field changes.
     */
    public static void startRecording(RecordOverlay overlay) {
        Objects.requireNonNull(overlay);
        final ScreenRecorder recorder = ScreenRecorder.INSTANCE;
        recorder.sink = recorder.new ImageSink();
        // 0x3b9aca00 equals 10^9, so timeOffset is 60 * 10^9; updateStatus divides it back to 60
        // seconds, shown as 01:00, while no baseTimestamp is set.
        recorder.timeOffset = 0x3b9aca00L * 60L;
        recorder.advancedMode = true;
        final Context context = overlay.getContext();
        AppIntents.startTaskActivity(context, RecordActivity.class);
    }

    public final void updateStatus() {
        if (this.minutesText == null || this.secondsText == null ||
                this.frameCountText == null || this.fpsText == null)
            return;
        final ScreenRecorder recorder = ScreenRecorder.INSTANCE;
        // Before capture starts (baseTimestamp below 1) the timer shows timeOffset; afterwards it
        // shows baseTimestamp minus the current nanoTime, truncated to whole seconds. 75 seconds
        // is displayed as minutes 1 and seconds 15, each padded to width 2.
        final int seconds = (int) (((recorder.baseTimestamp < 1L ?
                recorder.timeOffset : recorder.baseTimestamp - System.nanoTime()) /
                0x3b9aca00L));
        this.minutesText.setText(TextFormat.formatPadded(seconds / 60, 2));
        this.secondsText.setText(TextFormat.formatPadded(seconds % 60, 2));
        this.frameCountText.setText(
                TextFormat.formatPadded(recorder.frameCount, 0));
        this.fpsText.setText(
                TextFormat.formatPadded(FrameSettings.framePerSecond, 0));
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Shows the capture rectangle inset by the margin on every side. frameX 10, margin 5 and
        // frameWidth 200 display as x 15 and width 190.
        if (this.xText != null && this.yText != null && this.widthText != null &&
                this.heightText != null) {
            this.xText.setText(TextFormat.formatPadded(
                    FrameSettings.frameX + FrameSettings.margin, 0));
            this.yText.setText(TextFormat.formatPadded(
                    FrameSettings.frameY + FrameSettings.margin, 0));
            this.widthText.setText(TextFormat.formatPadded(
                    FrameSettings.frameWidth - FrameSettings.margin * 2, 0));
            this.heightText.setText(TextFormat.formatPadded(
                    FrameSettings.frameHeight - FrameSettings.margin * 2, 0));
        }
        // Refreshing the status on every measure keeps the timer and counts current even when no
        // 101 loop is running.
        this.updateStatus();
    }

    public static void showProgress(RecordOverlay overlay, boolean toShow) {
        // true hides both buttons behind the progress bar while queued frames finish; false
        // restores only the record button.
        overlay.setProgressStopVisible(toShow);
    }

    private void setProgressStopVisible(boolean toShow) {
        if (this.recordButton == null || this.pauseButton == null || this.progressBar == null)
            return;
        if (toShow) {
            this.recordButton.setVisibility(GONE);
            this.pauseButton.setVisibility(GONE);
            this.progressBar.setVisibility(VISIBLE);
        } else {
            this.recordButton.setVisibility(VISIBLE);
            this.pauseButton.setVisibility(GONE);
            this.progressBar.setVisibility(GONE);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.handler != null) {
            // Clearing the queue ends the 101 loop. Setting handler to null also stops a message
            // already being handled from reposting itself, and the recorder no longer reports here.
            this.handler.removeCallbacksAndMessages(null);
            if (ScreenRecorder.INSTANCE.handler == this.handler) ScreenRecorder.INSTANCE.handler = null;
            this.handler = null;
        }
        // The dialogs are dismissed and dropped so none stays on screen once the toolbox window is
        // gone.
        if (this.exportDialog != null) {
            this.exportDialog.dismiss();
            this.exportDialog = null;
        }
        if (this.settingsDialog != null) {
            this.settingsDialog.dismiss();
            this.settingsDialog = null;
        }
        if (this.urlDialog != null) {
            this.urlDialog.dismiss();
            this.urlDialog = null;
        }
    }

    public final class SettingsClickListener implements OnClickListener {
        @Override
        public final void onClick(View view) {
            // A showing settings dialog blocks a second one; a hidden one is dismissed and
            // replaced with a new instance.
            if (RecordOverlay.this.settingsDialog != null) {
                if (RecordOverlay.this.settingsDialog.isShowing())
                    return;
                else
                    RecordOverlay.this.settingsDialog.dismiss();
            }
            RecordOverlay.this.settingsDialog = new SettingsDialog(
                    RecordOverlay.this.getContext(), RecordOverlay.this.overlayController);
            RecordOverlay.this.settingsDialog.show();
        }
    }

    public final class RecordClickListener implements OnClickListener {
        @Override
        public final void onClick(View view) {
            // Ignored while the export dialog's cleanup thread runs or a recording is in progress,
            // so neither overlaps a new capture.
            if (RecordOverlay.this.exportDialog != null) {
                final Thread cleanupTask = RecordOverlay.this.exportDialog.cleanupTask;
                if (cleanupTask != null && cleanupTask.isAlive())
                    return;
            }
            if (ScreenRecorder.INSTANCE.isRecording())
                return;
            final Context context = RecordOverlay.this.getContext();
            if (context == null)
                return;
            // Settings are saved before any path below may start the recorder.
            FrameSettings.saveFrameSettings(context);
            final File rawDir = RecordOverlay.this.rawDir;
            boolean hasRaw = false;
            if (rawDir != null) {
                final String[] fileArr = rawDir.list();
                if (fileArr != null) {
                    // When StringHelper.isBlank is true for the extension, any regular file
                    // counts; otherwise only files whose FileExtensions.getFileExtension result
                    // equals ".raw" count. The search stops at the first match.
                    if (StringHelper.isBlank(".raw")) {
                        for (int i = fileArr.length - 1; i > -1; i--) {
                            if (fileArr[i] !=  null &&
                                    new File(rawDir, fileArr[i]).isFile()) {
                                hasRaw = true;
                                break;
                            }
                        }
                    } else {
                        for (int i = fileArr.length - 1; i > -1; i--) {
                            if (fileArr[i] !=  null && ".raw".equals(
                                    FileExtensions.getFileExtension(fileArr[i], true)) &&
                                    new File(rawDir, fileArr[i]).isFile()) {
                                hasRaw = true;
                                break;
                            }
                        }
                    }
                }
            }
            // Leftover raw files open the export dialog, which is given this handler so its result
            // reaches the 102 case; only an empty folder starts recording directly.
            if (hasRaw) {
                if (RecordOverlay.this.exportDialog != null) {
                    if (RecordOverlay.this.exportDialog.isShowing())
                        return;
                    else
                        RecordOverlay.this.exportDialog.dismiss();
                }
                RecordOverlay.this.exportDialog = new RecordingDialog(
                        context, RecordOverlay.this.rawDir, RecordOverlay.this.handler);
                RecordOverlay.this.exportDialog.show();
            } else {
                startRecording(RecordOverlay.this);
            }
        }
    }

    public final class PauseClickListener implements OnClickListener {
        @Override
        public final void onClick(View view) {
            if (RecordOverlay.this.exportDialog != null) {
                final Thread cleanupTask = RecordOverlay.this.exportDialog.cleanupTask;
                if (cleanupTask != null && cleanupTask.isAlive())
                    return;
            }
            // Releases the recorder, guarded by the same cleanup check as the record button.
            ScreenRecorder.INSTANCE.release();
        }
    }

    public final void setOverlayController(OverlayController controller) {
        this.overlayController = controller;
    }
}
