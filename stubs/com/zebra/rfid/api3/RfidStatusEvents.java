package com.zebra.rfid.api3;

// Stand-in for the Zebra RFID API3 SDK (device stand-in): one status event of the reader; the trigger
// part is set only for HANDHELD_TRIGGER_EVENT and the battery part only for BATTERY_EVENT.
public class RfidStatusEvents {
    public final StatusEventData StatusEventData;

    RfidStatusEvents(STATUS_EVENT_TYPE type, HANDHELD_TRIGGER_EVENT_TYPE handheldEvent, int batteryLevel) {
        StatusEventData = new StatusEventData(type, handheldEvent, batteryLevel);
    }

    public static class StatusEventData {
        private final STATUS_EVENT_TYPE type;
        public final HandheldTriggerEventData HandheldTriggerEventData;
        public final BatteryData BatteryData;

        StatusEventData(STATUS_EVENT_TYPE type, HANDHELD_TRIGGER_EVENT_TYPE handheldEvent, int batteryLevel) {
            this.type = type;
            HandheldTriggerEventData = type == STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT ? new HandheldTriggerEventData(handheldEvent) : null;
            BatteryData = type == STATUS_EVENT_TYPE.BATTERY_EVENT ? new BatteryData(batteryLevel) : null;
        }

        public STATUS_EVENT_TYPE getStatusEventType() {
            return type;
        }
    }

    public static class HandheldTriggerEventData {
        private final HANDHELD_TRIGGER_EVENT_TYPE event;

        HandheldTriggerEventData(HANDHELD_TRIGGER_EVENT_TYPE event) {
            this.event = event;
        }

        public HANDHELD_TRIGGER_EVENT_TYPE getHandheldEvent() {
            return event;
        }
    }

    public static class BatteryData {
        private final int level;

        BatteryData(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }
    }
}
