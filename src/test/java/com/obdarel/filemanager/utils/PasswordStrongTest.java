/*
 * Pins PasswordStrong.getPwdScore to exact scores for short inputs, so any change to its weights
 * breaks this test.
 */
package com.obdarel.filemanager.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PasswordStrongTest {

    @Test
    public void scoreCountsLengthSymbolsAndTheMixOfClasses() {
        assertEquals(0, PasswordStrong.getPwdScore(""));
        assertEquals(18, PasswordStrong.getPwdScore("123456"));
        // Read in pairs: a symbol in place of the digit lifts "ab1" from 14 to 21, and an
        // upper-case first letter lifts "ab1!" from 29 to 34.
        assertEquals(14, PasswordStrong.getPwdScore("ab1"));
        assertEquals(21, PasswordStrong.getPwdScore("ab!"));
        assertEquals(29, PasswordStrong.getPwdScore("ab1!"));
        assertEquals(34, PasswordStrong.getPwdScore("Ab1!"));
        assertEquals(20, PasswordStrong.getPwdScore("a b1 "));
    }
}
