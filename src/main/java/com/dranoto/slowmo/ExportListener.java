/*
 * Single callback that receives each export event with its progress and any extra values.
 */
package com.dranoto.slowmo;

import com.dranoto.slowmo.export.ExportProgress;

public interface ExportListener {

    void onEvent(ExportEvent event, ExportProgress progress, Object... obj);

}
