package com.obdarel.filemanager;

import android.app.Application;

public class FileManagerApplication extends Application {
}
