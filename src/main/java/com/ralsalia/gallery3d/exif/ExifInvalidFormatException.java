/*
 * Checked exception that carries only a message.
 */
package com.ralsalia.gallery3d.exif;

public class ExifInvalidFormatException extends Exception {
    public ExifInvalidFormatException(String message) {
        super(message);
    }
}
