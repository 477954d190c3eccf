package com.zebra.rfid.api3;

// Stand-in for the Zebra RFID API3 SDK (device stand-in): one reader attribute (number, type, value)
// to write with Config.setAttribute.
public class SetAttribute {
    int attnum;
    String atttype;
    String attvalue;

    public void setAttnum(int attnum) {
        this.attnum = attnum;
    }

    public void setAtttype(String atttype) {
        this.atttype = atttype;
    }

    public void setAttvalue(String attvalue) {
        this.attvalue = attvalue;
    }
}
