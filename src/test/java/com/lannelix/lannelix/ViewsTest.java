package com.lannelix.lannelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    // a Spinner reports a changed selection after layout, as on a device, not at once
    @Before
    public void realSpinner() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void plainSpinner() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static byte[] image(String type) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), type, out);
        return out.toByteArray();
    }

    // what the view draws
    private static ShadowLegacyCanvas draw(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return (ShadowLegacyCanvas) shadowOf(canvas);
    }

    private static <T> T child(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++)
            if (type.isInstance(group.getChildAt(i)))
                return type.cast(group.getChildAt(i));
        return null;
    }

    // import table Fruit with two rows; the multi search F lists the given fields and goes to next
    private static AppPanel fruitApp(String fields, String next, String actions) throws Exception {
        AppHost.newServer();
        AppHost.file("Imports/Fruit", "A;Apples;1\r\nP;Pears;3\r\n".getBytes());
        return AppHost.install("app begin\nLoadData=1\napp end\nimport begin\n"
                + "Fruit|$0026;|$0027Code;Code;Text;5;Name;Name;Text;20;Qty;Qty;Number;5\nimport end\n"
                + "variables begin\nchg|\nvariables end\nactions begin\nS|Screen|$04011\n"
                + "F|Search|$0071Fruit|$01101|$0109Not Equal|$0076Code|$0027" + fields + "|$0077" + next + "\n"
                + actions + "actions end\n").mainPanel;
    }

    @Test
    public void outputShowsTextImageGifBatteryAndBar() throws Exception {
        shadowOf((BatteryManager) RuntimeEnvironment.getApplication().getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42);
        AppHost.newServer();
        AppHost.file("Images/x.png", image("png"));
        AppHost.file("Images/y.gif", image("gif"));
        AppPanel p = AppHost.install("variables begin\ntxt|Hello\nimg|x.png\ngif|y.gif\nlvl|40\nvariables end\n"
                + "actions begin\nS|Screen\nT|Output|$000320|$0004100|$0020txt\n"
                + "I|Output|$000230|$000340|$000440|$01411|$0020img\n"
                + "G|Output|$000150|$000230|$000340|$000440|$01411|$0020gif\n"
                + "B|Output|$000280|$000320|$000460|$02621\n"
                + "R|Output|$0002110|$000350|$000420|$02071|$0020lvl\nH|Hold\nactions end\n").mainPanel;
        assertEquals("Hello", ((TextView) p.findAction("T")).getText().toString());
        assertEquals(8, ((BitmapDrawable) ((View) p.findAction("I")).getBackground()).getBitmap().getWidth());
        // no Movie here: the GIF shows as its still picture
        Canvas gif = new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        ((View) p.findAction("G")).getBackground().draw(gif);
        assertTrue(shadowOf(gif).getDescription().contains("Images/y.gif"));

        ViewGroup screen = (ViewGroup) p.findAction("S");
        ShadowLegacyCanvas battery = draw(child(screen, MyBattery.class));
        // the level fills 42% of the inside, from a gap as wide as the one left before the terminal
        RectF terminal = battery.getDrawnRect(0).rect;
        RectF level = battery.getLastDrawnRect().rect;
        assertEquals(0.42f, level.width() / (terminal.left - 2 * level.left), 0.01f);
        RangeGraph bar = child(screen, RangeGraph.class);
        assertEquals(0.6f * bar.getHeight(), draw(bar).getLastDrawnRect().top, 0.01f);
    }

    @Test
    public void checkBoxAndDropDownTakeAndGiveValues() throws Exception {
        AppPanel p = fruitApp("1;Code;x;Code;1;Name;x;Name", "C", "C|Input|$0137Check|$000320|$000460\n"
                + "D|Input|$0137DropDown|$0158F|$000230|$000320|$0004100|$01641|$0165Chg\nH|Hold\n"
                + "Chg|Operation|$02690|$0029chg|$00301|$0032D\nH2|Hold\n"
                + "Set|Operation|$02690|$0029D|$0031A\nH3|Hold\n");
        ActionInput check = (ActionInput) p.findAction("C");
        check.getChildAt(0).performClick();
        assertEquals("1", p.getActionValue("C"));
        p.setActionValue("C", "0", false);
        assertFalse(((MyCheckBox) check.getChildAt(0)).getIsChecked());
        assertEquals("0", p.getActionValue("C"));

        // the user picks Pears: its key is the value and the change jump runs
        MySpinner spinner = (MySpinner) ((ViewGroup) p.findAction("D")).getChildAt(0);
        assertEquals("Apples", spinner.getSelectedItem());
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("P", p.getActionValue("chg"));
        // the flow sets Apples back: shown and given, and its late report is no change of the user
        p.mainRunner.goToAction("Set");
        p.run();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("Apples", spinner.getSelectedItem());
        assertEquals("A", p.getActionValue("D"));
        assertEquals("P", p.getActionValue("chg"));
    }

    @Test
    public void dropDownScreenGivesTheTableCellItsValue() throws Exception {
        AppPanel p = fruitApp("1;Code;x;Code;1;Name;x;Name", "G", "G|Table|$0004200|$010320|$0067F|$0088Code;Name|$0069Code;Name|$0105"
                + DataTest.col("Code", 0) + "\u000b" + DataTest.col("Name", 50) + "|$0174\u00011\u000b1\u000bPicked\u000b3\u000b\u000b\u000b\u000b\u000b\u000b\u000b\u000bPick\n"
                + "H|Hold\nPicked|Operation|$02690|$0029chg|$00301|$0032DropDownInput\nH2|Hold\n"
                + "Pick|Screen|$04003|$0003100|$0004100\nRed|Button|$0018Red|$0270Red|$0271DropDownInput|$0019DropDownInput\nH3|Hold\n");
        TextView cell = DataTest.view((View) p.findAction("G"), "Pears");
        ((ActionTable.GridCellInput) cell.getParent()).btn.performClick();
        ((View) p.findAction("Red")).performClick();
        assertEquals("Red", cell.getText().toString());
        assertEquals("Red", p.getActionValue("G.Name"));
        assertEquals("Red", p.getActionValue("chg"));    // the finish action read DropDownInput
    }

    @Test
    public void chartShowsPieAndBarsOfSearch() throws Exception {
        AppPanel p = fruitApp("1;Name;x;Name;1;Qty;x;Qty", "P",
                "P|Chart|$0003100|$0004100|$03140|$0313F|$0316Name|$0315Qty\n"
                + "B|Chart|$0002100|$0003100|$0004200|$03142|$0313F|$0316Name|$0315Qty\n"
                + "B2|Chart|$0002200|$0003100|$0004200|$03142|$0313F|$0316Name|$0315Qty\u0001Qty\nH|Hold\n");
        ShadowLegacyCanvas pie = draw(((ViewGroup) p.findAction("P")).getChildAt(0));
        assertEquals(90f, pie.getDrawnArc(0).sweepAngle, 0.01f);
        assertEquals(270f, pie.getDrawnArc(1).sweepAngle, 0.01f);
        ShadowLegacyCanvas bars = draw(((ViewGroup) p.findAction("B")).getChildAt(0));
        assertEquals(3 * bars.getDrawnRect(0).rect.height(), bars.getDrawnRect(1).rect.height(), 0.1f);
        assertEquals("Pears", bars.getDrawnTextEvent(bars.getTextHistoryCount() - 1).text);
        // two series: both bars of Apples stand side by side before those of Pears
        ShadowLegacyCanvas two = draw(((ViewGroup) p.findAction("B2")).getChildAt(0));
        assertEquals(4, two.getRectPaintHistoryCount());
        assertTrue(two.getDrawnRect(0).rect.right <= two.getDrawnRect(2).rect.left);
        assertTrue(two.getDrawnRect(2).rect.right <= two.getDrawnRect(1).rect.left);
    }

    @Test
    public void signatureDrawingIsSavedAsImageFile() throws Exception {
        MainActivity a = AppHost.install("actions begin\nS|Screen\nI|Image|$03011|$0304sig|$0306jpg\nH|Hold\nactions end\n");
        ShadowActivity.IntentForResult sign = shadowOf(a).getNextStartedActivityForResult();
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, sign.intent).setup().get();
        CaptureSignatureView view = (CaptureSignatureView) ((ViewGroup) signature.findViewById(R.id.layoutSurface)).getChildAt(0);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 90, 20, 0));
        // the stroke is in the picture that Save writes, at the size of the drawing area
        assertTrue(shadowOf(view.getBitmap()).getDescription().contains("Point(60.0,40.0,LINE_TO), Point(90.0,20.0,LINE_TO)"));
        ((ViewGroup) signature.findViewById(R.id.pButtons)).getChildAt(2).performClick();
        assertEquals(view.getWidth(), BitmapFactory.decodeFile(LannelixUtils.getFolder("Capture") + "sig.jpg").getWidth());
        assertTrue(signature.isFinishing());
    }

    @Test
    public void ocrTextGoesToAction() throws Exception {
        MainActivity a = AppHost.install("actions begin\nS|Screen\nO|Operation|$02441|$0029T\n"
                + "T|Input|$000320|$0004100|$001250\nactions end\n");
        ShadowActivity.IntentForResult ocr = shadowOf(a).getNextStartedActivityForResult();
        OcrActivity screen = Robolectric.buildActivity(OcrActivity.class, ocr.intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(0)).setText("AB 12");
        layout.getChildAt(1).performClick();
        shadowOf(a).receiveResult(ocr.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("AB 12", a.mainPanel.getActionValue("T"));
        assertEquals(a.mainPanel.findActionIndex("T"), a.mainPanel.mainRunner.actionPointer);
    }

    @Test
    public void centredAlignmentKeepsTheVerticalOne() throws Exception {
        AppPanel p = AppHost.install("actions begin\nS|Screen|$04011\nB|Button|$0018Go\nI|Input|$00802\n"
                + "O|Output|$00802|$02841\nT|Text|$00802|$02841|$0018Hi\nH|Hold\nactions end\n").mainPanel;
        assertEquals(Gravity.CENTER, ((TextView) p.findAction("B")).getGravity());
        assertEquals(Gravity.CENTER, ((TextView) ((ViewGroup) p.findAction("I")).getChildAt(0)).getGravity());
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((TextView) p.findAction("O")).getGravity());
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((TextView) p.findAction("T")).getGravity());
    }

    @Test
    public void centredTableCellAlignedToTopStaysAtTheTop() throws Exception {
        AppPanel p = fruitApp("1;Code;x;Code;1;Name;x;Name", "G", "G|Table|$0004200|$010320|$0067F|$0088Code;Name|$0069Code;Name|$0105"
                + DataTest.col("Code", 0) + "\u000b" + DataTest.col("Name", 50).replace("Left", "Center")
                + "|$0174\u0001\u000b\u000b\u000b0\u000b\u000b\u000b\u000b\u000b\u000b\u000b1\nH|Hold\n");
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, DataTest.view((View) p.findAction("G"), "Pears").getGravity());
    }

    @Test
    public void borderedInputTakesTheBackgroundColourItIsSent() throws Exception {
        AppPanel p = AppHost.install("actions begin\nS|Screen|$04011\nI|Input|$000320|$0004100|$0005-1|$02921\nH|Hold\nactions end\n").mainPanel;
        ActionInput input = (ActionInput) p.findAction("I");
        input.notify(8, "-65536");
        assertEquals(0xFFFF0000, ((GradientDrawable) input.getChildAt(0).getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void clearedDateFieldsGiveNoOldDate() throws Exception {
        AppPanel p = AppHost.install("actions begin\nS|Screen|$04011\nD|Input|$0137Date|$000320|$0004100\n"
                + "C|Input|$0137Calendar|$0002100|$0003300|$0004300|$00701\nH|Hold\nactions end\n").mainPanel;
        p.setActionValue("D", "2024-03-05", false);
        assertEquals("2024-03-05", p.getActionValue("D"));
        p.setActionValue("D", "", false);
        assertEquals("", p.getActionValue("D"));
        // the calendar shows today again when it clears, and gives today
        p.setActionValue("C", "2024-03-05", false);
        assertEquals("2024-03-05", p.getActionValue("C"));
        p.findAction("C").execute(p.mainRunner);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), p.getActionValue("C"));
    }
}
