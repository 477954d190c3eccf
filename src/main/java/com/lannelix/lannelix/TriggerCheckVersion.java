/*
 * Trigger whose activation asks the owning MainActivity to check for a new version and then
 * returns 3. Its value is always empty, and deactivate and notify do nothing.
 */
package com.lannelix.lannelix;

public class TriggerCheckVersion implements Trigger {

    private MainActivity parent;

    public String name;

    public TriggerCheckVersion(MainActivity parent) {
        this.parent=parent;
    }

    public String getName() { return name; }

    @Override
    public String getValue() {
        return "";
    }

    @Override
    public int activate(ActionSynce action, boolean background) {
        parent.checkForNewVersion();
        return 3;
    }

    @Override
    public void deactivate() {

    }

    @Override
    public void notify(int t) {

    }
}
