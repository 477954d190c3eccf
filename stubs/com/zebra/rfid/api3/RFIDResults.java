package com.zebra.rfid.api3;

// Stand-in for the Zebra RFID API3 SDK (device stand-in): result codes carried by OperationFailureException.
// RFID_OPERATION_FAILED is the stand-in's code for any other failure (tag missing, memory out of range, ...).
public enum RFIDResults {
    RFID_CONNECTION_PASSWORD_ERROR,
    RFID_BATCHMODE_IN_PROGRESS,
    RFID_READER_REGION_NOT_CONFIGURED,
    RFID_OPERATION_FAILED
}
