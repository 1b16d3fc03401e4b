package jp.gr.java.conf.tender.multitiffmaker.Utility;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtility {
    // MainActivity.onRequestPermissionsResult handles the answer under this code (REQUEST_CAPTURE_IMAGE).
    private static final int REQUEST_PERMISSION = 100;

    /**
     * Returns false when the app holds WRITE_EXTERNAL_STORAGE. Otherwise it asks for that
     * permission and returns true.
     */
    public static boolean permissioncheck(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
        return true;
    }
}
