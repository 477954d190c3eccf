package com.zebra.scannercontrol;

// Stand-in for the Zebra scanner-control SDK (device stand-in): firmware update progress; the stand-in
// scanner never updates its firmware, so none is ever made.
public class FirmwareUpdateEvent {
    private FirmwareUpdateEvent() {
    }
}
