package com.zebra.rfid.api3;

// Stand-in for the Zebra RFID API3 SDK (device stand-in): Gen2 inventoried flag A (0) or B (1).
public enum INVENTORY_STATE {
    STATE_A,
    STATE_B;

    public static INVENTORY_STATE GetInventoryState(int value) {
        return values()[value];
    }
}
