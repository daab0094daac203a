/*
 * Hashes the UTF-8 bytes of a string with MD5 or SHA-256 and returns the digest as lower-case hex,
 * two digits per byte.
 */
package com.obdarel.filemanager.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Password hashes as lower-case hex: MD5 (legacy, 32 chars) and SHA-256 (64 chars).
 */
public class Md5Util {
    public static String encoder(String text) {
        return digest("MD5", text);
    }

    public static String encoderSHA2(String text) {
        return digest("SHA-256", text);
    }

    private static String digest(String algorithm, String text) {
        try {
            byte[] bytes = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking gives a value from 0 to 255, so a byte of -1 prints as "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide both algorithms, so this is not expected; it is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
