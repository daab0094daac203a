package com.obdarel.filemanager.listener;

import android.view.View;

/**
 * Taps and long presses on an entry of the private-app grid.
 */
public interface PrivateAppOnClickListener {
    void onClick(View v, int position);

    void onLongClick(View v, int position);
}
