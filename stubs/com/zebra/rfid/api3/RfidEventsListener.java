package com.zebra.rfid.api3;

// Stand-in for the Zebra RFID API3 SDK (device stand-in): receiver of the reader's read and status events.
public interface RfidEventsListener {
    void eventReadNotify(RfidReadEvents e);

    void eventStatusNotify(RfidStatusEvents rfidStatusEvents);
}
