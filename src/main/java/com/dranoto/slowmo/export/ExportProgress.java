package com.dranoto.slowmo.export;

/**
 * Stages an exporter reports to its ExportListener.
 */
public enum ExportProgress {
    PRE, PROGRESS, POST
}
