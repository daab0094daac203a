/*
 * Client for a binder service registered under the name in CMFIREWALL_SERVICE. It answers number
 * and SMS blocking queries, manages a blacklist and reads or sets a do-not-disturb state. The
 * static get refreshes the shared binder and returns an instance obtained from getSystemService.
 * Each instance method forwards to that binder; on RemoteException it logs a warning and returns a
 * fallback of NORMAL, false or null.
 */
package com.ralsalia.securitycenter.phonekeeper;

import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.util.List;

public class CmFireWallManager {

    private static String LOG_TAG = "CmFireWallManager";

    /**
     * One name serves both the ServiceManager lookup and getSystemService in get.
     */
    public static String CMFIREWALL_SERVICE = "cmfirewall";
    /**
     * Blocking-type codes returned by the two query methods; NORMAL is also the fallback when the
     * remote call fails.
     */
    public static final int NORMAL = 0;

    public static final int HARASS = 1;
    public static final int DISTURB = 2;

    private final Context mContext;
    /**
     * Static, so the binder set by get or by any constructor is used by every instance. Only
     * RemoteException is caught, so a null binder raises NullPointerException in the methods
     * below.
     */
    private static ICmFireWallManager mService;
    private static CmFireWallManager sInstance = null;

    /**
     * Refetches the binder on every call into the static mService, shared by all instances; while
     * the service is not registered the last binder is kept. The instance comes from
     * getSystemService under the same name and must be a CmFireWallManager; if that yields null,
     * the next call tries again.
     */
    public static synchronized CmFireWallManager get(Context ctx) {
        ICmFireWallManager service = ICmFireWallManager.Stub.asInterface(ServiceManager
                .getService(CMFIREWALL_SERVICE));
        if (service != null) {
            mService = service;
        }
        Log.d(LOG_TAG, "--- CmFireWallManager get  service: " + mService);
        if (sInstance == null) {
            Log.d(LOG_TAG, "--- CmFireWallManager get is null");
            sInstance = (CmFireWallManager) ctx.getSystemService(CMFIREWALL_SERVICE);
        }
        Log.d(LOG_TAG, "--- CmFireWallManager get sInstance: " + sInstance);
        return sInstance;
    }

    /**
     * Replaces the shared static binder for all existing instances, not only this one.
     */
    public CmFireWallManager(Context ctx, ICmFireWallManager service) {
        mService = service;
        mContext = ctx;
    }

    public int getBlockedTypeByDND_Phone(String phoneNo) {
        int result = NORMAL;
        try {
            result = mService.getBlockedTypeByDND_Phone(phoneNo);
        } catch (RemoteException re) {
            Log.w(LOG_TAG, "err happened when open cmfirewallservice ", re);
        }
        return result;
    }

    public int getBlockedTypeByDNH_SMS(String phoneNo, String sms) {
        int result = NORMAL;
        try {
            result = mService.getBlockedTypeByDNH_SMS(phoneNo, sms);
        } catch (RemoteException re) {
            Log.w(LOG_TAG, "err happened when open cmfirewallservice ", re);
        }
        return result;
    }

    /**
     * false on failure means callers cannot tell a failed call from the service answering no.
     */
    public boolean shouldNofityWhileBlocked() {
        boolean result = false;
        try {
            result = mService.shouldNofityWhileBlocked();
        } catch (RemoteException re) {
            Log.w(LOG_TAG, "err happened when open cmfirewallservice ", re);
        }
        return result;
    }

    /**
     * As with the other boolean methods, false covers both refusal and a failed call.
     */
    public boolean addToBlackList(String phoneNo) {
        boolean result = false;

        try {
            result = mService.addToBlackList(phoneNo);
        } catch (RemoteException re) {
            Log.w(LOG_TAG, "err happended when opnen cmfirewallservice", re);
        }
        return result;
    }

    public boolean existInBlackList(String phoneNo) {
        boolean result = false;
        try {
            result = mService.existInBlackList(phoneNo);
        } catch (RemoteException re) {
            Log.w(LOG_TAG, "err happended when opnen cmfirewallservice", re);
        }
        return result;
    }

    public boolean getDNDState() {
        boolean result = false;
        try {
            result = mService.getDNDState();
        } catch (RemoteException re) {
            Log.w(LOG_TAG, "err happened when open cmfirewallservice getDNDState", re);
        }
        return result;
    }

    public void setDNDState(boolean dndState) {
        try {
            mService.setDNDState(dndState);
        } catch (RemoteException re) {
            Log.w(LOG_TAG, "err happened when open cmfirewallservice setDNDState ", re);
        }
    }

    /**
     * onlyLocal is passed through unchanged; null is returned on failure, which differs from an
     * empty list from the service.
     */
    public List<String> getMarkForNumbers(List<String> numbers, final boolean onlyLocal) {
        List<String> result = null;
        try {
            result = mService.getMarkForNumbers(numbers, onlyLocal);
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "err happened when open cmfirewallservice setDNDState ", e);
        }
        return result;
    }

    /**
     * false here may mean the number was not removed or that the remote call failed.
     */
    public boolean removeFromBlackList(String phoneNo) {
        boolean result = false;
        try {
            result = mService.removeFromBlackList(phoneNo);
        } catch (RemoteException re) {
            Log.w(LOG_TAG, "err happended when opnen cmfirewallservice", re);
        }
        return result;
    }
}
