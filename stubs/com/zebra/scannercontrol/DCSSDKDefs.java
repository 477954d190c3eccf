package com.zebra.scannercontrol;

// Stand-in for the Zebra scanner-control SDK (device stand-in): operating modes, event bits to
// subscribe to, and call results.
public class DCSSDKDefs {
    public enum DCSSDK_MODE {
        DCSSDK_OPMODE_BT_NORMAL
    }

    public enum DCSSDK_EVENT {
        DCSSDK_EVENT_SCANNER_APPEARANCE(1),
        DCSSDK_EVENT_SCANNER_DISAPPEARANCE(2),
        DCSSDK_EVENT_SESSION_ESTABLISHMENT(4),
        DCSSDK_EVENT_SESSION_TERMINATION(8),
        DCSSDK_EVENT_BARCODE(16);

        public final int value;

        DCSSDK_EVENT(int value) {
            this.value = value;
        }
    }

    public enum DCSSDK_RESULT {
        DCSSDK_RESULT_SUCCESS,
        DCSSDK_RESULT_FAILURE
    }
}
