/*
 * Downloads a URL into a file path, either in the background through execute or on the calling
 * thread through executeNow. The caller sets url, fileNameWithPath and listener first.
 */
package com.lannelix.lannelix;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DownloadTask extends AsyncTask<Void, Void, String> {

    public String url;
    public String fileNameWithPath;
    public String error;

    public OnDownloadCompleted listener;

    public DownloadTask() {
        error = "";
    }
     @Override
    protected String doInBackground(Void... params) {
        executeNow();
        return "";
    }
    /**
     * Deletes any existing file, then copies the stream in chunks of 4096 bytes. A failure is
     * stored as a message in error instead of being thrown. onPostExecute notifies the listener in
     * every case, so the listener must check whether error is empty.
     */
    public void executeNow() {
        try {
            File file = new File(fileNameWithPath);
            if (file.exists())
                file.delete();
            InputStream input = null;
            OutputStream output = null;
            input = (InputStream)new URL(url).getContent();
            output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[4096];
                int n=0;
                while ((n=input.read(buffer))!=-1) {
                    output.write(buffer,0,n);
                }
            } finally {
                output.close();
                input.close();
            }
        }
        catch (Exception e) {
            error=String.valueOf(e.getLocalizedMessage());
        }
    }
    @Override
    protected void onPostExecute(String result) {
        listener.onDownloadCompleted(this);
    }
}
