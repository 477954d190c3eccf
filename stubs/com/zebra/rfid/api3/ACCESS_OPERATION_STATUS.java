package com.zebra.rfid.api3;

// Stand-in for the Zebra RFID API3 SDK (device stand-in): outcome of a tag access, carried by TagData.
public enum ACCESS_OPERATION_STATUS {
    ACCESS_SUCCESS
}
