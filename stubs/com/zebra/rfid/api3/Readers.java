package com.zebra.rfid.api3;

// Stand-in for the Zebra RFID API3 SDK (device stand-in): lists the paired readers, which is always the
// one stand-in ReaderDevice.

import java.util.ArrayList;

public class Readers {
    public ArrayList<ReaderDevice> GetAvailableRFIDReaderList() {
        ArrayList<ReaderDevice> list = new ArrayList<ReaderDevice>();
        list.add(ReaderDevice.device);
        return list;
    }
}
