/*
 * init reads the stored form script, copies its app settings into static LannelixUtils fields, and
 * builds tables, prints, variables, actions and triggers from the script's sections; actions and
 * triggers are instantiated by reflection from "name|Type" lines. The actions list is the flow:
 * each Runner keeps an action pointer into it, and execute steps that pointer until an action
 * stops. Values are read and written by name through getActionValue and setActionValue, which
 * CalcExpression also uses to resolve expression variables. sendChanged and receiveFromServer
 * synchronise offline server tables through their cds_add and cds_update flags and the
 * DeletedRecords table.
 */
package com.lannelix.lannelix;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.RelativeLayout;

import com.lannelix.expr.RPNExpr;
import com.lannelix.expr.RPNGetVariableEvent;
import com.lannelix.expr.RPNUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs one installed app: reads its form script, builds its tables, prints, variables, screens,
 * actions and triggers, and executes the actions through its runners.
 */
public class AppPanel extends RelativeLayout {
    public MainActivity parent;
    /**
     * Drives the flow that init starts and that run() continues.
     */
    public Runner mainRunner;
    /**
     * Separate from mainRunner so that a flow started by the reader keeps its own action pointer
     * and running flag.
     */
    public Runner rfidRunner;
    /**
     * Name of an action to jump to once the current run ends; run() clears it before jumping, so a
     * flow may queue another jump while it runs.
     */
    public String additionalRun = "";
    public boolean changingScreen = false;
    public String serverMessage = "";
    /**
     * Created only when SyncInterval is above 0; each of its ticks may start a background sync
     * thread.
     */
    public Timer timer;

    /**
     * Kept in script order, screens included; a runner's action pointer indexes this list.
     */
    public List<Action> actions = new ArrayList<Action>();
    public List<Variable> variables = new ArrayList<Variable>();
    public List<Trigger> triggers = new ArrayList<Trigger>();
    public List<RapTable> tables = new ArrayList<RapTable>();
    public List<Print> prints = new ArrayList<Print>();

    public ActionScreen activeScreen;
    public ActionScreen activeFrameScreen;
    public AppPanel previousScreen;

