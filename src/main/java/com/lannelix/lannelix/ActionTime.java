/*
 * Supplies a formatted timestamp as its value. init reads the format and the UTC flag and captures
 * the current time, execute captures it again, and getValue formats the stored time. The format is
 * either one of the keywords SystemDate, SystemTime or SystemDateTime, resolved from the device
 * settings on each call, or a custom pattern whose letters init rewrites into SimpleDateFormat
 * letters.
 */
package com.lannelix.lannelix;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ActionTime implements Action {
/*
 ActionTime
   $0001 Format
   $0171 UTC

*/

    public String name;
    public AppPanel appPanel;
    public ActionScreen screen;
    private Date value;
    private String format;
    private boolean utc;
    private MainActivity parent;

    public ActionTime(MainActivity parent) {
        this.parent = parent;
    }
    public void init(List<String> props) {
        format = LannelixUtils.asString("$0001", props);
        utc = LannelixUtils.asBoolean("$0171", props);
        // The system keywords are left untouched here and resolved in getValue.
        if(format.equals("SystemDate") ||
            format.equals("SystemTime") ||
            format.equals("SystemDateTime") ) {
        }
        else {
            // convert the configured format letters to Java date pattern letters
            if (format.contains("Y")) {
                // A format containing Y is a date pattern: Y and D become lowercase, N means
                // minutes, M stays as month and A becomes the am/pm marker.
                format = format.replace("Y", "y");
                format = format.replace("D", "d");
                format = format.replace("N", "m");
                format = format.replace("S", "s");
                format = format.replace("A", "a");
            } else {
                format = format.replace("N", "m");
                format = format.replace("M", "m");
                format = format.replace("S", "s");
                format = format.replace("A", "a");
            }
        }
        // getValue formats this stored instant and not the current time, so the value moves
        // forward only when execute runs.
        value =  Calendar.getInstance().getTime();
    }
    public boolean isMultiSearch() {
        return false;
    }
    public boolean isControl() {
        return false;
    }
    public String validate() { return ""; }
    public void setValue(String fieldName, String value) {}
    public void notify(int eventType, String eventValue) {}
    public void translate(MemoryDataset data, int translationField) {}
    public String getValue(String fieldName, Action action) {
        SimpleDateFormat sdf = null;
        // Android's DateFormat supplies the user's date and time formats. Their patterns are
        // copied into a new SimpleDateFormat, joined by a space for SystemDateTime.
        if(format.equals("SystemDate")){
           java.text.DateFormat df = DateFormat.getDateFormat(parent);
           sdf = new SimpleDateFormat(((SimpleDateFormat)df).toPattern());
       }
       else if(format.equals("SystemTime")) {
            java.text.DateFormat tf = DateFormat.getTimeFormat(parent);
            sdf = new SimpleDateFormat(((SimpleDateFormat) tf).toPattern());
        }
        else if(format.equals("SystemDateTime")) {
            java.text.DateFormat df = DateFormat.getDateFormat(parent);
            java.text.DateFormat tf = DateFormat.getTimeFormat(parent);
            String fmt = ((SimpleDateFormat) df).toPattern() + " " + ((SimpleDateFormat) tf).toPattern();
            sdf = new SimpleDateFormat(fmt);
        }
       else
            sdf = new SimpleDateFormat(format);
        // With UTC set the time is shown in UTC; otherwise it is shown in the device's default
        // time zone.
        if(utc)
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return  sdf.format(value);
    }

    public MemoryDataset getDataset() { return null; }

    public int execute(Runner runner) {
        value = Calendar.getInstance().getTime();
        return FLOW_NEXT;
    }

    public String getName() {
        return name;
    }

    public ActionScreen getScreen() {
        return screen;
    }

    public void addCallStack(org.json.JSONObject call) {

    }
}
