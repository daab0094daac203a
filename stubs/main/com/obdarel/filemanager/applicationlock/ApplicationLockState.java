/*
 * Stands for the device vendor's app-lock methods on PackageManager (getApplicationLockState,
 * setApplicationLockState, getApplicationPrivateState, setApplicationPrivateState), which the
 * framework here does not have. Like the device, it keeps each package's states for the life of the
 * process. Lock state: 0 not in the private zone, 1 locked, 2 let through this time. Private
 * state: 1 hidden from the launcher, 0 shown. The device's own step of asking for the password
 * when a locked app is launched is not reproduced.
 */
package com.obdarel.filemanager.applicationlock;

import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

public final class ApplicationLockState {
    private static final Map<String, Integer> sLockStates = new HashMap<>();
    private static final Map<String, Integer> sPrivateStates = new HashMap<>();

    private ApplicationLockState() {
    }

    public static synchronized int getApplicationLockState(PackageManager pm, String packageName) {
        Integer state = sLockStates.get(packageName);
        return state == null ? 0 : state;
    }

    public static synchronized void setApplicationLockState(PackageManager pm, String packageName, int state) {
        sLockStates.put(packageName, state);
    }

    public static synchronized int getApplicationPrivateState(PackageManager pm, String packageName) {
        Integer state = sPrivateStates.get(packageName);
        return state == null ? 0 : state;
    }

    public static synchronized void setApplicationPrivateState(PackageManager pm, String packageName, int state) {
        sPrivateStates.put(packageName, state);
    }

    /** Forgets every state, as a device restart would; the tests' host calls it between tests. */
    public static synchronized void reset() {
        sLockStates.clear();
        sPrivateStates.clear();
    }
}
