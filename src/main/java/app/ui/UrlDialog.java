/*
 * Lets the user view or edit a URL, then copy it to the clipboard or open it in a browser. A text
 * watcher re-checks the field on each change and enables the copy and open buttons to match. The
 * positive button has no listener and only closes the dialog.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import app.camera.AppIntents;
import app.camera.FrameSettings;
import app.ui.progress.InflatedAlertDialog;

import com.selmevan.screentogif.R;

public final class UrlDialog extends InflatedAlertDialog {
    public EditText urlInput;

    public UrlDialog(Context context, String url) {
        super(context, 0, R.layout.v, true);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        if (this.contentView != null) {
            urlInput = this.contentView.findViewById(R.id.vb);
            urlInput.addTextChangedListener(new UrlTextWatcher());
            setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.hz), (OnClickListener) null);
            setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.dz), new ClearUrlListener());
            setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.wz), new OpenUrlListener());
        }
        // Setting the text fires the watcher, and if the buttons do not exist yet, updateButtons
        // returns without changing anything.
        if (urlInput != null) {
            urlInput.setText(url);
        }
    }

    public final void updateButtons() {
        // Called copy because its listener copies the field to the clipboard.
        Button copy = getButton(DialogInterface.BUTTON_NEGATIVE);
        Button open = getButton(DialogInterface.BUTTON_NEUTRAL);
        if (copy != null && open != null) {
            String text = urlInput == null ? null :
                    urlInput.getText().toString();
            boolean hasText = !(text == null || text.length() < 1);
            boolean validUrl = hasText && (text.indexOf("://") > 0 || text.indexOf("@") > 0);
            copy.setEnabled(hasText);
            open.setEnabled(validUrl);
        }
    }

    public final class ClearUrlListener implements OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // Copies the field's text to the clipboard through FrameSettings, then closes the
            // dialog.
            FrameSettings.copyTextToClipboard(UrlDialog.this.urlInput);
            UrlDialog.this.dismiss();
        }
    }

    public final class OpenUrlListener implements OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            Context context = UrlDialog.this.getContext();
            String url = UrlDialog.this.urlInput == null ? null : UrlDialog.this.urlInput.getText().toString();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Tags the intent with this package so a browser can reuse one window for links from
            // this app.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
            // The flag is needed when the dialog's context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppIntents.startActivitySafely(context, intent);
            UrlDialog.this.dismiss();
        }
    }

    public final class UrlTextWatcher implements TextWatcher {
        @Override
        public final void afterTextChanged(Editable s) {
            // Only this callback acts, and the other two are empty.
            UrlDialog.this.updateButtons();
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {}
    }
}
