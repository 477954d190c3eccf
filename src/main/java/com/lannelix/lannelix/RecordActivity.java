/*
 * Records microphone audio to the file path given in the SoundName extra, starting as soon as the
 * activity is created. Any existing file at that path is deleted first. If any setup step fails, a
 * toast shows the error message and the activity closes. StopRecording, bound to a view, stops and
 * releases the recorder and returns RESULT_OK with an empty intent.
 */
package com.lannelix.lannelix;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public class RecordActivity extends AppCompatActivity {
    private MediaRecorder myAudioRecorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String soundName = extras.getString("SoundName");
        try{
            File file = new File(soundName);
            if (file.exists()){file.delete();}
            myAudioRecorder = new MediaRecorder();
            myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // MediaRecorder requires the output format to be set before the encoder, and both
            // before prepare, so these calls must stay in this order.
            myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            myAudioRecorder.setOutputFile(soundName);
            myAudioRecorder.prepare();
            myAudioRecorder.start();
        }
        catch (Exception ex){
            Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public void StopRecording(View v)
    {
        myAudioRecorder.stop();
        myAudioRecorder.release();
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