    public AppPanel(MainActivity parent) {
        super(parent);
        this.parent = parent;
        // Both runners exist from construction, so rfidRunning and stop work even before init has
        // run.
        mainRunner = new Runner(this, false);
        rfidRunner = new Runner(this, false);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds the app from the form formName ("" is the App.rap form, rectype 'A') and runs its
     * first screen.
     */
    public void init(String formName, boolean freshInstall) {
        String data = "";
        Cursor cursor;
        // An empty form name selects the row with rectype 'A'; any other name is matched against
        // keyfield as a bound parameter. Only the first matching row is read.
        if (formName.equals(""))
            cursor = LannelixUtils.db.database.rawQuery("SELECT datafield FROM LanneLixSystemTable WHERE rectype = 'A'", null);
        else
            cursor = LannelixUtils.db.database.rawQuery("SELECT datafield FROM LanneLixSystemTable WHERE keyfield = ?", new String[]{formName});
        try {
            if (cursor.moveToFirst())
                data = cursor.getString(0);
        } finally {
            // Closed in finally, so the cursor is released even when reading the row throws.
            cursor.close();
        }
        // Each section below is cut from this one list of lines by its begin and end markers.
        List<String> script = LannelixUtils.getList(data, "\n\r");

        // app settings, read before initScreen, which takes fullScreen
        List<String> app = LannelixUtils.getSection(script, "app begin", "app end");
        LannelixUtils.newApi = LannelixUtils.readProp(app, "NewApi=").equals("1");
        LannelixUtils.syncScreen = LannelixUtils.readProp(app, "SyncScreen=");
        LannelixUtils.appVersion = LannelixUtils.readProp(app, "Version=");
        String interval = LannelixUtils.readProp(app, "SyncInterval=");
        // An empty setting gives 0, which means no background sync; text that is not an integer
        // throws NumberFormatException out of init.
        LannelixUtils.syncInterval = interval.equals("") ? 0 : Integer.parseInt(interval);
        LannelixUtils.fullScreen = LannelixUtils.readProp(app, "FullScreen=").equals("1");
        LannelixUtils.newFontSize = LannelixUtils.readProp(app, "NewFontSize=").equals("1");
        LannelixUtils.newScanButtons = LannelixUtils.readProp(app, "NewScanButtons=").equals("1");
        LannelixUtils.scrollBars = LannelixUtils.readProp(app, "ScrollBars=").equals("1");
        LannelixUtils.imagesAsStream = LannelixUtils.readProp(app, "ImagesAsStream=").equals("1");
        LannelixUtils.enableAndDisableScan = LannelixUtils.readProp(app, "EnableAndDisableScan=").equals("1");
        LannelixUtils.askToUpdate = LannelixUtils.readProp(app, "AskToUpdate=").equals("1");
        LannelixUtils.autoCheckApp = LannelixUtils.readProp(app, "AutoCheckApp=").equals("1");
        String hour = LannelixUtils.readProp(app, "CheckHour=");
        // CheckHour and Build also fall back to 0 when empty.
        LannelixUtils.checkHour = hour.equals("") ? 0 : Integer.parseInt(hour);
        String build = LannelixUtils.readProp(app, "Build=");
        LannelixUtils.buildNumber = build.equals("") ? 0 : Integer.parseInt(build);
        if (LannelixUtils.fullScreen)
            parent.fullScreen();
        parent.initScreen(script);
        parent.initCDS(script);
        if (LannelixUtils.autoCheckApp)
            parent.scheduleCheckAppTime();

        // communicator: a scan runs an expression whose result goes to an operation
        List<String> com = LannelixUtils.getSection(script, "communicator begin", "communicator end");
        // The four lines are positional: enabled flag ("1"), target, expression and background. A
        // shorter section leaves the activity's communicator fields unchanged.
        if (com.size() >= 4) {
            parent.comEnabled = com.get(0).equals("1");
            parent.comGoto = com.get(1);
            parent.comExpr = com.get(2);
            parent.comBackground = com.get(3);
        }

        // tables
        for (String line : LannelixUtils.getSection(script, "import begin", "import end"))
            tables.add(LannelixUtils.createImportTable(line));
        for (String line : LannelixUtils.getSection(script, "export begin", "export end"))
            tables.add(LannelixUtils.createExportTable(line));
        // Toserver and Fromserver lines are merged. A name that already exists (from import,
        // export or an earlier server line) is skipped, so the first definition of a name wins.
        List<String> server = LannelixUtils.getSection(script, "Toserver begin", "Toserver end");
        server.addAll(LannelixUtils.getSection(script, "Fromserver begin", "Fromserver end"));
        for (String line : server) {
            RapTable table = LannelixUtils.createServerTable(line);
            table.tableType = RapTable.TABLE_TYPE_SERVER;
            if (findTableByName(table.name) == null)
                tables.add(table);
        }
        // Only on a fresh install, and only for local tables whose structure check fails, is the
        // local table created; server tables are left out here.
        if (freshInstall) {
            for (RapTable table : tables)
                if (table.tableType != RapTable.TABLE_TYPE_SERVER && !LannelixUtils.tableStructOk(parent, table, null))
                    LannelixUtils.createLocalTable(parent, null, table, "");
        }

        // prints
        for (String line : LannelixUtils.getSection(script, "Printlabel begin", "Printlabel end")) {
            // The name is the first property, and the rest are looked up by key code. The pause
            // falls back to 1000 when it is absent.
            List<String> props = LannelixUtils.getProperties(line);
            Print print = new Print();
            print.name = props.get(0);
            print.ip = LannelixUtils.asString("$0355", props);
            print.port = LannelixUtils.asString("$0358", props);
            print.local = LannelixUtils.asString("$0359", props);
            print.bluetooth = LannelixUtils.asBoolean("$0360", props);
            print.pause = LannelixUtils.asInteger("$0361", props, 1000);
            print.ipFromAction = LannelixUtils.asString("$0357", props);
            print.nameFromAction = LannelixUtils.asString("$0352", props);
            prints.add(print);
        }

        // variables
        for (String line : LannelixUtils.getSection(script, "variables begin", "variables end")) {
            List<String> props = LannelixUtils.getProperties(line);
            Variable variable = new Variable();
            variable.name = props.get(0);
            // A line with no second property gives the variable an empty value.
            variable.value = LannelixUtils.getListItem(props, 1, "");
            variables.add(variable);
        }

        // screens and actions, in flow order: a Screen line opens a screen
        ActionScreen screen = null;
        for (String line : LannelixUtils.getSection(script, "actions begin", "actions end")) {
            List<String> props = LannelixUtils.getProperties(line);
            // Action and Screen objects go through the same reflective factory; ActionScreen is
            // told apart only afterwards.
            Object action = create("Action", props);
            if (action instanceof ActionScreen) {
                screen = (ActionScreen) action;
                // appPanel is set before screen.init, so init can already reach the panel.
                setField(action, "appPanel", this);
                screen.init(props);
                addView(screen);
            } else {
                // An action placed before any Screen line gets a null screen and is not added to
                // any view.
                setField(action, "screen", screen);
                setField(action, "appPanel", this);
                callInit(action, props);
                // Only actions that are Views are placed on the current screen; the others live
                // only in the actions list.
                if (action instanceof android.view.View && screen != null)
                    screen.addView((android.view.View) action);
            }
            // Every reflected type must be an Action, or this cast throws ClassCastException.
            actions.add((Action) action);
        }

        // triggers
        for (String line : LannelixUtils.getSection(script, "triggers begin", "triggers end")) {
            List<String> props = LannelixUtils.getProperties(line);
            Object trigger = create("Trigger", props);
            setField(trigger, "appPanel", this);
            callInit(trigger, props);
            triggers.add((Trigger) trigger);
        }

        // Sent to the actions of all screens only after every action and trigger exists, so an
        // action handling it can look the others up by name.
        notify(Action.NOTIFY_PREPARE_APP, "", null);

        if (LannelixUtils.syncInterval > 0) {
            timer = new Timer();
            // The interval is in seconds; for example, 30 schedules the first tick after 30000 ms
            // and then one every 30000 ms, on the Timer's own thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // A tick that comes while a sync is still running starts no new one.
                    if (!LannelixUtils.syncRunning) {
                        backgroundSyncThread sync = new backgroundSyncThread();
                        sync.appPanel = AppPanel.this;
                        sync.start();
                    }
                }
            }, LannelixUtils.syncInterval * 1000L, LannelixUtils.syncInterval * 1000L);
        }

        // The flow starts at the first action of the list; with no actions, nothing runs.
        if (actions.size() > 0) {
            mainRunner.goToAction(actions.get(0).getName());
            run();
        }
    }

    // "name|Type|..." makes the class prefix+Type, e.g. ActionButton or TriggerTimer
    private Object create(String prefix, List<String> props) {
        // Builds the class name from the prefix and the second property; for example, with
        // "Start|Screen" and prefix "Action" this is com.lannelix.lannelix.ActionScreen. That
        // class is constructed with the activity, and its name comes from the first property. An
        // unknown type throws a RuntimeException that names both the type and the name.
        try {
            Object object = Class.forName("com.lannelix.lannelix." + prefix + props.get(1))
                    .getConstructor(MainActivity.class).newInstance(parent);
            setField(object, "name", props.get(0));
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unknown type " + props.get(1) + " of " + props.get(0), e);
        }
    }

    /**
     * Sets a public field, inherited fields included. A class without the field is silently
     * skipped, so the same calls can be made on every action type.
     */
    private static void setField(Object object, String field, Object value) {
        try {
            object.getClass().getField(field).set(object, value);
        } catch (NoSuchFieldException e) {
            // this class has no such field
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls a public init(List) when the class has one. An exception thrown inside init is
     * rethrown with its own cause rather than the reflection wrapper.
     */
    private static void callInit(Object object, List<String> props) {
        try {
            object.getClass().getMethod("init", List.class).invoke(object, props);
        } catch (NoSuchMethodException e) {
            // nothing to read
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the main runner from its action pointer until an action stops or waits.
     */
    public void run() {
        // The running flag is true only while execute runs, and is cleared even if execute throws.
        mainRunner.running = true;
        try {
            execute(mainRunner);
        } finally {
            mainRunner.running = false;
        }
        // Each queued jump starts a further run, one level of recursion deeper; clearing the field
        // first lets the new run queue another jump.
        if (!additionalRun.equals("")) {
            String goTo = additionalRun;
            additionalRun = "";
            mainRunner.goToAction(goTo);
            run();
        }
    }

    /**
     * Loops while the pointer is inside the list. FLOW_NEXT advances the pointer; FLOW_CONTINUE
     * loops again without advancing, so the action must have moved the pointer itself, or it runs
     * again. Any other code ends the run and leaves the pointer on that action. For example, with
     * actions [A, B], A returning FLOW_NEXT moves the pointer to 1, and B returning any other code
     * stops the run there.
     */
    private void execute(Runner runner) {
        Action action = null;
        try {
            while (runner.actionPointer < actions.size()) {
                action = actions.get(runner.actionPointer);
                // A background runner steps over control actions without executing them.
                if (runner.background && action.isControl()) {
                    runner.goToNextAction();
                    continue;
                }
                int code = action.execute(runner);
                if (code == Action.FLOW_NEXT)
                    runner.goToNextAction();
                else if (code != Action.FLOW_CONTINUE)
                    break;
            }
        } catch (Exception e) {
            String title = "Error in action " + (action == null ? "" : action.getName());
            LannelixUtils.addError(title, e.getLocalizedMessage());
            if (!runner.background)
                parent.reportError(title, e.getLocalizedMessage());
        }
    }

    /**
     * Ends a flow that an external task left waiting: nothing runs until the next goToAction.
     */
    public void stop() {
        // Only clears the flag and hides the working dialog; the action pointer is left where it
        // was.
        mainRunner.running = false;
        parent.hideWorkingDialog();
    }

    /**
     * Runs on a new thread, sharing the actions list with the UI thread; errors are shown only if
     * the runner is not marked as background.
     */
    public void executeInBackground(final Runner runner) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                execute(runner);
            }
        }).start();
    }

    public boolean rfidRunning() {
        return rfidRunner.running;
    }

    /**
     * Runs the flow from goTo in its own runner on the UI thread; called from the reader's thread.
     */
    public void executeRfidRunner(final String goTo) {
        // The flag is set before the flow is posted, so rfidRunning reports true from the moment
        // this call returns until the posted flow has finished.
        rfidRunner.running = true;
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    rfidRunner.goToAction(goTo);
                    execute(rfidRunner);
                } finally {
                    rfidRunner.running = false;
                }
            }
        });
    }

    public Action findAction(String name) {
        // Returns null when findActionIndex returns -1.
        int i = findActionIndex(name);
        return i == -1 ? null : actions.get(i);
    }

    public int findActionIndex(String name) {
        // A linear search that stops at the first action with this name; later duplicates are
        // never found. The other find methods below work the same way.
        for (int i = 0; i < actions.size(); i++)
            if (actions.get(i).getName().equals(name))
                return i;
        return -1;
    }

    public Variable findVariable(String name) {
        for (Variable variable : variables)
            if (variable.name.equals(name))
                return variable;
        return null;
    }

    public Trigger findTrigger(String name) {
        for (Trigger trigger : triggers)
            if (trigger.getName().equals(name))
                return trigger;
        return null;
    }

    public RapTable tableByName(String name) {
        return LannelixUtils.findTable(name, tables);
    }

    public RapTable findTableByName(String name) {
        // Same result as tableByName.
        return tableByName(name);
    }

    public RapTable findTableByTableName(String tableName) {
        // Matches the table's tableName field, not the name used by findTableByName.
        for (RapTable table : tables)
            if (table.tableName.equals(tableName))
                return table;
        return null;
    }

    public Print findPrint(String name) {
        for (Print print : prints)
            if (print.name.equals(name))
                return print;
        return null;
    }

    public String getActionValue(String name) {
        return getActionValue(name, null);
    }

    /**
     * Reads SyncInfo, SkaleInfo, LastError, DropDownInput (the drop-down editor), a variable, an
     * action, "Action.Field" or a trigger.
     */
    public String getActionValue(String name, Action origin) {
        // An unknown name reads as "".
        String value = findActionValue(name, origin);
        return value == null ? "" : value;
    }

    // the value getActionValue reads, or null when name is none of those it reads
    private String findActionValue(String name, Action origin) {
        // Lookup order is fixed: the four built-in names, then variables, a whole action name,
        // "Action.Field", and finally triggers. A variable therefore hides an action with the same
        // name.
        if (name.equals("SyncInfo"))
            return LannelixUtils.syncInfo;
        if (name.equals("SkaleInfo"))
            return LannelixUtils.skaleInfo;
        if (name.equals("LastError"))
            return LannelixUtils.getLastError();
        if (name.equals("DropDownInput"))
            return LannelixUtils.dropDownEditor.getDropDownValue();
        Variable variable = findVariable(name);
        if (variable != null)
            return variable.value;
        Action action = findAction(name);
        if (action != null)
            return action.getValue("", origin);
        // Split at the first dot only, and only when the whole name matched no action. For
        // example, "Grid.Count" reads field "Count" of action "Grid", and "A.B.C" reads field
        // "B.C" of action "A"; a leading dot is not split.
        int dot = name.indexOf(".");
        if (dot > 0) {
            action = findAction(name.substring(0, dot));
            if (action != null)
                return action.getValue(name.substring(dot + 1), origin);
        }
        Trigger trigger = findTrigger(name);
        if (trigger != null)
            return trigger.getValue();
        return null;
    }

    /**
     * Writes DropDownInput (the drop-down editor), a variable, or the action (or "Action.Field");
     * with updateView the action is set on the UI thread.
     */
    public void setActionValue(String name, final String value, boolean updateView) {
        // Uses the same order as the read side, but without SyncInfo, SkaleInfo, LastError and
        // triggers; a name matching nothing is silently ignored.
        if (name.equals("DropDownInput")) {
            LannelixUtils.dropDownEditor.setDropDownValue(value);
            return;
        }
        Variable variable = findVariable(name);
        if (variable != null) {
            variable.value = value;
            return;
        }
        String field = "";
        Action action = findAction(name);
        int dot = name.indexOf(".");
        // A whole action name takes precedence, so the dot split is tried only when no action has
        // the full name.
        if (action == null && dot > 0) {
            action = findAction(name.substring(0, dot));
            field = name.substring(dot + 1);
        }
        if (action == null)
            return;
        final Action target = action;
        final String targetField = field;
        // With updateView the value is set later on the UI thread, so this call may return before
        // the action holds the new value.
        if (updateView)
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    target.setValue(targetField, value);
                }
            });
        else
            target.setValue(targetField, value);
    }

    public Object CalcExpression(String expression) {
        // Builds a new expression for each call, using the activity's environment.
        RPNExpr expr = new RPNExpr(parent, expression);
        expr.Environment = parent.environment;
        expr.setGetVariableEvent(new RPNGetVariableEvent() {
            @Override
            public Object onGetVariable(String variableName) {
                // Uses findActionValue rather than getActionValue so that an unknown name arrives
                // as null instead of "".
                String value = findActionValue(variableName, null);
                // an unknown name is an error of the expression; numeric text is a number
                if (value == null)
                    return null;
                try {
                    // For example, "12.5" is returned as a number, while "abc" makes strToNum
                    // throw and is returned as text.
                    return RPNUtils.strToNum(value);
                } catch (RuntimeException e) {
                    return value;
                }
            }
        });
        // Prepare must run before GetValue.
        expr.Prepare();
        return expr.GetValue();
    }

    /**
     * Notifies the actions of screen, or of every screen when screen is null.
     */
    public void notify(int code, String parameter, ActionScreen screen) {
        // Screens are compared by identity, so only actions created under that very screen object
        // are notified.
        for (int i = 0; i < actions.size(); i++)
            if (screen == null || actions.get(i).getScreen() == screen)
                actions.get(i).notify(code, parameter);
    }

    /**
     * Fields shared by every request of the newer API: the command, app id, database, credentials
     * from LannelixUtils, and the table's cdsId.
     */
    private JSONObject newApiRequest(String cmd, RapTable table) throws Exception {
        JSONObject request = new JSONObject();
        request.put("cmd", cmd);
        request.put("appid", LannelixUtils.appID);
        request.put("client", "android");
        request.put("dbname", LannelixUtils.CdsServer);
        request.put("user", LannelixUtils.CdsUserName);
        request.put("pass", LannelixUtils.CdsPassword);
        request.put("table", table.cdsId);
        return request;
    }

    /**
     * A non-empty "error" becomes a RuntimeException carrying that message. A reply that is not
     * JSON, or has no "error" key, becomes a RuntimeException wrapping the JSONException. Callers
     * therefore catch Exception.
     */
    private JSONObject post(JSONObject request) {
        try {
            JSONObject response = new JSONObject(LannelixUtils.httpRequest(LannelixUtils.CdsApiServer, request));
            if (!response.getString("error").equals(""))
                throw new RuntimeException(response.getString("error"));
            return response;
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends the rows added, changed and deleted in an offline server table; runs on a sync thread.
     */
    public void sendChanged(RapTable table) {
        // First sends rows flagged for insert or update, one request per row, then sends the
        // deletions listed in DeletedRecords. The outer catch only logs, so a failure leaves the
        // rest for the next sync.
        try {
            SQLiteDatabase database = LannelixUtils.db.database;
            Cursor cursor = database.rawQuery("SELECT * FROM `" + table.cdsId + "` WHERE cds_add = ? OR cds_update = ?", new String[]{"1", "1"});
            try {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex("ItemNom"));
                    // cds_add is tested first, so a row with both flags set is sent as an insert,
                    // without an id.
                    boolean add = "1".equals(cursor.getString(cursor.getColumnIndex("cds_add")));
                    try {
                        JSONObject request = newApiRequest("Save", table);
                        request.put("type", add ? "insert" : "update");
                        JSONObject row = new JSONObject();
                        if (!add)
                            row.put("id", id);
                        for (RapField field : table.fields)
                            row.put(field.cdsId, cursor.getString(cursor.getColumnIndex(field.localName)));
                        request.put("Rows", new JSONArray().put(row));
                        post(request);
                        // a sent new row comes back from the server under its id (receiveFromServer)
                        if (add)
                            database.delete("`" + table.cdsId + "`", "ItemNom = ?", new String[]{id});
                        else {
                            // Clears both flags to "", which receiveFromServer's IFNULL test
                            // treats the same as an unflagged row.
                            ContentValues values = new ContentValues();
                            values.put("cds_add", "");
                            values.put("cds_update", "");
                            database.update("`" + table.cdsId + "`", values, "ItemNom = ?", new String[]{id});
                        }
                    } catch (Exception e) {
                        // A row that fails to send is logged and keeps its flags, while the loop
                        // goes on with the next row.
                        LannelixUtils.addError("Send changes for " + table.name, e.getLocalizedMessage());
                    }
                }
            } finally {
                cursor.close();
            }
            cursor = database.rawQuery("SELECT recId FROM DeletedRecords WHERE tableName = ?", new String[]{table.cdsId});
            try {
                while (cursor.moveToNext()) {
                    JSONObject request = newApiRequest("Operation", table);
                    request.put("type", "delrow");
                    request.put("rowId", cursor.getString(0));
                    post(request);
                    // A deletion record is removed only after its post succeeds. A failed post
                    // leaves the record in place and ends the deletion loop through the outer
                    // catch.
                    database.delete("DeletedRecords", "tableName = ? AND recId = ?", new String[]{table.cdsId, cursor.getString(0)});
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            LannelixUtils.addError("Send changes for " + table.name, e.getLocalizedMessage());
        }
    }

    /**
     * Replaces the unchanged rows of an offline server table with the server's rows.
     */
    public void receiveFromServer(RapTable table) {
        // Fetches every server row, then replaces the local rows in one transaction.
        try {
            JSONObject request = newApiRequest("Search", table);
            request.put("type", "Search");
            request.put("script", "SELECT * FROM `" + table.cdsId + "`");
            // A reply without "Rows" throws a JSONException, which is logged and leaves the table
            // as it was.
            JSONArray rows = post(request).getJSONArray("Rows");
            SQLiteDatabase database = LannelixUtils.db.database;
            // Locks the shared db object, so other code that locks it cannot interleave with the
            // replacement. If anything fails, endTransaction runs without success and rolls the
            // rows back.
            synchronized (LannelixUtils.db) {
                database.beginTransaction();
                try {
                    // Removes only rows where neither flag is "1"; IFNULL makes a null flag count
                    // as unflagged. Rows with local changes survive.
                    database.delete("`" + table.cdsId + "`", "IFNULL(cds_add, '') <> ? AND IFNULL(cds_update, '') <> ?", new String[]{"1", "1"});
                    // For example, take a local unsent row with ItemNom 7 and cds_add "1", and a
                    // highest ItemNom of 9. When the server sends id 7, the local row moves to 10
                    // and the server row is inserted as 7.
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put("ItemNom", row.getString("id"));
                        for (RapField field : table.fields)
                            if (row.has(field.cdsId))
                                values.put(field.localName, row.getString(field.cdsId));
                        // a new row not yet sent gives the server's row its id
                        database.execSQL("UPDATE `" + table.cdsId + "` SET ItemNom = (SELECT MAX(ItemNom) + 1 FROM `" + table.cdsId + "`) WHERE ItemNom = ? AND cds_add = ?", new Object[]{row.getString("id"), "1"});
                        // CONFLICT_IGNORE skips a server row whose id matches a kept row with a
                        // pending update, so the local change is kept until it is sent.
                        database.insertWithOnConflict("`" + table.cdsId + "`", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        } catch (Exception e) {
            LannelixUtils.addError("Receive from server for " + table.name, e.getLocalizedMessage());
        }
    }
}
