/*
 * Robolectric tests that install small apps through AppHost and drive them as a user would. They
 * then check the screens, the action values and the action where the main runner's actionPointer
 * stopped. rap assembles the app text; text reads an action's shown text; at reads the main
 * runner's position, which is compared with findActionIndex. install starts a new server unless
 * the test called newServer first; tests that need image or sound files in the data folder do
 * that.
 */
package com.lannelix.lannelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreRuntimeTest {
    /**
     * The variables and actions go between their begin and end markers. more, such as an app
     * section or a triggers section, is appended after the actions block.
     */
    private static String rap(String variables, String actions, String more) {
        return "variables begin\n" + variables + "\nvariables end\nactions begin\n" + actions + "\nactions end\n" + more;
    }

    /**
     * Only valid for actions whose view is a TextView.
     */
    private static String text(MainActivity a, String name) {
        return ((TextView) a.mainPanel.findAction(name)).getText().toString();
    }

    /**
     * The index of the action at which the main flow currently stands or waits.
     */
    private static int at(MainActivity a) {
        return a.mainPanel.mainRunner.actionPointer;
    }

    @Test
    public void firstScreenShowsControlsAndButtonGoesToAnotherScreen() throws Exception {
        // The server is made before the file is written, so the image lands in the data folder
        // that install then keeps and serves.
        AppHost.newServer();
        AppHost.file("Images/logo.png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="));
        MainActivity a = AppHost.install(rap("v|five\npic|logo.png",
                "Main|Screen|$04000\nTitle|Text|$0018Hello\nOut|Output|$0020v\nImg|Output|$01411|$0020pic\n"
                        + "Name|Input|$001220\nGo|Button|$0018Next|$0019Second\nStop|Hold\nSecond|Screen|$04000\nInfo|Text|$0018Two", ""));
        AppPanel p = a.mainPanel;
        ActionScreen main = (ActionScreen) p.findAction("Main");
        assertTrue(main.isShown());
        assertEquals(main, p.activeScreen);
        assertEquals("Hello", text(a, "Title"));
        assertEquals("five", text(a, "Out"));
        // A BitmapDrawable background shows that the picture named by the variable pic was loaded
        // into Img.
        assertTrue(((View) p.findAction("Img")).getBackground() instanceof BitmapDrawable);
        assertTrue(((View) p.findAction("Go")).isShown());
        // the input waits for the user; Done moves on to the button and the hold
        assertEquals(p.findActionIndex("Name"), at(a));
        // The Input's first child is its EditText.
        EditText edit = (EditText) ((ViewGroup) p.findAction("Name")).getChildAt(0);
        edit.setText("Ann");
        // Done stores the typed text as the action's value and lets the flow run on until the Stop
        // hold.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Ann", p.getActionValue("Name"));
        assertEquals(p.findActionIndex("Stop"), at(a));

        ((View) p.findAction("Go")).performClick();
        ActionScreen second = (ActionScreen) p.findAction("Second");
        assertEquals(second, p.activeScreen);
        assertTrue(second.isShown());
        assertEquals(View.GONE, main.getVisibility());
    }

    @Test
    public void pasteGoesOnAsEnterWhenSettingsSaySo() throws Exception {
        // The setting is saved before install, so the app finds it checked when it starts.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBox) settings.findViewById(R.id.cbPasteEnter)).setChecked(true);
        settings.SaveClick(null);
        MainActivity a = AppHost.install(rap("", "Main|Screen|$04000\nName|Input|$001220\nEnd|Hold", ""));
        EditText edit = (EditText) ((ViewGroup) a.mainPanel.findAction("Name")).getChildAt(0);
        edit.append("A");
        // a keyboard replacing its word adds one letter: "A" becomes "AB"
        edit.getText().replace(0, 1, "AB");
        // Typing alone, even a replaced word, does not move the flow past the input.
        assertEquals(a.mainPanel.findActionIndex("Name"), at(a));
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "Bob"));
        // The paste appends the clipboard text to "AB" and, with the setting on, moves the flow on
        // to End as Enter would.
        edit.onTextContextMenuItem(android.R.id.paste);
        assertEquals("ABBob", a.mainPanel.getActionValue("Name"));
        assertEquals(a.mainPanel.findActionIndex("End"), at(a));
    }

    @Test
    public void fullScreenAppHidesTheSystemBarsWhenInstalled() throws Exception {
        MainActivity a = AppHost.install(rap("", "Main|Screen|$04000\nEnd|Hold", "app begin\nFullScreen=1\napp end\n"));
        // Only these two bits are masked, so other system UI flags do not affect the check.
        int bars = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(bars, a.getWindow().getDecorView().getSystemUiVisibility() & bars);
    }

    @Test
    public void popupDropDownAndFrameScreensCloseWhenTheFlowLeavesThem() throws Exception {
        MainActivity a = AppHost.install(rap("", "Main|Screen|$04000|$0005-1\nToFrame|GoTo|FrStop\nIn|Input|$001220|$0287Dd\n"
                + "Open|Button|$0018Pop|$0019P1\nNext|Button|$0018Next|$0019Two\nMainStop|Hold\n"
                + "Fr|Screen|$04004|$0003100|$0004100\nFrStop|Hold\nDd|Screen|$04003|$0003100|$0004100\nBack|Button|$0018Back|$0019MainStop\nDdStop|Hold\n"
                + "P1|Screen|$04002|$0003100|$0004100\nUp|Button|$0018Up|$0019P2\nP1Stop|Hold\n"
                + "P2|Screen|$04002|$0003100|$0004100\nDown|Button|$0018Down|$0019P1Stop\nP2Stop|Hold\nTwo|Screen|$04000", ""));
        AppPanel p = a.mainPanel;
        // Main's background is a plain white colour.
        assertEquals(Color.WHITE, ((ColorDrawable) ((View) p.findAction("Main")).getBackground()).getColor());
        View frame = (View) p.findAction("Fr");
        // The frame screen is shown together with Main, which hosts it.
        assertTrue(frame.isShown());
        // the drop-down screen's button goes back to the screen under it
        ((ViewGroup) p.findAction("In")).getChildAt(1).performClick();
        assertTrue(((View) p.findAction("Dd")).isShown());
        ((View) p.findAction("Back")).performClick();
        assertFalse(((View) p.findAction("Dd")).isShown());
        // a popup shown again from the popup above it
        ((View) p.findAction("Open")).performClick();
        ((View) p.findAction("Up")).performClick();
        ((View) p.findAction("Down")).performClick();
        // Going from P2 back into P1 hides P2 and leaves only P1 in the popup list.
        assertFalse(((View) p.findAction("P2")).isShown());
        assertEquals(Arrays.asList(p.findAction("P1")), LannelixUtils.popupScreens);
        // the frame goes with its host screen
        ((View) p.findAction("Next")).performClick();
        assertFalse(frame.isShown());
    }

    @Test
    public void flowOfNonVisualActionsStopsAndResumesWhereTheySay() throws Exception {
        MainActivity a = AppHost.install(rap("n|5\nr|",
                "Main|Screen|$04000\nOut|Output\n"
                        + "Cmp|Compare|$00451|$0047n|$00481|$0049>|$00533|$0055Big|$0056Small\n"
                        + "Small|Operation|$00331|$0029r|$0034+|$00301|$0032n|$00431\n"
                        + "Big|Operation|$00331|$0029r|$0034*|$00301|$0032n|$004310\n"
                        + "Jump|GoTo|Later\nSkipped|Operation|$00331|$0029r|$0034+|$00311|$00431\n"
                        + "Later|Dummy\nWhen|Time|$0001YYYY\nHalf|Time|$0001YYYY A\nAsk|Dialog|$02571|$0046Go on?|$0055Yes|$0056No\nNo|Hold\n"
                        + "Yes|Operation|$00371|$0029Out.x|$00301|$0032Find.NumOfRows\nEnd|Hold\nFind|Search|$0071None", ""));
        // The 50 is the value r holds after the compare, the operations it led to and the jump
        // past Skipped.
        AppPanel p = a.mainPanel;
        assertEquals("50", p.getActionValue("r"));
        // Each Time action stores the current time in its format, compared here against the same
        // pattern through SimpleDateFormat.
        assertEquals(new java.text.SimpleDateFormat("yyyy").format(new java.util.Date()), p.getActionValue("When"));
        assertEquals(new java.text.SimpleDateFormat("yyyy a").format(new java.util.Date()), p.getActionValue("Half"));
        // the dialog stops the flow until a button is pressed
        assertEquals(p.findActionIndex("Ask"), at(a));
        // Pressing the positive button leads to Yes. Idling the main looper runs the work that the
        // click posted.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Out shows 0, the row count of Find, which Yes wrote into it.
        assertEquals("0", text(a, "Out"));
        assertEquals(p.findActionIndex("End"), at(a));
    }

    @Test
    public void actionErrorIsStoredAndReadAsLastError() throws Exception {
        // The compare uses an operator it does not know, so its error sends the flow to Caught and
        // the Lost hold is never reached.
        MainActivity a = AppHost.install(rap("e|",
                "Main|Screen|$04000\nBad|Compare|$00450|$00461|$00481|$0049?|$00533|$02530|$0241Caught\nLost|Hold\n"
                        + "Caught|Operation|$00371|$0029e|$00301|$0032LastError\nEnd|Hold", ""));
        assertTrue(a.mainPanel.getActionValue("e").endsWith("Error in action Bad - Unknown numeric operator ?"));
        // The same message is logged in the errors table; moveToLast reads the newest row.
        Cursor c = LannelixUtils.db.database.rawQuery("SELECT error FROM LannelixErrorsTable", null);
        assertTrue(c.moveToLast());
        assertEquals("Error in action Bad - Unknown numeric operator ?", c.getString(0));
        c.close();
        // a background runner that meets the error jumps itself and leaves the main flow where it is
        Runner background = new Runner(a.mainPanel, true);
        background.actionPointer = a.mainPanel.findActionIndex("Bad");
        // execute reports FLOW_CONTINUE after moving the background runner's own pointer to
        // Caught, while the main runner stays at End.
        assertEquals(Action.FLOW_CONTINUE, a.mainPanel.findAction("Bad").execute(background));
        assertEquals(a.mainPanel.findActionIndex("Caught"), background.actionPointer);
        assertEquals(a.mainPanel.findActionIndex("End"), at(a));
    }

    @Test
    public void timerActivatedBySynceResumesTheFlow() throws Exception {
        // Synce arms the timer trigger T1, whose target is Tick, and the flow waits at Wait with t
        // still empty.
        final MainActivity a = AppHost.install(rap("t|",
                "Main|Screen|$04000\nArm|Synce|$0001T1;1;0;0\nWait|Hold\nTick|Operation|$00371|$0029t|$0031ticked\nEnd|Hold",
                "triggers begin\nT1|Timer|$0002Tick|$00031000\ntriggers end\n"));
        assertEquals(a.mainPanel.findActionIndex("Wait"), at(a));
        assertEquals("", a.mainPanel.getActionValue("t"));
        // waitFor runs the main looper until the timer has run Tick; the flow then goes on to End.
        AppHost.waitFor(() -> a.mainPanel.getActionValue("t").equals("ticked"));
        assertEquals(a.mainPanel.findActionIndex("End"), at(a));
    }

    @Test
    public void backgroundSyncRunsTheSyncScreenUpToTheNextScreen() throws Exception {
        // The background sync runs the Sync screen's Calc but stops at the Next screen, so Late
        // never sets c. The main flow stays at Wait.
        final MainActivity a = AppHost.install(rap("b|\nc|",
                "Main|Screen|$04000\nStart|Synce|$0001Bg;1;0;0\nWait|Hold\nSync|Screen|$04001\n"
                        + "Calc|Operation|$00371|$0029b|$0031done\nNext|Screen|$04000\nLate|Operation|$00371|$0029c|$0031late",
                "app begin\nSyncScreen=Sync\napp end\ntriggers begin\nBg|StartBackgroundSync\ntriggers end\n"));
        // syncRunning turns false when the background sync has finished.
        AppHost.waitFor(() -> !LannelixUtils.syncRunning);
        assertEquals("done", a.mainPanel.getActionValue("b"));
        assertEquals("", a.mainPanel.getActionValue("c"));
        assertEquals(a.mainPanel.findActionIndex("Wait"), at(a));
    }

    @Test
    public void periodicSyncRunsTheSyncScreenOnTheTimer() throws Exception {
        // SyncInterval in the app section makes a timer run the Sync screen, which sets b.
        final MainActivity a = AppHost.install(rap("b|", "Main|Screen|$04000\nWait|Hold\nSync|Screen|$04001\n"
                + "Calc|Operation|$00371|$0029b|$0031done", "app begin\nSyncScreen=Sync\nSyncInterval=1\napp end\n"));
        AppHost.waitFor(() -> a.mainPanel.getActionValue("b").equals("done"));
        // The timer is cancelled so that it stops running the sync screen after the test.
        a.mainPanel.timer.cancel();
    }

    @Test
    public void soundRecordsIntoTheActionAndPlays() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every data source reports a duration of 1000 and no preparation delay, so any bytes will
        // do as a sound file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each MediaPlayer the app creates is collected so its data source and state can be
        // checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AppHost.newServer();
        AppHost.file("Sounds/beep.wav", new byte[]{1, 2, 3});
        MainActivity a = AppHost.install(rap("f|",
                "Main|Screen|$04000\nRec|Sound|$03001|$0304memo|$0306m4a|$0308f\nPlay|Sound|$0304beep.wav\nEnd|Hold", ""));
        // Rec starts the recorder for a result, naming the target file in the Capture folder, and
        // the flow waits at Rec until that result comes back.
        Intent record = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(LannelixUtils.getFolder("Capture") + "memo.m4a", record.getStringExtra("SoundName"));
        assertEquals(a.mainPanel.findActionIndex("Rec"), at(a));

        // The recorder is run with the same intent; StopRecording ends it with RESULT_OK, and its
        // result intent is then delivered to the app.
        RecordActivity recorder = Robolectric.buildActivity(RecordActivity.class, record).setup().get();
        recorder.StopRecording(null);
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        shadowOf(a).receiveResult(record, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        // f receives the file name without its folder.
        assertEquals("memo.m4a", a.mainPanel.getActionValue("f"));
        // Play makes exactly one player, reading the file from the Sounds folder and started,
        // after which the flow reaches End.
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(a, Uri.fromFile(new File(LannelixUtils.getFolder("Sounds") + "beep.wav"))),
                players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(a.mainPanel.findActionIndex("End"), at(a));
    }
}
