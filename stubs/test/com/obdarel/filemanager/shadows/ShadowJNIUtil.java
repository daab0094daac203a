package com.obdarel.filemanager.shadows;

import com.dranoto.util.JNIUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the log-level switch of the vendor library mmap_jni: the level is kept, as the
 * library has no other output here.
 */
@Implements(value = JNIUtil.class, isInAndroidSdk = false)
public class ShadowJNIUtil {
    static int logPriorityLevel = JNIUtil.DRANOTO_MSG_ERROR;

    @Implementation
    protected static void nativeSetLogPriorityLevel(int level) {
        logPriorityLevel = level;
    }
}
