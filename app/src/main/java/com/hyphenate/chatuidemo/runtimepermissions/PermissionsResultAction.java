package com.hyphenate.chatuidemo.runtimepermissions;

/**
 * Told once all requested permissions are granted, or at the first one that is denied.
 */
public abstract class PermissionsResultAction {

    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
