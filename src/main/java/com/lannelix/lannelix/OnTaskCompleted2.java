package com.lannelix.lannelix;

/**
 * Called on the UI thread when a CDSRequest2 has finished.
 */
public interface OnTaskCompleted2 {
    public void onTaskCompleted2(CDSRequest2 asyncTask);
}
