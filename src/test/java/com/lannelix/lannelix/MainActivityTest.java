package com.lannelix.lannelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsLoginScreenWithVersion() {
        MainActivity activity = AppHost.start();
        assertEquals("7.0.144", ((TextView) activity.findViewById(R.id.lblVersion)).getText().toString());
        assertTrue(activity.findViewById(R.id.ePassword).isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pLogin).getVisibility());
    }
}
