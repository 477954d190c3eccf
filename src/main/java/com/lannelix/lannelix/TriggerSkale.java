/*
 * Registering as skaleObject and calling parent.activateSkale lets the parent deliver readings to
 * onWeight. Each changed reading is cut to an int and written to the sendWeightTo action. getValue
 * reports the last stored weight, and deactivate undoes both steps in reverse order.
 */
package com.lannelix.lannelix;

import java.util.List;

/**
 * Forwards scale readings to the sendWeightTo action while registered as LannelixUtils.skaleObject.
 */
public class TriggerSkale implements Trigger, SkaleInterface {

    public String name;
    private MainActivity parent;
    private String sendWeightTo;
    /**
     * Starts at 0, so getValue returns "0" before any reading, and a first reading of exactly 0
     * sends nothing.
     */
    private int weight = 0;
    public AppPanel appPanel;

    public TriggerSkale(MainActivity parent) {
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    public void init(List<String> properties) {

        sendWeightTo = LannelixUtils.asString("$0318", properties);
    }

    @Override
    public int activate(ActionSynce action, boolean background) {
        LannelixUtils.skaleObject = this;
        parent.activateSkale();
        return 1;
    }

    @Override
    public void deactivate() {
        parent.deactivateSkale();
        LannelixUtils.skaleObject = null;
    }

    @Override
    public String getValue() {
        return Integer.toString(weight);
    }

    @Override
    public void notify(int status) {
    }


    @Override
    public void onWeight(float newWeight) {
        // The float reading is compared with the stored int, so 12.4 against a stored 12 counts as
        // a change and sends "12" again, while 12.0 sends nothing.
        if (weight != newWeight) {
            weight = (int)newWeight;
            appPanel.setActionValue(sendWeightTo, Integer.toString(weight), false);
        }
    }
}
