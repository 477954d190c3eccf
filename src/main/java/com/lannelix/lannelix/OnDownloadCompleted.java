package com.lannelix.lannelix;

/**
 * Called on the UI thread when a DownloadTask has finished.
 */
public interface OnDownloadCompleted {
    public void onDownloadCompleted(DownloadTask asyncTask);
}
