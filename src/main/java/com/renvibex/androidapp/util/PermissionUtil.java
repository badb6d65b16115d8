package com.renvibex.androidapp.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.renvibex.androidapp.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Util class to manage runtime permissions
 */
public class PermissionUtil {

    //Define your permission codes and name
    public static final int WRITE_EXTERNAL_STORAGE_PERMISSIONS_CODE = 1;
    /**
     * Request codes must stay distinct from each other and from 99 and -1, because the code
     * returned with the permission result is all that tells requests apart.
     */
    public static final String WRITE_EXTERNAL_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final int ACCESS_FINE_LOCATION_PERMISSION_CODE = 2;
    public static final String ACCESS_FINE_LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;

    //Default codes
    public static final int UNKNOWN_PERMISSION_CODE = -1;
    public static final int MULTIPLE_PERMISSIONS_CODE = 99;

    private static Map<String, Integer> permissionsMap;

    /**
     * Get assos Map between permission string and their values code for this class
     */
    private static Map<String, Integer> getMap() {
        // Built on the first call and reused afterwards.
        if (permissionsMap == null) {
            permissionsMap = new HashMap<>();
            permissionsMap.put(WRITE_EXTERNAL_STORAGE_PERMISSION, WRITE_EXTERNAL_STORAGE_PERMISSIONS_CODE);
            permissionsMap.put(ACCESS_FINE_LOCATION_PERMISSION, ACCESS_FINE_LOCATION_PERMISSION_CODE);
        }
        return permissionsMap;
    }

    /**
     * Get the correct request code for these permissions
     */
    public static int getRequestCode(String[] permissions) {
        if (getMap() != null) {
            // A single permission maps to its own code, or to -1 when it is not in the map. Any
            // other count, including an empty array, gives 99.
            return (permissions.length == 1) ?
                    (permissionsMap.get(permissions[0]) != null) ?
                            permissionsMap.get(permissions[0]) : UNKNOWN_PERMISSION_CODE
                    : MULTIPLE_PERMISSIONS_CODE;
        }else{
            return 0;
        }
    }

    /**
     * See if you have permission or not
     */
    public static boolean hasPermission(Context context, String permission) {
        return (checkPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * @param context    context to check permission
     * @param permission permission to check
     * @return permission state (granted or denied)
     */
    public static int checkPermission(Context context, String permission) {
        // A null context or empty permission counts as denied without asking the system;
        // permission itself must not be null.
        if (context != null && !permission.isEmpty()) {
            return ContextCompat.checkSelfPermission(context, permission);
        }
        //Invalid context or permission
        return PackageManager.PERMISSION_DENIED;
    }

    /**
     * Request permission(s) to user
     */
    public static void requestPermission(Activity activity, String[] permissions) {
        final int requestCode = getRequestCode(permissions);
        // This request code comes back with the permission result, so the result handling can
        // switch on the constants above.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Get a string resource for show the setting explanation dialog
     */
    public static Integer getTextResIdForPermission(int permissionCode) {
        // The multiple-permissions and unknown codes fall through to the generic settings text.
        switch (permissionCode) {
            case WRITE_EXTERNAL_STORAGE_PERMISSIONS_CODE:
                return R.string.write_external_storage_permission_settings_text;
            case ACCESS_FINE_LOCATION_PERMISSION_CODE:
                return R.string.location_permission_settings_text;
            default:
                return R.string.general_permission_settings_text;
        }
    }

}
