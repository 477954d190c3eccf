package com.zebra.rfid.api3;

// Stand-in for the Zebra RFID API3 SDK (device stand-in): dynamic power optimization state, value 1 = on.
public enum DYNAMIC_POWER_OPTIMIZATION {
    DISABLE,
    ENABLE;

    public int getValue() {
        return ordinal();
    }
}
