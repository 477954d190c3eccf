/*
 * Screen on which the user draws a signature and saves it as a JPEG at the path passed in the
 * "ImageName" extra. onCreate fills the surface layout with a CaptureSignatureView, and ClearClick
 * wipes that view. CancelClick and the back key close the screen without setting a result.
 * SaveClick writes the bitmap and returns RESULT_OK.
 */
package com.lannelix.lannelix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.FileOutputStream;

public class SignatureActivity extends AppCompatActivity {

    private String imageName;
    private CaptureSignatureView mSig;
    private LinearLayout pButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        getSupportActionBar().hide();
        ((RelativeLayout)findViewById(R.id.layoutSurface)).addView(mSig = new CaptureSignatureView(this, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pButtons=findViewById(R.id.pButtons);
        //Bring the buttons to front, cause we are using RelativeLayout
        pButtons.bringToFront();

        // The starting intent must carry extras holding "ImageName". Without extras, getString is
        // called on a null bundle and throws.
        Bundle b = getIntent().getExtras();
        this.imageName=b.getString("ImageName");
    }

    @Override
    public void onBackPressed() {
        // Only delegates, so the caller sees the default canceled result, as with CancelClick.
        super.onBackPressed();
    }

    public void ClearClick(View v) {
        mSig.ClearCanvas();
    }

    public void CancelClick(View v) {
        finish();
    }

    public void SaveClick(View v) {
        pButtons.setVisibility(View.GONE);
        try
        {
            FileOutputStream foStream = new FileOutputStream(imageName);
            // Written at JPEG quality 100, replacing any existing file at that path.
            mSig.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, foStream);
            foStream.flush();
            foStream.close();
            // RESULT_OK is returned only after the file was written; on any exception the screen
            // stays open with its buttons shown again.
            setResult(RESULT_OK,new Intent());
            finish();
        }
        catch(Exception e)
        {
            pButtons.setVisibility(View.VISIBLE);
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
