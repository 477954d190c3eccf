/*
 * Callback interface through which implementers receive tag batches, raw barcode bytes with a type
 * code, and trigger, connection, inventory-stop and error events.
 */
package com.lannelix.lannelix;

import com.zebra.rfid.api3.TagData;

public interface RFIDIntf {
    void readTags(TagData[] tagData);

    void connected();

    void triggerPressed();

    void triggerReleased();

    void processTags();

    void goToError();

    void readBarcode(byte[] barcodeData, int barcodeType);

    void scannerConnected();

    void inventoryStop();
}
