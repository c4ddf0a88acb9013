/*
 * Keeps a static list of activities without duplicates, changed through synchronized methods;
 * finishAll walks it from the last-added entry back to the first, removing each and calling
 * finishAffinity on those not already finishing.
 */
package app.camera;

import android.app.Activity;

import java.util.ArrayList;

public final class ActivityStack {
    public static synchronized void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static synchronized void finishAll() {
        for (int i = activities.size() - 1; i > -1; i--) {
            Activity activity = activities.remove(i);
            if (activity != null && !activity.isFinishing()) {
                activity.finishAffinity();
            }
        }
    }

    public static synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static final ArrayList<Activity> activities = new ArrayList<Activity>();
}
