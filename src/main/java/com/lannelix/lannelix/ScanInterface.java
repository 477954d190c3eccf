/*
 * Callback that receives scanned data as a string.
 */
package com.lannelix.lannelix;

public interface ScanInterface {
    public void onScanned(String data);
}
