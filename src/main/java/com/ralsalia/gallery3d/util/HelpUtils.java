/*
 * Help lookup that returns null for every context.
 */
package com.ralsalia.gallery3d.util;

import android.content.Context;
import android.content.Intent;

public class HelpUtils {
    public static Intent getHelpIntent(Context context) {
        return null;
    }
}
