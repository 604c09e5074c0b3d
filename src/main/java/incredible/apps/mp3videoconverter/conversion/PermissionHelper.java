/*
 * Chooses one of four callback outcomes for a runtime permission from the grant state, the
 * rationale hint and a per-permission ask flag stored in the "FILE" shared preferences. The flag
 * defaults to true and is cleared before the first request, so a later denial with no rationale is
 * reported as permanent. Below Android M every permission counts as granted.
 */
package incredible.apps.mp3videoconverter.conversion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class PermissionHelper {

    @SuppressLint("NewApi")
    public static void requestPermission(final Context context, final String permission, PermissionCallback callback) {
        if (isPermissionDenied(context, permission)) {
            if (((Activity) context).shouldShowRequestPermissionRationale(permission)) {
                callback.onShowRationale();
            } else if(shouldAskPermission(context, permission)) {
                savePermissionFlag(context, permission, false);
                callback.onRequestPermission();
            } else{
                callback.onPermanentlyDenied();
            }
        } else {
            callback.onPermissionGranted();
        }
    }

    public interface PermissionCallback {
        void onPermissionGranted();
        void onShowRationale();
        void onRequestPermission();
        void onPermanentlyDenied();
    }

    public static void savePermissionFlag(Context context, String permission, boolean askFlag) {
        context.getSharedPreferences("FILE", Context.MODE_PRIVATE).edit().putBoolean(permission, askFlag).apply();

    }

    public static boolean isRuntimePermissionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean shouldAskPermission(Context context, String permission) {
        SharedPreferences prefs = context.getSharedPreferences("FILE", Context.MODE_PRIVATE);
        // An absent key reads as true, meaning the permission has not been requested yet.
        return prefs.getBoolean(permission, true);
    }

    private static boolean isPermissionDenied(Context context, String permission) {
        return isRuntimePermissionSupported() && ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

}
