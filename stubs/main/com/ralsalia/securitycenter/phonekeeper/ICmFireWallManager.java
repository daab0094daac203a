package com.ralsalia.securitycenter.phonekeeper;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for the binder interface of the vendor security-center service "cmfirewall" (its AIDL
 * interface and Stub), which this host does not have. Only a service living in this process is
 * reachable: asInterface hands back the local object attached to the binder, or null.
 */
public interface ICmFireWallManager extends IInterface {

    int getBlockedTypeByDND_Phone(String phoneNo) throws RemoteException;

    int getBlockedTypeByDNH_SMS(String phoneNo, String sms) throws RemoteException;

    boolean shouldNofityWhileBlocked() throws RemoteException;

    boolean addToBlackList(String phoneNo) throws RemoteException;

    boolean existInBlackList(String phoneNo) throws RemoteException;

    boolean getDNDState() throws RemoteException;

    void setDNDState(boolean dndState) throws RemoteException;

    List<String> getMarkForNumbers(List<String> numbers, boolean onlyLocal) throws RemoteException;

    boolean removeFromBlackList(String phoneNo) throws RemoteException;

    abstract class Stub extends Binder implements ICmFireWallManager {
        public static final String DESCRIPTOR =
                "com.ralsalia.securitycenter.phonekeeper.ICmFireWallManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICmFireWallManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ICmFireWallManager ? (ICmFireWallManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
