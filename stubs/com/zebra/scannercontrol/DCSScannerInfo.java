package com.zebra.scannercontrol;

// Stand-in for the Zebra scanner-control SDK (device stand-in): a scanner as listed by SDKHandler.
public class DCSScannerInfo {
    private final int scannerID;

    DCSScannerInfo(int scannerID) {
        this.scannerID = scannerID;
    }

    public int getScannerID() {
        return scannerID;
    }

    // the scanner of the one stand-in reader bears the reader's name
    public String getScannerName() {
        return "RFID reader (stand-in)";
    }
}
