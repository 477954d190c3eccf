package com.lannelix.lannelix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.sqlite.JDBC;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    // one table column: width, field, 15 more settings (x, height, colours, alignment...)
    static String col(String field, int x) {
        return "50\u000b" + field + "\u000b0\u000b\u000b\u000b" + x + "\u000b0\u000b\u000b20\u000b-1\u000b10\u000b0\u000bLeft\u000b12\u000b\u000b\u000b0";
    }

    // the texts shown in a view, in order
    static List<String> texts(View v) {
        List<String> list = new ArrayList<String>();
        if (v instanceof TextView && v.isShown())
            list.add(((TextView) v).getText().toString());
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                list.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return list;
    }

    static TextView view(View v, String text) {
        ArrayList<View> found = new ArrayList<View>();
        v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return (TextView) found.get(0);
    }

    // runs SQL on the server's data/server.db; a query gives its first column, comma-separated
    static String server(String sql) throws Exception {
        try (Connection c = JDBC.createConnection("jdbc:sqlite:" + new File(AppHost.data, "data/server.db"), new Properties());
             Statement st = c.createStatement()) {
            String out = "";
            if (st.execute(sql))
                for (ResultSet rs = st.getResultSet(); rs.next(); )
                    out += (out.isEmpty() ? "" : ",") + rs.getString(1);
            return out;
        }
    }

    // a query on the app's own database gives its first column, row by row
    static List<String> local(String sql) {
        List<String> rows = new ArrayList<String>();
        try (Cursor c = LannelixUtils.db.database.rawQuery(sql, null)) {
            while (c.moveToNext())
                rows.add(c.getString(0));
        }
        return rows;
    }

    // a new server with the table items; the app's server sections with the server table Stock
    static String serverApp(String offline) throws Exception {
        AppHost.newServer();
        server("CREATE TABLE items (Unique_Id INTEGER PRIMARY KEY, last_changed DATETIME, name TEXT, qty REAL)");
        server("INSERT INTO items (name, qty) VALUES ('apple', 5), ('banana', 1), ('cherry', 7)");
        return "Json begin\n" + AppHost.url() + "\nJson end\nCDS begin\ndb\nuser\npass\nCDS end\n"
                + "Toserver begin\nStock|$0126items|$0027name;Name;name;x;qty;Qty;qty;x" + offline + "\nToserver end\n";
    }

    static String value(MainActivity a, String name) {
        return a.mainPanel.getActionValue(name);
    }

    // an app whose import table Items (code, name, qty) holds the given lines, loaded at install
    static MainActivity itemsApp(String lines, String rest) throws Exception {
        AppHost.newServer();
        AppHost.file("Imports/Items", lines.getBytes());
        return AppHost.install("app begin\nLoadData=1\napp end\n"
                + "import begin\nItems|$0026;|$0027code;Code;Text;10;name;Name;Text;20;qty;Qty;Number;5\nimport end\n" + rest);
    }

    @Test
    public void importTableSearchFillsTableAndItsValueReachesAction() throws Exception {
        MainActivity a = itemsApp("A1;Apple;5\r\nB2;Banana;3\r\nC3;Cherry;7\r\n",
                "variables begin\nPicked\nResult\nvariables end\nactions begin\nMain|Screen\n"
                + "Find|Search|$0071Items|$01101|$0109Containing|$0076name|$0073a|$0077Grid|$00271;Code;-;code;1;Name;-;name;1;Qty;-;qty\n"
                + "Grid|Table|$0004200|$010320|$01021|$0067Find|$0153Name|$0088code;name|$0069Code;Name|$0105" + col("Code", 0) + "\u000b" + col("Name", 50) + "\n"
                + "Copy|Operation|$02690|$0029Picked|$00301|$0032Grid.Name\n"
                + "None|Search|$0071Items|$0076code|$0073ZZ|$0077Found|$0078NotFound|$00271;Code;-;code\n"
                + "Found|Operation|$02690|$0029Result|$0031found\nStop1|Hold\n"
                + "NotFound|Operation|$02690|$0029Result|$0031none\nStop2|Hold\nactions end\n");
        assertEquals(Arrays.asList("A1", "Apple", "B2", "Banana", "Code", "Name"), texts((View) a.mainPanel.findAction("Grid")));
        assertEquals("Apple", value(a, "Picked"));
        assertEquals("none", value(a, "Result"));
    }

    @Test
    public void localTableShowsRowNumbersBelowItsTallHeaderAndUniqueSearchKeepsEachFieldOnce() throws Exception {
        MainActivity a = itemsApp("A1;Apple;5\r\nB2;Banana;3\r\nA1;Apple;7\r\n",
                "actions begin\nMain|Screen\n"
                + "Uniq|Search|$0071Items|$01101|$0109Unique|$0076code;name|$0077Grid|$00271;Code;-;code;1;Name;-;name\n"
                + "Grid|Table|$0004200|$010320|$01021|$032940|$0067Items|$0153Code|$0088code;Row Number|$0069Code;No|$0105"
                + col("Code", 0) + "\u000b" + col("Row Number", 50) + "\nStop|Hold\nactions end\n");
        assertEquals(Arrays.asList("A1", "Apple"), a.mainPanel.findAction("Uniq").getDataset().getCurrentRecord().fields);
        ViewGroup grid = (ViewGroup) a.mainPanel.findAction("Grid");
        assertEquals(Arrays.asList("A1", "1", "A1", "3", "B2", "2", "Code", "No"), texts(grid));
        // the rows start below the header, which is taller than a row
        assertEquals(grid.getChildAt(1).getLayoutParams().height, ((ViewGroup.MarginLayoutParams) grid.getChildAt(0).getLayoutParams()).topMargin);
    }

    @Test
    public void saveFillsExportTableThatTableShowsSortsAndEdits() throws Exception {
        String fields = "|$00271;Item;Item;item;1;Qty;Qty;qty\n";
        MainActivity a = AppHost.install("export begin\nOrders|$0023Orders|$0025csv|$002659|$0027item;Item;Text;20;qty;Qty;Number;5\nexport end\n"
                + "variables begin\nItem|pen\nQty|3\nChanged\nvariables end\nactions begin\nMain|Screen\n"
                + "Add1|Save|$0023Orders|$00851" + fields + "SetItem|Operation|$02690|$0029Item|$0031ink\nAdd2|Save|$0023Orders|$00851" + fields
                + "SetQty|Operation|$02690|$0029Qty|$00311\nUpd|Save|$0023Orders|$00861|$0087Add1.Id|$00270;Item;Item;item;1;Qty;Qty;qty\n"
                + "Grid|Table|$0004200|$010320|$01021|$0067Orders|$0088item;qty|$0069Item;Quantity|$0105" + col("Item", 0) + "\u000b" + col("Qty", 50)
                + "|$0174\u00011\u000b1\u000bEdited\u000b1\nStop|Hold\n"
                + "Edited|Operation|$02690|$0029Changed|$00301|$0032Grid.Quantity\nStop2|Hold\nactions end\n");
        View grid = (View) a.mainPanel.findAction("Grid");
        assertEquals(Arrays.asList("pen", "1", "ink", "3", "Item", "Quantity"), texts(grid));
        view(grid, "Quantity").performClick();    // ascending by the header's field
        assertEquals("pen", texts(grid).get(0));
        view(grid, "Quantity").performClick();    // again: descending
        assertEquals(Arrays.asList("ink", "3", "pen", "1"), texts(grid).subList(0, 4));
        TextView cell = view(grid, "3");
        cell.setText("7");
        cell.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("7", value(a, "Changed"));
    }

    @Test
    public void pagedTableEditLandsOnTheRecordOfItsPage() throws Exception {
        AppHost.newServer();
        AppHost.file("Imports/Items", "A01;Apple\r\nB02;Banana\r\nH03;Hazel\r\n".getBytes());
        MainActivity a = AppHost.install("app begin\nLoadData=1\napp end\nimport begin\nItems|$0026;|$0027code;Code;Text;10;name;Name;Text;20\nimport end\n"
                + "variables begin\nChanged\nvariables end\nactions begin\nMain|Screen\n"
                + "Find|Search|$0071Items|$01101|$0109Not Equal|$0076code|$0077Grid|$00271;Code;-;code;1;Name;-;name\n"
                + "Grid|Table|$0004200|$010320|$0067Find|$0153Code|$01791|$00582|$0088code;name|$0069Code;Name|$0105" + col("Code", 0) + "\u000b" + col("Name", 50)
                + "|$0174\u00011\u000b1\u000bEdited\nStop|Hold\nEdited|Operation|$02690|$0029Changed|$00301|$0032Grid.Name\nStop2|Hold\nactions end\n");
        View grid = (View) a.mainPanel.findAction("Grid");
        view(grid, ">>").performClick();
        TextView cell = view(grid, "Hazel");
        cell.setText("Feijoa");
        cell.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Feijoa", value(a, "Changed"));
    }

    @Test
    public void newApiServerSearchFillsTableAndItsValueReachesAction() throws Exception {
        MainActivity a = AppHost.install("app begin\nNewApi=1\napp end\n" + serverApp("") + "variables begin\nPicked\nvariables end\nactions begin\nMain|Screen\n"
                + "Find|Search|$0071Stock|$01101|$0109Greater than|$0076qty|$00732|$0077Grid|$00271;Name;-;name;1;Qty;-;qty\n"
                + "Grid|Table|$0004200|$010320|$01021|$0067Find|$0153Name|$0088name;qty|$0069Name;Qty|$0105" + col("Name", 0) + "\u000b" + col("Qty", 50) + "\n"
                + "Copy|Operation|$02690|$0029Picked|$00301|$0032Grid.Qty\nStop|Hold\nactions end\n");
        AppHost.waitFor(() -> !value(a, "Picked").isEmpty());
        assertEquals(Arrays.asList("apple", "5.0", "cherry", "7.0", "Name", "Qty"), texts((View) a.mainPanel.findAction("Grid")));
        assertEquals("5.0", value(a, "Picked"));
    }

    @Test
    public void newApiTableWithAColumnTheServerTableLacksReportsItAndGoesOn() throws Exception {
        MainActivity a = AppHost.install("app begin\nNewApi=1\napp end\n" + serverApp("") + "actions begin\nMain|Screen\n"
                + "Grid|Table|$0004200|$010320|$01021|$0067Stock|$0088name;colour|$0069Name;Colour|$0105" + col("Name", 0) + "\u000b" + col("Colour", 50)
                + "\nDone|Hold\nactions end\n");
        AppHost.waitFor(() -> a.mainPanel.mainRunner.actionPointer == a.mainPanel.findActionIndex("Done"));
    }

    @Test
    public void newApiSaveInsertsAndUpdatesAndOperationsReturnResults() throws Exception {
        String fields = "|$0023Stock|$00271;Name;Name;name;1;Qty;Qty;qty\n";
        MainActivity a = AppHost.install("app begin\nNewApi=1\napp end\n" + serverApp("")
                + "variables begin\nName|pear\nQty|4\nNewId\nRows\nTotal\nvariables end\nactions begin\nMain|Screen\n"
                + "Ins|Save|$00851" + fields + "KeepId|Operation|$02690|$0029NewId|$00301|$0032Ins.Id\n"
                + "SetQty|Operation|$02690|$0029Qty|$00316\nUpd|Save|$00861|$0087NewId" + fields
                + "Count|Operation|$02696|$0098Num of Rows|$0093Stock|$0105Rows\nSum|Operation|$02697|$0100Sum|$0093Stock|$0104Qty|$0105Total\n"
                + "Del|Operation|$02696|$0098Delete Single Row|$0093Stock|$01021|$0103NewId\nDone|Hold\nactions end\n");
        AppHost.waitFor(() -> a.mainPanel.mainRunner.actionPointer == a.mainPanel.findActionIndex("Done"));
        assertEquals("4", value(a, "NewId"));
        assertEquals("4", value(a, "Rows"));
        assertEquals("19.0", value(a, "Total"));    // 5 + 1 + 7 + the updated 6
        assertEquals("apple,banana,cherry", server("SELECT name FROM items"));
    }

    @Test
    public void oldApiServerSearchAndDeleteRow() throws Exception {
        MainActivity a = AppHost.install(serverApp("") + "variables begin\nPicked\nvariables end\nactions begin\nMain|Screen\n"
                + "Find|Search|$0071Stock|$0076name|$0073banana|$0077Copy|$00271;Name;-;name;1;Qty;-;qty\n"
                + "Copy|Operation|$02690|$0029Picked|$00301|$0032Find.Qty\n"
                + "Del|Operation|$02696|$0098Delete Single Row|$0093Stock|$01021|$0103Find.Row Number\nDone|Hold\nactions end\n");
        AppHost.waitFor(() -> a.mainPanel.mainRunner.actionPointer == a.mainPanel.findActionIndex("Done"));
        assertEquals("1.0", value(a, "Picked"));
        assertEquals("apple,cherry", server("SELECT name FROM items"));
    }

    @Test
    public void uploadAndDownloadCompleteAndResumeTheFlow() throws Exception {
        AppHost.newServer();
        new File(AppHost.data, "downloads").mkdirs();
        Files.write(new File(AppHost.data, "downloads/price.txt").toPath(), "9.99".getBytes());
        MainActivity a = AppHost.install("variables begin\nSent\nGot\nvariables end\nactions begin\nMain|Screen\n"
                + "Up|Operation|$026928|$0031txt|$0029Sent\nDown|Operation|$026915|$0031" + AppHost.url() + "/files/price.txt|$0029Got\nDone|Hold\nactions end\n");
        File note = File.createTempFile("note", ".txt");
        Files.write(note.toPath(), "hello".getBytes());
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(note)));
        AppHost.waitFor(() -> !value(a, "Got").isEmpty());
        assertEquals(note.getName(), value(a, "Sent"));
        assertEquals("hello", new String(Files.readAllBytes(new File(AppHost.data, "data/received/" + note.getName()).toPath())));
        assertEquals("price.txt", value(a, "Got"));
        assertEquals("9.99", new String(Files.readAllBytes(new File(LannelixUtils.getFolder("Downloads") + "price.txt").toPath())));
    }

    @Test
    public void importReadsFieldsSplitByALongerSeparatorAndUploadOffersWordDocuments() throws Exception {
        MainActivity a = itemsApp("A1;Apple;5\r\n",
                "variables begin\nSent\nvariables end\nactions begin\nMain|Screen\nStop|Hold\n"
                + "Imp|Operation|$02695|$0096Import|$0093Items|$0295::|$0236new.csv|$0293code\u000b1\u000b0\u0001name\u000b1\u000b1\n"
                + "Up|Operation|$026928|$0031report.docx|$0029Sent\nDone|Hold\nactions end\n");
        Files.write(new File(LannelixUtils.getFolder("Downloads") + "new.csv").toPath(), "D4::Date\r\nE5::Elder\r\n".getBytes());
        a.mainPanel.mainRunner.goToAction("Imp");
        a.mainPanel.run();
        assertEquals(Arrays.asList("A1Apple", "D4Date", "E5Elder"), local("SELECT code || name FROM Items ORDER BY ItemNom"));
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                shadowOf(a).getNextStartedActivityForResult().intent.getType());
    }

    @Test
    public void offlineRowReachesServerAndServerRowsArrive() throws Exception {
        MainActivity a = AppHost.install(serverApp("|$01521") + "variables begin\nName|pear\nQty|4\nvariables end\nactions begin\nMain|Screen\n"
                + "Ins|Save|$0023Stock|$00851|$00271;Name;Name;name;1;Qty;Qty;qty\nGo|Synce|$0001Sync;1;0;0\nDone|Hold\nactions end\n"
                + "triggers begin\nSync|StartBackgroundSync\ntriggers end\n");
        AppHost.waitFor(() -> LannelixUtils.syncInfo.startsWith("Synced"));
        assertEquals("apple,banana,cherry,pear", server("SELECT name FROM items"));
        assertEquals(Arrays.asList("1apple", "2banana", "3cherry", "4pear"), local("SELECT ItemNom || name FROM `items` ORDER BY ItemNom"));
    }

    @Test
    public void twoOfflineRowsAndAServerRowSyncOnceEachUnderTheServerIds() throws Exception {
        String sections = serverApp("|$01521");
        server("DELETE FROM items WHERE name <> 'apple'");
        String fields = "|$0023Stock|$00851|$00271;Name;Name;name;1;Qty;Qty;qty\n";
        MainActivity a = AppHost.install(sections + "variables begin\nName|pear\nQty|4\nvariables end\nactions begin\nMain|Screen\nAgain|Button|$0019Go\n"
                + "Ins1|Save" + fields + "SetName|Operation|$02690|$0029Name|$0031plum\nIns2|Save" + fields
                + "Go|Synce|$0001Sync;1;0;0\nDone|Hold\nactions end\ntriggers begin\nSync|StartBackgroundSync\ntriggers end\n");
        AppHost.waitFor(() -> LannelixUtils.syncInfo.startsWith("Synced"));
        assertEquals("1apple,2pear,3plum", server("SELECT Unique_Id || name FROM items"));
        ((View) a.mainPanel.findAction("Again")).performClick();
        AppHost.waitFor(() -> LannelixUtils.syncInfo.startsWith("Synced"));
        assertEquals("1apple,2pear,3plum", server("SELECT Unique_Id || name FROM items"));
        assertEquals(Arrays.asList("1apple", "2pear", "3plum"),
                local("SELECT ItemNom || name || IFNULL(cds_add, '') || IFNULL(cds_update, '') FROM `items` ORDER BY ItemNom"));
    }
}
