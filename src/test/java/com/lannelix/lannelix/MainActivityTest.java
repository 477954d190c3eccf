package com.lannelix.lannelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsLoginScreenWithVersion() {
        MainActivity activity = AppHost.start();
        assertEquals("7.0.144", ((TextView) activity.findViewById(R.id.lblVersion)).getText().toString());
        assertTrue(activity.findViewById(R.id.ePassword).isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pLogin).getVisibility());
    }

    @Test
    public void menuShowsTheLogKeptInLogTxt() throws Exception {
        // a log.txt in the root folder makes the app keep its log there
        File root = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(""), "Lannelix");
        root.mkdirs();
        new File(root, "log.txt").createNewFile();
        MainActivity activity = AppHost.install("actions begin\nS|Screen\nH|Hold\nactions end\n");
        shadowOf(activity).clickMenuItem(R.id.menu_log);
        LogActivity log = Robolectric.buildActivity(LogActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) log.findViewById(R.id.lblLog)).getText().toString().contains(" HTTP {"));
    }
}
