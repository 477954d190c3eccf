/*
 * Displays records as a grid of text, image, checkbox and input cells and runs as one step of the
 * action flow. execute fills the private memoryDataset from another multi-search action's dataset,
 * from a local database table, or from a server whose callback sorts the data, builds the grid and
 * resumes the runner. initGrid reuses or creates GridRow views, and setRow copies record fields
 * into their cells, with paging or a load-more label for long results. Cell clicks and edits set
 * the selection fields and write into memoryDataset, which getValue reads for other actions. A
 * visible header needs createHeader, run on NOTIFY_PREPARE_APP, before initGrid.
 */
package com.lannelix.lannelix;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.lannelix.lannelix.LannelixUtils.*;

/**
 * Implements both server callbacks: onTaskCompleted answers the CDSServer request and
 * onTaskCompleted2 the CDSRequest2 request, and execute picks one of them from the static newApi
 * flag.
 */
public class ActionTable extends RelativeLayout implements Action, OnTaskCompleted2, OnTaskCompleted {
    public String name;
    public ActionScreen screen;
    /**
     * Must be set before execute, notify or any cell click. Action and table lookups, the runner,
     * error reporting and action values used for header texts all go through it.
     */
    public AppPanel appPanel;

    /**
     * Parsed from offset 12 of a column spec. Only the exact strings "Right" and "Center" are
     * matched, so any other text, including an empty one, gives Left.
     */
    private enum Alignment {
        Left,
        Right,
        Center
    }

    /**
     * One entry per configured column, in spec order. Every record built by execute,
     * searchLocalTable, addRows and the callbacks holds one field per column in this same order,
     * so a column index is also a field index in a MemoryRecord.
     */
    private class Column {
        /**
         * localName matches the local database column and finds the server field, fieldName names
         * the dataset column and is what sortColumn holds, and columnName is what colIndex,
         * getValue, showHideCol and the colour columns look up. text is the header label and the
         * translation key.
         */
        public String localName, fieldName, columnName, text, prefix, postfix;
        /**
         * Positions and sizes are already scaled by ratioX and ratioY. A width of 0 means the
         * column gets no header cell and no grid cell, though its value is still kept in each
         * record.
         */
        public int x, y, width, height, color, textColor;
        public boolean isButton, bold, transparent;
        public String goToAction, returnValue;
        public Alignment alignment;
        /**
         * These fields come from the optional per-column edit spec and keep the defaults shown
         * here when a column has no such spec.
         */
        public boolean EditInTable = false;
        public String gotoFinishEditing = "";
        /**
         * Holds one of the EDIT_TYPE_ constants, read from offset 3 of the edit spec; it only
         * matters when EditInTable is set.
         */
        public int EditType = 0;
        public int textSize;
        public boolean isImage = false;
        /**
         * When not empty, this text (or image source) is shown in every row in place of prefix,
         * record value and postfix.
         */
        public String fixed = "";
        public String fontName = "";
        public boolean alignHeader = false;
        public boolean keepAspect = false;
        public boolean alignToTop = false;
        public String dropDownScreen = "";
        public int padding = 0;
        public String colorColumn = "";
        /**
         * Set by showHideCol. addEmptyRow skips hidden columns when it builds new rows, so rows
         * created later lack a cell for them.
         */
        public boolean isHidden = false;
        /**
         * When useActionValue is set, initGrid replaces the header text with the value of the
         * action named in actionValue on every vertical rebuild.
         */
        public boolean useActionValue = false;
        public String actionValue = "";
        /**
         * Filled by createHeader for columns with a width; translate only rewrites headers that
         * have one.
         */
        public HeaderCell headerLabel = null;
    }

    // LinearLayout in scrollbar
    // GridRow (RelativeLayout) in LinearLayout
    private class GridRow extends RelativeLayout {
        /**
         * Holds only the cells of columns with a positive width, in column order, without the
         * delete cell. setRow and showHideCol index into it by that position.
         */
        public List<View> cells;
        /**
         * rowId is the record id of the record last written to this view, and rowNumber is the
         * view's position in rows. Under paging that is the position within the page, not the
         * record index.
         */
        public int rowId;
        public int rowNumber;
        /**
         * Colour chosen by setRow, kept so setSelectedRow can restore a row after another row is
         * highlighted.
         */
        public int color;

        public GridRow(Context context) {
            super(context);
            cells = new ArrayList<>();
        }
    }

    private class GridCell extends MyTextView {
        public GridRow parent;
        /**
         * Index into columns and into the record's fields, not into GridRow.cells.
         */
        public int col;

        public GridCell(Context context) {
            super(context);
        }
    }

    private class GridCellCheck extends MyCheckBox {
        public GridRow parent;
        public int col;

        public GridCellCheck(Context context) {
            super(context);
        }
    }

    private class DeleteCell extends ImageView {
        /**
         * Back link used by the click handler to find which row, and so which record id, to
         * delete.
         */
        public GridRow parent;

        public DeleteCell(Context context) {
            super(context);
        }
    }

    private class InternalEdit extends EditText {
        /**
         * Lets editor and focus listeners, which receive only the EditText, reach the owning cell
         * and from it the row and column.
         */
        GridCellInput parent;
        public InternalEdit(Context context) {
            super(context);
        }

    }

    /**
     * Input cell for alphanumeric, numeric and dropdown columns. As a DropDownEdit it can be
     * stored in the shared dropDownEditor, so a dropdown screen can return its choice through
     * setDropDownValue.
     */
    public class GridCellInput extends RelativeLayout implements DropDownEdit {
        public ActionTable table;
        public GridRow parent;
        public InternalEdit edit;
        public int col;
        public Button btn;

        public GridCellInput(Context context) {
            super(context);
            edit = new InternalEdit(context);
            edit.parent = this;
            addView(edit);
            LayoutParams editLayout = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            edit.setLayoutParams(editLayout);
        }

