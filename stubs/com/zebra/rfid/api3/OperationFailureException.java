package com.zebra.rfid.api3;

// Stand-in for the Zebra RFID API3 SDK (device stand-in): thrown when the reader fails an operation;
// carries a result code and the vendor message (also the exception message).
public class OperationFailureException extends Exception {
    private final RFIDResults results;
    private final String vendorMessage;

    public OperationFailureException(RFIDResults results, String vendorMessage) {
        super(vendorMessage);
        this.results = results;
        this.vendorMessage = vendorMessage;
    }

    public RFIDResults getResults() {
        return results;
    }

    public String getVendorMessage() {
        return vendorMessage;
    }
}
