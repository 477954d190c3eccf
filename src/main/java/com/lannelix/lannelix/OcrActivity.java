package com.lannelix.lannelix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for the text-recognition (OCR) screen: no OCR engine runs here, so the text is typed
 * into the box. OK returns RESULT_OK with it in the OcrText extra; Back returns RESULT_CANCELED.
 */
public class OcrActivity extends AppCompatActivity {

    private EditText edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        edit = new EditText(this);
        layout.addView(edit, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OkClick(v);
            }
        });
        layout.addView(ok, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(layout);
    }

    public void OkClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("OcrText", edit.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }
}
