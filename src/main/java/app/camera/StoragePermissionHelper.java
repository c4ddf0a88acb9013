/*
 * Reports whether storage read and write permissions are usable: true for a null activity, below
 * API 23 where they are granted at install, or when both are granted; otherwise it returns false
 * and, if asked, starts a request with code 101 whose answer arrives later in the activity's
 * permission-result callback.
 */
package app.camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public final class StoragePermissionHelper {
    public static boolean requestStoragePermission(final Activity caller, boolean promptIfNeeded) {
        if (caller == null) {
            return true;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(caller, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(caller, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            if (promptIfNeeded) {
                ActivityCompat.requestPermissions(caller, STORAGE_PERMISSIONS, 101);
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
