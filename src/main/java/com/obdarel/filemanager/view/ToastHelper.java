/*
 * Keeps one context and shows short toasts with it, from either text or a string resource id; each
 * call makes and shows a new toast.
 */
package com.obdarel.filemanager.view;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short toasts.
 */
public class ToastHelper {
    private final Context mContext;

    public ToastHelper(Context context) {
        mContext = context;
    }

    public void showToast(String text) {
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int resId) {
        Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
    }
}
