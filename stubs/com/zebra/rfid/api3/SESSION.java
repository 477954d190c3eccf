package com.zebra.rfid.api3;

// Stand-in for the Zebra RFID API3 SDK (device stand-in): Gen2 inventory session S0..S3, value = session number.
public enum SESSION {
    S0,
    S1,
    S2,
    S3;

    public static SESSION GetSession(int value) {
        return values()[value];
    }

    public int getValue() {
        return ordinal();
    }
}
