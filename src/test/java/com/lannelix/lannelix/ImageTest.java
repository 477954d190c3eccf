/*
 * Tests of the Image action's three sources: the camera, a picked file and the signature screen.
 * install builds an app whose Img action saves a picture named pic with extension jpg and puts its
 * file name in F. Each test adds its own keys to choose the source. picture writes a small PNG
 * that stands for the captured image. assertResult checks the flow reached Done, F holds the
 * expected name and a non-empty file exists in the Capture folder.
 */
package com.lannelix.lannelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {
    // the Image action's file name goes to the variable F; the flow goes on to Done
    private static MainActivity install(String imageKeys) throws Exception {
        // imageKeys goes right after the F key and before the line break, so it can add several
        // "|$…" keys.
        return AppHost.install("variables begin\nF|\nvariables end\nactions begin\nMain|Screen\n"
                + "Img|Image|$0304pic|$0306jpg|$0308F|" + imageKeys + "\nDone|Hold\nactions end\n");
    }

    private static void picture(OutputStream out) throws Exception {
        // A 40 by 20 ARGB bitmap compressed as PNG at quality 100; the stream is closed so the
        // whole file is written before a result is delivered.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private static void assertResult(MainActivity a, String fileName) {
        assertEquals(a.mainPanel.findActionIndex("Done"), a.mainPanel.mainRunner.actionPointer);
        assertEquals(fileName, a.mainPanel.getActionValue("F"));
        // A missing file has length 0, so this checks both that the file exists and that it has
        // content.
        assertTrue(new File(LannelixUtils.getFolder("Capture") + fileName).length() > 0);
    }

    @Test
    public void cameraPictureNameGoesToAction() throws Exception {
        MainActivity a = install("$03001");
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera writes the picture where the app asked
        assertEquals("pic.jpg", ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        // The test acts as the camera, writing the picture to the requested pic.jpg, and then
        // returns null data because the output path was given in the intent.
        picture(new FileOutputStream(LannelixUtils.getFolder("Capture") + "pic.jpg"));
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertResult(a, "pic.jpg");
    }

    @Test
    public void pickedImageKeepsItsExtension() throws Exception {
        MainActivity a = install("$03111|$03661");
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        File photo = new File(AppHost.data, "photo.png");
        picture(new FileOutputStream(photo));
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The name keeps the action's base pic but takes png from the picked file instead of the
        // configured jpg.
        assertResult(a, "pic.png");
    }

    @Test
    public void signatureNameGoesToAction() throws Exception {
        MainActivity a = install("$03011");
        ShadowActivity.IntentForResult sign = shadowOf(a).getNextStartedActivityForResult();
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, sign.intent).setup().get();
        signature.SaveClick(null);
        assertTrue(signature.isFinishing());
        // The signature screen's own result code and intent are passed back to the main activity,
        // as a finished activity would deliver them.
        shadowOf(a).receiveResult(sign.intent, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
        assertResult(a, "pic.jpg");
    }
}
