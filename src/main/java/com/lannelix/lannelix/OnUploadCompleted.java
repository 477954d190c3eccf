package com.lannelix.lannelix;

/**
 * Called on the UI thread when an UploadTask has finished.
 */
public interface OnUploadCompleted {
    public void onUploadCompleted(UploadTask asyncTask);
}
