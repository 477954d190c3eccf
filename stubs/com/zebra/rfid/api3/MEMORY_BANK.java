package com.zebra.rfid.api3;

// Stand-in for the Zebra RFID API3 SDK (device stand-in): the tag memory banks the stand-in tags have.
public enum MEMORY_BANK {
    MEMORY_BANK_EPC,
    MEMORY_BANK_TID
}
