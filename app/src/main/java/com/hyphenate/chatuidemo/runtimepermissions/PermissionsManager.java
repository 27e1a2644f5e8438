/*
 * A single shared instance holds the actions still waiting for an answer and the permissions asked
 * for but not yet answered. A request collects the declared dangerous permissions that are not
 * granted. If there are none, the action runs at once; otherwise the action is queued and the
 * system dialog is shown. The activity must pass its onRequestPermissionsResult arguments to
 * notifyPermissionsChange. That call settles every waiting action once all pending permissions are
 * answered, or as soon as one is denied.
 */
package com.hyphenate.chatuidemo.runtimepermissions;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for every dangerous permission the manifest declares that is not granted yet, and tells
 * the waiting actions when the activity passes the answer back (notifyPermissionsChange).
 */
public class PermissionsManager {
    /**
     * Every request uses code 1, so the activity cannot tell overlapping requests apart by code.
     */
    private static final int REQUEST_CODE = 1;
    private static PermissionsManager instance;

    private final List<PermissionsResultAction> actions = new ArrayList<>();
    private final List<String> pending = new ArrayList<>();

    public static synchronized PermissionsManager getInstance() {
        if (instance == null) {
            instance = new PermissionsManager();
        }
        return instance;
    }

    public synchronized void requestAllManifestPermissionsIfNecessary(Activity activity, PermissionsResultAction action) {
        List<String> missing = new ArrayList<>();
        try {
            // If the package lookup fails, nothing is collected and the action is told it was
            // granted at once.
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) {
                    // The cheap granted check runs first, so the permission-info lookup happens
                    // only for permissions not yet held.
                    if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED
                            && isDangerous(activity, p)) {
                        missing.add(p);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (missing.isEmpty()) {
            if (action != null) {
                action.onGranted();
            }
            return;
        }
        if (action != null) {
            actions.add(action);
        }
        pending.addAll(missing);
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    private static boolean isDangerous(Activity activity, String permission) {
        try {
            // The mask drops flag bits from protectionLevel, leaving only the base level to
            // compare. A permission unknown to the system counts as not dangerous and is never
            // asked for.
            return (activity.getPackageManager().getPermissionInfo(permission, 0).protectionLevel
                    & android.content.pm.PermissionInfo.PROTECTION_MASK_BASE)
                    == android.content.pm.PermissionInfo.PROTECTION_DANGEROUS;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public synchronized void notifyPermissionsChange(String[] permissions, int[] results) {
        String denied = null;
        // Bounded by the shorter array. An empty answer, which Android gives when the request is
        // interrupted, leaves pending unchanged, so the actions keep waiting.
        for (int i = 0; i < permissions.length && i < results.length; i++) {
            pending.remove(permissions[i]);
            // Only the first denied permission is passed to onDenied.
            if (results[i] != PackageManager.PERMISSION_GRANTED && denied == null) {
                denied = permissions[i];
            }
        }
        if (denied == null && !pending.isEmpty()) {
            return;
        }
        // The list is copied and cleared before any callback runs. An action that starts a new
        // request from its callback (allowed, since the lock is reentrant) queues into the fresh
        // list and is not settled in this round.
        List<PermissionsResultAction> done = new ArrayList<>(actions);
        actions.clear();
        pending.clear();
        for (PermissionsResultAction a : done) {
            if (denied == null) {
                a.onGranted();
            } else {
                a.onDenied(denied);
            }
        }
    }
}
