package com.zebra.rfid.api3;

// Stand-in for the Zebra RFID API3 SDK (device stand-in): the one paired reader and its RFIDReader
// (always the same instance). Its static methods are the driving API a test or run uses to act as
// the device: put tags in the reader's field, press and release the trigger, set the battery level,
// make the next connect fail, drop the link, and reset the device between runs.
public class ReaderDevice {
    static final ReaderDevice device = new ReaderDevice();

    private final RFIDReader reader = new RFIDReader();

    private ReaderDevice() {
    }

    public String getName() {
        return "RFID reader (stand-in)";
    }

    public RFIDReader getRFIDReader() {
        return reader;
    }

    // Puts a tag in the reader's field (a tag with the same TID is replaced, e.g. moved nearer);
    // a running read or locate reports it at once.
    public static void feedTag(String epc, String tid, int rssi, int distance) {
        device.reader.feedTag(epc, tid, (short) rssi, distance);
    }

    // EPC now held by the tag with this TID, or null if no such tag is in the field.
    public static String epcOfTid(String tid) {
        return device.reader.epcOfTid(tid);
    }

    public static void pressTrigger() {
        device.reader.trigger(HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED);
    }

    public static void releaseTrigger() {
        device.reader.trigger(HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED);
    }

    public static void setBatteryLevel(int level) {
        device.reader.setBatteryLevel(level);
    }

    // The next RFIDReader.connect throws OperationFailureException(results, vendorMessage).
    public static void failNextConnect(RFIDResults results, String vendorMessage) {
        device.reader.failNextConnect(new OperationFailureException(results, vendorMessage));
    }

    // The link to the reader is lost: a DISCONNECTION_EVENT is posted and the reader is disconnected.
    public static void dropConnection() {
        device.reader.dropConnection();
    }

    // Back to a fresh device: disconnected, no tags, default settings and battery.
    public static void reset() {
        device.reader.reset();
    }
}
