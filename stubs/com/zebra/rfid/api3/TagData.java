package com.zebra.rfid.api3;

// Stand-in for the Zebra RFID API3 SDK (device stand-in): one tag report of the reader: EPC, the memory
// bank data read by TagAccess (null for locate reports), peak RSSI and, for TagLocationing, the
// relative distance.
public class TagData {
    private final String tagID;
    private final String memoryBankData;
    private final ACCESS_OPERATION_STATUS opStatus;
    private final short peakRSSI;
    public final LocationInfo LocationInfo;

    TagData(String tagID, String memoryBankData, ACCESS_OPERATION_STATUS opStatus, short peakRSSI, LocationInfo locationInfo) {
        this.tagID = tagID;
        this.memoryBankData = memoryBankData;
        this.opStatus = opStatus;
        this.peakRSSI = peakRSSI;
        LocationInfo = locationInfo;
    }

    public String getTagID() {
        return tagID;
    }

    public String getMemoryBankData() {
        return memoryBankData;
    }

    public ACCESS_OPERATION_STATUS getOpStatus() {
        return opStatus;
    }

    public short getPeakRSSI() {
        return peakRSSI;
    }

    public boolean isContainsLocationInfo() {
        return LocationInfo != null;
    }

    public static class LocationInfo {
        private final int relativeDistance;

        LocationInfo(int relativeDistance) {
            this.relativeDistance = relativeDistance;
        }

        public int getRelativeDistance() {
            return relativeDistance;
        }
    }
}
