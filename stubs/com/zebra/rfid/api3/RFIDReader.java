package com.zebra.rfid.api3;

// Stand-in for the Zebra RFID API3 SDK (device stand-in): the handheld reader. It keeps the connection,
// the settings (Config), the tags put in its field through ReaderDevice, and the one running operation
// (a TagAccess read or a TagLocationing locate), which posts INVENTORY_START_EVENT when it starts and
// INVENTORY_STOP_EVENT when it is stopped. Events go straight to the listeners on the calling thread,
// only for the kinds switched on in Events; a disconnect drops the listeners and the switches.

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RFIDReader {
    public Events Events = new Events();
    public Config Config = new Config();
    public final Actions Actions = new Actions();

    private boolean connected;
    private OperationFailureException nextConnectFailure;
    private int batteryLevel = 100;
    // tags in the field by TID, in the order they were fed
    private final Map<String, Tag> tags = new LinkedHashMap<String, Tag>();
    // tag reports not yet fetched with getReadTags
    private final List<TagData> readTags = new ArrayList<TagData>();
    // the running operation: the ReadAccessParams of a read, the EPC of a locate, or null
    private Object operation;

    RFIDReader() {
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isCapabilitiesReceived() {
        return connected;
    }

    public void connect() throws OperationFailureException {
        if (nextConnectFailure != null) {
            OperationFailureException e = nextConnectFailure;
            nextConnectFailure = null;
            throw e;
        }
        connected = true;
    }

    public void disconnect() throws InvalidUsageException, OperationFailureException {
        dropSession();
    }

    private void dropSession() {
        connected = false;
        operation = null;
        readTags.clear();
        Events = new Events();
    }

    private void checkConnected() throws InvalidUsageException {
        if (!connected) {
            throw new InvalidUsageException("Reader is not connected");
        }
    }

    private void postStatus(boolean enabled, RfidStatusEvents event) {
        if (enabled) {
            for (RfidEventsListener listener : new ArrayList<RfidEventsListener>(Events.listeners)) {
                listener.eventStatusNotify(event);
            }
        }
    }

    private void postBattery() {
        postStatus(Events.battery, new RfidStatusEvents(STATUS_EVENT_TYPE.BATTERY_EVENT, null, batteryLevel));
    }

    // --- operations ---

    void startRead(TagAccess.ReadAccessParams params) throws InvalidUsageException {
        checkConnected();
        startOperation(params);
    }

    void stopRead() {
        if (operation instanceof TagAccess.ReadAccessParams) {
            stopOperation();
        }
    }

    void startLocate(String epc) throws InvalidUsageException {
        checkConnected();
        startOperation(epc);
    }

    void stopLocate() {
        if (operation instanceof String) {
            stopOperation();
        }
    }

    // Starts the operation and reads the tags already in the field, until the operation is stopped.
    private void startOperation(Object op) {
        operation = op;
        postStatus(Events.inventoryStart, new RfidStatusEvents(STATUS_EVENT_TYPE.INVENTORY_START_EVENT, null, 0));
        for (Tag tag : new ArrayList<Tag>(tags.values())) {
            if (operation != op) {
                break;
            }
            report(tag);
        }
    }

    private void stopOperation() {
        operation = null;
        postStatus(Events.inventoryStop, new RfidStatusEvents(STATUS_EVENT_TYPE.INVENTORY_STOP_EVENT, null, 0));
    }

    // Reads the tag for the running operation: a read reports the bank data, a locate reports the
    // distance of the tag it looks for. Each report posts a read event.
    private void report(Tag tag) {
        if (operation instanceof TagAccess.ReadAccessParams) {
            readTags.add(new TagData(tag.epc, tag.read((TagAccess.ReadAccessParams) operation), ACCESS_OPERATION_STATUS.ACCESS_SUCCESS, tag.rssi, null));
        } else if (operation instanceof String && ((String) operation).equalsIgnoreCase(tag.epc)) {
            readTags.add(new TagData(tag.epc, null, null, tag.rssi, new TagData.LocationInfo(tag.distance)));
        } else {
            return;
        }
        if (Events.tagRead) {
            for (RfidEventsListener listener : new ArrayList<RfidEventsListener>(Events.listeners)) {
                listener.eventReadNotify(new RfidReadEvents());
            }
        }
    }

    // Writes the EPC bank of the tag with this EPC. The EPC starts at word 2 of the bank (words 0-1,
    // CRC and PC, are not kept by the stand-in); the TID bank is read-only.
    void write(String epc, TagAccess.WriteAccessParams params) throws InvalidUsageException, OperationFailureException {
        checkConnected();
        Tag tag = null;
        for (Tag t : tags.values()) {
            if (t.epc.equalsIgnoreCase(epc)) {
                tag = t;
            }
        }
        if (tag == null) {
            throw new OperationFailureException(RFIDResults.RFID_OPERATION_FAILED, "No tag with EPC " + epc + " in the field");
        }
        if (params.memoryBank != MEMORY_BANK.MEMORY_BANK_EPC) {
            throw new OperationFailureException(RFIDResults.RFID_OPERATION_FAILED, "Memory bank is read-only");
        }
        int from = (params.offset - 2) * 4;
        int length = params.writeDataLength * 4;
        if (from < 0 || from > tag.epc.length() || params.writeData.length() < length) {
            throw new OperationFailureException(RFIDResults.RFID_OPERATION_FAILED, "Write outside the EPC or write data too short");
        }
        tag.epc = tag.epc.substring(0, from) + params.writeData.substring(0, length) + tag.epc.substring(Math.min(from + length, tag.epc.length()));
    }

    // --- driving API, used through ReaderDevice ---

    void feedTag(String epc, String tid, short rssi, int distance) {
        Tag tag = new Tag(epc, tid, rssi, distance);
        tags.put(tid, tag);
        report(tag);
    }

    String epcOfTid(String tid) {
        Tag tag = tags.get(tid);
        return tag == null ? null : tag.epc;
    }

    void trigger(HANDHELD_TRIGGER_EVENT_TYPE type) {
        postStatus(Events.handheld, new RfidStatusEvents(STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT, type, 0));
    }

    void setBatteryLevel(int level) {
        batteryLevel = level;
        postBattery();
    }

    void failNextConnect(OperationFailureException e) {
        nextConnectFailure = e;
    }

    void dropConnection() {
        postStatus(Events.readerDisconnect, new RfidStatusEvents(STATUS_EVENT_TYPE.DISCONNECTION_EVENT, null, 0));
        dropSession();
    }

    void reset() {
        dropSession();
        tags.clear();
        nextConnectFailure = null;
        batteryLevel = 100;
        Config = new Config();
    }

    private static class Tag {
        String epc;
        final String tid;
        final short rssi;
        final int distance;

        Tag(String epc, String tid, short rssi, int distance) {
            this.epc = epc;
            this.tid = tid;
            this.rssi = rssi;
            this.distance = distance;
        }

        // Hex data of the bank from offset for count words (0 = to the end), cut to the bank. The
        // EPC bank holds the EPC from word 2 on.
        String read(TagAccess.ReadAccessParams params) {
            String data = params.memoryBank == MEMORY_BANK.MEMORY_BANK_TID ? tid : epc;
            int first = params.memoryBank == MEMORY_BANK.MEMORY_BANK_TID ? 0 : 2;
            int from = Math.min(Math.max(params.offset - first, 0) * 4, data.length());
            int to = params.count == 0 ? data.length() : Math.min(from + params.count * 4, data.length());
            return data.substring(from, to);
        }
    }

    public class Events {
        private final List<RfidEventsListener> listeners = new ArrayList<RfidEventsListener>();
        private boolean tagRead;
        private boolean inventoryStart;
        private boolean inventoryStop;
        private boolean handheld;
        private boolean battery;
        private boolean readerDisconnect;

        public void addEventsListener(RfidEventsListener listener) {
            listeners.add(listener);
        }

        public void setTagReadEvent(boolean enable) {
            tagRead = enable;
        }

        public void setInventoryStartEvent(boolean enable) {
            inventoryStart = enable;
        }

        public void setInventoryStopEvent(boolean enable) {
            inventoryStop = enable;
        }

        public void setHandheldEvent(boolean enable) {
            handheld = enable;
        }

        public void setBatteryEvent(boolean enable) {
            battery = enable;
        }

        public void setReaderDisconnectEvent(boolean enable) {
            readerDisconnect = enable;
        }

        // the stand-in never raises batch mode, power or operation end summary events
        public void setBatchModeEvent(boolean enable) {
        }

        public void setPowerEvent(boolean enable) {
        }

        public void setOperationEndSummaryEvent(boolean enable) {
        }
    }

    public class Config {
        public final Antennas Antennas = new Antennas();
        private final Map<Integer, String> attributes = new HashMap<Integer, String>();
        private BEEPER_VOLUME beeperVolume = BEEPER_VOLUME.MEDIUM_BEEP;
        private DYNAMIC_POWER_OPTIMIZATION dpoState = DYNAMIC_POWER_OPTIMIZATION.ENABLE;

        public void setAttribute(SetAttribute attribute) {
            attributes.put(attribute.attnum, attribute.attvalue);
        }

        public BEEPER_VOLUME getBeeperVolume() {
            return beeperVolume;
        }

        public void setBeeperVolume(BEEPER_VOLUME beeperVolume) {
            this.beeperVolume = beeperVolume;
        }

        public DYNAMIC_POWER_OPTIMIZATION getDPOState() {
            return dpoState;
        }

        public void setDPOState(DYNAMIC_POWER_OPTIMIZATION dpoState) {
            this.dpoState = dpoState;
        }

        // The reader answers a battery request with a BATTERY_EVENT; the stand-in has no temperature
        // or power status to report.
        public void getDeviceStatus(boolean battery, boolean temperature, boolean power) {
            if (battery) {
                postBattery();
            }
        }
    }

    public class Actions {
        public final TagAccess TagAccess = new TagAccess(RFIDReader.this);
        public final TagLocationing TagLocationing = new TagLocationing();

        // Takes up to max of the tag reports not fetched yet, oldest first; null when there are none.
        public TagData[] getReadTags(int max) {
            if (readTags.isEmpty()) {
                return null;
            }
            List<TagData> part = readTags.subList(0, Math.min(max, readTags.size()));
            TagData[] result = part.toArray(new TagData[part.size()]);
            part.clear();
            return result;
        }

        // Locates the tag with the given EPC: each time it is seen, its relative distance is reported
        // as a read event, until Stop.
        public class TagLocationing {
            public void Perform(String epc, Object filter, Object antennas) throws InvalidUsageException, OperationFailureException {
                startLocate(epc);
            }

            public void Stop() throws InvalidUsageException, OperationFailureException {
                stopLocate();
            }
        }
    }
}
