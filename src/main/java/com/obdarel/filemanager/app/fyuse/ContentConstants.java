package com.obdarel.filemanager.app.fyuse;

/**
 * Includes the table name, column names and content URI of the fyuse files
 */
public class ContentConstants {

    /**
     * Content URI for the fyuse content provider, which
     * manages the fyuse files
     */
    static final public String CONTENT_URI =
            "content://com.fyusion.fyuse.contentprovider";

    /**
     * The key column is named FILENAME despite the constant's name; FILE and METADATA are the
     * other columns.
     */
    public static final String DATABASE_TABLE = "FyusionSDK";
    public static final String KEY_ID = "FILENAME";
    public static final String FILE = "FILE";
    public static final String METADATA = "METADATA";
}
