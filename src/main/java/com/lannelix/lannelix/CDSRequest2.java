package com.lannelix.lannelix;

import android.os.AsyncTask;

import java.util.Collections;

import org.json.JSONObject;

/**
 * A request of the newer server API: the caller fills request, then execute() posts it in the
 * background and calls the listener on the UI thread, or executeNow() posts it and waits. The
 * reply lands in response and always has "error" ("" = OK).
 */
public class CDSRequest2 extends AsyncTask<Void, Void, JSONObject> {

    public AppPanel appPanel;
    public OnTaskCompleted2 listener;
    /**
     * true posts to the JSON API server (CdsApiServer), false to the integration server.
     */
    public boolean UseJSONServer;
    /**
     * Milliseconds; 0 uses LannelixUtils.httpTimeout.
     */
    public int timeout = 0;
    public JSONObject request;
    public JSONObject response;

    public CDSRequest2() {
        request = new JSONObject();
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        return executeNow();
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        listener.onTaskCompleted2(this);
    }

    /**
     * Posts request and waits for the reply. A reply that is no JSON gives {"error": message}, as httpRequest does for network failures.
     */
    public JSONObject executeNow() {
        String server = UseJSONServer ? LannelixUtils.CdsApiServer : LannelixUtils.IntegrationServer;
        try {
            response = new JSONObject(LannelixUtils.httpRequest(server, request,
                    timeout == 0 ? LannelixUtils.httpTimeout : timeout));
        } catch (Exception e) {
            response = new JSONObject(Collections.singletonMap("error", String.valueOf(e.getLocalizedMessage())));
        }
        return response;
    }
}
