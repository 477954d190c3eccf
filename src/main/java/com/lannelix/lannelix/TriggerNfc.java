/*
 * Trigger that passes NFC reads to the active panel. activate asks MainActivity to start NFC with
 * this object as the receiver. onNfc writes the read id into the gotoAction action and resumes the
 * panel's runner after it.
 */
package com.lannelix.lannelix;

import java.util.List;

public class TriggerNfc implements Trigger {
    private MainActivity parent;
    public String name;
    public String gotoAction;
    public boolean autoDeactivate;

    public TriggerNfc(MainActivity parent) {
        this.parent = parent;
    }

    public void init(List<String> lines) {
        gotoAction = LannelixUtils.asString("$0002", lines);
        autoDeactivate = LannelixUtils.asBoolean("$0215", lines);
    }

    @Override
    public int activate(ActionSynce action, boolean background) {
        parent.startNfc(this);
        // Returns 1 at once, as the reader triggers do when their device is already connected.
        return 1;
    }

    @Override
    public void deactivate() {
        parent.stopNfc();
    }

    @Override
    public void notify(int what) {
        if (what == Action.NOTIFY_CHANGE_SCREEN) {
            // A screen change stops NFC only when autoDeactivate is set; otherwise it stays on
            // until deactivate.
            if (autoDeactivate) {
                parent.stopNfc();
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return "";
    }

    public void onNfc(String id) {
        Action act = parent.activePanel.findAction(gotoAction);
        act.setValue("", id);
        // The runner is placed on the target action and then moved past it, so run() continues
        // with the action after the one that got the id.
        parent.activePanel.mainRunner.goToAction(gotoAction);
        parent.activePanel.mainRunner.goToNextAction();
        parent.activePanel.run();
    }
}
