package com.zebra.rfid.api3;

// Stand-in for the Zebra RFID API3 SDK (device stand-in): reader beeper level. The level number is the
// public field ordinal (QUIET 0, LOW 1, MEDIUM 2, HIGH 3).
public final class BEEPER_VOLUME {
    public static final BEEPER_VOLUME QUIET_BEEP = new BEEPER_VOLUME(0, "QUIET_BEEP");
    public static final BEEPER_VOLUME LOW_BEEP = new BEEPER_VOLUME(1, "LOW_BEEP");
    public static final BEEPER_VOLUME MEDIUM_BEEP = new BEEPER_VOLUME(2, "MEDIUM_BEEP");
    public static final BEEPER_VOLUME HIGH_BEEP = new BEEPER_VOLUME(3, "HIGH_BEEP");

    public final int ordinal;
    private final String name;

    private BEEPER_VOLUME(int ordinal, String name) {
        this.ordinal = ordinal;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
