/*
 * Declares a single constant naming the content provider authority for photo data.
 */
package com.android.photos.data;

interface PhotoProviderAuthority {
    String AUTHORITY = "com.ralsalia.gallery3d.photoprovider";
}
