package app.camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public final class StoragePermissionHelper {
    /**
     * True with no caller, below API 23, or when both storage permissions are granted; otherwise
     * false, after optionally requesting them. The result arrives in the activity's permission
     * callback with request code 101.
     */
    public static boolean requestStoragePermission(final Activity caller, boolean promptIfNeeded) {
        if (caller == null) {
            return true;
        }
        if (Build.VERSION.SDK_INT > 22) {
            if (a.c.c.a_2.a(caller, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && a.c.c.a_2.a(caller, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            if (promptIfNeeded) {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (caller instanceof a.c.b.b_2.b_3) {
                        ((a.c.b.b_2.b_3) caller).a(101);
                    }
                    caller.requestPermissions(STORAGE_PERMISSIONS, 101);
                } else if (caller instanceof a.c.b.b_2.a_2) {
                    new Handler(Looper.getMainLooper()).post(new a.c.b.a_2(STORAGE_PERMISSIONS, caller, 101));
                }
            }
            return false;
        }
        return true;
    }

    public static final String[] STORAGE_PERMISSIONS = {
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
    };
}
