package com.obdarel.filemanager.app;

import android.app.Activity;

/**
 * Base of the screens that ask for permissions; the first-use screen takes its log tag from it.
 */
public class PermissionActivity extends Activity {
}
