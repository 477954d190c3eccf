/*
 * Robolectric tests of barcode input. Hardware scans arrive as com.lannelix.SCAN broadcasts, and
 * camera scans arrive as activity results carrying SCAN_RESULT. Either kind must fill the right
 * input or variable and move the flow on. Other tests cover a scan trigger, a communicator
 * expression run on a scan, GS1 parsing in ScannedBarcode, and configuration codes that rewrite
 * startup.json. The helper scan sends the broadcast and idles the main looper so its handling has
 * finished before the checks.
 */
package com.lannelix.lannelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    // a scan-enabled input on the start screen; a good scan moves on to S2
    static final String INPUT_APP = "actions begin\nS1|Screen\nIn|Input|$01231|$001220\nS2|Screen\nactions end\n";

    /**
     * key is the extra's name: the tests send data_string for input and configuration scans and
     * data for the trigger and communicator.
     */
    static void scan(MainActivity a, String key, String barcode) {
        a.sendBroadcast(new Intent("com.lannelix.SCAN").putExtra(key, barcode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastScanFillsFocusedInput() throws Exception {
        MainActivity a = AppHost.install(INPUT_APP);
        // Robolectric's getCurrentFocus() answers only what the test sets: hand it the window's focus
        shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
        scan(a, "data_string", "ABC123");
        // The input holds the scan, and the flow has moved on to the S2 screen.
        assertEquals("ABC123", a.mainPanel.findAction("In").getValue("", null));
        assertEquals(a.mainPanel.findAction("S2"), a.mainPanel.activeScreen);
    }

    @Test
    public void cameraScanFillsInput() throws Exception {
        MainActivity a = AppHost.install(INPUT_APP);
        ActionInput input = (ActionInput) a.mainPanel.findAction("In");
        // The input's camera button is found as its Button child and clicked. This starts the scan
        // activity for a result.
        for (int i = 0; i < input.getChildCount(); i++)
            if (input.getChildAt(i) instanceof Button)
                input.getChildAt(i).performClick();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertNotNull(a.getPackageManager().resolveActivity(request, 0)); // ZXing's scan screen is declared
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
        assertEquals("4006381333931", input.getValue("", null));
        assertEquals(a.mainPanel.findAction("S2"), a.mainPanel.activeScreen);
    }

    @Test
    public void cameraScanOfOperationLeavesNoTargetForALaterScan() throws Exception {
        // The Operation starts a camera scan at once and writes the answer to V. GoTo then leads
        // to S2, which has a scan-enabled input.
        MainActivity a = AppHost.install("variables begin\nV|\nvariables end\nactions begin\nS1|Screen\nOp|Operation|$02561|$0029V\n"
                + "Go|GoTo|S2\nS2|Screen\nIn|Input|$01231|$001220\nS3|Screen\nactions end\n");
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "CAM1"));
        assertEquals("CAM1", a.mainPanel.getActionValue("V"));
        // a hardware scan on the next screen fills its focused input, not the Operation's target
        shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
        scan(a, "data_string", "HW2");
        assertEquals("HW2", a.mainPanel.getActionValue("In"));
        assertEquals("CAM1", a.mainPanel.getActionValue("V"));
    }

    @Test
    public void scanTriggerJumpsAndDeactivatesOnScreenChange() throws Exception {
        MainActivity a = AppHost.install("actions begin\nS1|Screen\nGo|Synce|$0001T;1;0;0\nH|Hold\nS2|Screen\nactions end\n"
                + "triggers begin\nT|Scan|$0002S2|$02151\ntriggers end\n");
        // The Synce makes trigger T active. A scan then jumps to S2, and after the screen change
        // LannelixUtils.scanObject must be null.
        scan(a, "data", "X1");
        assertEquals(a.mainPanel.findAction("S2"), a.mainPanel.activeScreen);
        assertNull(LannelixUtils.scanObject);
    }

    @Test
    public void communicatorRunsExpressionOnScanInBackground() throws Exception {
        // The communicator ties Op to %result% * 2, so scanning 21 sets Op to 42.0. Calc then
        // writes Op + 1, which is 43.0, to V. V is waited for rather than read once.
        final MainActivity a = AppHost.install("communicator begin\n1\nOp\n%result% * 2\n1\ncommunicator end\n"
                + "variables begin\nV|\nvariables end\n"
                + "actions begin\nS1|Screen\nH|Hold\nOp|Operation|$00371\nCalc|Operation|$01671|$0168Op + 1|$0029V\nactions end\n");
        scan(a, "data", "21");
        AppHost.waitFor(() -> a.mainPanel.findVariable("V").value.equals("43.0"));
        assertEquals("42.0", a.mainPanel.findAction("Op").getValue("", null));
    }

    @Test
    public void gs1FieldOfFullLengthThenSeparatorReadsTheNextAi() {
        ScannedBarcode scanned = new ScannedBarcode();
        // AI 10 takes its full 20 characters, ABCDEFGHIJ0123456789, and is followed by the group
        // separator 0x1D. Parsing must resume at AI 17, whose 261231 comes out as 2026-12-31.
        scanned.setBytes("10ABCDEFGHIJ0123456789\u001D17261231".getBytes());
        assertEquals("ABCDEFGHIJ0123456789", scanned.getData("10"));
        assertEquals("2026-12-31", scanned.getData("17"));
    }

    @Test
    public void secondConfigurationCodeReplacesStartupJson() throws Exception {
        MainActivity a = AppHost.start();
        LannelixUtils.activeAction = "";
        scan(a, "data_string", "{\"scantype\":1}");
        scan(a, "data_string", "{\"scantype\":0}");
        // After two configuration scans, startup.json holds only the second code.
        assertEquals("{\"scantype\":0}", new String(Files.readAllBytes(Paths.get(LannelixUtils.getFolder("") + "startup.json")), "UTF-8"));
    }
}
