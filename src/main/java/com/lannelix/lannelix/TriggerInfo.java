/*
 * Trigger whose value is read from startup.json in the app folder when its type property is "Info
 * Registry". For any other type, or when the file is absent, the value is an empty string.
 * Activation does nothing and returns 2.
 */
package com.lannelix.lannelix;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.json.JSONObject;

public class TriggerInfo implements Trigger {
    public String name;
    private String infoType;
    private String registryKey;
    private String param2;

    private MainActivity parent;

    public TriggerInfo(MainActivity parent) {
        this.parent=parent;
    }

    /**
     * The three settings come from the string properties keyed "$0002", "$0003" and "$0004".
     */
    public void init(List<String> properties) {
        infoType=LannelixUtils.asString("$0002",properties);
        registryKey=LannelixUtils.asString("$0003",properties);
        param2=LannelixUtils.asString("$0004",properties);
    }

    public String getName() { return name; }

    public String getValue() {
        if (infoType.equals("Info Registry")) {
            String folder = LannelixUtils.getFolder("");
            File file=new File(folder + "startup.json");
            if (file.exists()) {
                try {
                    // The file is read into a buffer sized to its length and decoded as US-ASCII
                    // before being parsed as a JSON object.
                    int len = (int) file.length();
                    byte[] bytes = new byte[len];
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                    buf.read(bytes, 0, bytes.length);
                    buf.close();
                    JSONObject startup = new JSONObject(new String(bytes, "US-ASCII"));
                    // Returns the string stored under the key in registryKey.
                    return startup.getString(registryKey);
                } catch (Exception e) {
                    // Any failure, such as invalid JSON or a missing key, is returned as the value
                    // itself, in the form of the exception's message.
                    return e.getLocalizedMessage();
                }
            }
        }
        return "";
    }

    @Override
    public int activate(ActionSynce action, boolean background) {
        return 2;
    }

    @Override
    public void deactivate() {

    }

    @Override
    public void notify(int code) {

    }
}
