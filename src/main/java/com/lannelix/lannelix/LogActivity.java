/*
 * Screen that shows the text passed in the "log" intent extra in a single label; the launching
 * intent must carry extras.
 */
package com.lannelix.lannelix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class LogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        Bundle extras = getIntent().getExtras();
        TextView lblLog = findViewById(R.id.lblLog);
        lblLog.setText(extras.getString("log"));

    }
}
