package com.zebra.rfid.api3;

// Stand-in for the Zebra RFID API3 SDK (device stand-in): kinds of status event the reader posts.
public enum STATUS_EVENT_TYPE {
    DISCONNECTION_EVENT,
    INVENTORY_START_EVENT,
    INVENTORY_STOP_EVENT,
    OPERATION_END_SUMMARY_EVENT,
    HANDHELD_TRIGGER_EVENT,
    BATTERY_EVENT,
    BATCH_MODE_EVENT
}
