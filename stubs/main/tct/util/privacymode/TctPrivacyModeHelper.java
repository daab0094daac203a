package tct.util.privacymode;

import android.content.Context;

import java.util.ArrayList;

/**
 * Stand-in for the vendor privacy-mode helper. This host has no privacy mode: it is neither
 * enabled nor on, so no file is private and marking files changes nothing.
 */
public class TctPrivacyModeHelper {

    public static TctPrivacyModeHelper createHelper(Context context) {
        return new TctPrivacyModeHelper();
    }

    public boolean isInPrivacyMode() {
        return false;
    }

    public boolean isPrivacyModeEnable() {
        return false;
    }

    public boolean isPrivateFile(String packageName, String path) {
        return false;
    }

    public void setFilePrivateFlag(String packageName, ArrayList<String> paths, boolean isPrivate) {
    }
}
