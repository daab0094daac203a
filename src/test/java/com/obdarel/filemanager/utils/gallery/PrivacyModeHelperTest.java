/*
 * Checks that PrivacyModeHelper, got for the Robolectric application, reports privacy mode as
 * neither on nor enabled. It also checks that flagging a file as private is accepted without
 * effect.
 */
package com.obdarel.filemanager.utils.gallery;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PrivacyModeHelperTest {

    @Test
    public void answersPrivacyModeOffAndMarkingChangesNothing() {
        PrivacyModeHelper helper = PrivacyModeHelper.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(helper.isInPrivacyMode());
        assertFalse(helper.isPrivacyModeEnable());
        // The path is flagged private with true, yet the next assertion expects isPrivateFile to
        // stay false for it.
        helper.setFilePrivateFlag("com.obdarel.privatezone",
                new ArrayList<>(Collections.singletonList("/storage/emulated/0/a.jpg")), true);
        assertFalse(helper.isPrivateFile("com.obdarel.privatezone", "/storage/emulated/0/a.jpg"));
    }
}
