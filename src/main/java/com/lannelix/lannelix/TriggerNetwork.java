/*
 * Trigger that waits in the background until the server answers a ping, then runs the active panel
 * from gotoAction. activate starts a checkNet task. The task sends {"cmd":"ping"} through
 * LannelixUtils.httpRequest once a second until the reply's "ok" field is "1". deactivate, or a
 * screen change with autoDeactivate set, raises stop, so the task ends with "canceled" and runs
 * nothing.
 */
package com.lannelix.lannelix;

import android.os.AsyncTask;

import java.util.List;

import org.json.JSONObject;

public class TriggerNetwork implements Trigger {
    private MainActivity parent;
    private boolean autoDeactivate;
    /**
     * Written on the calling thread and read by the background loop, hence volatile.
     */
    private volatile boolean stop;
    private checkNet check;

    private String gotoAction;

    public String name;

    public TriggerNetwork(MainActivity parent) {
        this.parent=parent;
    }

    public void init(List<String> properties) {
        gotoAction=LannelixUtils.asString("$0002",properties);
        autoDeactivate=LannelixUtils.asBoolean("$0310",properties);
    }

    public String getName() { return name; }

    @Override
    public String getValue() {
        return "";
    }

    @Override
    public int activate(ActionSynce action, boolean background) {
        // Each activation starts a new task. Clearing stop here also lets any earlier task that is
        // still polling continue.
        stop=false;
        check = new checkNet(); // AsyncTask that polls the server in the background
        check.trigger=this;
        // The task's default server address is replaced by LannelixUtils.NetServer when that is
        // non-empty.
        if (!LannelixUtils.NetServer.equals("")) check.server=LannelixUtils.NetServer;
        check.execute();
        return 2;
    }

    @Override
    public void deactivate() {
        stop=true;
    }

    @Override
    public void notify(int code) {
        if (code==Action.NOTIFY_CHANGE_SCREEN && autoDeactivate) stop=true;
    }

    private class checkNet extends AsyncTask<Void, Void, String> {

        public TriggerNetwork trigger;
        public String server="http://server2.appvendor.example/Apps/AppServer.dll";

        public checkNet() {

        }

        @Override
        protected String doInBackground(Void... params) { // starting task for background process
            try {
                while (true) {
                    // A ping is sent before stop is checked, so even a stopped task makes one more
                    // request.
                    if (isConnected()) break;
                    if (trigger.stop) return "canceled";
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                return e.getLocalizedMessage();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Only the empty result, meaning a successful ping, moves the panel. "canceled" or an
            // error message leaves the panel alone.
            if (result.equals("")) {
                parent.activePanel.mainRunner.goToAction(gotoAction);
                parent.activePanel.run();
            }
        }

        public boolean isConnected() {
            boolean retVal=false;
            try {
                String result="";
                JSONObject params = new JSONObject();
                params.put("cmd", "ping");
                // Any failure, such as no connection or a reply without "ok", counts as not
                // connected.
                JSONObject reply = new JSONObject(LannelixUtils.httpRequest(server,params));
                result=reply.getString("ok");
                if (result.equals("1")) retVal=true;
            } catch (Exception e) {
            }
            return retVal;
        }
    }
}
