/*
 * Holds storage bucket names relative to the external storage root, plus absolute paths built from
 * them once, when the class is first loaded.
 */
package com.obdarel.filemanager.utils.gallery;

import android.os.Environment;

public class BucketNames {

    public static final String CAMERA = "DCIM/Camera";
    public static final String PICTURES = "Pictures";
    public static final String MY_CREATIONS = "Pictures/Mycreations";
    public static final String SCREENSHOTS = "Pictures/Screenshots";
    public static final String DOWNLOAD = "download";
    public static final String IMPORTED = "Imported";
    public static final String EDITED_ONLINE_PHOTOS = "EditedOnlinePhotos";
    public static final String PRIVATE_FOLDER = "Locker/Photos";
    public static final String PRIVATE_ZONE = "Locker";
    public static final String PUBLIC_ZONE = "Public";

    /**
     * With a root of /storage/emulated/0 this gives /storage/emulated/0/Locker/Photos/, ending in
     * a slash, while PRIVATE_ZONE_PATH below has no trailing slash.
     */
    public static final String PRIVATE_FOLDER_PATH = Environment
            .getExternalStorageDirectory().toString()
            + "/"
            + PRIVATE_FOLDER + "/";
    public static final String PRIVATE_ZONE_PATH = Environment
            .getExternalStorageDirectory().toString()
            + "/"
            + PRIVATE_ZONE;

    /**
     * Public paths sit directly under the root, not under the Locker zone.
     */
    public static final String PUBLIC_FOLDER_PATH = Environment
            .getExternalStorageDirectory().toString()
            + "/"
            + PUBLIC_ZONE
            + "/";

    public static final String PUBLIC_CAMERA_FOLDER_PATH = Environment
            .getExternalStorageDirectory().toString()
            + "/" + CAMERA
            + "/";
    /**
     * Nests the camera bucket inside the private folder, giving root/Locker/Photos/DCIM/Camera/.
     */
    public static final String PRIVATE_CAMERA_FOLDER_PATH = Environment
            .getExternalStorageDirectory().toString()
            + "/" + PRIVATE_FOLDER + "/" + CAMERA
            + "/";

}
