/*
 * XMP helpers that do no work: writing always returns false and extraction always returns null.
 */
package com.ralsalia.gallery3d.util;

import com.adobe.xmp.XMPMeta;

import java.io.InputStream;

public class XmpUtilHelper {

    public static boolean writeXMPMeta(String path, Object xmp) {
        return false;
    }

    public static XMPMeta extractXMPMeta(InputStream is) {
        return null;
    }
}
