/*
 * Trigger that, on activation, tells the main activity's active panel to clear its active screen
 * and then returns 2. Its value is always empty, and deactivate and notify do nothing.
 */
package com.lannelix.lannelix;

import java.util.List;

public class TriggerClearScreen implements Trigger {
    public String name;
    private MainActivity parent;
    private boolean alsoSearch;

    public TriggerClearScreen(MainActivity parent) {
        this.parent=parent;
    }

    /**
     * alsoSearch comes from the boolean property keyed "$0190".
     */
    public void init(List<String> properties) {
        alsoSearch=LannelixUtils.asBoolean("$0190",properties);
    }

    public String getName() { return name; }

    @Override
    public String getValue() {
        return "";
    }

    @Override
    public int activate(ActionSynce action, boolean background) {
        // With alsoSearch set, the clear notice carries "all"; otherwise it carries an empty
        // string. The panel decides what each means.
        if (alsoSearch) parent.activePanel.notify(Action.NOTIFY_CLEAR,"all",parent.activePanel.activeScreen);
            else parent.activePanel.notify(Action.NOTIFY_CLEAR,"",parent.activePanel.activeScreen);
        return 2;
    }

    @Override
    public void deactivate() {

    }

    @Override
    public void notify(int code) {

    }
}
