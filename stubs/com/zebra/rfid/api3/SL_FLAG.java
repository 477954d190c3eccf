package com.zebra.rfid.api3;

// Stand-in for the Zebra RFID API3 SDK (device stand-in): Gen2 select flag of the singulation action.
public enum SL_FLAG {
    SL_ALL
}
