/*
 * Asks for one location permission per instance and reports the outcome to a listener. Each new
 * instance joins a shared static list and checks the permission at once. It either reports a grant
 * straight away or triggers the system request. The activity must pass its permission results to
 * the static onRequestPermissionsResult, which hands them to each pending requester; one with a
 * matching request code reports the outcome and leaves the list.
 */
package app.crypto2;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PermissionRequester {
    /**
     * These request codes also serve as the keys in permissionFor.
     */
    public static int REQUEST_COARSE_LOCATION = 3;
    public static int REQUEST_FINE_LOCATION = 4;

    private Activity activity;
    private PermissionListener listener;
    private int requestCode;
    /**
     * Shared by all instances and created on first use.
     */
    private static ArrayList<PermissionRequester> pending;
    private boolean granted = false;

    public interface PermissionListener {
        public void onGranted();
        public void onDenied();
    }

    public PermissionRequester(Activity activity, int requestCode, PermissionListener listener) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.listener = listener;

        // Registered before the check, so notifyGranted can remove it again when access is already
        // granted.
        register(this);

        if (checkPermission()) granted = true;
        else granted = false;

        // When access is already granted, onGranted runs inside the constructor, before the caller
        // holds the new object.
        if (granted) notifyGranted();
    }

    private void register(PermissionRequester pr) {
        if (pending == null) {
            pending = new ArrayList<>();
        }
        pending.add(pr);
    }

    private void notifyDenied() {
        listener.onDenied();
        pending.remove(this);
    }

    private void notifyGranted() {
        listener.onGranted();
        pending.remove(this);
    }

    private boolean checkPermission() {
        String permission = permissionFor(this.requestCode);

        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            // Shows the system prompt; the answer arrives later through
            // onRequestPermissionsResult.
            androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            return false;
        }
        else {
            return true;
        }
    }

    public boolean isGranted() {
        // Reflects only the check made in the constructor; a later grant is reported through the
        // listener.
        return granted;
    }

    public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (pending == null) return;
        // Iterate over a copy, handled requesters remove themselves from the list
        for (PermissionRequester requester: new ArrayList<>(pending)) {
            requester.handleResult(requestCode, permissions, grantResults);
        }
    }

    private static String permissionFor(int requestCode) {
        Map<Integer, String> permissionMap = new HashMap<>();
        permissionMap.put(REQUEST_COARSE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionMap.put(REQUEST_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionMap.get(requestCode);
    }

    private void handleResult(int requestCode, String permissions[], int[] grantResults) {
        // Results for other request codes are ignored, so several requesters with the same code
        // all receive the same answer.
        if (requestCode != this.requestCode) return;

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            notifyGranted();
        } else {
            // A cancelled request, which arrives with empty arrays, counts as a denial.
            notifyDenied();
        }
    }
}
