/*
 * activate starts a backgroundSyncTask on the main panel unless LannelixUtils.syncRunning is
 * already set. It sets the flag before executing, so a repeated activation does not start a second
 * task. It returns 2 either way, and deactivate does nothing.
 */
package com.lannelix.lannelix;

public class TriggerStartBackgroundSync implements Trigger {

    public String name;
    private MainActivity parent;

    public TriggerStartBackgroundSync(MainActivity parent) {
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }


    @Override
    public int activate(ActionSynce action, boolean background) {
        if (LannelixUtils.syncRunning)
            return 2;
        LannelixUtils.syncRunning = true;
        backgroundSyncTask task = new backgroundSyncTask();
        task.appPanel = parent.mainPanel;
        task.execute();
        return 2;
    }


    @Override
    public void notify(int status) {

    }

    @Override
    public void deactivate() {

    }

    @Override
    public String getValue() {
        return "";
    }
}
