/*
 * Activation makes this object the one global scan receiver, replacing any earlier one. Each
 * onScanned call sends the active panel's runner to gotoAction and runs it. deactivate clears the
 * registration, and with autoDeactivate set a screen-change notification clears it too.
 */
package com.lannelix.lannelix;

import java.util.List;

/**
 * Jumps to gotoAction on every scan received while this trigger is registered as
 * LannelixUtils.scanObject.
 */
public class TriggerScan implements Trigger, ScanInterface {

    public String name;
    private String gotoAction;
    private MainActivity parent;
    private boolean autoDeactivate;

    public TriggerScan(MainActivity parent) {
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    public void init(List<String> properties) {

        gotoAction = LannelixUtils.asString("$0002", properties);
        autoDeactivate = LannelixUtils.asBoolean("$0215", properties);
    }


    @Override
    public int activate(ActionSynce action, boolean background) {
        LannelixUtils.scanObject = this;
        return 1;
    }

    @Override
    public void deactivate() {
        LannelixUtils.scanObject = null;
    }

    @Override
    public String getValue() {
        return "";
    }

    @Override
    public void notify(int status) {
        if (status == Action.NOTIFY_CHANGE_SCREEN && autoDeactivate)
            LannelixUtils.scanObject = null;
    }

    @Override
    public void onScanned(String scanNumber) {
        // scanNumber is not used here; only the jump and run happen.
        parent.activePanel.mainRunner.goToAction(gotoAction);
        parent.activePanel.run();
    }
}
