/*
 * Edits the capture frame and frame rate kept in FrameSettings and pushes the result to a live
 * overlay. The constructor copies the stored values into the fields. The positive button parses
 * them back, stores them through FrameSettings and saves, then moves the overlay window and
 * resizes its panel from the values FrameSettings now holds. The controller is kept until dismiss,
 * and applying is skipped once it is gone.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.camera.AppIntents;
import app.camera.FrameSettings;
import app.camera.StringHelper;
import app.camera.TextFormat;
import app.overlay.OverlayController;
import app.overlay.OverlayView;
import app.ui.progress.InflatedAlertDialog;
import app.ui.progress.ViewClickDelegate;

import com.selmevan.screentogif.OverlayService;
import com.selmevan.screentogif.R;

public final class SettingsDialog extends InflatedAlertDialog {
    public EditText xInput;
    public EditText yInput;
    public EditText widthInput;
    public EditText heightInput;
    public EditText fpsInput;
    public CheckBox stepCheck;
    public CheckBox limitCheck;
    public CheckBox floatCheck;
    public TextView stepLabel;
    public TextView limitLabel;
    public TextView floatLabel;
    /**
     * Overlay whose window and panel are moved on apply; it is null after dismiss.
     */
    public OverlayController overlay;

    public SettingsDialog(Context context, OverlayController controller) {
        super(context, 0, R.layout.f, true);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Without content or a context no field is filled and no buttons are added, but the
        // controller below is still stored.
        if (this.contentView != null && context != null) {
            xInput = this.contentView.findViewById(R.id.cb);
            // The shown position adds the margin: with frameX 100 and margin 10 the field gets
            // 110.
            xInput.setText(TextFormat.formatPadded(FrameSettings.frameX + FrameSettings.margin, 0));

            yInput = this.contentView.findViewById(R.id.lb);
            yInput.setText(TextFormat.formatPadded(FrameSettings.frameY + FrameSettings.margin, 0));

            widthInput = this.contentView.findViewById(R.id.mb);
            // The shown size strips the margin from both sides: a frameWidth of 300 with margin 10
            // gives 280.
            widthInput.setText(TextFormat.formatPadded(FrameSettings.frameWidth - FrameSettings.margin * 2, 0));

            heightInput = this.contentView.findViewById(R.id.ot);
            heightInput.setText(TextFormat.formatPadded(FrameSettings.frameHeight - FrameSettings.margin * 2, 0));

            fpsInput = this.contentView.findViewById(R.id.nt);
            fpsInput.setText(TextFormat.formatPadded(FrameSettings.framePerSecond, 0));

            stepCheck = this.contentView.findViewById(R.id.bt);
            stepCheck.setChecked(FrameSettings.isFrameStep);

            limitCheck = this.contentView.findViewById(R.id.at);
            limitCheck.setChecked(FrameSettings.isFrameLimit);

            floatCheck = this.contentView.findViewById(R.id.it);
            floatCheck.setChecked(FrameSettings.isFrameFloat);

            stepLabel = this.contentView.findViewById(R.id.tt);
            // Each label gets a ViewClickDelegate wrapping its own checkbox as its click listener.
            stepLabel.setOnClickListener(new ViewClickDelegate(stepCheck));

            limitLabel = this.contentView.findViewById(R.id.pt);
            limitLabel.setOnClickListener(new ViewClickDelegate(limitCheck));

            floatLabel = this.contentView.findViewById(R.id.ut);
            floatLabel.setOnClickListener(new ViewClickDelegate(floatCheck));

            setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.hz), new ApplySettingsListener());
            // With a null listener the negative button only closes the dialog.
            setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.jz), (DialogInterface.OnClickListener) null);
            setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.mz), new StopServiceListener());
        }
        overlay = controller;
    }

    @Override
    public final void dismiss() {
        overlay = null;
        super.dismiss();
    }

    /**
     * Returns -1 when the field is missing, or when its text does not parse, through the default
     * passed to parseIntOrDefault; the dialog argument is not read.
     */
    public static int parseInput(SettingsDialog dialog, EditText input) {
        return input == null ? -1 :
                StringHelper.parseIntOrDefault(input.getText().toString(), -1);
    }

    public final class StopServiceListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            AppIntents.stopServiceAndExit(getContext(), OverlayService.class);
        }
    }

    public final class ApplySettingsListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            if (stepCheck != null && limitCheck != null && floatCheck != null && overlay != null) {
                boolean step = stepCheck.isChecked();
                boolean limit = limitCheck.isChecked();
                boolean floating = floatCheck.isChecked();
                // The flags are stored and the bounds updated before the rectangle below is
                // applied.
                FrameSettings.isFrameStep = step;
                FrameSettings.isFrameLimit = limit;
                FrameSettings.isFrameFloat = floating;
                FrameSettings.updateBounds();

                // Reverses the margin offsets from the constructor: typing 110 with margin 10
                // gives x 100, and a width of 280 gives 300, so an unchanged dialog writes back
                // the same frame.
                int x = parseInput(SettingsDialog.this, xInput) - FrameSettings.margin;
                int y = parseInput(SettingsDialog.this, yInput) - FrameSettings.margin;
                int width = parseInput(SettingsDialog.this, widthInput) + (FrameSettings.margin * 2);
                int height = parseInput(SettingsDialog.this, heightInput) + (FrameSettings.margin * 2);
                // A field that fails to parse arrives as -1 shifted by the margin, for example -11
                // for x with margin 10, and updateFrameRect decides how it is handled.
                FrameSettings.updateFrameRect(x, y, width, height);

                int fps = parseInput(SettingsDialog.this, fpsInput);
                FrameSettings.setFramePerSecond(fps);
                // Saving comes after every setter so the stored copy holds the final values.
                FrameSettings.saveFrameSettings(SettingsDialog.this.getContext());

                OverlayView view = overlay.frameView;
                if (view != null) {
                    WindowManager.LayoutParams params = overlay.viewParams;
                    if (params != null) {
                        // The coordinates are read back from FrameSettings rather than taken from
                        // the parsed input, so the window follows whatever updateFrameRect stored.
                        params.x = FrameSettings.frameX;
                        params.y = FrameSettings.frameY;
                        try {
                            // An exception here, for example from a view that is no longer
                            // attached, is caught so the panel update below still runs.
                            overlay.windowManager.updateViewLayout(view, params);
                        } catch (Throwable ignored) {
                            // Failures to move the overlay are ignored.
                        }
                    }
                }
                // Runs even when the overlay view or its params are missing.
                overlay.updatePanelLayout(FrameSettings.frameX, FrameSettings.frameY, FrameSettings.frameWidth, FrameSettings.frameHeight);
            }
        }
    }
}
