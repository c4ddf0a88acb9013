package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import app.camera.AppIntents;
import app.ui.progress.InflatedAlertDialog;
import app.util.StringFormatter;

import com.selmevan.screentogif.R;

import java.util.List;

public final class AboutDialog extends InflatedAlertDialog {
    public final String copyright = new String(new char[] {
            'C', 'o', 'p', 'y', 'r', 'i', 'g', 'h', 't', ' ',
            '©', ' ', '2', '0', '1', '1', '-', '2', '0', '2',
            '1', ' ', 'A', 'l', 'e', 'x', ' ', 'M', 'o', 'r', 'g', 'a', 'n'
    });
    /**
     * Built the same way, and used both as the email row's text and as the recipient for both mail
     * listeners.
     */
    public final String email = new String(new char[] {
            'c', 'o', 'n', 't', 'a', 'c', 't', '@', 'm', 'a',
            'i', 'l', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e'
    });
    public TextView versionView;
    public TextView copyrightView;
    public TextView emailView;

    public AboutDialog(Context context) {
        super(context, 0, R.layout.j, false);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // With no inflated content the three view fields stay null and the rows get no listeners.
        if (this.contentView != null) {
            versionView = this.contentView.findViewById(R.id.nn);
            // The label text comes from AppIntents.buildAppLabel with false as its flag, and that
            // method decides its format.
            versionView.setText(AppIntents.buildAppLabel(context, false));
            versionView.setOnClickListener(new RateAppListener());

            copyrightView = this.contentView.findViewById(R.id.tn);
            copyrightView.setText(copyright);
            copyrightView.setOnClickListener(new ContactListener());

            emailView = this.contentView.findViewById(R.id.rn);
            emailView.setText(email);
            emailView.setOnClickListener(new SendMailListener());
        }
    }

    public final class SendMailListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            AppIntents.sendEmail(getContext(), email, null);
        }
    }

    public final class ContactListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            AppIntents.sendEmail(getContext(), email, null);
        }
    }

    public final class RateAppListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Does nothing if the dialog has no context.
            Context c = getContext();
            if (c != null) {
                String url = StringFormatter.builder("market://details?id=")
                        .append(c.getPackageName()).toString();
                if (url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    PackageManager manager = c.getPackageManager();
                    if (manager != null) {
                        // MATCH_DEFAULT_ONLY keeps only activities that accept the default
                        // category, which are the ones a plain startActivity could reach.
                        List<ResolveInfo> list = manager.queryIntentActivities(intent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                        if (list != null) {
                            int size = list.size();
                            for (int i = 0; i < size; ++i) {
                                ResolveInfo info = list.get(i);
                                if (info != null) {
                                    ActivityInfo activity = info.activityInfo;
                                    // Only the store app with this package name is accepted, and
                                    // if none is found the loop ends and nothing opens.
                                    if (activity != null && "com.android.vending".equals(activity.packageName)) {
                                        // Naming the component makes the link open in that app
                                        // alone rather than in any other handler of market links.
                                        intent.setComponent(new ComponentName(activity.packageName, activity.name));
                                        // The new-task flag lets the start work from a context
                                        // that is not an Activity.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        AppIntents.startActivitySafely(c, intent);
                                        // Stops at the first match so the intent is started only
                                        // once.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
