// Replaces the support library's ActivityCompat (android.support.v4.app): runtime permission calls.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public final class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        // Before API 23 permissions are granted at install, so there is never a rationale to show.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Before API 23, unlike the library, no onRequestPermissionsResult follows.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Before API 23 permissions are granted at install: checkSelfPermission already says so,
        // and there is no request to make.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
