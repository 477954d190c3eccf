package com.zebra.rfid.api3;

// Stand-in for the Zebra RFID API3 SDK (device stand-in): thrown when a call is not allowed in the
// reader's state (e.g. an operation on a reader that is not connected); the message is the vendor message.
public class InvalidUsageException extends Exception {
    private final String vendorMessage;

    public InvalidUsageException(String vendorMessage) {
        super(vendorMessage);
        this.vendorMessage = vendorMessage;
    }

    public String getVendorMessage() {
        return vendorMessage;
    }
}
