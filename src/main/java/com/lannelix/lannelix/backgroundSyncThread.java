/*
 * Runs the same background sync as the AsyncTask version, but entirely on this thread.
 * beforeStart, the sync steps and afterFinished all run from run, so the status updates and panel
 * notifications happen off the UI thread. Each step stores its outcome in result instead of
 * returning it. The finally block passes that result to afterFinished on every exit.
 */
package com.lannelix.lannelix;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class backgroundSyncThread extends Thread {
    private JSONObject response;
    /**
     * Each return inside run sets it first, because afterFinished reads it in the finally block.
     */
    private String result;
    public boolean canceled=false;
    public AppPanel appPanel;

    /**
     * Synchronized on this thread object, so beforeStart and afterFinished can't overlap for one
     * instance.
     */
    public synchronized void beforeStart() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        LannelixUtils.syncInfo="Synchronizing... (started at "+sdf.format(date)+")";
        appPanel.notify(Action.NOTIFY_UPDATE,"",appPanel.activeScreen);
        LannelixUtils.stopSync=false;
        LannelixUtils.syncRunning=true;
    }

    public synchronized void afterFinished() {
        // An empty result means success or a requested stop, so nothing is logged.
        if (!result.equals("")){
            LannelixUtils.addError("Error in sync",result);
        }
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        LannelixUtils.syncInfo="Synced at "+sdf.format(date);
        appPanel.parent.activePanel.notify(Action.NOTIFY_UPDATE,"",appPanel.parent.activePanel.activeScreen);
        LannelixUtils.syncRunning=false;
    }

    @Override
    public void run() {
        try {
            beforeStart();
            if (appPanel.parent.internet()) {
                try {
                    if (LannelixUtils.writeLog){
                        LannelixUtils.addToLog("Sync screen "+LannelixUtils.syncScreen);
                    }
                    if (!LannelixUtils.syncScreen.equals("") && !LannelixUtils.syncScreen.equals("(None)")) {
                        Runner runner = new Runner(appPanel, true);
                        runner.actionPointer=appPanel.findActionIndex(LannelixUtils.syncScreen);
                        // -1 means no action has the sync screen's name, so this step is skipped.
                        if (runner.actionPointer != -1) {
                            runner.actionPointer++;
                            while (runner.actionPointer < appPanel.actions.size()) {
                                Action action = appPanel.actions.get(runner.actionPointer);
                                if (action.isControl()) {
                                    runner.actionPointer++;
                                } else {
                                    try {
                                        int code = action.execute(runner);
                                        if (code == Action.FLOW_STOP) {
                                            break;
                                        } else if (code == Action.FLOW_NEXT) {
                                            runner.actionPointer++;
                                        } else if (code == Action.FLOW_WAIT) {
                                            // Caught below and turned into a result naming the
                                            // action.
                                            throw new RuntimeException("Wait not alowed in the background.");
                                        }
                                    } catch (Exception ex) {
                                        result = "Error in action " + action.getName() + " - " + ex.getLocalizedMessage();
                                        // Returning still passes through the finally block, so the
                                        // status is reset.
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    for (int i = 0; i < appPanel.tables.size(); i++) {
                        if (LannelixUtils.stopSync) {
                            // A stop request counts as a clean finish, with no error logged.
                            result = "";
                            return;
                        }
                        RapTable table = appPanel.tables.get(i);
                        if (table.tableType == RapTable.TABLE_TYPE_SERVER) {
                            if (table.offline) {
                                if (LannelixUtils.writeLog) {
                                    LannelixUtils.addToLog("Send changes for " + table.name);
                                }
                                appPanel.sendChanged(table);
                            }
                        }
                    }
                    // Pulls start only after every push, and this loop does not check stopSync.
                    for (int i = 0; i < appPanel.tables.size(); i++) {
                        RapTable table = appPanel.tables.get(i);
                        if (table.tableType == RapTable.TABLE_TYPE_SERVER) {
                            if (table.offline) {
                                if (LannelixUtils.writeLog) {
                                    LannelixUtils.addToLog("Receive from server for " + table.name);
                                }
                                appPanel.receiveFromServer(table);
                            }
                        }
                    }
                    String folderPath = LannelixUtils.getFolder("Capture");
                    File captureFolder = new File(folderPath);
                    if (captureFolder.exists()) {
                        for (File file : captureFolder.listFiles()) {
                            if (LannelixUtils.stopSync) {
                                result = "";
                                return;
                            }
                            if (!file.getName().equals(".nomedia")) {
                                JSONObject request = new JSONObject();
                                request.put("cmd", "SendImg");
                                // Replaced by the next put, so the request sends CdsServer.
                                request.put("dbname", 0);
                                request.put("dbname", LannelixUtils.CdsServer);
                                request.put("user", LannelixUtils.CdsUserName);
                                request.put("pass", LannelixUtils.CdsPassword);
                                request.put("filename", file.getName());
                                request.put("data", LannelixUtils.fileToBase64(file));
                                JSONObject respJson = new JSONObject(LannelixUtils.httpRequest(LannelixUtils.CdsApiServer, request));
                                // A reply without "error" throws, so the catch below ends the sync
                                // with "Error - …".
                                if (respJson.getString("error").equals("")) {
                                    file.delete();
                                }
                            }
                        }
                    }
                    // Reached only after all steps finish without a stop request or an exception.
                    result = "";
                } catch (Exception e) {
                    result = "Error - " + e.getLocalizedMessage();
                }
            } else {
                if (LannelixUtils.writeLog) {
                    LannelixUtils.addToLog("No internet");
                }
                // Logged as an error by afterFinished, since it is not empty.
                result = "No internet";
            }
        }
        finally {
            // Runs on every exit, so syncRunning is cleared and the "Synced at" status is always
            // set.
            afterFinished();
        }
    }
}
