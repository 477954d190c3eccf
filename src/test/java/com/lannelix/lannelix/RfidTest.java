/*
 * Robolectric tests of the RFID trigger kinds reader, writer and locator, and of the reader's
 * barcode scanner. They are driven through static hooks on ReaderDevice and SDKHandler that feed
 * tags, press the trigger, scan barcodes, drop the link or fail the next connect. Every test fills
 * FLOW with extra actions and a trigger definition, installs it, and waits for a screen, a value
 * or table rows. freshReader resets the reader and LannelixUtils.rfid before each test, since both
 * are static and would otherwise carry a connection over.
 */
package com.lannelix.lannelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.zebra.rfid.api3.RFIDResults;
import com.zebra.rfid.api3.ReaderDevice;
import com.zebra.scannercontrol.SDKHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RfidTest {
    // Main runs the Synce that activates trigger T; the flow waits at Wait until the reader is connected
    static final String FLOW = "actions begin\nMain|Screen\nOut|Output\nGo|Synce|$0001T;1;0;0\nWait|Hold\n%s"
            + "Done|Screen\nEnd|Hold\nErr|Screen\nInfo|Output|$0020LastError\nRetry|Button|$0019Go\nStop|Hold\nactions end\n"
            + "variables begin\nOld|300000000000000000000001\nNew|3000000000000000000000FF\nvariables end\n"
            + "export begin\nTags|$0027A;A;Text;50;B;B;Text;50;C;C;Text;10;D;D;Text;10;E;E;Integer;5;F;F;Integer;5\nexport end\n"
            + "triggers begin\nT|%s|$0196Err\ntriggers end\n";

    @Before
    public void freshReader() {
        ReaderDevice.reset();
        LannelixUtils.rfid = null;
    }

    /**
     * Returns only once the reader is connected and not busy, so the caller can press the trigger
     * or scan right away.
     */
    static MainActivity connect(String actions, String trigger) throws Exception {
        MainActivity a = AppHost.install(String.format(FLOW, actions, trigger));
        AppHost.waitFor(() -> LannelixUtils.rfid.isConnected() && !LannelixUtils.rfid.busy);
        return a;
    }

    static void waitForScreen(final MainActivity a, final String screen) {
        AppHost.waitFor(() -> a.mainPanel.activeScreen.getName().equals(screen));
    }

    static String text(MainActivity a, String name) {
        return ((TextView) a.mainPanel.findAction(name)).getText().toString();
    }

    /**
     * Joins columns A, B and F of each Tags row as "A B F;". One tag read twice gives "E2801160
     * 3000AAAA 2;".
     */
    static String rows() {
        Cursor c = LannelixUtils.db.database.rawQuery("SELECT A, B, F FROM Tags", null);
        try {
            String rows = "";
            while (c.moveToNext())
                rows += c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + ";";
            return rows;
        } finally {
            c.close();
        }
    }

    @Test
    public void readerStoresTagsAndRunsOnRead() throws Exception {
        MainActivity a = connect("", "RFIDReader|$0194Tags|$0195Done");
        ReaderDevice.pressTrigger();
        // The expected row puts the TID in column A and the EPC in column B.
        ReaderDevice.feedTag("3000AAAA", "E2801160", -40, 0);
        // a second read of the same TID counts up in its row
        ReaderDevice.feedTag("3000AAAA", "E2801160", -40, 0);
        waitForScreen(a, "Done");
        // The two reads must leave a single row whose column F holds 2. The row check is polled
        // like the screen.
        AppHost.waitFor(() -> rows().equals("E2801160 3000AAAA 2;"));
    }

    @Test
    public void writerWritesNewEpc() throws Exception {
        // The tag is fed before the install so the writer finds it. Its TID stays while its EPC
        // must change from Old to New.
        ReaderDevice.feedTag("300000000000000000000001", "E2801160", -40, 0);
        MainActivity a = AppHost.install(String.format(FLOW, "", "RFIDWriter|$02051|$0198Old|$0199New|$0197Done"));
        waitForScreen(a, "Done");
        assertEquals("3000000000000000000000FF", ReaderDevice.epcOfTid("E2801160"));
    }

    @Test
    public void locatorReportsDistance() throws Exception {
        // The last argument, 37, is what the locator must write to Out when the trigger is
        // pressed.
        ReaderDevice.feedTag("300000000000000000000001", "E2801160", -40, 37);
        MainActivity a = connect("", "RFIDLocator|$0208Old|$0209Out");
        ReaderDevice.pressTrigger();
        assertEquals("37", text(a, "Out"));
    }

    @Test
    public void scannerBarcodeReachesInput() throws Exception {
        MainActivity a = connect("Code|Input|$01231|$001220\n", "RFIDReader|$02001|$0195Code");
        // The barcode must reach the Code input, and the flow then reaches Done.
        SDKHandler.scanBarcode("12345".getBytes(), 1);
        waitForScreen(a, "Done");
        assertEquals("12345", a.mainPanel.getActionValue("Code"));
        // the reader's link drops: its scanner session ends with it
        ReaderDevice.dropConnection();
        assertFalse(LannelixUtils.rfid.scannerConnected);
        assertFalse(SDKHandler.scanBarcode("67890".getBytes(), 1));
    }

    @Test
    public void failedConnectGoesToOnError() throws Exception {
        // The next connect fails with a password error. The Info output shows LastError, and the
        // test checks the end of that text.
        ReaderDevice.failNextConnect(RFIDResults.RFID_CONNECTION_PASSWORD_ERROR, "bad password");
        MainActivity a = AppHost.install(String.format(FLOW, "", "RFIDReader"));
        waitForScreen(a, "Err");
        assertTrue(text(a, "Info").endsWith("RFID error - connection password error"));

        // The second failure is armed before Retry jumps back to Go. Info must then end with the
        // new connect error and its message.
        ReaderDevice.failNextConnect(RFIDResults.RFID_OPERATION_FAILED, "no link");
        ((View) a.mainPanel.findAction("Retry")).performClick();
        AppHost.waitFor(() -> text(a, "Info").endsWith("RFID error - connection failed: no link"));
    }
}
