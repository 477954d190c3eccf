/*
 * Runs one configurable step of a scripted app flow: init turns a property list into an operation
 * code plus operand settings, and execute dispatches on that code. The operations cover
 * arithmetic, text slicing, local table queries and deletes, CSV import and export, key-value
 * storage, remote aggregate requests, and device flows such as scanning, speech, OCR, download and
 * upload. Each operand is either a literal captured at init or the name of another action whose
 * value is read when execute runs. execute stores its answer in result, hands it to the target
 * named by sendResultTo, and returns a flow code to the runner. Operations that finish
 * asynchronously return FLOW_WAIT, and their callbacks on this same object publish the result and
 * restart the panel runner themselves. appPanel and parent must be set, and init called, before
 * execute.
 */
package com.lannelix.lannelix;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;

import com.lannelix.expr.AssertException;
import com.lannelix.expr.RPNUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing every completion interface lets the same instance be passed as listener to CDS
 * requests, downloads, uploads and the scanner, so each callback sees the settings and
 * sendResultTo that init loaded.
 */
public class ActionOperation implements Action, OnTaskCompleted, OnTaskCompleted2, ScanInterface, OnDownloadCompleted, OnUploadCompleted {

    /**
     * One import mapping. fieldName is the destination column, importAction is an IMPORT_
     * constant, and value is read according to it: as a header column name, a zero-based column
     * number, an action name, or a literal. importLine turns each mapping into one column of the
     * inserted row.
     */
    private class ImportField {
        public String fieldName;
        public int importAction;
        public String value;
    }

    /**
     * Identifies this action to the runner: callbacks jump back with goToAction(getName()),
     * setResult compares it with sendResultTo, and error reports quote it.
     */
    public String name;
    public ActionScreen screen;

    /**
     * Set by the owner before execute. Almost every branch resolves tables, actions, variables and
     * operand values through it, and callbacks restart the flow with its run method.
     */
    public AppPanel appPanel;

    /**
     * The hosting activity, given once in the constructor and used for dialogs, error reports,
     * orientation, intents, voice, OCR and scanning.
     */
    private MainActivity parent;

    /**
     * Only the column operation assigns it; the empty default tells makeCdsRequest that a row
     * request carries no column id.
     */
    private String columnName = "";

    /**
     * When a flag is true, the matching actionValue names an action whose value is fetched at
     * execution time; otherwise the staticValue literal fixed by init is used. Operands an
     * operation never reads keep an empty static value, so getValue1 or getValue2 on them return
     * "".
     */
    private boolean useActionValue1 = false;
    private boolean useActionValue2 = false;
    private boolean useActionValue3 = false;
    private String actionValue1;
    private String actionValue2;
    private String actionValue3;
    private String staticValue1 = "";
    private String staticValue2 = "";
    private String staticValue3 = "";

    /**
     * Target action name for the result. Empty means the result is dropped; this action's own name
     * stores the result in value instead of going through the panel.
     */
    private String sendResultTo = "";

    /**
     * Holds an OPERATION_ constant, or -1 when init found no code. -1 matches no branch, so
     * execute then only reaches setResult.
     */
    private int operation = OPERATION_NONE;

    /**
     * This action's own value as other actions see it through getValue. It is cleared by
     * NOTIFY_CLEAR with param "op" and filled when a result is routed back to this action.
     */
    private String value = "";
    /**
     * Cleared at the start of each execute, filled by the chosen branch, and published by
     * setResult or a completion callback. File operations also use it as scratch space for the
     * file name or resolved path.
     */
    private String result = "";

    /**
     * Sub-command whose vocabulary depends on operation: a math symbol or word, "Add" or "Delete"
     * for text, and verbs such as "Export", "Import", "Num of Rows" or "Sum" for tables, rows and
     * columns. Unrecognised values raise a RuntimeException in execute for math, text, row and
     * column operations.
     */
    private String operator;
    /**
     * Textual operation name, read only when no numeric code is stored. init maps it to a code and
     * nothing reads it afterwards.
     */
    private String actionOperation = "";
    private String tableName;
    private boolean archive;
    private boolean overwrite;
    private boolean exportHeader;
    /**
     * Name of another action the operation reads from: the lookup dataset for settings, the source
     * dataset for translate and set-values, and the search whose rows are exported.
     */
    private String search;

    /**
     * Evaluated by the panel for expression operations and compiled as a Java regular expression
     * for regex operations.
     */
    private String expression = "";

    /**
     * textStart and textEnd are 1-based inclusive positions; textFrom chooses whether they count
     * from the first or the last character.
     */
    private int textFrom;
    private int textStart;
    private int textEnd;

    /**
     * actionToOperateOn is a ";"-separated list of targets. With useNameToOperateOn, each entry is
     * itself an action whose value supplies the real target name.
     */
    private boolean useNameToOperateOn = false;
    private String actionToOperateOn;

    /**
     * Error policy shared by execute and all callbacks. ignoreError suppresses the user-facing
     * message, stopOnError halts the flow, and otherwise the runner jumps to the action named by
     * goToError.
     */
    private String goToError;
    private boolean stopOnError;
    private boolean ignoreError;
    private boolean scanWithFrontCamera;
    /**
     * Field separator for CSV import and export. It may span several characters, since
     * getCsvFields matches it with startsWith.
     */
    private String separator;
    /**
     * Replacement string, used only when useRegExReplace is set; otherwise regex operations just
     * report whether a match exists.
     */
    private String regExReplace;
    private boolean useRegExReplace;
    /**
     * Whether asynchronous operations show a working dialog. It stays true unless a property
     * overrides it.
     */
    private boolean showDialog = true;

    /**
     * Name of the table action whose row the select-row operation picks.
     */
    private String table;

    /**
     * Codes stored in the numeric-operation property or derived in init. 99 sits apart from the 0
     * to 37 run, and execute tests the codes with an if-else chain.
     */
    public static final int OPERATION_NONE = 0;
    public static final int OPERATION_TEXT_SIZE = 1;
    public static final int OPERATION_MATH = 2;
    public static final int OPERATION_TEXT = 3;
    public static final int OPERATION_TEXT_COPY = 4;
    public static final int OPERATION_TABLE = 5;
    public static final int OPERATION_ROW = 6;
    public static final int OPERATION_COLUMN = 7;
    public static final int OPERATION_SETTING = 8;
    public static final int OPERATION_EXPRESSION = 9;
    public static final int OPERATION_TRANSLATE = 10;
    public static final int OPERATION_BARCODE = 11;
    public static final int OPERATION_PARAMETER = 12;
    public static final int OPERATION_SPEECH_TO_TEXT = 13;
    public static final int OPERATION_OCR = 14;
    public static final int OPERATION_DOWNLOAD = 15;
    public static final int OPERATION_SCAN = 16;
    public static final int OPERATION_REGEX = 17;
    public static final int OPERATION_CLEAR = 18;
    public static final int OPERATION_SHOW = 19;
    public static final int OPERATION_HIDE = 20;
    public static final int OPERATION_ENABLE = 21;
    public static final int OPERATION_DISABLE = 22;
    public static final int OPERATION_COLOR = 23;
    public static final int OPERATION_TEXTCOLOR = 24;
    public static final int OPERATION_SETVALUES = 25;
    public static final int OPERATION_EXPORT = 26;
    public static final int OPERATION_REFRESH = 27;
    public static final int OPERATION_UPLOAD = 28;
    public static final int OPERATION_NOTIFICATION = 29;
    public static final int OPERATION_READVALUE = 30;
    public static final int OPERATION_WRITEVALUE = 31;
    public static final int OPERATION_SELECTROW = 32;
    public static final int OPERATION_SETVARIABLES = 33;
    public static final int OPERATION_FILEEXISTS = 34;
    public static final int OPERATION_WORKOFFLINE = 35;
    public static final int OPERATION_FILEDELETE = 36;
    public static final int OPERATION_CHECKFORNEWVERSION = 37;
    public static final int OPERATION_CHANGE_CDS = 99;

    /**
     * Direction for textStart and textEnd: from the beginning, position 1 is the first character;
     * from the end, position 1 is the last.
     */
    public static final int TEXT_FROM_BEGINING = 0;
    public static final int TEXT_FROM_END = 1;

    /**
     * How importLine sources a value. IMPORT_SKIP has no branch there, so a skipped mapping still
     * writes an empty string into its column.
     */
    public static final int IMPORT_COLUMNNAME = 0;
    public static final int IMPORT_COLUMNNUMBER = 1;
    public static final int IMPORT_ACTIONVALUE = 2;
    public static final int IMPORT_SKIP = 3;
    public static final int IMPORT_CONST = 4;

    /**
     * Filled by init only for a table Import, and consumed by execute's Import branch and by
     * importLine.
     */
    private List<ImportField> importFields = new ArrayList<ImportField>();

    /**
     * Destination handed to UploadTask by upload.
     */
    public String server;

    /**
     * Only stores the activity; init must still run before execute.
     */
    public ActionOperation(MainActivity p) {
        parent = p;
    }

