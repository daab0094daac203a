/*
 * Tests CmFireWallManager over an InMemoryCmFireWallService passed to its constructor. Blacklist,
 * do-not-disturb and mark calls must reach that service and return its answers. Looking up the
 * service through get() must not disturb the manager, and a RemoteException from the service must
 * give the defaults NORMAL, false and null. sneaky and throwAs raise that checked exception
 * through service methods that do not declare it.
 */
package com.ralsalia.securitycenter.phonekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CmFireWallManagerTest {

    @Test
    public void blackListDndAndMarksGoThroughTheService() {
        InMemoryCmFireWallService service = new InMemoryCmFireWallService();
        CmFireWallManager manager = new CmFireWallManager(RuntimeEnvironment.getApplication(), service);

        // A blacklisted number's call is typed HARASS; an SMS from a number not on the list is
        // NORMAL while do-not-disturb is off.
        assertTrue(manager.addToBlackList("5551234"));
        assertTrue(manager.existInBlackList("5551234"));
        assertEquals(CmFireWallManager.HARASS, manager.getBlockedTypeByDND_Phone("5551234"));
        assertEquals(CmFireWallManager.NORMAL, manager.getBlockedTypeByDNH_SMS("5550000", "hi"));

        manager.setDNDState(true);
        assertTrue(manager.getDNDState());
        // With do-not-disturb on, the same SMS from the same unlisted number becomes DISTURB.
        assertEquals(CmFireWallManager.DISTURB, manager.getBlockedTypeByDNH_SMS("5550000", "hi"));

        assertTrue(manager.removeFromBlackList("5551234"));
        assertFalse(manager.existInBlackList("5551234"));

        // The mark is set on the service directly; the result is expected to follow the input
        // order, with null for a number that has no mark.
        service.setMark("5559999", "spam");
        assertEquals(Arrays.asList("spam", null),
                manager.getMarkForNumbers(Arrays.asList("5559999", "5551111"), true));
    }

    @Test
    public void lookingUpAnUnregisteredServiceKeepsTheOneInUse() {
        CmFireWallManager manager = new CmFireWallManager(RuntimeEnvironment.getApplication(),
                new InMemoryCmFireWallService());
        // The result of get() is ignored; the following add shows the manager still works with the
        // service it was built with.
        CmFireWallManager.get(RuntimeEnvironment.getApplication());
        assertTrue(manager.addToBlackList("5551234"));
    }

    @Test
    public void aFailedRemoteCallGivesTheDefaults() {
        CmFireWallManager manager = new CmFireWallManager(RuntimeEnvironment.getApplication(),
                new InMemoryCmFireWallService() {
                    @Override
                    public int getBlockedTypeByDND_Phone(String phoneNo) {
                        // Written as "throw sneaky()" so the compiler accepts the method without a
                        // return value; sneaky itself never returns, because throwAs throws first.
                        throw sneaky();
                    }

                    @Override
                    public boolean getDNDState() {
                        throw sneaky();
                    }

                    @Override
                    public List<String> getMarkForNumbers(List<String> numbers, boolean onlyLocal) {
                        throw sneaky();
                    }
                });
        // Each failing call must fall back to its default: NORMAL, false and null.
        assertEquals(CmFireWallManager.NORMAL, manager.getBlockedTypeByDND_Phone("1"));
        assertFalse(manager.getDNDState());
        assertNull(manager.getMarkForNumbers(Arrays.asList("1"), false));
    }

    /** Throws a checked RemoteException from a method that does not declare it. */
    private static RuntimeException sneaky() {
        // The explicit RuntimeException type argument makes the compiler treat throwAs as throwing
        // an unchecked exception, so no throws clause is needed for the RemoteException.
        CmFireWallManagerTest.<RuntimeException>throwAs(new RemoteException("dead"));
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void throwAs(Throwable t) throws E {
        // E is erased to Throwable, so this cast is not checked at run time and the
        // RemoteException leaves unchanged.
        throw (E) t;
    }
}
