/*
 * Builds a three-button prompt over the given folder and handler. The file and handler are kept
 * only until dismissal, and the record button passes them to a new FileCleanupTask that it starts
 * at once.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import app.camera.AppIntents;
import app.image.task.FileCleanupTask;
import app.ui.progress.InflatedAlertDialog;

import com.selmevan.screentogif.GalleryActivity;
import com.selmevan.screentogif.OverlayService;
import com.selmevan.screentogif.R;

import java.io.File;

/**
 * Prompt with three choices: delete the folder's old frames and record, open the gallery, or stop the
 * overlay service.
 */
public final class RecordingDialog extends InflatedAlertDialog {
    /**
     * Folder handed to the cleanup task, and cleared on dismiss.
     */
    public File file;
    /**
     * Passed to the cleanup task together with the folder.
     */
    public Handler handler;
    /**
     * Holds the last task started, so a second record tap replaces this reference with a new task.
     */
    public FileCleanupTask cleanupTask;

    public RecordingDialog(Context context, File file, Handler handler) {
        super(context, 0, 0, true);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setMessage(context.getString(R.string.db));
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.hz), new StartRecordingListener());
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.xz), new OpenGalleryListener());
        setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.mz), new StopOverlayListener());
        this.file = file;
        this.handler = handler;
    }

    @Override
    public final void dismiss() {
        // Dropping the references lets the folder and handler be released with the dialog, and any
        // record tap after this would pass nulls to the task.
        file = null;
        handler = null;
        super.dismiss();
    }

    public final class OpenGalleryListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // Opens the gallery through the helper that starts it as a task activity.
            AppIntents.startTaskActivity(getContext(), GalleryActivity.class);
        }
    }

    public final class StartRecordingListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            cleanupTask = new FileCleanupTask(file, handler);
            cleanupTask.start();
        }
    }

    public final class StopOverlayListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // This is the same stop action as the neutral button of SettingsDialog.
            AppIntents.stopServiceAndExit(getContext(), OverlayService.class);
        }
    }
}
