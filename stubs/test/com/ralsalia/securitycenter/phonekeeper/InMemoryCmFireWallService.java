package com.ralsalia.securitycenter.phonekeeper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands for the vendor security-center service "cmfirewall": an in-memory black list, the
 * do-not-disturb state and marks for numbers, for the tests and the start to hand to
 * CmFireWallManager. A black-listed number is HARASS; any other number is DISTURB while
 * do-not-disturb is on, else NORMAL.
 */
public class InMemoryCmFireWallService extends ICmFireWallManager.Stub {
    private final Set<String> mBlackList = new HashSet<>();
    private final Map<String, String> mMarks = new HashMap<>();
    private boolean mDnd;
    private boolean mNotifyWhileBlocked;

    /** Marks a number as the real service's number database would (e.g. "spam"). */
    public void setMark(String number, String mark) {
        mMarks.put(number, mark);
    }

    public void setNotifyWhileBlocked(boolean notify) {
        mNotifyWhileBlocked = notify;
    }

    @Override
    public int getBlockedTypeByDND_Phone(String phoneNo) {
        if (mBlackList.contains(phoneNo)) {
            return CmFireWallManager.HARASS;
        }
        return mDnd ? CmFireWallManager.DISTURB : CmFireWallManager.NORMAL;
    }

    @Override
    public int getBlockedTypeByDNH_SMS(String phoneNo, String sms) {
        return getBlockedTypeByDND_Phone(phoneNo);
    }

    @Override
    public boolean shouldNofityWhileBlocked() {
        return mNotifyWhileBlocked;
    }

    @Override
    public boolean addToBlackList(String phoneNo) {
        return mBlackList.add(phoneNo);
    }

    @Override
    public boolean existInBlackList(String phoneNo) {
        return mBlackList.contains(phoneNo);
    }

    @Override
    public boolean getDNDState() {
        return mDnd;
    }

    @Override
    public void setDNDState(boolean dndState) {
        mDnd = dndState;
    }

    /** One entry per number, in order: its mark, or null when it has none. */
    @Override
    public List<String> getMarkForNumbers(List<String> numbers, boolean onlyLocal) {
        List<String> marks = new ArrayList<>();
        for (String number : numbers) {
            marks.add(mMarks.get(number));
        }
        return marks;
    }

    @Override
    public boolean removeFromBlackList(String phoneNo) {
        return mBlackList.remove(phoneNo);
    }
}
