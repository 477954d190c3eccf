package com.zebra.rfid.api3;

// Stand-in for the Zebra RFID API3 SDK (device stand-in): notice that tags were read; the tags
// themselves are fetched with Actions.getReadTags.
public class RfidReadEvents {
    RfidReadEvents() {
    }
}
