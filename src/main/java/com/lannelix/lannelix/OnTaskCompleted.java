package com.lannelix.lannelix;

/**
 * Called on the UI thread when a CDSServer has finished.
 */
public interface OnTaskCompleted {
    public void onTaskCompleted(CDSServer asyncTask);
}
