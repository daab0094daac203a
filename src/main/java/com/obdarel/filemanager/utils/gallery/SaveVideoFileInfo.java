/*
 * Mutable record describing where a video is saved, with slow-motion and micro flags that default
 * to false.
 */
package com.obdarel.filemanager.utils.gallery;

import java.io.File;

public class SaveVideoFileInfo {
    public File mFile = null;

    public String mFileName = null;

    public File mDirectory = null;

    public String mFolderName = null;

    public boolean isSloMo = false;
    
    public boolean isMicro = false;
}
