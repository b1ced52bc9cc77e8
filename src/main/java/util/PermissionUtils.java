/*
 * Helpers for the permissions a file upload needs, chosen by API level; checkUploadPermissions
 * checks the list that uploadPermissions returns.
 */
package util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public final class PermissionUtils {

    private PermissionUtils() {
    }

    /** What a file upload needs: from API 33, reading storage is split into separate image and video permissions. */
    public static String[] uploadPermissions() {
        // Each call builds a new array.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
                : new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /** Granted only when every permission of uploadPermissions is granted. */
    public static int checkUploadPermissions(Activity activity) {
        for (String permission : uploadPermissions()) {
            // Stops at the first missing permission; the list always holds CAMERA, so it is never
            // empty.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return PackageManager.PERMISSION_DENIED;
            }
        }
        return PackageManager.PERMISSION_GRANTED;
    }
}