        /**
         * Adds a right-aligned button of the given width. The edit's right padding equals that
         * width, so typed text does not run under the button.
         */
        public void showButton(int buttonWidth) {
            btn = new Button(getContext());
            btn.setTag(edit);
            btn.setText(">");
            LayoutParams buttonLayout = new LayoutParams(buttonWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            btn.setLayoutParams(buttonLayout);
            btn.setBackgroundResource(R.drawable.dropdown);
            // Change margin
            LayoutParams editLP = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            editLP.setMargins(0, 0, 0, 0);
            editLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            editLP.addRule(RelativeLayout.LEFT_OF, btn.getId());
            edit.setLayoutParams(editLP);
            edit.setPadding(0, 0, buttonWidth, 0);
            addView(btn);
        }

        @Override
        public String getName() {
            return table.getName();
        }

        /**
         * Mirrors what the editor-action listener does: writes the value, takes the selection from
         * this cell, and stores the value in the matching record. The record index adds the page
         * offset; for example rowNumber 3 on page 2 with 10 visible rows updates record 13, and
         * without a pager page stays 1.
         */
        @Override
        public void setDropDownValue(String value) {
            edit.setText(value);
            GridCellInput parent = edit.parent;
            selectedId = parent.parent.rowId;
            selectedRow = parent.parent.rowNumber;
            selectedCol = parent.col;
            memoryDataset.goToRecord(selectedRow + (page - 1) * numOfVisibleRows);
            memoryDataset.getCurrentRecord().updateField(selectedCol, edit.getText().toString());
            // The finish action, if one is configured, goes through finishEditing, so it is queued
            // when the runner is already busy.
            if (!columns.get(selectedCol).gotoFinishEditing.equals( "")) {
                table.finishEditing(columns.get(selectedCol).gotoFinishEditing);
            }
        }

        @Override
        public String getDropDownValue() {
            return edit.getText().toString();
        }

        /**
         * Only key-up events that reach this layout itself are handled here: Enter is reported as
         * consumed, and every other key returns false without calling the superclass.
         */
        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                return true;
            }
            return false;
        }
    }

    private class HeaderCell extends TextView {
        /**
         * Index into columns; findHeaderCellIndex uses it to find where a column sits in
         * header.cells.
         */
        public int col;

        public HeaderCell(Context context) {
            super(context);
            setSingleLine();
        }
    }

    private class HeaderRow extends RelativeLayout {
        public List<View> cells;

        public HeaderRow(Context context) {
            super(context);
            cells = new ArrayList<>();
        }
    }

    /**
     * Filled only by init, so init must run before execute, createHeader or any row is built.
     */
    private List<Column> columns = new ArrayList<>();
    /**
     * The table's own copy of the data. It is emptied at the start of each load and changed in
     * place by cell edits, so edits live here and not in the source.
     */
    private MemoryDataset memoryDataset = new MemoryDataset();
    /**
     * -1 means no selection. selectedRow is a row view position (page-relative under paging),
     * selectedId the record id of that row, and selectedCol a column index.
     */
    private int selectedId = -1;
    private int selectedRow = -1;
    private int selectedCol = -1;
    private RelativeLayout footer = null;
    /**
     * numOfVisibleRows is the page size when paging; numOfRowsToLoad is the batch size for the
     * non-paged grid and the load-more steps, and init never lets it fall below 50.
     */
    private int numOfRowsToLoad, numOfVisibleRows;
    /**
     * Declared as FrameLayout so it can hold either the constructor's ScrollView or the
     * HorizontalScrollView that init builds for horizontal tables.
     */
    private FrameLayout scroll;
    private int tableWidth;
    private int rowHeight, headerHeight;
    private int row1Color, row2Color, headerColor, selectedColor;
    private boolean lockedCells, headerVisible, enableSelect, noSelectionAtStart, sortMarks;
    /**
     * sortColumn holds a field name, and an empty one means sortTable uses its argument. onSort
     * names an action that does the sorting instead of sorting locally.
     */
    private String tableName, sortColumn = "", onSort, colorColumn = "";
    private boolean usePager, horizontal, sortDesc;
    /**
     * One-based page number, reset to 1 by every initGrid and changed only by the footer buttons.
     */
    private int page;
    private String headerTextName = "";
    private int headerTextSize, headerTextColor;
    private boolean headerTextBold;
    private MainActivity parent;
    /**
     * In vertical mode the row views are reused across loads and never removed; extra ones are
     * hidden. In horizontal mode they are cleared and rebuilt by initGrid.
     */
    private List<GridRow> rows = new ArrayList<>();
    private LinearLayout grid;
    private boolean enableDelete, enableBrowse;
    /**
     * Number of records written to the non-paged grid so far; addMoreRows continues from here.
     */
    private int numOfLoadedRecords;
    private TextView lblMoreRows = null;
    private HeaderRow header;
    /**
     * Timestamp of the source dataset last copied, so execute can skip the rebuild when the
     * multi-search source has not changed.
     */
    private int lastDatasetTimeStamp = 0;
    /**
     * Set only when the source is an ActionSearch with a positive limit, and never cleared
     * afterwards. While set, the load-more label asks the search for more rows instead of showing
     * rows already held.
     */
    private ActionSearch searchAction = null;
    /**
     * Lets initGrid keep the scroll position when a reload brings the same number of records.
     */
    private int prevNumOfRows = 0;

    /**
     * Compared with Column.EditType. A check column stores "1" or "0"; alphanumeric, numeric and
     * dropdown columns all use a GridCellInput.
     */
    public static final int EDIT_TYPE_ALPHANUM = 0;
    public static final int EDIT_TYPE_NUMERIC = 1;
    public static final int EDIT_TYPE_CHECK = 2;
    public static final int EDIT_TYPE_DROPDOWN = 3;

    /**
     * Builds the default vertical layout: a ScrollView filling the table and holding a vertical
     * LinearLayout of rows. init replaces both when the table is horizontal.
     */
    public ActionTable(MainActivity parent_) {
        super(parent_);
        parent = parent_;
        scroll = new ScrollView(parent_);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        scroll.setLayoutParams(layoutParams);
        // scrollBars is a shared flag; when set, the scroll bar stays visible instead of fading.
        if (scrollBars) {
            scroll.setScrollbarFadingEnabled(false);
        }
        addView(scroll);
        grid = new LinearLayout(parent_);
        grid.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(grid);
    }


    /**
     * Reads the table's settings from the property list and builds one Column per column spec.
     * Sizes are scaled to the screen through parent.ratioX, ratioY and ratioFont, so the same
     * design values fit different displays.
     */
    public void init(List<String> properties) {
        setLayoutParams(parent.getLayoutParams(properties));
        // For a horizontal table, the constructor's views are removed and rebuilt so that each
        // record, added by addCol as its own strip, lies side by side in a horizontally scrolling
        // row.
        horizontal = asBoolean("$0233", properties);
        if (horizontal) {
            removeAllViews();
            scroll = new HorizontalScrollView(parent);
            LayoutParams layout = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            scroll.setLayoutParams(layout);
            addView(scroll);
            grid = new LinearLayout(parent);
            grid.setOrientation(LinearLayout.HORIZONTAL);
            scroll.addView(grid);
        }
        tableWidth = Math.round(parent.ratioX(asInteger("$0004", properties)));
        rowHeight = Math.round(parent.ratioY(asInteger("$0103", properties)));
        headerColor = asColor("$0059", properties);
        row1Color = asColor("$0060", properties);
        row2Color = asColor("$0104", properties);
        selectedColor = asColor("$0255", properties);
        lockedCells = asBoolean("$0101", properties);
        enableDelete = asBoolean("$0062", properties);
        enableBrowse = asBoolean("$0063", properties);
        enableSelect = asBoolean("$0210", properties);
        noSelectionAtStart = asBoolean("$0320", properties);
        headerVisible = asBoolean("$0102", properties);
        numOfVisibleRows = asInteger("$0058", properties);
        numOfRowsToLoad = asInteger("$0227", properties);
        // Example: a configured batch of 20 becomes 50, while 80 stays 80.
        if (numOfRowsToLoad < 50) {
            numOfRowsToLoad = 50;
        }

        sortColumn = asString("$0153", properties);
        sortDesc = asBoolean("$0154", properties);
        // Sort marks default to on when the property is missing, which makes header cells
        // clickable for sorting.
        sortMarks = asBoolean("$0238", properties, true);
        colorColumn = asString("$0173", properties);
        onSort = asString("$0224", properties);
        headerTextSize = Math.round(parent.ratioFont(asInteger("$0175", properties)));
        // Read as a plain integer, not through asColor as the other colours are, and passed to
        // setTextColor unchanged.
        headerTextColor = asInteger("$0177", properties);
        headerTextName = asString("$0182", properties);
        headerTextBold = asBoolean("$0176", properties);
        headerHeight = Math.round(parent.ratioY(asInteger("$0329", properties)));
        usePager = asBoolean("$0179", properties);

        // Shows through wherever no row view covers the table, for example below the last row.
        setBackgroundColor(row1Color);

        tableName = asString("$0067", properties);

        // The column specs form one flat list, split on a 0x0b character, with 17 entries per
        // column; the names lists are split on ";".
        List<String> columnSpecs = getList2(asString("$0105", properties), Character.toString((char) 0x0b));
        List<String> localNames = getList2(asString("$0088", properties), ";");
        List<String> columnNames = getList2(asString("$0069", properties), ";");
        List<String> editInTable = getList2(asString("$0174", properties), Character.toString((char) 0x01));

        // Integer division drops an incomplete trailing group; for example 35 entries give 2
        // columns and the last entry is ignored.
        int numberOfColumns = columnSpecs.size() / 17;

        // localNames and columnNames must hold at least numberOfColumns entries, and offsets 0, 5,
        // 6, 8, 9, 10 and 13 must parse as integers, or init throws.
        for (int i = 0; i < numberOfColumns; i++) {
            String columnName = columnNames.get(i);
            // Offsets within a column's 17 entries: 0 width, 1 field name, 2 button flag, 3 go-to
            // action, 4 return value, 5 x, 6 y, 8 height, 9 colour, 10 text size, 11 bold, 12
            // alignment, 13 text colour, 14 prefix, 15 postfix, 16 transparent. Offset 7 is not
            // read.
            String textAlignment = columnSpecs.get(i * 17 + 12);
            Alignment alignment;
            if (textAlignment.equals("Right")) {
                alignment = Alignment.Right;
            } else if (textAlignment.equals("Center")) {
                alignment = Alignment.Center;
            } else {
                alignment = Alignment.Left;
            }
            Column col = new Column();
            col.localName = localNames.get(i);
            col.fieldName = columnSpecs.get(i * 17 + 1);
            col.columnName = columnName;
            // Header text starts as the column name and is replaced only when the edit spec has a
            // 13th entry.
            col.text = columnName;
            col.x = Math.round(parent.ratioX(Integer.parseInt(columnSpecs.get(i * 17 + 5))));
            col.y = Math.round(parent.ratioY(Integer.parseInt(columnSpecs.get(i * 17 + 6))));
            col.width = Math.round(parent.ratioX(Integer.parseInt(columnSpecs.get(i * 17))));
            col.height = Math.round(parent.ratioY(Integer.parseInt(columnSpecs.get(i * 17 + 8))));
            col.alignment = alignment;
            if (columnSpecs.get(i * 17 + 2).equals("1")) {
                col.isButton = true;
            } else {
                col.isButton = false;
            }
            col.goToAction = columnSpecs.get(i * 17 + 3);
            col.returnValue = columnSpecs.get(i * 17 + 4);
            col.color = Integer.parseInt(columnSpecs.get(i * 17 + 9));
            col.textColor = Integer.parseInt(columnSpecs.get(i * 17 + 13));
            col.textSize = Math.round(parent.ratioFont(Integer.parseInt(columnSpecs.get(i * 17 + 10))));
            col.prefix = columnSpecs.get(i * 17 + 14);
            col.postfix = columnSpecs.get(i * 17 + 15);
            col.transparent = columnSpecs.get(i * 17 + 16).equals("1");
            col.bold = columnSpecs.get(i * 17 + 11).equals("1");

            // Edit specs are optional per column: the list is split on a 0x01 character and each
            // spec on 0x0b. getListItem fills in the given default for missing entries, and a
            // non-numeric type at offset 3 throws from parseInt.
            if (editInTable.size() > i) {
                List<String> editSpecs = getList2(editInTable.get(i), Character.toString((char) 0x0b));
                col.EditInTable = getListItem(editSpecs, 0, "").equals("1");
                if (getListItem(editSpecs, 1, "").equals("1")) {
                    col.gotoFinishEditing = getListItem(editSpecs, 2, "");
                }
                // Offset 4 of the edit spec is not read; a finish action is taken from offset 2
                // only when offset 1 is "1".
                col.EditType = Integer.parseInt(getListItem(editSpecs, 3, "0"));
                col.isImage = getListItem(editSpecs, 5, "").equals("1");
                col.fixed = getListItem(editSpecs, 6, "");
                col.fontName = getListItem(editSpecs, 7, "");
                col.alignHeader = getListItem(editSpecs, 8, "").equals("1");
                col.keepAspect = getListItem(editSpecs, 9, "").equals("1");
                col.alignToTop = getListItem(editSpecs, 10, "").equals("1");
                col.dropDownScreen = getListItem(editSpecs, 11, "");
                // These size checks matter even though getListItem has defaults: without them a
                // 12-entry spec would set text to "" instead of leaving the column name.
                if (editSpecs.size() > 12) {
                    col.text = getListItem(editSpecs, 12, "");
                }
                if (editSpecs.size() > 13) {
                    col.padding = Math.round(parent.ratioX(Integer.parseInt(getListItem(editSpecs, 13, "0"))));
                }
                if (editSpecs.size() > 14) {
                    col.colorColumn = getListItem(editSpecs, 14, "");
                }
                if (editSpecs.size() > 15) {
                    col.useActionValue = getListItem(editSpecs, 15, "").equals("1");
                }
                if (editSpecs.size() > 16) {
                    col.actionValue = getListItem(editSpecs, 16, "");
                }
            }
            columns.add(col);
        }
    }

    /**
     * Returns FLOW_WAIT only while a server request is outstanding; onTaskCompleted and onTaskCompleted2
     * then sort, rebuild the grid and call goToNextAction and run themselves. Every other path
     * returns FLOW_NEXT once the grid is built or the error is reported.
     */
    public int execute(Runner runner) {
        try {
            // A source action that reports itself as multi-search is copied from its in-memory
            // dataset; any other name is treated as a table name below.
            Action a = appPanel.findAction(tableName);
            if (a != null && a.isMultiSearch()) {
                MemoryDataset d = a.getDataset();
                if (a instanceof ActionSearch && ((ActionSearch) a).limit > 0) {
                    searchAction = (ActionSearch) a;
                }
                // The grid is left as it is when the source has not changed since the last copy,
                // so repeated runs of the same flow do not rebuild views.
                if (d.timeStamp == lastDatasetTimeStamp) {
                    return FLOW_NEXT;
                }
                // The copy is rebuilt from scratch: the dataset is emptied, the timestamp is
                // recorded, and the source cursor is moved to its first record before reading.
                memoryDataset.empty();
                lastDatasetTimeStamp = d.timeStamp;
                d.first();
                // Dataset columns follow the table's columns. "Row Number" becomes an INTEGER
                // column holding the record id, a field found in the source keeps its source type,
                // and an unknown one becomes TEXT.
                for (int i = 0; i < columns.size(); i++) {
                    if (columns.get(i).fieldName.equals("Row Number")) {
                        memoryDataset.addColumn("Row Number", "", "INTEGER");
                    } else {
                        int column = d.fieldIndex(columns.get(i).fieldName);
                        if (column != -1) {
                            memoryDataset.addColumn(columns.get(i).fieldName, "", d.getDataType(column));
                        } else
                            memoryDataset.addColumn(columns.get(i).fieldName, "", "TEXT");
                    }
                }
                // Records are read in source order by advancing d with next. A missing field is
                // reported once per record and left empty, so 20 records with one unknown column
                // give 20 error reports.
                for (int i = 0; i < d.getRecordCount(); i++) {
                    MemoryRecord r = new MemoryRecord();
                    r.recId = d.getCurrentRecord().recId;
                    for (int j = 0; j < columns.size(); j++) {
                        if (columns.get(j).fieldName.equals("Row Number")) {
                            r.fields.add(Integer.toString(r.recId));
                        } else {
                            int column = d.fieldIndex(columns.get(j).fieldName);
                            if (column != -1) {
                                r.fields.add(d.getCurrentRecord().fields.get(column));
                            } else {
                                appPanel.parent.reportError("Error in action " + getName(), "Cannot find column " + columns.get(j).fieldName);
                                r.fields.add("");
                            }
                        }
                    }
                    memoryDataset.addRecord(r);
                    d.next();
                }
                // Only an unordered source is sorted: by sortColumn when one is set, otherwise by
                // column 0 through sort(0, false).
                if (!d.isOrdered) {
                    sortTable(0);
                }
                initGrid();
                return FLOW_NEXT;
            }

            // Every non-multi-search path starts from an empty dataset with no columns; the
            // loaders below add columns before records.
            memoryDataset.empty();

            // An unknown table name makes t null, and the next line then throws into the outer
            // catch, which reports the error and returns FLOW_NEXT.
            RapTable t = appPanel.tableByName(tableName);

            // Import and export file tables, and tables marked offline, are read from the local database
            // synchronously.
            if (t.tableType == RapTable.TABLE_TYPE_IMPORT_FILE || t.tableType==RapTable.TABLE_TYPE_EXPORT_FILE) {
                searchLocalTable(t);
                sortTable(-1);
                initGrid();
                return FLOW_NEXT;
            }

            if (t.offline) {
                searchLocalTable(t);
                sortTable(-1);
                initGrid();
                return FLOW_NEXT;
            }
            else {
                {
                    // From here the records come from a server, and the flow waits; the chosen
                    // callback finishes the work and resumes the runner.
                    parent.showWorkingDialog2("Fetching records...");
                    // The older request sends one CDSLine listing each column, with "ItemNom"
                    // mapped to "0" and other columns mapped through their local name to the table
                    // field's cdsId. Its answer arrives in onTaskCompleted.
                    if (!newApi) {
                        List<CDSLine> lines = new ArrayList<>();
                        CDSLine l = new CDSLine();
                        for (int i = 0; i < columns.size(); i++) {
                            CDSField f = new CDSField();
                            f.DbInternalName = "";
                            f.DbPublicName = columns.get(i).fieldName;
                            if (columns.get(i).fieldName.equals("ItemNom")) {
                                f.CDSInternalName = "0";
                            } else {
                                f.CDSInternalName = t.findFieldByLocalName(columns.get(i).localName).cdsId;
                            }
                            f.DataValue = "";
                            l.fields.add(f);
                        }
                        lines.add(l);
                        CDSServer server = new CDSServer();
                        server.appPanel = appPanel;
                        // useIntegrationServer is inverted into the last argument here, as it is
                        // into UseJSONServer for the newer request.
                        server.buildRequest("Table", name, t.tableName, t.cdsId.toString(), "", "", "", lines, false, "", false, "", !t.useIntegrationServer);
                        server.listener = this;
                        server.execute();
                    } else {
                        try {
                            CDSRequest2 request = new CDSRequest2();
                            request.appPanel = appPanel;
                            request.listener = this;
                            request.UseJSONServer = !t.useIntegrationServer;

                            // The newer request is a JSON "Search" naming the app, client,
                            // database, user, table and the requested columns; its answer arrives
                            // in onTaskCompleted2.
                            request.request.put("cmd", "Search");

                            request.request.put("appid", appID);
                            request.request.put("client", "android");
                            request.request.put("dbname", CdsServer);
                            request.request.put("user", CdsUserName);
                            request.request.put("pass", CdsPassword);
                            request.request.put("type", "table");
                            request.request.put("table", t.cdsId);

                            JSONArray jsonColumns = new JSONArray();
                            for (int i = 0; i < columns.size(); i++) {
                                JSONObject jsonColumn = new JSONObject();
                                if (columns.get(i).fieldName.equals("ItemNom")) {
                                    jsonColumn.put("FieldName", "0");
                                } else {
                                    jsonColumn.put("FieldName", t.findFieldByLocalName(columns.get(i).localName).cdsId);
                                }
                                jsonColumns.put(jsonColumn);
                            }
                            request.request.put("Columns", jsonColumns);
                            request.execute();
                        } catch (Exception e) {
                            // When building or sending the request fails no callback will come, so
                            // the error is recorded and the flow moves on at once instead of
                            // waiting.
                            addError("Error in action " + getName(), e.getLocalizedMessage());
                            appPanel.parent.reportError("Error in action " + getName(), e.getLocalizedMessage());
                            return FLOW_NEXT;
                        }
                    }
                    // Tells the runner to stop; the callback calls goToNextAction and run once the
                    // reply has been loaded.
                    return FLOW_WAIT;
                }
            }
        }
        catch(Exception e) {
            addError("Error in action " + getName(), e.getLocalizedMessage());
            parent.reportError("Error in action " + getName(), e.getLocalizedMessage());
        }
        return FLOW_NEXT;
    }

    /**
     * Loads every row of the local table into memoryDataset. When the table does not exist nothing
     * is added, so the dataset stays with no columns and initGrid shows no rows.
     */
    public void searchLocalTable(RapTable t) {
        // getTableName maps the table to its name in the local database; the same mapping is used
        // by the delete handler in addEmptyRow.
        if (db.tableExists(getTableName(t, appPanel))) {
            String sql = "SELECT * FROM " + getTableName(t, appPanel);
            Cursor c = db.selectSQL(sql);
            try {
                c.moveToFirst();
                // Column types come from the first row's values. For example an integer value
                // gives INTEGER, while a NULL in that row gives TEXT even if later rows hold
                // numbers.
                if (c.getCount() > 0) {
                    for (int i = 0; i < columns.size(); i++) {
                        if (columns.get(i).fieldName.equals("Row Number")) {
                            memoryDataset.addColumn("Row Number", "", "INTEGER");
                        } else {
                            int col = c.getColumnIndex(columns.get(i).localName);
                            String type = "";
                            if (col != -1) {
                                int columnType = c.getType(col);
                                if (columnType == Cursor.FIELD_TYPE_INTEGER) {
                                    type = "INTEGER";
                                } else if (columnType == Cursor.FIELD_TYPE_FLOAT) {
                                    type = "REAL";
                                } else {
                                    type = "TEXT";
                                }
                            } else {
                                type = "TEXT";
                            }
                            memoryDataset.addColumn(columns.get(i).fieldName, "", type);
                        }
                    }
                } else {
                    // An empty result still gets one TEXT column per table column, so the dataset
                    // keeps the same shape as a filled one.
                    for (int i = 0; i < columns.size(); i++) {
                        memoryDataset.addColumn(columns.get(i).fieldName, "", "TEXT");
                    }
                }
                if (c.getCount() > 0) {
                    for (int i = 0; i < c.getCount(); i++) {
                        MemoryRecord r = new MemoryRecord();
                        // The record id is taken from the first column of the query result as an
                        // integer.
                        r.recId = c.getInt(0);
                        for (int j = 0; j < columns.size(); j++) {
                            // Values are matched by each column's local name, while the dataset
                            // columns are named by field name. A "Row Number" cell shows the
                            // record id, and a column the table lacks is left empty.
                            int col = c.getColumnIndex(columns.get(j).localName);
                            if (columns.get(j).fieldName.equals("Row Number")) {
                                r.fields.add(Integer.toString(r.recId));
                            } else if (col == -1 || c.isNull(col)) {
                                r.fields.add("");
                            } else {
                                r.fields.add(fieldToString(c, col));
                            }
                        }
                        memoryDataset.addRecord(r);
                        c.moveToNext();
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Loads the newer server reply. Whatever happens, including a reported error or a parse
     * exception, it then sorts, rebuilds the grid and resumes the runner that execute left
     * waiting.
     */
    @Override
    public void onTaskCompleted2(CDSRequest2 result) {
        try {
            // "Not found" means an empty table: no columns or records are added. Any other error
            // text is thrown so the catch below reports it.
            if (!result.response.getString("error").equals("")) {
                if (result.response.getString("error").equals("Not found")) {
                    // Ok. Empty table.
                } else {
                    throw new RuntimeException(result.response.getString("error"));
                }
            } else {
                RapTable t = appPanel.tableByName(tableName);
                JSONObject dataTypes = result.response.getJSONObject("DataTypes");
                // Each dataset column stores the server field id, so rows can be read by that id;
                // id "0" is always INTEGER and others take their type from the reply's DataTypes.
                for (int i = 0; i < columns.size(); i++) {
                    String cdsId = t.findFieldByLocalName(columns.get(i).localName).cdsId;
                    if (cdsId.equals("0")) {
                        memoryDataset.addColumn(columns.get(i).fieldName, cdsId, "INTEGER");
                    } else {
                        memoryDataset.addColumn(columns.get(i).fieldName, cdsId, getCdsDataType(dataTypes, cdsId));
                    }
                }
                // Each row object carries its record id under "id" and one value per field id; a
                // missing key throws and stops loading the remaining rows.
                JSONArray jsonRows = result.response.getJSONArray("Rows");
                for (int i = 0; i < jsonRows.length(); i++) {
                    JSONObject jsonRow = jsonRows.getJSONObject(i);
                    MemoryRecord r = new MemoryRecord();
                    r.recId = Integer.parseInt(jsonRow.getString("id"));
                    for (int j = 0; j < memoryDataset.getFieldsCount(); j++) {
                        r.fields.add(jsonRow.getString(memoryDataset.getCdsId(j)));
                    }
                    memoryDataset.addRecord(r);
                }
            }
        } catch (Exception e) {
            addError("Error in action " + getName(), e.getLocalizedMessage());
            parent.reportError("Error in action " + getName(), e.getLocalizedMessage());
        }
        // Runs after success and failure alike, so the grid always reflects what was loaded and
        // the action flow continues.
        sortTable(-1);
        initGrid();
        appPanel.mainRunner.goToNextAction();
        appPanel.run();
    }

    /**
     * Loads the older server reply. As with onTaskCompleted2, the grid is always rebuilt and the
     * runner resumed afterwards, even after an error.
     */
    public void onTaskCompleted(CDSServer result) {
        try {
            // "Not found" is again treated as an empty table, here without adding any columns.
            if (result.response.getBoolean("Error")) {
                if (result.response.getString("Message").equals("Not found")) {
                    // Ok. Empty table.
                } else {
                    addError("Error in action " + getName(), result.response.getString("Message"));
                    parent.reportError("Error in action " + getName(), result.response.getString("Message"));
                }
            } else {
                // All columns are TEXT in this format, because the reply carries only string
                // values.
                for (int i = 0; i < columns.size(); i++) {
                    memoryDataset.addColumn(columns.get(i).fieldName, "", "TEXT");
                }
                JSONArray jsonLines = result.response.getJSONArray("Lines");
                for (int i = 0; i < jsonLines.length(); i++) {
                    JSONArray jsonColumns = jsonLines.getJSONObject(i).getJSONArray("columns");
                    MemoryRecord r = new MemoryRecord();
                    // The first entry of each line must be the Unique_Id column holding the record
                    // id. A mismatch is only reported, and its value is still parsed as the id.
                    if (!jsonColumns.getJSONObject(0).getString("DbInternalName").equals("Unique_Id")) {
                        parent.reportError("Error in action " + getName(), "First column is not Unique_Id");
                    }
                    r.recId = Integer.parseInt(jsonColumns.getJSONObject(0).getString("DataValue"));
                    // Field values are taken in reply order from the second entry on, so they line
                    // up with the columns only if the server returns them in request order.
                    for (int j = 1; j < jsonColumns.length(); j++) {
                        String value = jsonColumns.getJSONObject(j).getString("DataValue");
                        // "?" in a value is stored as an empty string.
                        if (value.equals("?")) {
                            r.fields.add("");
                        } else {
                            r.fields.add(value);
                        }
                    }
                    memoryDataset.addRecord(r);
                }
            }
        } catch (Exception e) {
            addError("Error in action " + getName(), e.getLocalizedMessage());
            parent.reportError("Error in action " + getName(), e.getLocalizedMessage());
        }
        sortTable(-1);
        initGrid();
        appPanel.mainRunner.goToNextAction();
        appPanel.run();
    }

    public String getName() {
        return name;
    }

    /**
     * Two names are answered from the sort state alone. Any other name needs a selected row and at
     * least one record; otherwise the result is "".
     */
    public String getValue(String fieldName, Action a) {
        if (fieldName.equals("SortColumn")) {
            if (sortColumn.equals("")) {
                return columns.get(0).fieldName;
            } else {
                return sortColumn;
            }
        } else if (fieldName.equals("SortDesc")) {
            if (sortDesc) {
                return "DESC";
            } else {
                return "";
            }
        } else if (selectedRow != -1) {
            if (memoryDataset.getRecordCount() > 0) {
                int col;
                // "SelectedRow" reads the column last clicked or edited; any other name is looked
                // up as a column name.
                if (fieldName.equals("SelectedRow")) {
                    col = selectedCol;
                } else {
                    col = colIndex(fieldName);
                }
                if (col != -1) {
                    // Since colIndex matches on columnName, a column looked up by its own name
                    // always returns its cell value. The record id is returned only for
                    // "SelectedRow" when that column's return value is not "Cell Value".
                    if (columns.get(col).returnValue.equals("Cell Value") ||
                            columns.get(col).columnName.equals(fieldName)) {
                        // Keep in mind paging
                        if (usePager) {
                            // With paging, selectedRow is a position within the page; for example
                            // page 3 with 10 visible rows and selectedRow 4 reads record 24.
                            memoryDataset.goToRecord(selectedRow + (page - 1) * numOfVisibleRows);
                        } else {
                            memoryDataset.goToRecord(selectedRow);
                        }
                        return memoryDataset.getCurrentRecord().fields.get(col);
                    } else {
                        return Integer.toString(selectedId);
                    }
                }
            }
        }
        return "";
    }

    /**
     * Values cannot be pushed into a table from outside; the call has no effect.
     */
    public void setValue(String name, String value) {
    }

    /**
     * The table never blocks the flow with a validation message.
     */
    public String validate() {
        return "";
    }

    public ActionScreen getScreen() {
        return screen;
    }

    public boolean isControl() {
        return true;
    }

    /**
     * Returning null and false means execute in another table never treats this action as its data
     * source.
     */
    public MemoryDataset getDataset() {
        return null;
    }

    public boolean isMultiSearch() {
        return false;
    }

    /**
     * NOTIFY_SHOW and NOTIFY_HIDE take an empty parameter for the whole table or a column name for
     * one column; codes not listed are ignored.
     */
    public void notify(int code, String parameter) {
        // Codes that change data rebuild the grid straight away; show and hide act on the table or
        // on one column.
        switch (code) {
            case NOTIFY_PREPARE_APP:
                createHeader();
                break;
            // NOTIFY_CLEAR empties the grid without resetting lastDatasetTimeStamp, so a later
            // execute with an unchanged multi-search source returns early and leaves the grid
            // empty.
            case NOTIFY_CLEAR:
                memoryDataset.empty();
                initGrid();
                break;
            // Only a drop of this table's own table name clears it; other names are ignored.
            case NOTIFY_DROP:
                if (tableName.equals(parameter)) {
                    memoryDataset.empty();
                    initGrid();
                }
                break;
            // A column is found by its column name; an unknown name changes nothing.
            case NOTIFY_SHOW:
                // show component
                if (parameter.equals("")) {
                    setVisibility(VISIBLE);
                } else {
                    showHideCol(parameter, true);
                }
                break;
            case NOTIFY_HIDE:
                // hide component
                if (parameter.equals("")) {
                    setVisibility(GONE);
                } else {
                    showHideCol(parameter, false);
                }
                break;
            case NOTIFY_ENABLE:
                setEnabled(true);
                break;
            case NOTIFY_DISABLE:
                setEnabled(false);
                break;
            // Re-runs the whole load with no runner, and execute never reads the runner argument.
            // For a server table the reply's callback still calls goToNextAction on the main
            // runner.
            case NOTIFY_REFRESH:
                isRefreshing = true;
                try {
                    execute(null);
                } finally {
                    isRefreshing = false;
                }
                break;
        }
    }

    /**
     * Builds the header row once and rebuilds its cells on each call, and builds the pager footer
     * once. Header cells are laid out like the grid cells, so column edges line up with the rows
     * below.
     */
    private void createHeader() {


        // Removes the old cell views on a repeated call; the header view itself is kept and
        // reused.
        if (header!=null) {
            header.removeAllViews();
        }
        if (headerVisible) {
            if (header == null) {
                header = new HeaderRow(parent);
                header.setBackgroundColor(headerColor);
                header.setVisibility(VISIBLE);
                // The header is headerHeight tall when that is set, otherwise as tall as a row;
                // initGrid uses the same choice for the grid's top margin.
                int height = rowHeight;
                if (headerHeight > 0) {
                    height = headerHeight;
                }
                LayoutParams headerLayout = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        height);
                headerLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                header.setLayoutParams(headerLayout);
                addView(header);
            }
            int totalWidth = 0;
            // An empty spacer over the delete column keeps header cells aligned with the rows. It
            // is 2 pixels narrower than its slot, while totalWidth advances by the full delete
            // cell width used in addEmptyRow.
            if (enableDelete) {
                TextView cell = new TextView(getContext());
                cell.setText("");
                cell.setBackgroundColor(headerColor);
                cell.setGravity(Gravity.CENTER_VERTICAL + Gravity.CENTER);
                LayoutParams layout = new LayoutParams(Math.round(parent.ratioX(15)) -
                        2, rowHeight);
                layout.setMargins(0, 0, 0, 0);
                cell.setLayoutParams(layout);
                totalWidth = totalWidth + Math.round(parent.ratioX(15));
                header.addView(cell);
            }
            // Only columns with a positive width get a header cell, in column order, which is the
            // same order as each row's cells, so findHeaderCellIndex can use one index for both.
            for (int i = 0; i < columns.size(); i++) {
                Column col = columns.get(i);
                if (col.width > 0) {
                    HeaderCell cell = new HeaderCell(getContext());
                    cell.col = i;
                    cell.setText(col.text);
                    cell.setTextColor(headerTextColor);
                    // Header fonts apply only when a header text size is set. A listed Roboto name
                    // picks that bundled font, and any other name uses bold only when
                    // headerTextBold is set. Without a header size the column's own text size is
                    // used with no typeface change.
                    if (headerTextSize > 0) {
                        cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);
                        if (headerTextName.equals("Roboto Black")) {
                            cell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotoblack));
                        } else if (headerTextName.equals("Roboto Medium")) {
                            cell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotomedium));
                        } else if (headerTextName.equals("Roboto")) {
                            cell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotoregular));
                        } else if (headerTextName.equals("Roboto Light")) {
                            cell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotolight));
                        } else if (headerTextName.equals("Roboto Thin")) {
                            cell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotothin));
                        } else if (headerTextBold) {
                            cell.setTypeface(null, Typeface.BOLD);
                        }
                        cell.setBackgroundColor(headerColor);
                    } else {
                        cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, col.textSize);
                    }
                    // Header text follows the column's alignment only when alignHeader is set;
                    // otherwise it is centred.
                    if (col.alignHeader) {
                        switch (col.alignment) {
                            case Left:
                                cell.setGravity(Gravity.CENTER_VERTICAL + Gravity.LEFT);
                                break;
                            case Right:
                                cell.setGravity(Gravity.CENTER_VERTICAL + Gravity.RIGHT);
                                break;
                            case Center:
                                cell.setGravity(Gravity.CENTER_VERTICAL + Gravity.CENTER);
                                break;
                        }
                    } else {
                        cell.setGravity(Gravity.CENTER_VERTICAL + Gravity.CENTER);
                    }
                    // Locked cells sit side by side at the running totalWidth; unlocked cells use
                    // the column's own x and y. Cell widths are 2 less than the column width,
                    // leaving a gap between cells.
                    if (lockedCells) {
                        if (headerHeight > 0) {
                            LayoutParams layout = new LayoutParams(col.width - 2, headerHeight);
                            layout.setMargins(totalWidth, 0, 0, 0);
                            cell.setLayoutParams(layout);
                        } else {
                            LayoutParams layout = new LayoutParams(col.width - 2, rowHeight);
                            layout.setMargins(totalWidth, 0, 0, 0);
                            cell.setLayoutParams(layout);
                        }
                    } else {
                        // With a header height set, a column of normal row height takes the header
                        // height, while a taller or shorter column keeps its own height.
                        if (headerHeight > 0) {
                            if (col.height == rowHeight) {
                                LayoutParams layout = new LayoutParams(col.width - 2, headerHeight);
                                layout.setMargins(col.x, col.y, 0, 0);
                                cell.setLayoutParams(layout);
                            } else {
                                LayoutParams layout = new LayoutParams(col.width - 2, col.height);
                                layout.setMargins(col.x, col.y, 0, 0);
                                cell.setLayoutParams(layout);
                            }
                        } else {
                            LayoutParams layout = new LayoutParams(col.width - 2, col.height);
                            layout.setMargins(col.x, col.y, 0, 0);
                            cell.setLayoutParams(layout);
                        }
                    }

                    // Header cells react to clicks only when sort marks are on.
                    if (sortMarks) {
                        cell.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                HeaderCell cell = (HeaderCell) v;
                                // Clicking the current sort column flips the direction, and any
                                // other column starts ascending. For example, clicking Name twice
                                // sorts ascending and then descending.
                                if (sortColumn.equals(columns.get(cell.col).fieldName)) {
                                    sortDesc = !sortDesc;
                                } else {
                                    sortDesc = false;
                                }
                                sortColumn = columns.get(cell.col).fieldName;
                                // Search on server or in local table?
                                if (!onSort.equals("")) {
                                    appPanel.mainRunner.goToAction(onSort);
                                    appPanel.run();
                                } else {    // Sort on panel
                                    sortTable(0);
                                    initGrid();
                                }
                            }
                        });
                    }
                    totalWidth = totalWidth + col.width;
                    col.headerLabel = cell;

                    header.cells.add(cell);
                    header.addView(cell);
                }
            }
        }
        // The footer is created only once, with two buttons each half the table width: previous on
        // the left and next at tableWidth / 2.
        if (usePager) {
            if (footer == null) {
                footer = new RelativeLayout(parent);
                footer.setBackgroundColor(headerColor);
                footer.setVisibility(VISIBLE);
                LayoutParams footerLayout = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                footerLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                footer.setLayoutParams(footerLayout);
                footer.setMinimumHeight(60);
                addView(footer);

                GridCell previousPageCell = new GridCell(getContext());
                previousPageCell.setText("<<");
                previousPageCell.setTextColor(headerTextColor);
                if (headerTextSize > 0) {
                    previousPageCell.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);
                    if (headerTextName.equals("Roboto Black")) {
                        previousPageCell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotoblack));
                    } else if (headerTextName.equals("Roboto Medium")) {
                        previousPageCell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotomedium));
                    } else if (headerTextName.equals("Roboto")) {
                        previousPageCell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotoregular));
                    } else if (headerTextName.equals("Roboto Light")) {
                        previousPageCell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotolight));
                    } else if (headerTextName.equals("Roboto Thin")) {
                        previousPageCell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotothin));
                    } else if (headerTextBold) {
                        previousPageCell.setTypeface(null, Typeface.BOLD);
                    }
                    previousPageCell.setBackgroundColor(headerColor);
                }
                previousPageCell.setGravity(Gravity.CENTER_VERTICAL + Gravity.CENTER);
                // Previous and next fill the same row views for another page and hide views past
                // the last record. They leave the selection fields untouched.
                LayoutParams previousPageLayout = new LayoutParams(tableWidth / 2, rowHeight);
                previousPageLayout.setMargins(0, 0, 0, 0);
                previousPageCell.setLayoutParams(previousPageLayout);
                previousPageCell.setMinWidth(tableWidth / 2);
                previousPageCell.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Nothing happens on page 1. Otherwise the page is stepped back and its
                        // records are written from index (page - 1) * numOfVisibleRows.
                        if (page > 1) {
                            page--;
                            int row = 0;
                            for (int j = (page - 1) * numOfVisibleRows; j < memoryDataset.getRecordCount(); j++) {
                                if (row < numOfVisibleRows) {
                                    memoryDataset.goToRecord(j);
                                    setRow(row, memoryDataset.getCurrentRecord());
                                    row++;
                                }
                            }
                            hideUnusedRows(row);
                        }
                    }
                });
                footer.addView(previousPageCell);

                GridCell nextPageCell = new GridCell(getContext());
                nextPageCell.setText(">>");
                nextPageCell.setTextColor(headerTextColor);
                if (headerTextSize > 0) {
                    nextPageCell.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);
                    if (headerTextName.equals("Roboto Black")) {
                        nextPageCell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotoblack));
                    } else if (headerTextName.equals("Roboto Medium")) {
                        nextPageCell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotomedium));
                    } else if (headerTextName.equals("Roboto")) {
                        nextPageCell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotoregular));
                    } else if (headerTextName.equals("Roboto Light")) {
                        nextPageCell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotolight));
                    } else if (headerTextName.equals("Roboto Thin")) {
                        nextPageCell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotothin));
                    } else if (headerTextBold) {
                        nextPageCell.setTypeface(null, Typeface.BOLD);
                    }
                    nextPageCell.setBackgroundColor(headerColor);
                }
                nextPageCell.setGravity(Gravity.CENTER_VERTICAL + Gravity.CENTER);
                LayoutParams nextPageLayout = new LayoutParams(tableWidth / 2, rowHeight);
                nextPageLayout.setMargins(tableWidth / 2, 0, 0, 0);
                nextPageCell.setLayoutParams(nextPageLayout);
                nextPageCell.setMinWidth(tableWidth / 2);
                nextPageCell.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Moves on only while records remain beyond this page. With 25 records and
                        // 10 per page, page 2 checks 20 < 25, moves to page 3 and shows records 20
                        // to 24, and hideUnusedRows(5) hides the other five views.
                        if (page * numOfVisibleRows < memoryDataset.getRecordCount()) {
                            page++;
                            int row = 0;
                            for (int j = (page - 1) * numOfVisibleRows; j < memoryDataset.getRecordCount(); j++) {
                                if (row < numOfVisibleRows) {
                                    memoryDataset.goToRecord(j);
                                    setRow(row, memoryDataset.getCurrentRecord());
                                    row++;
                                }
                            }
                            hideUnusedRows(row);
                        }
                    }
                });
                footer.addView(nextPageCell);

            }
        }
    }

    private void initGrid() {
        // Every rebuild starts on the first page, which the page offsets used by edits and
        // getValue rely on.
        page = 1;
        if (horizontal) {
            // Every record becomes a column of its own
            scroll.scrollTo(0, 0);
            // Horizontal mode has no paging, load-more or header texts: every record gets a new
            // strip, and row 0 and column 0 are selected without a record id or highlight.
            grid.removeAllViews();
            rows.clear();
            for (int i = 0; i < memoryDataset.getRecordCount(); i++) {
                memoryDataset.goToRecord(i);
                addCol(i, memoryDataset.getCurrentRecord());
            }
            selectedRow = 0;
            selectedCol = 0;
            selectedId = -1;
        } else {
            if (headerVisible) {
                // Header texts taken from other actions
                int headerCellIdx = 0;
                // headerCellIdx counts only columns with a width, matching how createHeader filled
                // header.cells.
                for (int i = 0; i < columns.size(); i++) {
                    if (columns.get(i).width > 0) {
                        if (columns.get(i).useActionValue) {
                            ((HeaderCell) header.cells.get(headerCellIdx))
                                    .setText(appPanel.getActionValue(columns.get(i).actionValue));
                        }
                        headerCellIdx++;
                    }
                }
            }
            // The scroll position is kept when the record count is unchanged, so editing and
            // re-running a flow does not jump back to the top.
            if (prevNumOfRows != memoryDataset.getRecordCount()) {
                scroll.scrollTo(0, 0);
            }
            prevNumOfRows = memoryDataset.getRecordCount();
            if (lblMoreRows != null) {
                grid.removeView(lblMoreRows);
                lblMoreRows = null;
            }
            LayoutParams scrollLayout = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            if (headerVisible) {
                // The top and bottom margins leave room for the header, as tall as it is built, and
                // the pager footer, rowHeight tall here.
                scrollLayout.topMargin = headerHeight > 0 ? headerHeight : rowHeight;
            }
            if (usePager) {
                scrollLayout.bottomMargin = rowHeight;
            }
            scroll.setLayoutParams(scrollLayout);
            int row;
            // With paging, exactly the row views of one page are made sure to exist and the first
            // page is written into them; records past the first page are shown through the footer.
            if (usePager) {
                while (rows.size() < numOfVisibleRows) {
                    addEmptyRow();
                }
                for (row = 0; row < memoryDataset.getRecordCount() && row < numOfVisibleRows; row++) {
                    memoryDataset.goToRecord(row);
                    setRow(row, memoryDataset.getCurrentRecord());
                }
            } else {
                // Without paging at most numOfRowsToLoad records are shown at first, creating row
                // views only when the earlier ones run out. For example, 120 records with a batch
                // of 50 show records 0 to 49.
                for (row = 0; row < memoryDataset.getRecordCount() && row < numOfRowsToLoad; row++) {
                    memoryDataset.goToRecord(row);
                    if (rows.size() <= row) {
                        addEmptyRow();
                    }
                    setRow(row, memoryDataset.getCurrentRecord());
                }
                numOfLoadedRecords = row;
            }
            // Hides views left over from an earlier, larger load, such as rows 30 to 49 when a
            // reload brings 30 records.
            hideUnusedRows(row);
            selectedId = -1;
            // The selection starts on the first row or, when noSelectionAtStart is set, on none;
            // selectedId is reset first so a row that cannot be highlighted gives no stale id.
            setSelectedRow(recordToSelectAtStart());
            selectedCol = 0;
            // A load-more label is added only for the non-paged, browsable grid.
            if (!usePager && enableBrowse) {     // Browse more?
                if (searchAction != null) {     // Through search
                    // A search can hold more rows than it returned, so a nonzero loaded count that
                    // is an exact multiple of the batch size suggests more; 50 of 50 adds the
                    // label, 30 does not.
                    if (numOfLoadedRecords > 0 && (numOfLoadedRecords % numOfRowsToLoad) == 0) {
                        addMoreRecordsLabel();
                    }
                } else {
                    if (numOfLoadedRecords < memoryDataset.getRecordCount()) {
                        addMoreRecordsLabel();
                    }
                }
            }
        }
    }


    /**
     * Shows the next batch of held records, up to numOfRowsToLoad of them. For example, with 50
     * shown and 120 held, records 50 to 99 are added and the label returns because 100 < 120; the
     * next click adds 100 to 119 and no label follows.
     */
    private void addMoreRows() {
        if (lblMoreRows != null) {
            grid.removeView(lblMoreRows);
            lblMoreRows = null;
        }
        int row = 0;
        // A new row view is appended for each record, and setRow fills the view whose index equals
        // the record index.
        for (int j = numOfLoadedRecords; j < memoryDataset.getRecordCount(); j++) {
            if (row < numOfRowsToLoad) {
                memoryDataset.goToRecord(j);
                addEmptyRow();
                setRow(j, memoryDataset.getCurrentRecord());
                row++;
            }
        }
        // hideUnusedRows then hides any row views past the records now shown.
        numOfLoadedRecords = numOfLoadedRecords + row;
        hideUnusedRows(numOfLoadedRecords);
        // The same two rules as in initGrid decide whether another label is added after this
        // batch.
        if (enableBrowse) {     // Browse more?
            if (searchAction != null) {     // Through search
                if ((numOfLoadedRecords % numOfRowsToLoad) == 0) {
                    // Could possibly have more
                    addMoreRecordsLabel();
                }
            } else {
                if (numOfLoadedRecords < memoryDataset.getRecordCount()) {
                    addMoreRecordsLabel();
                }
            }
        }
    }

    /**
     * Appends the records that searchAction holds beyond those already copied, then shows them
     * through addMoreRows. Needs searchAction to be set. With 50 copied and 80 in the search,
     * records 50 to 79 are copied, unsorted, in source order.
     */
    public void addRows() {
        MemoryDataset ds = searchAction.getDataset();
        // When the search brought nothing new, the label is removed and no more loading is
        // offered.
        if (ds.getRecordCount() > memoryDataset.getRecordCount()) {
            ds.goToRecord(memoryDataset.getRecordCount());
            for (int i = memoryDataset.getRecordCount(); i < ds.getRecordCount(); i++) {
                MemoryRecord r = new MemoryRecord();
                r.recId = ds.getCurrentRecord().recId;
                for (int j = 0; j < columns.size(); j++) {
                    if (columns.get(j).fieldName.equals("Row Number")) {
                        r.fields.add(Integer.toString(r.recId));
                    } else {
                        int column = ds.fieldIndex(columns.get(j).fieldName);
                        if (column != -1) {
                            r.fields.add(ds.getCurrentRecord().fields.get(column));
                        } else {
                            appPanel.parent.reportError("Error in action " + getName(), "Cannot find column " + columns.get(j).fieldName);
                            r.fields.add("");
                        }
                    }
                }
                memoryDataset.addRecord(r);
                ds.next();
            }
            addMoreRows();
        } else {  // No more rows to load
            // Removing a label that is not in the grid does nothing, and the reference is cleared
            // either way.
            grid.removeView(lblMoreRows);
            lblMoreRows = null;
        }
    }

    /**
     * Builds the load-more label at the end of the grid, styled like the header text. It becomes
     * part of the scrolled content, so it appears after the last row.
     */
    private void addMoreRecordsLabel() {
        lblMoreRows = new TextView(getContext());
        lblMoreRows.setText("Load more records");
        lblMoreRows.setTextColor(headerTextColor);
        lblMoreRows.setGravity(Gravity.CENTER_VERTICAL + Gravity.CENTER);
        if (headerTextSize > 0) {
            lblMoreRows.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);
            if (headerTextName.equals("Roboto Black")) {
                lblMoreRows.setTypeface(ResourcesCompat.getFont(parent, R.font.robotoblack));
            } else if (headerTextName.equals("Roboto Medium")) {
                lblMoreRows.setTypeface(ResourcesCompat.getFont(parent, R.font.robotomedium));
            } else if (headerTextName.equals("Roboto")) {
                lblMoreRows.setTypeface(ResourcesCompat.getFont(parent, R.font.robotoregular));
            } else if (headerTextName.equals("Roboto Light")) {
                lblMoreRows.setTypeface(ResourcesCompat.getFont(parent, R.font.robotolight));
            } else if (headerTextName.equals("Roboto Thin")) {
                lblMoreRows.setTypeface(ResourcesCompat.getFont(parent, R.font.robotothin));
            } else if (headerTextBold) {
                lblMoreRows.setTypeface(null, Typeface.BOLD);
            }
            lblMoreRows.setBackgroundColor(headerColor);
        }
        ViewGroup.LayoutParams labelLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        lblMoreRows.setLayoutParams(labelLayout);
        // With a search source the search is asked for more rows and given this table; otherwise
        // rows already held are shown.
        lblMoreRows.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (searchAction != null) {
                    searchAction.getMoreRows(ActionTable.this);
                } else {
                    addMoreRows();
                }
            }
        });
        grid.addView(lblMoreRows);
    }

    /**
     * Records the row even when nothing is highlighted. The highlight is drawn only when selection
     * is enabled and the row index is within the record count, so -1 clears nothing and highlights
     * nothing.
     */
    private void setSelectedRow(int row) {
        selectedRow = row;
        if (enableSelect) {
            if (memoryDataset.getRecordCount() > row && row > -1) {
                selectedId = rows.get(row).rowId;
                for (int i = 0; i < rows.size(); i++) {
                    // Every row is first reset to the colour setRow stored, so only one row stays
                    // highlighted.
                    rows.get(i).setBackgroundColor(rows.get(i).color);
                }
                rows.get(row).setBackgroundColor(selectedColor);
            }
        }
    }

    /**
     * Compares the id as text with each row view's record id and selects the first match; an id
     * not in the grid leaves the selection as it was.
     */
    public void SelectRowWithId(String id) {
        for (int i = 0; i < rows.size(); i++) {
            if (Integer.toString(rows.get(i).rowId).equals(id)) {
                setSelectedRow(i);
                break;
            }
        }
    }

    /**
     * Hides every row view from startRow to the end; views before it are left as they are.
     */
    private void hideUnusedRows(int startRow) {
        for (int i = startRow; i < rows.size(); i++) {
            rows.get(i).setVisibility(GONE);
        }
    }


    /**
     * Writes one record into an existing row view and shows it. The row's colour alternates by
     * view index: odd views use row1Color and even ones row2Color, so the first row uses
     * row2Color.
     */
    private void setRow(int row, MemoryRecord r) {
        GridRow gridRow = rows.get(row);
        gridRow.rowId = r.recId;
        if (gridRow.getVisibility() == GONE) {
            gridRow.setVisibility(VISIBLE);
        }

        int color;
        if ((row % 2) == 1) {
            color = row1Color;
        } else {
            color = row2Color;
        }

        // Calculate color
        if (!colorColumn.equals("")) {
            // A table-wide colour column overrides the stripe when its value parses; -1 from
            // getColorFromColumn means keep the stripe.
            int columnColor = getColorFromColumn(colorColumn, r);
            if (columnColor != -1) {
                color = columnColor;
            }
        }

        gridRow.color = color;
        gridRow.setBackgroundColor(color);
        gridRow.setVisibility(VISIBLE);

        // actualCol walks the row's cells, which exist only for columns with a width, while j
        // walks the record's fields. For example, with widths 100, 0 and 80, field 2 goes to
        // cells[1].
        int actualCol = 0;
        for (int j = 0; j < columns.size(); j++) {
            Column col = columns.get(j);
            if (col.width > 0) {
                // Cell casts follow the column's edit type, so the row view must have been built
                // with the same column settings.
                if (col.EditInTable) {
                    switch (col.EditType) {
                        case EDIT_TYPE_CHECK:
                            // A check cell is ticked only when the stored value is exactly "1"; a
                            // transparent check cell takes the row colour.
                            GridCellCheck cellCheck = (GridCellCheck) gridRow.cells.get(actualCol);
                            cellCheck.setIsChecked(r.fields.get(j).equals("1"));
                            if (col.transparent) {
                                cellCheck.setBackgroundColor(color);
                            } else {
                                cellCheck.setBackgroundColor(col.color);
                            }
                            break;
                        case EDIT_TYPE_ALPHANUM:
                        case EDIT_TYPE_NUMERIC:
                            GridCellInput cellEdit = (GridCellInput) gridRow.cells.get(actualCol);
                            cellEdit.edit.setText(r.fields.get(j));
                            break;
                        case EDIT_TYPE_DROPDOWN:
                            GridCellInput cellDropDown = (GridCellInput) gridRow.cells.get(actualCol);
                            cellDropDown.edit.setText(r.fields.get(j));
                            break;
                    }
                } else {
                    // Image cells load either prefix plus the field value or the fixed source,
                    // sized to the column, with the row colour as background when the column is
                    // transparent.
                    if (col.isImage) {
                        GridCell cell = (GridCell) gridRow.cells.get(actualCol);
                        cell.setBackgroundColor(Color.TRANSPARENT);
                        int bkgColor = col.color;
                        if (col.transparent) {
                            bkgColor = color;
                        }
                        if (col.fixed.equals("")) {
                            LannelixUtils.loadImage(col.prefix + r.fields.get(j), cell,
                                    col.keepAspect, false, col.width,
                                    col.height, bkgColor, parent.getApplicationContext());
                        } else {
                            LannelixUtils.loadImage(col.fixed, cell,
                                    col.keepAspect, false, col.width,
                                    col.height, bkgColor, parent.getApplicationContext());
                        }
                    } else {
                        // A text cell shows prefix, value and postfix, or the fixed text. A
                        // per-cell colour is applied only when it parses; otherwise the cell keeps
                        // its current background.
                        GridCell cell = (GridCell) gridRow.cells.get(actualCol);
                        // Calculate color
                        if (!col.colorColumn.equals("")) {
                            int cellColor = getColorFromColumn(col.colorColumn, r);
                            if (cellColor != -1) {
                                cell.setBackgroundColor(cellColor);
                            }
                        }
                        if (col.fixed.equals("")) {
                            cell.setText(col.prefix + r.fields.get(j) + col.postfix);
                        } else {
                            cell.setText(col.fixed);
                        }
                    }
                }
                actualCol++;
            }
        }
    }

    /**
     * Appends one empty row view with a cell for each visible column that has a width, and adds it
     * to the grid. Its index in rows becomes its rowNumber, and setRow fills it later.
     */
    private void addEmptyRow() {
        GridRow gridRow = new GridRow(getContext());
        gridRow.rowNumber = rows.size();
        gridRow.setMinimumHeight(rowHeight);

        rows.add(gridRow);

        int totalWidth = 0;
        // The delete cell is as wide as the header spacer's slot and takes the stripe colour of
        // the row's index, as setRow does.
        if (enableDelete) {
            DeleteCell cell = new DeleteCell(getContext());
            cell.parent = gridRow;
            LayoutParams deleteLayout = new LayoutParams(Math.round(parent.ratioX(15)),
                    rowHeight);
            deleteLayout.setMargins(0, 0, 0, 0);
            cell.setLayoutParams(deleteLayout);
            cell.setImageResource(R.drawable.trash);
            cell.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if ((gridRow.rowNumber % 2) == 1) {
                cell.setBackgroundColor(row1Color);
            } else {
                cell.setBackgroundColor(row2Color);
            }
            // Deleting hides the row view and removes the record from the local database table,
            // matching ItemNom to the row's record id. The record stays in memoryDataset and no
            // other action is run.
            cell.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DeleteCell cell = (DeleteCell) v;
                    selectedId = cell.parent.rowId;
                    selectedRow = cell.parent.rowNumber;
                    RapTable t = appPanel.tableByName(tableName);
                    if (t != null) {
                        // Remove row
                        cell.parent.setVisibility(GONE);

                        // Delete from local database
                        String sql = "DELETE FROM " + getTableName(t, appPanel) + " WHERE " +
                                "ItemNom=" + selectedId;
                        db.executeSQL(sql);
                    }
                }
            });
            totalWidth = totalWidth + Math.round(parent.ratioX(15));
            gridRow.addView(cell);
        }
        // Cells are added in column order and only for columns with a width, which is the order
        // setRow and showHideCol rely on. totalWidth advances only for visible columns.
        for (int j = 0; j < columns.size(); j++) {
            Column col = columns.get(j);
            if (col.width > 0) {
                if (!col.isHidden) {
                    if (col.EditInTable) {
                        switch (col.EditType) {
                            case EDIT_TYPE_CHECK:
                                // A check cell keeps references to its row and column so its click
                                // handler can find the record to update.
                                final GridCellCheck cellCheck = new GridCellCheck(getContext());
                                cellCheck.parent = gridRow;
                                cellCheck.col = j;
                                // Locked layouts stack cells from the running totalWidth at row
                                // height, while free layouts use the column's x, y and height with
                                // a width 2 less.
                                if (lockedCells) {
                                    // Fixed position
                                    LayoutParams cellLayout = new LayoutParams(col.width, rowHeight);
                                    cellLayout.setMargins(totalWidth, 0, 0, 0);
                                    cellCheck.setLayoutParams(cellLayout);
                                } else {
                                    int cellWidth = 0;
                                    if (col.width != 0) {
                                        cellWidth = col.width - 2;
                                    }
                                    LayoutParams cellLayout = new LayoutParams(cellWidth, col.height);
                                    cellLayout.setMargins(col.x, col.y, 0, 0);
                                    cellCheck.setLayoutParams(cellLayout);
                                }
                                cellCheck.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // The check state is flipped by hand and written back as
                                        // "1" or "0" to the record of this row on the current page.
                                        cellCheck.setIsChecked(!cellCheck.getIsChecked());
                                        GridCellCheck cell = (GridCellCheck) v;
                                        selectedId = cell.parent.rowId;
                                        selectedRow = cell.parent.rowNumber;
                                        selectedCol = cell.col;
                                        memoryDataset.goToRecord(selectedRow + (page - 1) * numOfVisibleRows);
                                        if (cellCheck.getIsChecked()) {
                                            memoryDataset.getCurrentRecord().updateField(selectedCol, "1");
                                        } else {
                                            memoryDataset.getCurrentRecord().updateField(selectedCol, "0");
                                        }
                                        if (!columns.get(selectedCol).gotoFinishEditing.equals("")) {
                                            finishEditing(columns.get(cell.col).gotoFinishEditing);
                                        }
                                    }
                                });
                                gridRow.cells.add(cellCheck);
                                gridRow.addView(cellCheck);
                                break;
                            case EDIT_TYPE_ALPHANUM:
                            case EDIT_TYPE_DROPDOWN:
                            case EDIT_TYPE_NUMERIC:
                                // All three input types share this cell; the settings below then
                                // set dropdown button, numeric input or neither.
                                final GridCellInput cellEdit = new GridCellInput(getContext());
                                cellEdit.table = this;
                                cellEdit.parent = gridRow;
                                cellEdit.col = j;
                                cellEdit.edit.setSingleLine(true);
                                cellEdit.edit.setSelectAllOnFocus(true);
                                cellEdit.setPadding(col.padding, 0, col.padding, 0);
                                cellEdit.edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, col.textSize);
                                if (col.fontName.equals("Roboto Black")) {
                                    cellEdit.edit.setTypeface(ResourcesCompat.getFont(parent, R.font.robotoblack));
                                } else if (col.fontName.equals("Roboto Medium")) {
                                    cellEdit.edit.setTypeface(ResourcesCompat.getFont(parent, R.font.robotomedium));
                                } else if (col.fontName.equals("Roboto")) {
                                    cellEdit.edit.setTypeface(ResourcesCompat.getFont(parent, R.font.robotoregular));
                                } else if (col.fontName.equals("Roboto Light")) {
                                    cellEdit.edit.setTypeface(ResourcesCompat.getFont(parent, R.font.robotolight));
                                } else if (col.fontName.equals("Roboto Thin")) {
                                    cellEdit.edit.setTypeface(ResourcesCompat.getFont(parent, R.font.robotothin));
                                } else if (col.bold) {
                                    cellEdit.edit.setTypeface(null, Typeface.BOLD);
                                }
                                if (col.transparent) {
                                    cellEdit.edit.setBackgroundColor(Color.TRANSPARENT);
                                } else {
                                    cellEdit.edit.setBackgroundColor(col.color);
                                }
                                // A text colour value of 12 is replaced by Color.BLACK; any other
                                // value is passed to setTextColor as it stands.
                                if (col.textColor == 12) {
                                    cellEdit.edit.setTextColor(Color.BLACK);
                                } else {
                                    cellEdit.edit.setTextColor(col.textColor);
                                }
                                // Vertical gravity is centred unless alignToTop is set, then
                                // combined with the column's horizontal alignment.
                                int gravity = Gravity.CENTER_VERTICAL;
                                if (col.alignToTop) {
                                    gravity = Gravity.TOP;
                                }
                                switch (col.alignment) {
                                    case Left:
                                        cellEdit.edit.setGravity(gravity + Gravity.LEFT);
                                        break;
                                    case Right:
                                        cellEdit.edit.setGravity(gravity + Gravity.RIGHT);
                                        break;
                                    case Center:
                                        cellEdit.edit.setGravity(gravity + Gravity.CENTER_HORIZONTAL);
                                        break;
                                }
                                if (lockedCells) {
                                    LayoutParams cellLayout = new LayoutParams(col.width, rowHeight);
                                    cellLayout.setMargins(totalWidth, 0, 0, 0);
                                    cellEdit.setLayoutParams(cellLayout);
                                } else {
                                    int cellWidth = 0;
                                    if (col.width != 0) {
                                        cellWidth = col.width - 2;
                                    }
                                    LayoutParams cellLayout = new LayoutParams(cellWidth, col.height);
                                    cellLayout.setMargins(col.x, col.y, 0, 0);
                                    cellEdit.setLayoutParams(cellLayout);
                                }

                                // A dropdown cell cannot be typed into; its button opens the
                                // dropdown screen placed at the cell's screen position, after
                                // storing this cell in the shared dropDownEditor so the screen's
                                // choice comes back through setDropDownValue.
                                if (col.EditType == EDIT_TYPE_DROPDOWN) {
                                    cellEdit.edit.setEnabled(false);
                                    cellEdit.showButton(rowHeight);
                                    cellEdit.btn.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            LannelixUtils.dropDownEditor = cellEdit;
                                            ActionScreen screen = (ActionScreen) appPanel.findAction(col.dropDownScreen);
                                            int[] pos = new int[2];
                                            cellEdit.getLocationOnScreen(pos);
                                            screen.setPosition(new Point(pos[0], pos[1]));
                                            appPanel.mainRunner.goToAction(col.dropDownScreen);
                                            appPanel.run();
                                        }
                                    });
                                } else {
                                    // Numeric cells accept signed decimal numbers from the
                                    // keyboard.
                                    if (col.EditType == EDIT_TYPE_NUMERIC) {
                                        cellEdit.edit.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED + InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                    }
                                    // A typed cell with a dropdown screen gets the same button but
                                    // stays editable.
                                    if (!col.dropDownScreen.equals("")) {
                                        cellEdit.showButton(rowHeight);
                                        cellEdit.btn.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                LannelixUtils.dropDownEditor = cellEdit;
                                                ActionScreen screen = (ActionScreen) appPanel.findAction(col.dropDownScreen);
                                                int[] pos = new int[2];
                                                cellEdit.getLocationOnScreen(pos);
                                                screen.setPosition(new Point(pos[0], pos[1]));
                                                appPanel.mainRunner.goToAction(col.dropDownScreen);
                                                appPanel.run();
                                            }
                                        });
                                    }
                                }


                                // Typed values are stored when the keyboard's Done or Next is
                                // pressed, or Enter goes down on a hardware key. The record index
                                // adds the page offset, as in setDropDownValue.
                                cellEdit.edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                    @Override
                                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                        // Any other editor action returns false and leaves the
                                        // value unsaved until focus leaves the cell.
                                        if (actionId == EditorInfo.IME_ACTION_DONE
                                                || actionId == EditorInfo.IME_ACTION_NEXT
                                                || (actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                            GridCellInput cell = ((InternalEdit) v).parent;
                                            selectedId = cell.parent.rowId;
                                            selectedRow = cell.parent.rowNumber;
                                            selectedCol = cell.col;
                                            memoryDataset.goToRecord(selectedRow + (page - 1) * numOfVisibleRows);
                                            memoryDataset.getCurrentRecord().updateField(selectedCol, cell.edit.getText().toString());
                                            // The keyboard is hidden only when a finish action
                                            // follows; otherwise it stays up for the next entry.
                                            if (!columns.get(selectedCol).gotoFinishEditing.equals("")) {
                                                parent.hideKeyboard();
                                                finishEditing(columns.get(cell.col).gotoFinishEditing);
                                            }
                                            return true;
                                        }
                                        return false;
                                    }
                                });

                                // Focus gain remembers this cell in the shared
                                // gridCellInputWithFocus, except while the screen is changing.
                                // Focus loss saves that cell through ExitOnGridCellInput unless
                                // the main runner is running.
                                cellEdit.edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        if (hasFocus) {
                                            if (!appPanel.changingScreen) {
                                                gridCellInputWithFocus = ((InternalEdit) v).parent;
                                            }
                                        } else {
                                            if (gridCellInputWithFocus != null) {
                                                if (!appPanel.mainRunner.running) {
                                                    ExitOnGridCellInput();
                                                }
                                            }
                                        }
                                    }
                                });

                                gridRow.cells.add(cellEdit);
                                gridRow.addView(cellEdit);
                                break;
                        }
                    } else {
                        // Plain cells show text or an image; text styling is skipped for image
                        // columns, whose look is set when the image loads.
                        final GridCell cell = new GridCell(getContext());
                        cell.parent = gridRow;
                        cell.col = j;
                        if (!col.isImage) {
                            cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, col.textSize);
                            if (col.fontName.equals("Roboto Black")) {
                                cell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotoblack));
                            } else if (col.fontName.equals("Roboto Medium")) {
                                cell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotomedium));
                            } else if (col.fontName.equals("Roboto")) {
                                cell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotoregular));
                            } else if (col.fontName.equals("Roboto Light")) {
                                cell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotolight));
                            } else if (col.fontName.equals("Roboto Thin")) {
                                cell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotothin));
                            } else if (col.bold) {
                                cell.setTypeface(null, Typeface.BOLD);
                            }
                            if (col.transparent) {
                                cell.setBackgroundColor(Color.TRANSPARENT);
                            } else {
                                cell.setBackgroundColor(col.color);
                            }
                            cell.setPadding(col.padding, 0, col.padding, 0);
                            if (col.textColor == 12) {
                                cell.setTextColor(Color.BLACK);
                            } else {
                                cell.setTextColor(col.textColor);
                            }
                            int gravity = Gravity.CENTER_VERTICAL;
                            if (col.alignToTop) {
                                gravity = Gravity.TOP;
                            }
                            switch (col.alignment) {
                                case Left:
                                    cell.setGravity(gravity + Gravity.LEFT);
                                    break;
                                case Right:
                                    cell.setGravity(gravity + Gravity.RIGHT);
                                    break;
                                case Center:
                                    cell.setGravity(gravity + Gravity.CENTER_HORIZONTAL);
                                    break;
                            }
                        }
                        // Same layout rule as the other cell types: locked cells stack from
                        // totalWidth, free cells use the column's own position.
                        if (lockedCells) {
                            LayoutParams cellLayout = new LayoutParams(col.width, rowHeight);
                            cellLayout.setMargins(totalWidth, 0, 0, 0);
                            cell.setLayoutParams(cellLayout);
                        } else {
                            int cellWidth = 0;
                            if (col.width != 0) {
                                cellWidth = col.width - 2;
                            }
                            LayoutParams cellLayout = new LayoutParams(cellWidth, col.height);
                            cellLayout.setMargins(col.x, col.y, 0, 0);
                            cell.setLayoutParams(cellLayout);
                        }
                        // A button cell selects its row and column and then runs the column's
                        // go-to action. Other cells only select their row, and only when selection
                        // is enabled.
                        if (col.isButton) {
                            cell.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    parent.hideKeyboard();
                                    GridCell cell = (GridCell) v;
                                    selectedId = cell.parent.rowId;
                                    setSelectedRow(cell.parent.rowNumber);
                                    selectedCol = cell.col;
                                    appPanel.mainRunner.goToAction(columns.get(cell.col).goToAction);
                                    appPanel.run();
                                }
                            });
                        } else if (enableSelect) {
                            // Selection here goes through setSelectedRow, so the clicked row is
                            // highlighted when selection is enabled.
                            cell.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    parent.hideKeyboard();
                                    GridCell cell = (GridCell) v;
                                    selectedId = cell.parent.rowId;
                                    setSelectedRow(cell.parent.rowNumber);
                                    selectedCol = cell.col;
                                }
                            });
                        }
                        gridRow.cells.add(cell);
                        gridRow.addView(cell);
                    }
                    totalWidth = totalWidth + col.width;
                }
            }
        }
        grid.addView(gridRow);
    }

    /**
     * Builds one strip for a record in horizontal mode, with every visible column as a cell.
     * Unlike addEmptyRow, it fills the cells at once and does not add them to the strip's cells
     * list, so showHideCol finds nothing to hide here.
     */
    private void addCol(int row, MemoryRecord r) {
        GridRow gridRow = new GridRow(getContext());
        gridRow.rowId = r.recId;
        gridRow.rowNumber = row;
        gridRow.setMinimumHeight(rowHeight);

        rows.add(gridRow);

        // The strip is as wide as the right edge of the widest visible column; columns at x 0
        // width 100 and x 100 width 80 give 180.
        int totalWidth = 0;
        for (int j = 0; j < columns.size(); j++) {
            if (columns.get(j).width > 0 && totalWidth < (columns.get(j).x + columns.get(j).width)) {
                totalWidth = (columns.get(j).x + columns.get(j).width);
            }
        }
        gridRow.setMinimumWidth(totalWidth);

        // Strips use the same stripe rule as setRow: odd strips row1Color, even ones row2Color.
        int color;
        if ((row % 2) == 1) {
            color = row1Color;
        } else {
            color = row2Color;
        }

        // Unlike getColorFromColumn, an empty or unparsable colour value is not caught here;
        // parseInt throws and stops the strip from being built.
        if (!colorColumn.equals("")) {
            int col = colIndex(colorColumn);
            if (col != -1) {
                String colorString = r.fields.get(col);
                if (colorString.startsWith("#")) {
                    color = htmlToColor(colorString);
                } else {
                    color = Integer.parseInt(colorString);
                }
            }
        }

        gridRow.setBackgroundColor(color);

        int totalW = 0;

        // Cells are styled as in addEmptyRow, but a transparent text cell takes the strip colour
        // instead of Color.TRANSPARENT.
        for (int j = 0; j < columns.size(); j++) {
            if (columns.get(j).width > 0) {
                GridCell cell = new GridCell(getContext());
                cell.parent = gridRow;
                cell.col = j;
                if (columns.get(j).isImage) {
                    int bkgColor = columns.get(j).color;
                    if (columns.get(j).transparent) {
                        bkgColor = color;
                    }
                    if (columns.get(j).fixed.equals("")) {
                        LannelixUtils.loadImage(columns.get(j).prefix + r.fields.get(j), cell,
                                columns.get(j).keepAspect, false,
                                columns.get(j).width, columns.get(j).height, bkgColor, parent.getApplicationContext());
                    } else {
                        LannelixUtils.loadImage(columns.get(j).fixed, cell,
                                columns.get(j).keepAspect, false,
                                columns.get(j).width, columns.get(j).height, bkgColor, parent.getApplicationContext());
                    }
                } else {
                    if (columns.get(j).fixed.equals("")) {
                        cell.setText(columns.get(j).prefix + r.fields.get(j) + columns.get(j).postfix);
                    } else {
                        cell.setText(columns.get(j).fixed);
                    }
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, columns.get(j).textSize);
                    if (columns.get(j).fontName.equals("Roboto Black")) {
                        cell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotoblack));
                    } else if (columns.get(j).fontName.equals("Roboto Medium")) {
                        cell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotomedium));
                    } else if (columns.get(j).fontName.equals("Roboto")) {
                        cell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotoregular));
                    } else if (columns.get(j).fontName.equals("Roboto Light")) {
                        cell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotolight));
                    } else if (columns.get(j).fontName.equals("Roboto Thin")) {
                        cell.setTypeface(ResourcesCompat.getFont(parent, R.font.robotothin));
                    } else if (columns.get(j).bold) {
                        cell.setTypeface(null, Typeface.BOLD);
                    }
                    if (columns.get(j).transparent) {
                        cell.setBackgroundColor(color);
                    } else {
                        cell.setBackgroundColor(columns.get(j).color);
                    }
                    if (columns.get(j).textColor == 12) {
                        cell.setTextColor(Color.BLACK);
                    } else {
                        cell.setTextColor(columns.get(j).textColor);
                    }
                    int gravity = Gravity.CENTER_VERTICAL;
                    if (columns.get(j).alignToTop) {
                        gravity = Gravity.TOP;
                    }
                    switch (columns.get(j).alignment) {
                        case Left:
                            cell.setGravity(gravity + Gravity.LEFT);
                            break;
                        case Right:
                            cell.setGravity(gravity + Gravity.RIGHT);
                            break;
                        case Center:
                            cell.setGravity(gravity + Gravity.CENTER_HORIZONTAL);
                            break;
                    }
                }
                // totalW plays the role of totalWidth for locked layouts, stacking cells side by
                // side.
                if (lockedCells) {
                    LayoutParams cellLayout = new LayoutParams(columns.get(j).width, rowHeight);
                    cellLayout.setMargins(totalW, 0, 0, 0);
                    cell.setLayoutParams(cellLayout);
                } else {
                    int cellWidth = 0;
                    if (columns.get(j).width != 0) {
                        cellWidth = columns.get(j).width - 2;
                    }
                    LayoutParams cellLayout = new LayoutParams(cellWidth, columns.get(j).height);
                    cellLayout.setMargins(columns.get(j).x, columns.get(j).y, 0, 0);
                    cell.setLayoutParams(cellLayout);
                }
                // Only button columns react to clicks in horizontal mode; the strip is recorded as
                // selected without a highlight.
                if (columns.get(j).isButton) {
                    cell.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            parent.hideKeyboard();
                            GridCell cell = (GridCell) v;
                            selectedId = cell.parent.rowId;
                            selectedRow = cell.parent.rowNumber;
                            selectedCol = cell.col;
                            appPanel.mainRunner.goToAction(columns.get(cell.col).goToAction);
                            appPanel.run();
                        }
                    });
                }
                gridRow.addView(cell);
                totalW = totalW + columns.get(j).width;
            }
        }
        grid.addView(gridRow);
    }


    /**
     * Sorts memoryDataset in place; the caller must rebuild the grid to show the new order.
     */
    private void sortTable(int col) {
        // With no sort column, col is passed on as the column and false as the second argument;
        // execute passes 0 or -1 here.
        if (!sortColumn.equals("")) {
            // Find column
            int idx = 0;
            for (int i = 0; i < columns.size(); i++) {
                // Matches on field name, as a header click sets it; an unknown name sorts on column 0.
                if (columns.get(i).fieldName.equals(sortColumn)) {
                    idx = i;
                    break;
                }
            }
            // The second argument is false when sortDesc is set and true otherwise.
            if (sortDesc) {
                memoryDataset.sort(idx, false);
            } else {
                memoryDataset.sort(idx, true);
            }
        } else {
            memoryDataset.sort(col, false);
        }
    }

    /**
     * Finds a column by columnName, not fieldName, and returns the first match or -1.
     */
    private int colIndex(String columnName) {
        int ret = -1;
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).columnName.equals(columnName)) {
                ret = i;
                break;
            }
        }
        return ret;
    }


    /**
     * Returns the position in header.cells of the header cell built for column col, or -1 if that
     * column has none. Needs the header to exist.
     */
    private int findHeaderCellIndex(int col) {
        int ret = -1;

        for (int j = 0; j < header.cells.size(); j++) {
            HeaderCell h = (HeaderCell) header.cells.get(j);
            if (h.col == col) {
                ret = j;
                break;
            }
        }
        return ret;
    }

    /**
     * Shows or hides a column in the header and in every existing row, using the header position
     * as the row cell position, since both lists skip the same width-0 columns.
     */
    private void showHideCol(String columnName, boolean visible) {
        int col = colIndex(columnName);
        if (col != -1) {
            // The flag also applies to rows created later, which addEmptyRow builds without this
            // column's cell.
            columns.get(col).isHidden = !visible;
            int headerCellIdx = findHeaderCellIndex(col);
            if (headerCellIdx != -1) {
                if (visible) {
                    header.cells.get(headerCellIdx).setVisibility(VISIBLE);
                } else {
                    header.cells.get(headerCellIdx).setVisibility(GONE);
                }
                // Includes rows currently hidden, so they are correct when shown again.
                for (int i = 0; i < rows.size(); i++) {
                    if (visible) {
                        rows.get(i).cells.get(headerCellIdx).setVisibility(VISIBLE);
                    } else {
                        rows.get(i).cells.get(headerCellIdx).setVisibility(GONE);
                    }
                }
            }
        }
    }

    /**
     * Set only while a refresh re-runs execute.
     */
    private boolean isRefreshing = false;


    /**
     * Row index to select after a rebuild: none when noSelectionAtStart is set, otherwise the
     * first row.
     */
    private int recordToSelectAtStart() {
        if (noSelectionAtStart) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Runs a finish action without disturbing a running flow: while the main runner is busy the
     * action is stored in additionalRun, otherwise the runner jumps to it and runs at once.
     */
    private void finishEditing(String goToAction) {
        if (appPanel.mainRunner.running) {
            appPanel.additionalRun = goToAction;
        } else {
            appPanel.mainRunner.goToAction(goToAction);
            appPanel.run();
        }
    }

    /**
     * Reads a colour from the named column of a record. Values starting with "#" go through
     * htmlToColor, others through parseInt, and an empty, missing or unparsable value gives -1.
     */
    private int getColorFromColumn(String columnName, MemoryRecord r) {
        int ret = -1;

        int col = colIndex(columnName);
        if (col != -1) {
            String colorString = r.fields.get(col);
            // Parse errors are swallowed so a bad colour value only leaves the default colour.
            if (!colorString.equals("")) {
                try {
                    if (colorString.startsWith("#")) {
                        ret = htmlToColor(colorString);
                    } else {
                        ret = Integer.parseInt(colorString);
                    }
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    /**
     * Saves the cell that last had focus into its own table's record, so it works for whichever
     * table owns the cell, then runs that column's finish action if any. The caller must make sure
     * gridCellInputWithFocus is set.
     */
    public static void ExitOnGridCellInput() {
        GridCellInput focusedCell = gridCellInputWithFocus;
        // The shared field is cleared before the save, so a focus change caused by the finish
        // action does not save the same cell again.
        gridCellInputWithFocus = null;
        focusedCell.table.selectedId = focusedCell.parent.rowId;
        focusedCell.table.selectedRow = focusedCell.parent.rowNumber;
        focusedCell.table.selectedCol = focusedCell.col;
        focusedCell.table.memoryDataset.goToRecord(focusedCell.table.selectedRow + (focusedCell.table.page - 1) * focusedCell.table.numOfVisibleRows);
        focusedCell.table.memoryDataset.getCurrentRecord().updateField(focusedCell.table.selectedCol, focusedCell.edit.getText().toString());
        if (!focusedCell.table.columns.get(focusedCell.table.selectedCol).gotoFinishEditing.equals("")) {
            focusedCell.table.finishEditing(focusedCell.table.columns.get(focusedCell.col).gotoFinishEditing);
        }
    }

    /**
     * The table adds nothing to the call stack.
     */
    public void addCallStack(JSONObject o) {

    }

    /**
     * Rewrites header labels from a translation dataset whose first field is the key and whose
     * field at index language is the text.
     */
    @Override
    public void translate(MemoryDataset d, int language) {
        if (header!=null) {
            for (int i = 0; i < columns.size(); i++) {
                if (columns.get(i).headerLabel != null) {
                    // The key joins the action name and the column's header text, so column text
                    // Qty in an action named Orders looks up "Orders.Qty"; a missing key leaves
                    // the label unchanged.
                    if (d.locate(0, getName() + "." + columns.get(i).text)) {
                        columns.get(i).headerLabel.setText(d.getCurrentRecord().fields.get(language));
                    }
                }
            }
        }
    }
}