    /**
     * Resolves the operation in three tiers: an explicit integer code, then a textual name, then
     * legacy boolean flags tested in a fixed order. It then loads only the fields that operation
     * reads, and every other field keeps its previous value. Download, export, upload, read and
     * write value, select row, notification, file checks, work-offline and version check can only
     * be selected by the integer code, since neither fallback names them.
     */
    public void init(List<String> properties) {

        // Applied only when the property has text, so a missing key keeps showDialog's default of
        // true.
        if (!LannelixUtils.asString("$0166", properties).equals(""))
            this.showDialog = LannelixUtils.asBoolean("$0166", properties);
        this.ignoreError = LannelixUtils.asBoolean("$0217", properties);
        // true is passed as the fallback, so a flow halts on error unless configured otherwise.
        this.stopOnError = LannelixUtils.asBoolean("$0253", properties, true);
        this.goToError = LannelixUtils.asString("$0241", properties);

        // -1 marks that no integer code was stored, and sends init to the textual and boolean
        // fallbacks.
        this.operation = LannelixUtils.asInteger("$0269", properties, -1);

        if (this.operation == -1) {

            this.actionOperation = LannelixUtils.asString("$0144", properties);

            // "Nothing" and an empty name both fall back to the legacy flags; if no flag is true,
            // operation stays -1.
            if (this.actionOperation.equals("Nothing") || this.actionOperation.equals("")) {

                // Order matters here: when two flags are set, the earlier test wins, so math and
                // text both true yields OPERATION_MATH.
                if (LannelixUtils.asBoolean("$0038", properties))
                    this.operation = OPERATION_TEXT_SIZE;
                else if (LannelixUtils.asBoolean("$0033", properties))
                    this.operation = OPERATION_MATH;
                else if (LannelixUtils.asBoolean("$0035", properties))
                    this.operation = OPERATION_TEXT;
                else if (LannelixUtils.asBoolean("$0039", properties))
                    this.operation = OPERATION_TEXT_COPY;
                else if (LannelixUtils.asBoolean("$0095", properties))
                    this.operation = OPERATION_TABLE;
                else if (LannelixUtils.asBoolean("$0097", properties))
                    this.operation = OPERATION_ROW;
                else if (LannelixUtils.asBoolean("$0099", properties))
                    this.operation = OPERATION_COLUMN;
                else if (LannelixUtils.asBoolean("$0167", properties))
                    this.operation = OPERATION_EXPRESSION;
                else if (LannelixUtils.asBoolean("$0268", properties))
                    this.operation = OPERATION_REGEX;
                else if (LannelixUtils.asBoolean("$0185", properties))
                    this.operation = OPERATION_SETTING;
                else if (LannelixUtils.asBoolean("$0189", properties))
                    this.operation = OPERATION_PARAMETER;
                else if (LannelixUtils.asBoolean("$0243", properties))
                    this.operation = OPERATION_SPEECH_TO_TEXT;
                else if (LannelixUtils.asBoolean("$0244", properties))
                    this.operation = OPERATION_OCR;
                else if (LannelixUtils.asBoolean("$0256", properties))
                    this.operation = OPERATION_SCAN;
                else if (LannelixUtils.asBoolean("$0234", properties))
                    this.operation = OPERATION_CHANGE_CDS;
                else if (LannelixUtils.asBoolean("$0183", properties))
                    this.operation = OPERATION_TRANSLATE;
                else if (LannelixUtils.asBoolean("$0186", properties))
                    this.operation = OPERATION_BARCODE;
                else if (LannelixUtils.asBoolean("$0037", properties))
                    this.operation = OPERATION_NONE;

            }
            else {

                // Names must match exactly, including case; any other name leaves operation at -1.
                if (actionOperation.equals("Show"))
                    this.operation = OPERATION_SHOW;
                else if (actionOperation.equals("Hide"))
                    this.operation = OPERATION_HIDE;
                else if (actionOperation.equals("Enable"))
                    this.operation = OPERATION_ENABLE;
                else if (actionOperation.equals("Disable"))
                    this.operation = OPERATION_DISABLE;
                else if (actionOperation.equals("Color"))
                    this.operation = OPERATION_COLOR;
                else if (actionOperation.equals("TextColor"))
                    this.operation = OPERATION_TEXTCOLOR;
                else if (actionOperation.equals("Clear"))
                    this.operation = OPERATION_CLEAR;
                else if (actionOperation.equals("SetValues"))
                    this.operation = OPERATION_SETVALUES;
                else if (actionOperation.equals("Refresh"))
                    this.operation = OPERATION_REFRESH;
                else if (actionOperation.equals("SetVariables"))
                    this.operation = OPERATION_SETVARIABLES;

            }

        }

        // From here each branch reads only the properties its operation consumes in execute.
        if (this.operation == OPERATION_NONE) {

            this.sendResultTo = LannelixUtils.asString("$0029", properties);
            this.useActionValue1 = LannelixUtils.asBoolean("$0030", properties);
            if (this.useActionValue1)
                this.actionValue1 = LannelixUtils.asString("$0032", properties);
            else
                this.staticValue1 = LannelixUtils.asString("$0031", properties);

        }
        else if (this.operation == OPERATION_FILEEXISTS || this.operation == OPERATION_FILEDELETE) {

            this.sendResultTo = LannelixUtils.asString("$0029", properties);
            this.useActionValue1 = LannelixUtils.asBoolean("$0030", properties);
            if (this.useActionValue1)
                this.actionValue1 = LannelixUtils.asString("$0032", properties);
            else
                this.staticValue1 = LannelixUtils.asString("$0031", properties);

        }
        else if (this.operation == OPERATION_WORKOFFLINE) {

            // Only operand 2 is loaded. execute treats its value "1" as offline and anything else
            // as online.
            this.tableName = LannelixUtils.asString("$0093", properties);
            this.useActionValue2 = LannelixUtils.asBoolean("$0042", properties);
            if (this.useActionValue2)
                this.actionValue2 = LannelixUtils.asString("$0044", properties);
            else
                this.staticValue2 = LannelixUtils.asString("$0043", properties);

        }
        else if (this.operation == OPERATION_NOTIFICATION) {

            // No sendResultTo is read, because the notification branch returns before setResult.
            this.useActionValue1 = LannelixUtils.asBoolean("$0030", properties);
            if (this.useActionValue1)
                this.actionValue1 = LannelixUtils.asString("$0032", properties);
            else
                this.staticValue1 = LannelixUtils.asString("$0031", properties);

        }
        else if (this.operation == OPERATION_TEXT_SIZE) {

            this.sendResultTo = LannelixUtils.asString("$0029", properties);
            this.useActionValue1 = LannelixUtils.asBoolean("$0030", properties);
            if (this.useActionValue1)
                this.actionValue1 = LannelixUtils.asString("$0032", properties);
            else
                this.staticValue1 = LannelixUtils.asString("$0031", properties);

        }
        else if (this.operation == OPERATION_MATH) {

            this.sendResultTo = LannelixUtils.asString("$0029", properties);
            this.operator = LannelixUtils.asString("$0034", properties);
            this.useActionValue1 = LannelixUtils.asBoolean("$0030", properties);
            if (this.useActionValue1)
                this.actionValue1 = LannelixUtils.asString("$0032", properties);
            else
                this.staticValue1 = LannelixUtils.asString("$0031", properties);
            this.useActionValue2 = LannelixUtils.asBoolean("$0042", properties);
            if (this.useActionValue2)
                this.actionValue2 = LannelixUtils.asString("$0044", properties);
            else
                this.staticValue2 = LannelixUtils.asString("$0043", properties);

        }
        else if (this.operation == OPERATION_TEXT) {

            this.sendResultTo = LannelixUtils.asString("$0029", properties);
            this.operator = LannelixUtils.asString("$0036", properties);
            this.useActionValue1 = LannelixUtils.asBoolean("$0030", properties);
            if (this.useActionValue1)
                this.actionValue1 = LannelixUtils.asString("$0032", properties);
            else
                this.staticValue1 = LannelixUtils.asString("$0031", properties);
            this.useActionValue2 = LannelixUtils.asBoolean("$0042", properties);
            if (this.useActionValue2)
                this.actionValue2 = LannelixUtils.asString("$0044", properties);
            else
                this.staticValue2 = LannelixUtils.asString("$0043", properties);

            // The from-end flag and the two position keys serve both text delete and text copy.
            if (LannelixUtils.asBoolean("$0115", properties))
                this.textFrom = TEXT_FROM_END;
            else
                this.textFrom = TEXT_FROM_BEGINING;

            // execute uses these as 1-based inclusive bounds.
            this.textStart = LannelixUtils.asInteger("$0040", properties);
            this.textEnd = LannelixUtils.asInteger("$0041", properties);

        }
        else if (this.operation == OPERATION_TEXT_COPY) {

            this.sendResultTo = LannelixUtils.asString("$0029", properties);
            this.useActionValue1 = LannelixUtils.asBoolean("$0030", properties);
            if (this.useActionValue1)
                this.actionValue1 = LannelixUtils.asString("$0032", properties);
            else
                this.staticValue1 = LannelixUtils.asString("$0031", properties);

            if (LannelixUtils.asBoolean("$0115", properties))
                this.textFrom = TEXT_FROM_END;
            else
                this.textFrom = TEXT_FROM_BEGINING;

            this.textStart = LannelixUtils.asInteger("$0040", properties);
            this.textEnd = LannelixUtils.asInteger("$0041", properties);

        }
        else if (this.operation == OPERATION_TABLE) {

            // operator selects Delete, Export or Import; any other value makes execute do nothing
            // for the table.
            this.operator = LannelixUtils.asString("$0096", properties);
            this.tableName = LannelixUtils.asString("$0093", properties);

            // Defaults to ";" so CSV parsing always has a non-empty separator.
            this.separator = LannelixUtils.asString("$0295", properties);
            if (this.separator.equals(""))
                this.separator = ";";

            this.exportHeader = LannelixUtils.asBoolean("$0240", properties);
            this.overwrite = LannelixUtils.asBoolean("$0258", properties);
            this.archive = LannelixUtils.asBoolean("$0312", properties);

            // Operand 3 carries the file name for both export and import.
            this.useActionValue3 = LannelixUtils.asBoolean("$0235", properties);
            if (this.useActionValue3)
                this.actionValue3 = LannelixUtils.asString("$0237", properties);
            else
                this.staticValue3 = LannelixUtils.asString("$0236", properties);

            // The mapping string holds entries separated by character 1. Each entry holds name,
            // action and value separated by character 11. An entry whose action part is not a
            // number makes Integer.parseInt throw NumberFormatException out of init.
            if (this.operator.equals("Import")) {
                // Cleared first, so calling init again replaces the mappings instead of appending
                // to them.
                this.importFields.clear();
                String importField = LannelixUtils.asString("$0293", properties);
                if (!importField.equals("")) {
                    List<String> importFields = LannelixUtils.getList2(importField, Character.toString((char) 1));
                    for (int i = 0; i < importFields.size(); i++) {
                        List<String> importDetails = LannelixUtils.getList2(importFields.get(i), Character.toString((char) 11));
                        ImportField newImportField = new ImportField();
                        newImportField.fieldName = LannelixUtils.getListItem(importDetails, 0, "");
                        newImportField.importAction = Integer.parseInt(LannelixUtils.getListItem(importDetails, 1, ""));
                        newImportField.value = LannelixUtils.getListItem(importDetails, 2, "");
                        this.importFields.add(newImportField);
                    }
                }
            }

        }
        else if (this.operation == OPERATION_ROW) {

            this.operator = LannelixUtils.asString("$0098", properties);
            this.tableName = LannelixUtils.asString("$0093", properties);
            this.useActionValue1 = LannelixUtils.asBoolean("$0102", properties);
            if (this.useActionValue1)
                this.actionValue1 = LannelixUtils.asString("$0103", properties);
            else
                this.staticValue1 = LannelixUtils.asString("$0101", properties);

            // Only "Num of Rows" produces a value, so the other row operators leave sendResultTo
            // empty.
            if (this.operator.equals("Num of Rows"))
                this.sendResultTo = LannelixUtils.asString("$0105", properties);

        }
        else if (this.operation == OPERATION_COLUMN) {

            // Column operations always produce a value, so their target is read unconditionally.
            // columnName is a display name or the literal "Row Number".
            this.sendResultTo = LannelixUtils.asString("$0105", properties);
            this.operator = LannelixUtils.asString("$0100", properties);
            this.tableName = LannelixUtils.asString("$0093", properties);
            this.columnName = LannelixUtils.asString("$0104", properties);

        }
        else if (this.operation == OPERATION_SETTING) {

            this.sendResultTo = LannelixUtils.asString("$0029", properties);
            this.search = LannelixUtils.asString("$0184", properties);
            this.useActionValue1 = LannelixUtils.asBoolean("$0030", properties);
            if (this.useActionValue1)
                this.actionValue1 = LannelixUtils.asString("$0032", properties);
            else
                this.staticValue1 = LannelixUtils.asString("$0031", properties);
            this.useActionValue2 = LannelixUtils.asBoolean("$0042", properties);
            if (this.useActionValue2)
                this.actionValue2 = LannelixUtils.asString("$0044", properties);
            else
                this.staticValue2 = LannelixUtils.asString("$0043", properties);

        }
        else if (this.operation == OPERATION_READVALUE) {

            this.sendResultTo = LannelixUtils.asString("$0029", properties);
            this.useActionValue1 = LannelixUtils.asBoolean("$0030", properties);
            if (this.useActionValue1)
                this.actionValue1 = LannelixUtils.asString("$0032", properties);
            else
                this.staticValue1 = LannelixUtils.asString("$0031", properties);
            this.useActionValue2 = LannelixUtils.asBoolean("$0042", properties);
            if (this.useActionValue2)
                this.actionValue2 = LannelixUtils.asString("$0044", properties);
            else
                this.staticValue2 = LannelixUtils.asString("$0043", properties);

        }
        else if (this.operation == OPERATION_WRITEVALUE) {

            this.useActionValue1 = LannelixUtils.asBoolean("$0030", properties);
            if (this.useActionValue1)
                this.actionValue1 = LannelixUtils.asString("$0032", properties);
            else
                this.staticValue1 = LannelixUtils.asString("$0031", properties);
            this.useActionValue2 = LannelixUtils.asBoolean("$0042", properties);
            if (this.useActionValue2)
                this.actionValue2 = LannelixUtils.asString("$0044", properties);
            else
                this.staticValue2 = LannelixUtils.asString("$0043", properties);

        }
        else if (this.operation == OPERATION_EXPRESSION) {

            this.sendResultTo = LannelixUtils.asString("$0029", properties);
            this.expression = LannelixUtils.asString("$0168", properties);

        }
        else if (this.operation == OPERATION_TRANSLATE) {

            this.sendResultTo = LannelixUtils.asString("$0029", properties);
            this.search = LannelixUtils.asString("$0184", properties);
            this.useActionValue1 = LannelixUtils.asBoolean("$0030", properties);
            if (this.useActionValue1)
                this.actionValue1 = LannelixUtils.asString("$0032", properties);
            else
                this.staticValue1 = LannelixUtils.asString("$0031", properties);

        }
        else if (this.operation == OPERATION_SELECTROW) {

            // Reuses the key that other operations read as search; here it names the table action
            // for row selection.
            this.table = LannelixUtils.asString("$0184", properties);
            this.useActionValue1 = LannelixUtils.asBoolean("$0030", properties);
            if (this.useActionValue1)
                this.actionValue1 = LannelixUtils.asString("$0032", properties);
            else
                this.staticValue1 = LannelixUtils.asString("$0031", properties);

        }
        else if (this.operation == OPERATION_BARCODE) {

            this.sendResultTo = LannelixUtils.asString("$0029", properties);
            this.useActionValue1 = LannelixUtils.asBoolean("$0030", properties);
            if (this.useActionValue1)
                this.actionValue1 = LannelixUtils.asString("$0032", properties);
            else
                this.staticValue1 = LannelixUtils.asString("$0031", properties);

        }
        else if (this.operation == OPERATION_PARAMETER) {

            this.sendResultTo = LannelixUtils.asString("$0029", properties);
            this.useActionValue1 = LannelixUtils.asBoolean("$0030", properties);
            if (this.useActionValue1)
                this.actionValue1 = LannelixUtils.asString("$0032", properties);
            else
                this.staticValue1 = LannelixUtils.asString("$0031", properties);

        }
        else if (this.operation == OPERATION_SPEECH_TO_TEXT) {

            this.sendResultTo = LannelixUtils.asString("$0029", properties);

        }
        else if (this.operation == OPERATION_OCR) {

            this.sendResultTo = LannelixUtils.asString("$0029", properties);

        }
        else if (this.operation == OPERATION_DOWNLOAD) {

            this.sendResultTo = LannelixUtils.asString("$0029", properties);
            this.useActionValue1 = LannelixUtils.asBoolean("$0030", properties);
            if (this.useActionValue1)
                this.actionValue1 = LannelixUtils.asString("$0032", properties);
            else
                this.staticValue1 = LannelixUtils.asString("$0031", properties);

        }
        else if (this.operation == OPERATION_SCAN) {

            this.sendResultTo = LannelixUtils.asString("$0029", properties);
            // Passed straight to the activity's scan call.
            this.scanWithFrontCamera = LannelixUtils.asBoolean("$0297", properties);
            this.useActionValue1 = LannelixUtils.asBoolean("$0030", properties);
            if (this.useActionValue1)
                this.actionValue1 = LannelixUtils.asString("$0032", properties);
            else
                this.staticValue1 = LannelixUtils.asString("$0031", properties);

        }
        else if (this.operation == OPERATION_REGEX) {

            this.sendResultTo = LannelixUtils.asString("$0029", properties);
            this.expression = LannelixUtils.asString("$0168", properties);
            // regExReplace is read only when the flag is set. The subject string is operand 2, not
            // operand 1.
            this.useRegExReplace = LannelixUtils.asBoolean("$0309", properties);
            if (this.useRegExReplace)
                this.regExReplace = LannelixUtils.asString("$0308", properties);
            this.useActionValue2 = LannelixUtils.asBoolean("$0042", properties);
            if (this.useActionValue2)
                this.actionValue2 = LannelixUtils.asString("$0044", properties);
            else
                this.staticValue2 = LannelixUtils.asString("$0043", properties);

        }
        else if (this.operation == OPERATION_CLEAR) {

            this.actionToOperateOn = LannelixUtils.asString("$0143", properties);
            this.useNameToOperateOn = LannelixUtils.asBoolean("$0172", properties);

        }
        else if (this.operation == OPERATION_SHOW) {

            this.actionToOperateOn = LannelixUtils.asString("$0143", properties);
            this.useNameToOperateOn = LannelixUtils.asBoolean("$0172", properties);

        }
        else if (this.operation == OPERATION_HIDE) {

            this.actionToOperateOn = LannelixUtils.asString("$0143", properties);
            this.useNameToOperateOn = LannelixUtils.asBoolean("$0172", properties);

        }
        else if (this.operation == OPERATION_ENABLE) {

            this.actionToOperateOn = LannelixUtils.asString("$0143", properties);
            this.useNameToOperateOn = LannelixUtils.asBoolean("$0172", properties);

        }
        else if (this.operation == OPERATION_DISABLE) {

            this.actionToOperateOn = LannelixUtils.asString("$0143", properties);
            this.useNameToOperateOn = LannelixUtils.asBoolean("$0172", properties);

        }
        else if (this.operation == OPERATION_COLOR) {

            this.actionToOperateOn = LannelixUtils.asString("$0143", properties);
            this.useNameToOperateOn = LannelixUtils.asBoolean("$0172", properties);
            // Colour operands use their own keys. A static colour is stored as the decimal string
            // of the int from asColor, while a dynamic one may be a "#" string that getColor
            // converts at run time.
            this.useActionValue1 = LannelixUtils.asBoolean("$0169", properties);
            if (this.useActionValue1)
                this.actionValue1 = LannelixUtils.asString("$0170", properties);
            else
                this.staticValue1 = Integer.toString(LannelixUtils.asColor("$0005", properties));

        }
        else if (this.operation == OPERATION_TEXTCOLOR) {

            this.actionToOperateOn = LannelixUtils.asString("$0143", properties);
            this.useNameToOperateOn = LannelixUtils.asBoolean("$0172", properties);
            this.useActionValue1 = LannelixUtils.asBoolean("$0169", properties);
            if (this.useActionValue1)
                this.actionValue1 = LannelixUtils.asString("$0170", properties);
            else
                this.staticValue1 = Integer.toString(LannelixUtils.asColor("$0005", properties));

        }
        else if (this.operation == OPERATION_SETVALUES) {

            this.actionToOperateOn = LannelixUtils.asString("$0143", properties);
            this.search = LannelixUtils.asString("$0184", properties);

        }
        else if (this.operation == OPERATION_SETVARIABLES) {

            // Set-variables reads only the target list; each entry's value part is passed through
            // getScriptSql in execute.
            this.actionToOperateOn = LannelixUtils.asString("$0143", properties);

        }
        else if (this.operation == OPERATION_EXPORT) {

            this.search = LannelixUtils.asString("$0184", properties);
            // No ";" default is applied here, unlike table export; execute supplies it when the
            // separator is empty.
            this.separator = LannelixUtils.asString("$0295", properties);
            this.exportHeader = LannelixUtils.asBoolean("$0240", properties);
            this.overwrite = LannelixUtils.asBoolean("$0258", properties);
            this.archive = LannelixUtils.asBoolean("$0312", properties);
            this.sendResultTo = LannelixUtils.asString("$0029", properties);
            this.useActionValue3 = LannelixUtils.asBoolean("$0235", properties);
            if (this.useActionValue3)
                this.actionValue3 = LannelixUtils.asString("$0237", properties);
            else
                this.staticValue3 = LannelixUtils.asString("$0236", properties);

        }
        else if (this.operation == OPERATION_REFRESH) {

            this.actionToOperateOn = LannelixUtils.asString("$0143", properties);
            this.useNameToOperateOn = LannelixUtils.asBoolean("$0172", properties);

        }
        else if (this.operation == OPERATION_UPLOAD) {

            this.useActionValue1 = LannelixUtils.asBoolean("$0030", properties);
            if (this.useActionValue1)
                this.actionValue1 = LannelixUtils.asString("$0032", properties);
            else
                this.staticValue1 = LannelixUtils.asString("$0031", properties);
            // server goes to UploadTask, and operand 1 drives the content-type guess.
            this.server = LannelixUtils.asString("$0348", properties);
            this.sendResultTo = LannelixUtils.asString("$0029", properties);

        }
        else if (this.operation == OPERATION_CHANGE_CDS) {

            // Operands 1, 2 and 3 supply the server, user name and password.
            this.useActionValue1 = LannelixUtils.asBoolean("$0030", properties);
            if (this.useActionValue1)
                this.actionValue1 = LannelixUtils.asString("$0032", properties);
            else
                this.staticValue1 = LannelixUtils.asString("$0031", properties);
            this.useActionValue2 = LannelixUtils.asBoolean("$0042", properties);
            if (this.useActionValue2)
                this.actionValue2 = LannelixUtils.asString("$0044", properties);
            else
                this.staticValue2 = LannelixUtils.asString("$0043", properties);
            this.useActionValue3 = LannelixUtils.asBoolean("$0235", properties);
            if (this.useActionValue3)
                this.actionValue3 = LannelixUtils.asString("$0237", properties);
            else
                this.staticValue3 = LannelixUtils.asString("$0236", properties);

        }

    }

