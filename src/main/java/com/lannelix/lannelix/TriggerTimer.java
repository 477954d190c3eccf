/*
 * Fires a single delayed jump to a configured action. activate schedules one TimerTask after
 * interval milliseconds, and that task posts Timer_Tick to the UI thread, where it moves the main
 * runner to gotoAction and runs the panel. deactivate, or a screen change when autoDeactivate is
 * set, sets stop and cancels the timer.
 */
package com.lannelix.lannelix;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TriggerTimer implements Trigger {

    private Timer timer;
    private int interval;
    private boolean stop;

    private String gotoAction;
    public String name;
    private boolean autoDeactivate;
    private int timerType;
    private String everyDayAt;
    private boolean useActionValue;
    private String actionValue;


    /**
     * stop is checked on the UI thread, so a tick that was already posted before cancellation
     * still does nothing.
     */
    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            if (!stop) {
                parent.activePanel.mainRunner.goToAction(gotoAction);
                parent.activePanel.run();
            }
        }
    };

    private MainActivity parent;

    public TriggerTimer(MainActivity parent) {
        this.parent = parent;
    }

    public void init(List<String> params) {
        gotoAction = LannelixUtils.asString("$0002", params);
        interval = LannelixUtils.asInteger("$0003", params);
        if (!LannelixUtils.asString("$0193", params).equals(""))
            everyDayAt = LannelixUtils.asString("$0193", params);
        timerType = LannelixUtils.asInteger("$0192", params);
        autoDeactivate = LannelixUtils.asBoolean("$0310", params);
        useActionValue = LannelixUtils.asBoolean("$0342", params);
        actionValue = LannelixUtils.asString("$0343", params);

    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return "";
    }

    @Override
    public int activate(ActionSynce action, boolean background) {
        if (useActionValue) {
            interval = Integer.parseInt(parent.activePanel.getActionValue(actionValue));
        }
        stop = false;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerMethod();
            }

        }, interval);

        return 2;
    }

    @Override
    public void notify(int notification) {
        // Only a screen-change notification with autoDeactivate set cancels the timer; all other
        // notifications are ignored.
        if (notification == Action.NOTIFY_CHANGE_SCREEN && autoDeactivate) {
            stop = true;
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    @Override
    public void deactivate() {
        stop = true;
        if (timer != null) {
            timer.cancel();
        }
    }


    private void TimerMethod() {
        parent.runOnUiThread(Timer_Tick);
    }

}
