package incredible.apps.mp3videoconverter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import incredible.apps.mp3videoconverter.conversion.PermissionHelper;
import incredible.apps.mp3videoconverter.conversion.ThemeHelper;
import incredible.apps.mp3videoconverter.pro.R;

/**
 * Base of the app's screens: applies the saved theme, asks for storage permission and tells the
 * user when FFmpeg could not be loaded on this device.
 */
public abstract class BaseLicensedActivity extends Activity {

    /**
     * Request code used by checkStoragePermission(); the screens use their own codes (124 to 127).
     */
    private static final int REQUEST_STORAGE = 100;

    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before any view is inflated.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns VideoApp.deviceSupported; when false, a dialog tells the user why nothing can run.
     */
    protected boolean canContinue() {
        if (!VideoApp.deviceSupported) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.core_device_not_supported)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        return VideoApp.deviceSupported;
    }

    /**
     * Returns true when storage permission is already granted. Otherwise it asks for it (a
     * rationale dialog first, or the system request) and returns false; the answer arrives later
     * as permissionGranted(requestCode) or permissionDenied(). When the permission is permanently
     * denied, a message is shown and permissionDenied() is called at once.
     */
    protected boolean requestPermission(final int requestCode) {
        final boolean[] granted = {false};
        // Write access implies read access, so the write permission is the one checked.
        PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        granted[0] = true;
                    }

                    @Override
                    public void onShowRationale() {
                        new AlertDialog.Builder(BaseLicensedActivity.this)
                                .setMessage(R.string.core_permission_rationale)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        askStorage(requestCode);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        permissionDenied();
                                    }
                                })
                                .show();
                    }

                    @Override
                    public void onRequestPermission() {
                        askStorage(requestCode);
                    }

                    @Override
                    public void onPermanentlyDenied() {
                        Toast.makeText(getApplicationContext(), R.string.core_permission_denied,
                                Toast.LENGTH_LONG).show();
                        permissionDenied();
                    }
                });
        return granted[0];
    }

    @SuppressLint("NewApi")
    private void askStorage(int requestCode) {
        // Only reached from API 23, where PermissionHelper can find the permission missing.
        requestPermissions(STORAGE_PERMISSIONS, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }

        if (!granted) {
            permissionDenied();
        } else if (requestCode == REQUEST_STORAGE) {
            permissionGranted();
        } else {
            permissionGranted(requestCode);
        }
    }

    /**
     * Called when the permission asked for by requestPermission(requestCode) has been granted.
     */
    protected void permissionGranted(int requestCode) {
    }

    /**
     * Ends in permissionGranted() (at once when already granted) or permissionDenied().
     */
    protected void checkStoragePermission() {
        if (requestPermission(REQUEST_STORAGE)) {
            permissionGranted();
        }
    }

    protected void permissionGranted() {
    }

    protected void permissionDenied() {
    }
}
