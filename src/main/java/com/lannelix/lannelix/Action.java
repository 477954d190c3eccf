/*
 * Contract shared by ActionButton and ActionChart. execute returns one of the FLOW_ codes to the
 * runner, and notify takes a NOTIFY_ operation code with a text parameter. The value, dataset,
 * translation, validation and call-stack methods let an action exchange data with other actions
 * and with its panel.
 */
package com.lannelix.lannelix;

import org.json.JSONException;
import org.json.JSONObject;

public interface Action {
    void notify(int code, String parameter);
    int execute(Runner runner);
    boolean isControl();
    boolean isMultiSearch();
    String getName();
    void setValue(String fieldResource, String value);
    void translate(MemoryDataset dataset, int translationField);
    ActionScreen getScreen();
    String getValue(String fieldResource, Action originAction);
    MemoryDataset getDataset();
    String validate();
    void addCallStack(JSONObject jsonStack) throws JSONException;


    /**
     * Results returned by execute to the runner.
     */
    int FLOW_STOP = 0;
    int FLOW_NEXT = 1;
    int FLOW_CONTINUE = 2;
    int FLOW_WAIT = 3;

    int NOTIFY_PREPARE_APP = 0;
    int NOTIFY_CLEAR = 1;
    int NOTIFY_DROP = 3;
    int NOTIFY_SHOW = 4;
    int NOTIFY_HIDE = 5;
    int NOTIFY_ENABLE = 6;
    int NOTIFY_DISABLE = 7;
    int NOTIFY_COLOR = 8;
    int NOTIFY_TEXTCOLOR = 9;
    int NOTIFY_PREPARE_SCREEN = 10;
    int NOTIFY_UPDATE = 11;
    int NOTIFY_EXECUTE = 12;
    int NOTIFY_CHANGE_SCREEN = 13;
    int NOTIFY_REFRESH = 14;
    int NOTIFY_JUMP = 15;
}