    /**
     * Returns a runner flow code. Synchronous branches leave their value in result and fall
     * through to setResult and FLOW_NEXT; branches that finish in a callback return FLOW_WAIT;
     * some UI and configuration branches return FLOW_NEXT directly and never publish result.
     * AssertException shows a warning and is not logged. Any other exception is logged with
     * addError and is shown to the user only in the foreground. Unless stopOnError returns
     * FLOW_STOP, the runner is moved to goToError and FLOW_CONTINUE is returned.
     */
    @Override
    public int execute(Runner runner) {

        try {

            // Cleared so that a branch that assigns nothing, such as a regex replace without a
            // match or a missing startup parameter, publishes an empty string rather than the
            // previous run's value.
            this.result = "";

            if (this.operation == OPERATION_NONE) {

                this.result = getValue1();

                // Certain exact values trigger side effects, an orientation change or launching an
                // installed package. The value is still published as the result afterwards.
                if (this.result.equals("orientation1"))
                    parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else if (this.result.equals("orientation0"))
                    parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                else if (this.result.equals("com.lannelix.lannelix")) {
                    final String appPackageName = "com.lannelix.lannelix";
                    // getLaunchIntentForPackage returns null when the package has no launch
                    // intent, in which case nothing starts. FLAG_ACTIVITY_NEW_TASK is added
                    // because the activity is started outside this app's task.
                    Intent intent = parent.getPackageManager().getLaunchIntentForPackage(appPackageName);
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        parent.startActivity(intent);
                    }
                }
                else if (this.result.equals("com.mss.mssclient")) {
                    // Same launch path for a second package name.
                    final String appPackageName = "com.mss.mssclient";
                    Intent intent = parent.getPackageManager().getLaunchIntentForPackage(appPackageName);
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        parent.startActivity(intent);
                    }
                }

            }
            else if (this.operation == OPERATION_FILEEXISTS) {

                // An empty name answers "0" without touching the file system.
                String fileName = getValue1();
                if (fileName.equals(""))
                    this.result = "0";
                else {

                    // The name is appended to each folder path, so it may include subfolders. "1"
                    // means it exists in at least one of Capture, Downloads or Export.
                    File capturedFile = new File(LannelixUtils.getFolder("Capture") + fileName);
                    File downloadedFile = new File(LannelixUtils.getFolder("Downloads") + fileName);
                    File exportedFile = new File(LannelixUtils.getFolder("Export") + fileName);

                    if (capturedFile.exists() || downloadedFile.exists() || exportedFile.exists())
                        this.result = "1";
                    else
                        this.result = "0";

                }

            }
            else if (this.operation == OPERATION_CHECKFORNEWVERSION) {

                this.parent.checkForNewVersion();

            }
            else if (this.operation == OPERATION_FILEDELETE) {

                // Only the first match in the order Capture, Downloads, Export is deleted, so a
                // name present in two folders needs two runs. The result is "1" when a file was
                // found and "0" otherwise.
                String fileName = getValue1();
                if (fileName.equals(""))
                    this.result = "0";
                else {

                    this.result = "1";

                    File capturedFile = new File(LannelixUtils.getFolder("Capture") + fileName);
                    File downloadedFile = new File(LannelixUtils.getFolder("Downloads") + fileName);
                    File exportedFile = new File(LannelixUtils.getFolder("Export") + fileName);

                    if (capturedFile.exists())
                        capturedFile.delete();
                    else if (downloadedFile.exists())
                        downloadedFile.delete();
                    else if (exportedFile.exists())
                        exportedFile.delete();
                    else
                        this.result = "0";

                }

            }
            else if (this.operation == OPERATION_WORKOFFLINE) {

                // The flag lives on the shared table object and switches later row and column
                // operations on that table from CDS requests to local SQL.
                String offline = getValue2();
                RapTable table = this.appPanel.tableByName(this.tableName);
                table.offline = offline.equals("1");
                return FLOW_NEXT;

            }
            else if (this.operation == OPERATION_NOTIFICATION) {

                // Returns without setResult, so sendResultTo is never used here.
                this.appPanel.parent.sendNotification(getValue1());
                return FLOW_NEXT;

            }
            else if (this.operation == OPERATION_TEXT_SIZE) {

                // Counts UTF-16 chars of operand 1, so "abc" gives "3" and a character outside the
                // Basic Multilingual Plane counts as two.
                this.result = Integer.toString(getValue1().length());

            }
            else if (this.operation == OPERATION_MATH) {

                // Empty operands count as 0. A result stays integer-formatted only when both
                // inputs parse as ints and the operator is not "/": "7" + "2" gives "9", "7" / "2"
                // gives "3.5", "6" / "3" gives "2.0", and "1.5" + "2" gives "3.5".
                String number1 = getValue1();
                String number2 = getValue2();

                if (number1.equals(""))
                    number1 = "0";
                if (number2.equals(""))
                    number2 = "0";

                boolean integerOperation = LannelixUtils.isInt(number1) && LannelixUtils.isInt(number2);

                double intermediateResult = 0.0;
                if (this.operator.equals("+"))
                    intermediateResult = LannelixUtils.strToNum(number1) + LannelixUtils.strToNum(number2);
                else if (this.operator.equals("-"))
                    intermediateResult = LannelixUtils.strToNum(number1) - LannelixUtils.strToNum(number2);
                else if (this.operator.equals("*"))
                    intermediateResult = LannelixUtils.strToNum(number1) * LannelixUtils.strToNum(number2);
                else if (this.operator.equals("/")) {
                    // Division always reports a double, even when the quotient is exact.
                    intermediateResult = LannelixUtils.strToNum(number1) / LannelixUtils.strToNum(number2);
                    integerOperation = false;
                }
                else if (this.operator.equals("div"))
                    intermediateResult = (int)LannelixUtils.strToNum(number1) / (int)LannelixUtils.strToNum(number2);
                else if (this.operator.equals("mod"))
                    intermediateResult = ((Integer) RPNUtils.strToNum(number1)).intValue() % ((Integer) RPNUtils.strToNum(number2)).intValue();
                else if (this.operator.equals("ceil"))
                    intermediateResult = Math.ceil(LannelixUtils.strToNum(number1));
                else if (this.operator.equals("floot"))
                    intermediateResult = Math.floor(LannelixUtils.strToNum(number1));
                else
                    throw new RuntimeException("Unknown operator >" + this.operator + "< for math operation.");

                // The int cast truncates toward zero. div truncates both operands before integer
                // division, so "-7" div "2" gives "-3". "7.5" div "2" computes 3 but prints "3.0",
                // because a non-int input cleared integerOperation; ceil of "2.3" likewise prints
                // "3.0".
                if (integerOperation)
                    this.result = Integer.toString((int)intermediateResult);
                else
                    this.result = Double.toString(intermediateResult);

            }
            else if (this.operation == OPERATION_TEXT) {

                // "Add" concatenates operand 1 and operand 2; only "Delete" reads the positions.
                if (this.operator.equals("Add"))
                    this.result = getValue1() + getValue2();
                else if (this.operator.equals("Delete")) {

                    // Delete removes positions textStart to textEnd inclusive. From the beginning,
                    // "abcdef" with 2 and 4 keeps "a" + "ef" = "aef", and a start of 1 or less
                    // keeps only what follows textEnd. Positions past the string end make
                    // substring throw, and the generic handler reports it.
                    String value = getValue1();

                    if (this.textFrom == TEXT_FROM_BEGINING) {
                        if (this.textStart > 1)
                            this.result = value.substring(0, this.textStart - 1) + value.substring(this.textEnd, value.length());
                        else
                            this.result = value.substring(this.textEnd, value.length());
                    }
                    else if (this.textFrom == TEXT_FROM_END) {
                        // From the end, position 1 is the last character: "abcdef" with 2 and 4
                        // gives "ab" + "f" = "abf", removing e, d and c.
                        if (this.textStart > 1)
                            value = value.substring(0, value.length() - this.textEnd) + value.substring(value.length() - this.textStart + 1, value.length());
                        else
                            value = value.substring(0, value.length() - this.textEnd);
                        this.result = value;
                    }

                }
                else
                    throw new RuntimeException("Unknown operator >" + this.operator + "< for text operation.");

            }
            else if (this.operation == OPERATION_TEXT_COPY) {

                // Copy extracts positions textStart to textEnd inclusive. textEnd is clamped to
                // the string length; textStart is used as given.
                String value = getValue1();

                if (this.textFrom == TEXT_FROM_BEGINING) {
                    // From the beginning, "abcdef" with 2 and 4 gives "bcd", and with an end of 10
                    // it gives "bcdef".
                    int to = this.textEnd > value.length() ? value.length() : this.textEnd;
                    this.result = value.substring(this.textStart - 1, to);
                }
                else if (this.textFrom == TEXT_FROM_END) {
                    // From the end, "abcdef" with 2 and 4 gives substring(2, 5) = "cde", the
                    // fourth- through second-last characters.
                    int to = this.textEnd > value.length() ? value.length() : this.textEnd;
                    this.result = value.substring(value.length() - to, value.length() - this.textStart + 1);
                }

            }
            else if (this.operation == OPERATION_TABLE) {

                if (this.operator.equals("Delete")) {

                    // getTableName yields the name this table has in local SQL statements.
                    String deleteTableName = LannelixUtils.getTableName(this.appPanel.tableByName(this.tableName), appPanel);
                    String sql = "DROP TABLE " + deleteTableName;
                    // A failing DROP, such as one on a table that does not exist yet, is
                    // swallowed, and NOTIFY_DROP is sent to the panel either way.
                    try {
                        LannelixUtils.db.executeSQL(sql);
                    }
                    catch (Exception e) {
                    }
                    appPanel.notify(NOTIFY_DROP, deleteTableName, null);

                }
                else if (this.operator.equals("Export")) {

                    // Operand 3 is the file name; it is kept in result and published afterwards.
                    // An empty name skips the export.
                    if (this.useActionValue3)
                        this.result = this.appPanel.getActionValue(this.actionValue3);
                    else
                        this.result = this.staticValue3;

                    if (!this.result.equals("")) {

                        RapTable exportTable = this.appPanel.tableByName(this.tableName);
                        // Only import-file and export-file tables are exported; other table types
                        // are passed over without error.
                        if (exportTable.tableType == RapTable.TABLE_TYPE_IMPORT_FILE || exportTable.tableType == RapTable.TABLE_TYPE_EXPORT_FILE) {
                            String fileName = LannelixUtils.getFolder("Export") + this.result;
                            LannelixUtils.exportLocalTable(this.appPanel, exportTable, fileName, this.exportHeader, this.overwrite, this.archive);
                        }

                    }

                }
                else if (this.operator.equals("Import")) {

                    // The given name is tried first as it stands, then under Downloads, then under
                    // Export. result keeps whichever path exists; if none exists, it keeps the
                    // original name and FileReader then throws.
                    if (this.useActionValue3)
                        this.result = this.appPanel.getActionValue(this.actionValue3);
                    else
                        this.result = this.staticValue3;

                    if (!this.result.equals("")) {

                        File capturedFile = new File(this.result);
                        File downloadedFile = new File(LannelixUtils.getFolder("Downloads") + this.result);
                        File exportedFile = new File(LannelixUtils.getFolder("Export") + this.result);

                        if (!capturedFile.exists()) {
                            if (downloadedFile.exists()) {
                                this.result = LannelixUtils.getFolder("Downloads") + this.result;
                            } else if (exportedFile.exists()) {
                                this.result = LannelixUtils.getFolder("Export") + this.result;
                            }
                        }

                        RapTable importTable = this.appPanel.tableByName(this.tableName);
                        File importFile = new File(this.result);
                        List<String> columnNames = null;

                        // The first line is treated as a header only when some mapping uses
                        // IMPORT_COLUMNNAME. Otherwise it is imported as data and columnNames
                        // stays null, and no mapping looks it up.
                        boolean useColumnNames = false;
                        for (int i = 0; i < this.importFields.size(); i++) {
                            if (this.importFields.get(i).importAction == IMPORT_COLUMNNAME) {
                                useColumnNames = true;
                                break;
                            }
                        }

                        BufferedReader br = new BufferedReader(new FileReader(importFile));
                        try {
                            String line;
                            int lineIndex = 0;
                            // Rows are inserted one by one as they are read, so an exception
                            // mid-file leaves the earlier rows in the table.
                            while((line = br.readLine()) != null) {

                                lineIndex++;

                                if (lineIndex == 1 && useColumnNames) {
                                    // Strips the byte-order mark U+FEFF so the first header name
                                    // compares equal to the configured one.
                                    line = line.replace("\uFEFF","");
                                    columnNames = getCsvFields(line, this.separator);
                                }
                                else
                                    importLine(line, columnNames, importTable);

                            }
                        }
                        finally {
                            // Closed in finally, so a failing line does not leave the file open.
                            br.close();
                        }

                    }

                }

            }
            else if (this.operation == OPERATION_ROW) {

                // File tables and tables flagged offline are answered from local SQL; all others
                // go to the CDS server through makeCdsRequest.
                RapTable operationTable = this.appPanel.tableByName(this.tableName);
                String serverTableName = LannelixUtils.getTableName(operationTable, appPanel);

                // Remote answers are published by makeCdsRequest or its callback, because the
                // branch returns before execute's setResult.
                if (this.operator.equals("Num of Rows")) {

                    if (operationTable.tableType == RapTable.TABLE_TYPE_IMPORT_FILE || operationTable.tableType == RapTable.TABLE_TYPE_EXPORT_FILE || operationTable.offline) {
                        // A table that does not exist locally counts as empty and yields "0".
                        if (!parent.tableExists(serverTableName))
                            this.result = "0";
                        else {
                            String sql = "SELECT COUNT(*) AS ResultCol FROM " + serverTableName;
                            Cursor c = LannelixUtils.db.selectSQL(sql);
                            try {
                                // COUNT(*) always returns one row, so moveToFirst lands on it.
                                c.moveToFirst();
                                this.result = Integer.toString(c.getInt(0));
                            }
                            finally {
                                c.close();
                            }
                        }
                    }
                    else
                        return makeCdsRequest(runner.background, "Fetching num of rows", "NumRows", "numrows", "");

                }
                else if (this.operator.equals("Delete Single Row")) {

                    // File tables delete by ItemNom from their local name. Long.parseLong rejects
                    // a non-numeric operand with NumberFormatException before any SQL runs.
                    if (operationTable.tableType == RapTable.TABLE_TYPE_IMPORT_FILE || operationTable.tableType == RapTable.TABLE_TYPE_EXPORT_FILE) {
                        long rowId = Long.parseLong(getValue1().trim());
                        String sql = "DELETE FROM " + serverTableName + " WHERE ItemNom = " + rowId;
                        LannelixUtils.db.executeSQL(sql);
                    }
                    else if (operationTable.offline) {
                        long rowId = Long.parseLong(getValue1().trim());
                        // Offline tables delete from the table named by cdsId, then record the
                        // table id and row id in DeletedRecords.
                        String sql = "DELETE FROM " + operationTable.cdsId + " WHERE ItemNom = " + rowId;
                        LannelixUtils.db.executeSQL(sql);

                        sql = "INSERT INTO DeletedRecords (tableName, recId) VALUES ('" + operationTable.cdsId + "', " + rowId + ")";
                        LannelixUtils.db.executeSQL(sql);
                    }
                    else
                        return makeCdsRequest(runner.background, "Deleting row...", "DelRow", "delrow", getValue1());

                }
                else if (this.operator.equals("Delete All Rows")) {

                        // Runs locally whatever the table type; no remote request is made.
                        String sql = "DELETE FROM " + serverTableName;
                        LannelixUtils.db.executeSQL(sql);

                }
                else
                    throw new RuntimeException("Unknown operator >" + this.operator + "< for row operation.");

            }
            else if (this.operation == OPERATION_COLUMN) {

                RapTable columnTable = this.appPanel.tableByName(this.tableName);
                String serverTableName = LannelixUtils.getTableName(columnTable, appPanel);
                String serverColumnName;

                // "Row Number" maps to the ItemNom column; any other display name is resolved to
                // that field's localName.
                if (this.columnName.equals("Row Number"))
                    serverColumnName = "ItemNom";
                else
                    serverColumnName = columnTable.findFieldByDisplayName(this.columnName).localName;

                if (this.operator.equals("Sum")) {

                    // Same local/remote split as row counting; each aggregate's SQL wraps the
                    // resolved column in its function.
                    if (columnTable.tableType == RapTable.TABLE_TYPE_IMPORT_FILE || columnTable.tableType == RapTable.TABLE_TYPE_EXPORT_FILE || columnTable.offline) {
                        if (!parent.tableExists(serverTableName))
                            this.result = "0";
                        else {
                            String sql = "SELECT SUM(" + serverColumnName + ") AS ResultCol FROM " + serverTableName;
                            Cursor c = LannelixUtils.db.selectSQL(sql);
                            try {
                                c.moveToFirst();
                                // The sum is formatted with Double.toString, so three rows of 1
                                // give "3.0".
                                this.result = Double.toString(c.getDouble(0));
                            }
                            finally {
                                c.close();
                            }
                        }
                    }
                    else
                        return makeCdsRequest(runner.background, "Fetching sum...", "Sum", "sum", "");

                }
                else if (this.operator.equals("Min")) {

                    if (columnTable.tableType == RapTable.TABLE_TYPE_IMPORT_FILE || columnTable.tableType == RapTable.TABLE_TYPE_EXPORT_FILE || columnTable.offline) {
                        if (!parent.tableExists(serverTableName))
                            this.result = "0";
                        else {
                            String sql = "SELECT MIN(" + serverColumnName + ") AS ResultCol FROM " + serverTableName;
                            Cursor c = LannelixUtils.db.selectSQL(sql);
                            try {
                                c.moveToFirst();
                                // An aggregate over no non-null values is SQL NULL. Min then
                                // yields "", while Max below yields "0".
                                if (c.isNull(0))
                                    this.result = "";
                                else
                                    this.result = LannelixUtils.fieldToString(c, 0);
                            }
                            finally {
                                c.close();
                            }
                        }
                    }
                    else
                        return makeCdsRequest(runner.background, "Fetching min...", "Min", "min", "");

                }
                else if (this.operator.equals("Max")) {

                    if (columnTable.tableType == RapTable.TABLE_TYPE_IMPORT_FILE || columnTable.tableType == RapTable.TABLE_TYPE_EXPORT_FILE || columnTable.offline) {
                        if (!parent.tableExists(serverTableName))
                            this.result = "0";
                        else {
                            String sql = "SELECT MAX(" + serverColumnName + ") AS ResultCol FROM " + serverTableName;
                            Cursor c = LannelixUtils.db.selectSQL(sql);
                            try {
                                c.moveToFirst();
                                if (c.isNull(0))
                                    this.result = "0";
                                else
                                    this.result = LannelixUtils.fieldToString(c, 0);
                            }
                            finally {
                                c.close();
                            }
                        }
                    }
                    else
                        return makeCdsRequest(runner.background, "Fetching max...", "Max", "max", "");

                }
                else if (this.operator.equals("Average")) {

                    if (columnTable.tableType == RapTable.TABLE_TYPE_IMPORT_FILE || columnTable.tableType == RapTable.TABLE_TYPE_EXPORT_FILE || columnTable.offline) {
                        if (!parent.tableExists(serverTableName))
                            this.result = "0";
                        else {
                            String sql = "SELECT AVG(" + serverColumnName + ") AS ResultCol FROM " + serverTableName;
                            Cursor c = LannelixUtils.db.selectSQL(sql);
                            try {
                                c.moveToFirst();
                                // Average also goes through Double.toString, so the values 1 and 2
                                // give "1.5".
                                this.result = Double.toString(c.getDouble(0));
                            }
                            finally {
                                c.close();
                            }
                        }
                    }
                    else
                        return makeCdsRequest(runner.background, "Fetching average...", "Average", "average", "");

                }
                else if (this.operator.equals("Count distinct")) {

                    if (columnTable.tableType == RapTable.TABLE_TYPE_IMPORT_FILE || columnTable.tableType == RapTable.TABLE_TYPE_EXPORT_FILE || columnTable.offline) {
                        if (!parent.tableExists(serverTableName))
                            this.result = "0";
                        else {
                            // Counts the rows of a DISTINCT subquery, so in SQLite NULL counts as
                            // one distinct value, unlike COUNT(DISTINCT col).
                            String sql = "SELECT COUNT(*) as ResultCol FROM (SELECT DISTINCT " + serverColumnName + " FROM " + serverTableName + ")";
                            Cursor c = LannelixUtils.db.selectSQL(sql);
                            try {
                                c.moveToFirst();
                                this.result = Integer.toString(c.getInt(0));
                            }
                            finally {
                                c.close();
                            }
                        }
                    }
                    else
                        return makeCdsRequest(runner.background, "Fetching distinct...", "Distinct", "distinct", "");

                }
                else
                    throw new RuntimeException("Unknown operator >" + this.operator + "< for column operation.");

            }
            else if (this.operation == OPERATION_SETTING) {

                // Looks up operand 1 in column 0 of the named action's dataset; locate makes the
                // match the current record, whose column 1 is returned, with operand 2 as the
                // default. With rows ("red","1") and ("blue","2"), searching "blue" yields "2",
                // and searching "green" yields operand 2.
                Action a = this.appPanel.findAction(this.search);
                String searchValue = getValue1();
                if (a.getDataset().locate(0, searchValue))
                    this.result = a.getDataset().getCurrentRecord().fields.get(1);
                else
                    this.result = getValue2();

            }
            else if (this.operation == OPERATION_READVALUE) {

                // Single quotes are doubled to form a SQL string literal, so "it's" is sent as
                // 'it''s'.
                String sql = "SELECT * FROM LannelixSettingsTable WHERE keyfield = '" +
                        getValue1().replace("'", "''") +
                        "'";

                Cursor c = LannelixUtils.db.selectSQL(sql);
                try {
                    c.moveToFirst();

                    // Exactly one matching row is required, and its column index 1 is read as the
                    // stored value. Zero or several rows give operand 2.
                    if (c.getCount() == 1)
                        this.result = c.getString(1);
                    else
                        this.result = getValue2();
                }
                finally {
                    c.close();
                }

            }
            else if (this.operation == OPERATION_WRITEVALUE) {

                // db.replace writes the keyfield and datafield pair that read-value queries.
                // Nothing is published, since result stays "".
                ContentValues cv = new ContentValues();

                cv.put("keyfield", getValue1());
                cv.put("datafield", getValue2());

                LannelixUtils.db.replace("LannelixSettingsTable", cv);

            }
            else if (this.operation == OPERATION_EXPRESSION) {

                // A Date at exact midnight prints as yyyy-MM-dd and any other time as yyyy-MM-dd
                // HH:mm:ss; every other value uses toString.
                Object calc = this.appPanel.CalcExpression(this.expression);

                if (calc instanceof Date) {

                    Date date = (Date) calc;
                    // Calendar.getInstance uses the default time zone, so midnight is judged in
                    // device local time.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    if (date.compareTo(calendar.getTime()) == 0)
                        this.result = new SimpleDateFormat("yyyy-MM-dd").format(date);
                    else
                        this.result = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);

                } else
                    this.result = calc.toString();

            }
            else if (this.operation == OPERATION_TRANSLATE) {

                Action a = this.appPanel.findAction(this.search);

                // Operand 1 names a column of the source dataset. Its index is passed with the
                // dataset to translate on every action of the panel, this one included, whose
                // translate does nothing.
                int valueIndex = -1;
                if (this.useActionValue1)
                    valueIndex = a.getDataset().fieldIndex(this.appPanel.getActionValue(this.actionValue1));
                else
                    valueIndex = a.getDataset().fieldIndex(this.staticValue1);

                for (int i = 0; i < this.appPanel.actions.size(); i++) {
                    this.appPanel.actions.get(i).translate(a.getDataset(), valueIndex);
                }

            }
            else if (this.operation == OPERATION_SELECTROW) {

                // The cast requires the named action to be an ActionTable; otherwise a
                // ClassCastException reaches the generic handler.
                ActionTable actionTable = (ActionTable)this.appPanel.findAction(this.table);
                if (this.useActionValue1)
                    actionTable.SelectRowWithId(this.appPanel.getActionValue(this.actionValue1));
                else
                    actionTable.SelectRowWithId(this.staticValue1);

            }
            else if (this.operation == OPERATION_BARCODE) {

                // Reads the part of the last scan selected by operand 1.
                if (this.useActionValue1)
                    this.result = LannelixUtils.lastScan.getData(this.appPanel.getActionValue(this.actionValue1));
                else
                    this.result = LannelixUtils.lastScan.getData(this.staticValue1);

            }
            else if (this.operation == OPERATION_PARAMETER) {

                // Any failure, an absent startup object, or a missing key leaves result as ""
                // without an error.
                try {

                    JSONObject startupData = LannelixUtils.getStartupData(this.appPanel.parent);
                    if (startupData != null) {
                        String parameterName = getValue1();
                        if (startupData.has(parameterName))
                            this.result = startupData.getString(parameterName);
                    }

                } catch (Exception ex) {
                }

            }
            else if (this.operation == OPERATION_SPEECH_TO_TEXT) {

                // Waits for onVoiceRecognition, which publishes the text and moves the runner on.
                this.parent.startVoiceRecognition(getName());

                return FLOW_WAIT;

            }
            else if (this.operation == OPERATION_OCR) {

                // Waits for onOcr, which resumes the flow in the same way.
                this.parent.startOcr(getName());

                return FLOW_WAIT;

            }
            else if (this.operation == OPERATION_DOWNLOAD) {

                // When no file name can be taken from the URL, the download is skipped and "" is
                // published.
                String url = getValue1();
                String fileName = LannelixUtils.getFileFromUrl(url);
                if (!fileName.equals("")) {

                    DownloadTask downloadTask = new DownloadTask();

                    // In the background the download runs synchronously, and the file name is
                    // published only if error stays empty; otherwise result stays "" and the flow
                    // continues.
                    if (runner.background) {
                        downloadTask.url = url;
                        downloadTask.fileNameWithPath = LannelixUtils.getFolder("Downloads") + fileName;
                        downloadTask.executeNow();
                        if (downloadTask.error.equals(""))
                            this.result = fileName;
                    } else {
                        // In the foreground the file name is set before the download starts, so
                        // onDownloadCompleted can publish it with setResult.
                        this.result = fileName;
                        if (this.showDialog)
                            this.parent.showWorkingDialog2("Downloading...");
                        downloadTask.url = url;
                        downloadTask.fileNameWithPath = LannelixUtils.getFolder("Downloads") + this.result;
                        downloadTask.listener = this;
                        downloadTask.execute();

                        return FLOW_WAIT;
                    }

                }

            }
            else if (this.operation == OPERATION_UPLOAD) {

                final String value1 = getValue1();

                // The MIME type is chosen by substring tests on the whole operand, checked in
                // order. "report.pdf.csv" gets application/pdf, and "xlsx" and "docx" hit the xls
                // and doc tests. Names that match nothing allow any type.
                String contentTypeValue =
                        value1.contains("pdf") ? "application/pdf" :
                                value1.contains("csv") ? "text/csv" :
                                        value1.contains("txt") ? "text/txt" :
                                                value1.contains("prn") ? "text/prn" :
                                                        value1.contains("lbl") ? "text/lbl" :
                                                                value1.contains("png") ? "image/png" :
                                                                        value1.contains("jpg") ? "image/jpg" :
                                                                                value1.contains("xls") ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" :
                                                                                        value1.contains("doc") ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document" :
                                                                                                "*/*";

                // Recorded in a shared static before the document picker opens, since the picker's
                // result arrives at the activity rather than here.
                LannelixUtils.activeAction = getName();

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(contentTypeValue);
                // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to documents that
                // can be opened as streams.
                this.parent.startActivityForResult(intent, MainActivity.ACTIVITY_OPEN_FILE);

                return FLOW_WAIT;

            }
            else if (this.operation == OPERATION_SCAN) {

                // Foreground scans first hide the working dialog and the soft keyboard.
                if (!runner.background) {
                    this.parent.hideWorkingDialog();
                    this.parent.hideKeyboard();
                }

                // scanObject routes the decoded barcode to onScanned, which resets it to null.
                LannelixUtils.scanObject = this;
                this.parent.scan(getName(), getValue1(), this.scanWithFrontCamera);

                return FLOW_WAIT;

            }
            else if (this.operation == OPERATION_REGEX) {

                // find accepts a match anywhere in operand 2: pattern "\\d+" on "ab12" yields "1",
                // and with replacement "#" yields "ab#". In replace mode without a match, result
                // stays "". A bad pattern throws PatternSyntaxException into the generic handler.
                Pattern pattern = Pattern.compile(this.expression);
                Matcher matcher = pattern.matcher(getValue2());
                if (this.useRegExReplace) {
                    if (matcher.find())
                        this.result = matcher.replaceAll(this.regExReplace);
                }
                else {
                    if (matcher.find())
                        this.result = "1";
                    else
                        this.result = "0";
                }

            }
            else if (this.operation == OPERATION_CLEAR) {

                // Each name is tried first as a variable, whose value is emptied. Only if no
                // variable has that name is it treated as an action and notified with NOTIFY_CLEAR
                // and "op". Names that match neither are skipped.
                List<String> clearThese = LannelixUtils.getList(this.actionToOperateOn, ";");
                for (int i = 0; i < clearThese.size(); i++) {

                    Variable v;

                    if (this.useNameToOperateOn)
                        v = this.appPanel.findVariable(this.appPanel.getActionValue(clearThese.get(i)));
                    else
                        v = this.appPanel.findVariable(clearThese.get(i));
                    if (v != null)
                        v.value = "";
                    else {
                        Action a;
                        if (this.useNameToOperateOn)
                            a = this.appPanel.findAction(this.appPanel.getActionValue(clearThese.get(i)));
                        else
                            a = this.appPanel.findAction(clearThese.get(i));
                        if (a != null)
                            a.notify(NOTIFY_CLEAR, "op");
                    }

                }

                return FLOW_NEXT;

            }
            else if (this.operation == OPERATION_SHOW) {

                // Show, hide, enable, disable, colour and refresh all go through operateOnList,
                // which posts to the UI thread when running in the background.
                operateOnList(NOTIFY_SHOW, "", runner.background);

                return FLOW_NEXT;

            }
            else if (this.operation == OPERATION_HIDE) {

                operateOnList(NOTIFY_HIDE, "", runner.background);

                return FLOW_NEXT;

            }
            else if (this.operation == OPERATION_ENABLE) {

                operateOnList(NOTIFY_ENABLE, "", runner.background);

                return FLOW_NEXT;

            }
            else if (this.operation == OPERATION_DISABLE) {

                operateOnList(NOTIFY_DISABLE, "", runner.background);

                return FLOW_NEXT;

            }
            else if (this.operation == OPERATION_COLOR) {

                // getColor accepts a "#" colour or a decimal int string and always passes on the
                // decimal form.
                String color = getColor();
                operateOnList(NOTIFY_COLOR, color, runner.background);

                return FLOW_NEXT;

            }
            else if (this.operation == OPERATION_TEXTCOLOR) {

                String color = getColor();
                operateOnList(NOTIFY_TEXTCOLOR, color, runner.background);

                return FLOW_NEXT;

            }
            else if (this.operation == OPERATION_SETVALUES) {

                // Each entry splits into a parameter name and a value. The value part names the
                // action to set, and the name part is the field read from the source action found
                // by search. Entries with an empty value part are skipped, and the screen is
                // notified of each change.
                Action a = this.appPanel.findAction(this.search);

                List<String> setValuesTo = LannelixUtils.getList(this.actionToOperateOn, ";");

                for (int i = 0; i < setValuesTo.size(); i++) {

                    String setFrom = LannelixUtils.extractParameterValue(setValuesTo.get(i));
                    if (!setFrom.equals("")) {
                        String newValue = a.getValue(LannelixUtils.extractParameterName(setValuesTo.get(i)), null);
                        this.appPanel.setActionValue(setFrom, newValue, false);
                    }

                }

                return FLOW_NEXT;

            }
            else if (this.operation == OPERATION_SETVARIABLES) {

                // The direction is reversed from set-values: the name part is the target, and the
                // value part goes through getScriptSql for this action. Entries with an empty name
                // are skipped.
                List<String> setValuesTo = LannelixUtils.getList(this.actionToOperateOn, ";");

                for (int i = 0; i < setValuesTo.size(); i++) {

                    String setFrom = LannelixUtils.extractParameterName(setValuesTo.get(i));
                    String newValue = LannelixUtils.getScriptSql(LannelixUtils.extractParameterValue((setValuesTo.get(i))), this, parent, null);
                    if (!setFrom.equals(""))
                        this.appPanel.setActionValue(setFrom, newValue, false);

                }

                return FLOW_NEXT;

            }
            else if (this.operation == OPERATION_EXPORT) {

                // Operand 3 is the export file name and becomes the published result; an empty
                // name skips the export.
                if (this.useActionValue3)
                    this.result = this.appPanel.getActionValue(this.actionValue3);
                else
                    this.result = this.staticValue3;

                if (!this.result.equals("")) {

                    // The source must be an ActionSearch; its dataset's records are what get
                    // written.
                    ActionSearch sourceSearch = (ActionSearch) this.appPanel.findAction(this.search);

                    String exportFile = LannelixUtils.getFolder("Export") + this.result;
                    // The separator falls back to ";" when none was configured.
                    String separator = ";";
                    if (!this.separator.equals(""))
                        separator = this.separator;
                    // the table's own delimiter takes precedence over the configured separator
                    RapTable table = this.appPanel.tableByName(sourceSearch.tableName);
                    if (!table.delimiter.equals(""))
                        separator = table.delimiter;

                    File exportFileFile = new File(exportFile);
                    // With overwrite, the old file is deleted first; otherwise rows are appended.
                    // The header is written only when the file is new, so repeated appends do not
                    // repeat it.
                    if (exportFileFile.exists() && this.overwrite)
                        exportFileFile.delete();
                    boolean newFile = !exportFileFile.exists();
                    FileOutputStream out = new FileOutputStream(exportFile, true);
                    try {
                        if (newFile && this.exportHeader) {
                            // Fields are joined with the separator and no quoting, and each line
                            // ends in CRLF. Fields A and B with one row 1, 2 and ";" produce
                            // "A;B\r\n1;2\r\n". getBytes uses the platform default charset.
                            String dataLine = "";
                            for (int f = 0; f < sourceSearch.getDataset().getFieldsCount(); f++) {
                                if (f == 0)
                                    dataLine = sourceSearch.getDataset().fieldName(f);
                                else
                                    dataLine = dataLine + separator + sourceSearch.getDataset().fieldName(f);
                            }
                            out.write((dataLine + "\r\n").getBytes());
                        }
                        for (int i = 0; i < sourceSearch.getDataset().getRecordCount(); i++) {
                            // goToRecord moves the dataset's current record, which is left on the
                            // last row afterwards.
                            sourceSearch.getDataset().goToRecord(i);
                            String dataLine = "";
                            for (int f = 0; f < sourceSearch.getDataset().getFieldsCount(); f++) {
                                if (f == 0)
                                    dataLine = sourceSearch.getDataset().getCurrentRecord().getField(f);
                                else
                                    dataLine = dataLine + separator + sourceSearch.getDataset().getCurrentRecord().getField(f);
                            }
                            out.write((dataLine + "\r\n").getBytes());
                        }
                    } finally {
                        out.close();
                    }
                    // The archive copy is taken after the stream is closed, so it holds the
                    // complete file.
                    if (this.archive)
                        LannelixUtils.copyFile(exportFile, LannelixUtils.getUniqueArchiveFileName());

                }

            }
            else if (this.operation == OPERATION_REFRESH) {

                operateOnList(NOTIFY_REFRESH, "", runner.background);

                return FLOW_NEXT;

            }
            else if (this.operation == OPERATION_CHANGE_CDS) {

                // The values go into shared statics that makeCdsRequest reads for all later
                // requests, not just this panel's.
                LannelixUtils.CdsServer = getValue1();
                LannelixUtils.CdsUserName = getValue2();
                if (this.useActionValue3)
                    LannelixUtils.CdsPassword = this.appPanel.getActionValue(this.actionValue3);
                else
                    LannelixUtils.CdsPassword = this.staticValue3;

                return FLOW_NEXT;

            }

            // Background runs pass true, so the target is updated without notifying the screen.
            setResult(runner.background);

            return FLOW_NEXT;

        } catch (AssertException ex) {
            // Assertion failures are shown as warnings, even in the background, and are not logged
            // with addError.
            if (!this.ignoreError)
                this.parent.warning(ex.getMessage(),"");
            if (this.stopOnError)
                return FLOW_STOP;
            else
                this.appPanel.mainRunner.goToAction(this.goToError);
        } catch (Exception ex) {
            // Every other exception is logged. The dialog appears only in the foreground and only
            // when errors are not ignored.
            LannelixUtils.addError("Error in action " + getName(), ex.getLocalizedMessage());
            if (!runner.background && !this.ignoreError)
                this.parent.reportError("Error in action " + getName(), ex.getLocalizedMessage());
            if (this.stopOnError)
                return FLOW_STOP;
            else
                this.appPanel.mainRunner.goToAction(this.goToError);
        }

        // Reached only after an error without stopOnError, once the runner has been moved to
        // goToError.
        return FLOW_CONTINUE;

    }

    /**
     * An own-name target goes through setValue with an empty id, which stores the value locally
     * because only "SCAN" is rerouted there; any other name goes through the panel.
     */
    private void setResult(boolean doNotNotifyScreen) {

        if (!this.sendResultTo.equals("")) {

            if (this.sendResultTo.equals(getName()))
                setValue("", this.result);
            else
                this.appPanel.setActionValue(this.sendResultTo, this.result, doNotNotifyScreen);

        }

    }

    /**
     * Resolved on every call, so each execute sees the referenced action's current value.
     */
    private String getValue1() {

        if (this.useActionValue1)
            return this.appPanel.getActionValue(this.actionValue1);
        else
            return this.staticValue1;

    }

    private String getValue2() {

        if (this.useActionValue2)
            return this.appPanel.getActionValue(this.actionValue2);
        else
            return this.staticValue2;

    }

    /**
     * Notifies each listed action. In the background, runOnUiThread posts each call to the main
     * thread, and the final copies are needed because param is reassigned inside the loop.
     */
    private void operateOnList(final int notification, String param, boolean background) {

        List<String> targetNames = LannelixUtils.getList(this.actionToOperateOn, ";");

        for (int i = 0; i < targetNames.size(); i++) {

            String targetName;
            if (this.useNameToOperateOn)
                targetName = this.appPanel.getActionValue(targetNames.get(i));
            else
                targetName = targetNames.get(i);

            // "action.param" overrides the parameter for this and the following entries
            Action a = null;
            // The split happens at the first dot: "panel.x" targets "panel" with param "x", and
            // "a.b.c" targets "a" with "b.c".
            if (targetName.indexOf(".") > -1) {

                a = this.appPanel.findAction(targetName.substring(0, targetName.indexOf(".")));
                param = targetName.substring(targetName.indexOf(".") + 1);

            }
            else
                a = this.appPanel.findAction(targetName);

            // Names not found as actions are skipped silently.
            if (a != null) {
                if (background) {
                    final Action actionCopy = a;
                    final String paramCopy = param;
                    parent.runOnUiThread(
                            new Runnable() {

                                @Override
                                public void run() {

                                    actionCopy.notify(notification, paramCopy);

                                }

                            });
                }
                else
                    a.notify(notification, param);
            }

        }

    }

    /**
     * Sends a remote aggregate or row request for tableName. With the new API it builds a JSON
     * request carrying the shared server credentials. A background run waits for the reply and
     * returns FLOW_NEXT; a foreground run returns FLOW_WAIT and finishes in onTaskCompleted2. The
     * legacy CDSServer path always runs asynchronously and finishes in onTaskCompleted.
     */
    private int makeCdsRequest(boolean background, String message, String requestType, String tableRequestType, String rowNumber) throws Exception {

        RapTable requestTable = this.appPanel.tableByName(this.tableName);

        if (LannelixUtils.newApi) {

            CDSRequest2 request2 = new CDSRequest2();
            request2.appPanel = this.appPanel;
            request2.listener = this;
            // The server that answers follows the table's useIntegrationServer flag, inverted for
            // UseJSONServer.
            request2.UseJSONServer = !requestTable.useIntegrationServer;

            request2.request.put("cmd", "Operation");
            request2.request.put("appid", LannelixUtils.appID);
            request2.request.put("client", "android");

            request2.request.put("dbname", LannelixUtils.CdsServer);
            request2.request.put("user", LannelixUtils.CdsUserName);
            request2.request.put("pass", LannelixUtils.CdsPassword);

            request2.request.put("table", requestTable.cdsId);
            request2.request.put("type", tableRequestType);

            // columnId is sent only by column operations. "Row Number" again maps to ItemNom, and
            // any other name maps to the field's cdsId.
            if (!this.columnName.equals("")) {

                if (this.columnName.equals("Row Number"))
                    request2.request.put("columnId", "ItemNom");
                else
                    request2.request.put("columnId", requestTable.findFieldByDisplayName(this.columnName).cdsId);

            }

            // rowId is sent only for single-row deletes.
            if (!rowNumber.equals(""))
                request2.request.put("rowId", rowNumber);

            addResultColumnToRequest(request2);

            if (background) {
                // backgroundResult publishes directly, so returning here skips execute's
                // setResult.
                JSONObject response = request2.executeNow();
                backgroundResult(response);
                return FLOW_NEXT;
            } else {
                // showDialog applies only to this foreground path.
                if (this.showDialog)
                    this.parent.showWorkingDialog2(message);
                request2.execute();
                return FLOW_WAIT;
            }

        } else {

            CDSServer server = new CDSServer();
            server.appPanel = this.appPanel;
            server.listener = this;

            // a row operation names no column; its row id goes as the search phrase
            server.buildRequest("Operation", this.name, "", requestTable.cdsId.toString(), rowNumber, this.columnName.equals("") ? "" : requestTable.findFieldByDisplayName(this.columnName).cdsId, requestType, null, false, "", false, "", !requestTable.useIntegrationServer);

            // The legacy path shows the working dialog unconditionally.
            parent.showWorkingDialog2(message);

            server.execute();
            return FLOW_WAIT;
        }

    }

    /**
     * Asks the server for a single column named Result, which backgroundResult and
     * onTaskCompleted2 read from the first row.
     */
    private void addResultColumnToRequest(CDSRequest2 request) throws JSONException {

        JSONArray jsonColumns = new JSONArray();
        JSONObject jsonColumnKey = new JSONObject();
        jsonColumnKey.put("FieldName", "Result");
        jsonColumns.put(jsonColumnKey);

        request.request.put("Columns", jsonColumns);

    }

    /**
     * When error is non-empty, nothing is published. Otherwise row 0's Result goes to sendResultTo
     * without screen notification, and an empty Rows array throws back to execute's handler.
     */
    private void backgroundResult(JSONObject response) throws Exception {

        if (response.getString("error").equals("")) {

            JSONArray rows = response.getJSONArray("Rows");
            String result = rows.getJSONObject(0).getString("Result");
            if (!this.sendResultTo.equals(""))
                this.appPanel.setActionValue(this.sendResultTo, result, true);

        }

    }

    @Override
    public void onDownloadCompleted(DownloadTask asyncTask) {

        // On error: report it unless errors are ignored, then either stop the panel or jump to
        // goToError and restart the runner.
        if (!asyncTask.error.equals("")) {

            if (!this.ignoreError)
                this.parent.reportError("Error in action " + getName(), asyncTask.error);
            if (this.stopOnError)
                this.appPanel.stop();
            else {
                this.appPanel.mainRunner.goToAction(this.goToError);
                this.appPanel.run();
            }

        }
        else {

            // Success publishes the file name set in execute and resumes at the action after this
            // one.
            setResult(false);

            this.appPanel.mainRunner.goToNextAction();
            this.appPanel.run();

        }

    }

    /**
     * Starts uploading the given document, with a working dialog if enabled; completion arrives in
     * onUploadCompleted.
     */
    public void upload(String fileName, Uri fileUri, ContentResolver cr) {

        if (this.showDialog)
            parent.showWorkingDialog2("Uploading...");

        UploadTask uploadTask = new UploadTask();
        uploadTask.server = this.server;
        uploadTask.fileName = fileName;
        uploadTask.fileUri = fileUri;
        uploadTask.cr = cr;
        uploadTask.appPanel = this.appPanel;
        uploadTask.listener = this;
        uploadTask.execute();

    }

    @Override
    public void onUploadCompleted(UploadTask asyncTask) {

        if (!asyncTask.error.equals("")) {

            if (!this.ignoreError)
                this.parent.reportError("Error in action " + getName(), asyncTask.error);
            if (this.stopOnError)
                this.appPanel.stop();
            else {
                this.appPanel.mainRunner.goToAction(this.goToError);
                this.appPanel.run();
            }

        }
        else {

            // The uploaded file name becomes the result and resumes the flow the same way as a
            // download.
            this.result = asyncTask.fileName;

            setResult(false);

            this.appPanel.mainRunner.goToNextAction();
            this.appPanel.run();

        }

    }

    /**
     * Legacy response shape: a boolean Error with a Message, and Lines holding rows whose first
     * column's DataValue is the answer. A value is published only when exactly one line comes
     * back; any other count publishes nothing but still moves on.
     */
    @Override
    public void onTaskCompleted(CDSServer asyncTask) {

        try {

            if (asyncTask.response.getBoolean("Error"))
                throw new RuntimeException(asyncTask.response.getString("Message"));

            JSONArray rows = asyncTask.response.getJSONArray("Lines");
            if (rows.length() == 1) {

                String result = rows.getJSONObject(0).getJSONArray("columns").getJSONObject(0).getString("DataValue");
                if (!this.sendResultTo.equals(""))
                    this.appPanel.setActionValue(this.sendResultTo, result, false);

            }

        } catch (Exception ex) {

            LannelixUtils.addError("Error in action " + getName(), ex.getLocalizedMessage());
            if (!this.ignoreError)
                this.parent.reportError("Error in action " + getName(), ex.getLocalizedMessage());
            // The error path mirrors onDownloadCompleted, and the return keeps the success resume
            // below from also running.
            if (this.stopOnError)
                this.appPanel.stop();
            else {
                this.appPanel.mainRunner.goToAction(this.goToError);
                this.appPanel.run();
            }

            return;

        }

        this.appPanel.mainRunner.goToNextAction();

        this.appPanel.run();

    }

    @Override
    public void onTaskCompleted2(CDSRequest2 asyncTask) {

        try {

            // New-API errors arrive as a non-empty error string. Turning it into an exception lets
            // one handler cover both reported errors and malformed replies.
            if (!asyncTask.response.getString("error").equals(""))
                throw new RuntimeException(asyncTask.response.getString("error"));

            JSONArray rows = asyncTask.response.getJSONArray("Rows");
            // Row 0 must exist; an empty Rows array raises JSONException into the error path.
            String result = rows.getJSONObject(0).getString("Result");
            if (!this.sendResultTo.equals(""))
                this.appPanel.setActionValue(this.sendResultTo, result, false);

        } catch (Exception ex) {

            LannelixUtils.addError("Error in action " + getName(), ex.getLocalizedMessage());
            if (!this.ignoreError)
                this.parent.reportError("Error in action " + getName(), ex.getLocalizedMessage());
            if (this.stopOnError)
                this.appPanel.stop();
            else {
                this.appPanel.mainRunner.goToAction(this.goToError);
                this.appPanel.run();
            }

            return;

        }

        this.appPanel.mainRunner.goToNextAction();

        this.appPanel.run();

    }

    @Override
    public MemoryDataset getDataset() {
        // Has no dataset, so it cannot serve as the source for settings, translate or set-values.
        return null;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getValue(String actionId, Action a) {
        // Ignores actionId; the same stored value is returned for any field.
        return this.value;
    }

    @Override
    public boolean isMultiSearch() {
        return false;
    }

    @Override
    public void setValue(String actionId, String newValue) {

        // A "SCAN" update is routed like setResult; any other id, including the "" that setResult
        // passes, stores the value here.
        if (actionId.equals("SCAN")) {
            if (!this.sendResultTo.equals("")) {
                if (this.sendResultTo.equals(getName()))
                    setValue("", newValue);
                else
                    this.appPanel.setActionValue(this.sendResultTo, newValue, false);
            }
        }
        else
            this.value = newValue;

    }

    @Override
    public boolean isControl() {
        return false;
    }

    @Override
    public ActionScreen getScreen() {
        return this.screen;
    }

    @Override
    public void translate(MemoryDataset d, int col) {
    }

    @Override
    public String validate() {
        return "";
    }

    @Override
    public void notify(int message, String param) {

        // Only a clear tagged "op", as the clear operation sends, resets the value.
        if (message == NOTIFY_CLEAR && param.equals("op")) {
            this.value = "";
        }

    }

    @Override
    public void addCallStack(JSONObject callStack) throws JSONException {

        // Adds this action's current value to a call-stack snapshot.
        callStack.put("value", this.value);

    }

    private String getColor() {

        String color = getValue1();
        // A "#" colour goes through htmlToColor and becomes a decimal int string; any other value
        // passes through unchanged.
        return color.startsWith("#") ? Integer.toString(LannelixUtils.htmlToColor(color)) : color;

    }

    public void onVoiceRecognition(String data) {

        if (!this.sendResultTo.equals(""))
            this.appPanel.setActionValue(this.sendResultTo, data, false);

        // goToAction places the runner on this action by name before stepping, so the flow resumes
        // with the action right after it.
        this.appPanel.mainRunner.goToAction(getName());
        this.appPanel.mainRunner.goToNextAction();
        this.appPanel.run();

    }

    public void onOcr(String data) {

        if (!this.sendResultTo.equals(""))
            this.appPanel.setActionValue(this.sendResultTo, data, false);

        // Same resume pattern as voice recognition.
        this.appPanel.mainRunner.goToAction(getName());
        this.appPanel.mainRunner.goToNextAction();
        this.appPanel.run();

    }

    @Override
    public void onScanned(String barcodeData) {

        // Cleared first, so the shared scan slot no longer refers to this action.
        LannelixUtils.scanObject = null;

        if (!this.sendResultTo.equals(""))
            this.appPanel.setActionValue(this.sendResultTo, barcodeData, false);

        this.appPanel.mainRunner.goToAction(getName());
        this.appPanel.mainRunner.goToNextAction();
        this.appPanel.run();

    }

    private String getDoubleQuoteString(String value) {
        // Drops the first and last characters; both callers check that these are double quotes.
        return value.substring(1, value.length() - 1);
    }

    /**
     * Splits a CSV line on a possibly multi-character separator. A field starting with a quote is
     * protected until the next quote, and a fully quoted field loses its outer quotes, so
     * 'a;"b;c";d' gives a, b;c and d. Doubled inner quotes are kept as they are. "a;;b" gives a,
     * an empty field and b, and an empty line gives one empty field.
     */
    private List<String> getCsvFields(String line, String separator) {
        List<String> ret = new ArrayList<String>();
        int fieldStart = 0;
        int i = 0;
        boolean inQuotes = false;
        for (; i < line.length(); i++) {
            if (line.startsWith(separator, i) && !inQuotes) {
                String found = line.substring(fieldStart, i);
                if (found.startsWith("\"") && found.endsWith("\""))
                    found = getDoubleQuoteString(found);
                ret.add(found);
                // Skips the rest of the separator; the loop's i++ then lands on the first
                // character of the next field.
                i += separator.length() - 1;
                fieldStart = i + 1;
            }
            else if (i == fieldStart && line.charAt(i) == '"')
                inQuotes = true;
            else if (inQuotes && line.charAt(i) == '"')
                inQuotes = false;
        }
        // The text after the last separator is always added, so a trailing separator yields a
        // final empty field.
        String found = line.substring(fieldStart, i);
        if (found.startsWith("\"") && found.endsWith("\""))
            found = getDoubleQuoteString(found);
        ret.add(found);
        return ret;
    }

    private void importLine(String line, List<String> columnNames, RapTable table) {

        // Data lines are split with the same separator as the header.
        List<String> fields = getCsvFields(line, this.separator);

        ContentValues values = new ContentValues();
        // Server tables get cds_add set to "1" on every imported row.
        if (table.tableType == RapTable.TABLE_TYPE_SERVER)
            values.put("cds_add", "1");

        for (int i = 0; i < this.importFields.size(); i++) {

            // COLUMNNAME indexes through the header list, and COLUMNNUMBER is a zero-based index.
            // A name absent from the header gives -1, and that index or a number beyond the line's
            // fields throws and stops the import. ACTIONVALUE reads another action, and CONST uses
            // the literal.
            String fieldValue =
                this.importFields.get(i).importAction == IMPORT_COLUMNNAME ? fields.get(getColIndex(columnNames, this.importFields.get(i).value)) :
                this.importFields.get(i).importAction == IMPORT_COLUMNNUMBER ? fields.get(Integer.parseInt(this.importFields.get(i).value)) :
                this.importFields.get(i).importAction == IMPORT_ACTIONVALUE ? this.appPanel.getActionValue(this.importFields.get(i).value) :
                this.importFields.get(i).importAction == IMPORT_CONST ? this.importFields.get(i).value :
                "";

            values.put(this.importFields.get(i).fieldName, fieldValue);

        }

        String insertTableName = LannelixUtils.getTableName(table, appPanel);
        // Inserts under the local table name, whatever the table type.
        LannelixUtils.db.insert(insertTableName, values);

    }

    private int getColIndex(List<String> columnNames, String columnName) {
        // Exact, case-sensitive match; returns -1 when the name is missing.
        return columnNames.indexOf(columnName);
    }

}
