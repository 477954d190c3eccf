/*
 * Uploads one file, read from a content Uri, as the body of an HTTP POST. The request goes either
 * to the Json server or to the app server, with the app, device, credentials, file name and panel
 * message sent as request headers. The returned string is always empty. Success or failure is
 * reported only through the error field, which the listener reads when it is handed this task on
 * the UI thread.
 */
package com.lannelix.lannelix;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadTask extends AsyncTask<Void,Void,String>{

    public ContentResolver cr;
    public Uri fileUri;
    public OnUploadCompleted listener;
    public String fileName;
    public String server;
    public AppPanel appPanel;
    /**
     * Stays empty on success; it is set on any exception, including a non-200 status.
     */
    public String error="";

    @Override
    protected String doInBackground(Void... params) {
        try {
            String url;
            // Only the exact text "Json server" selects CdsApiServer; any other value, including
            // null-safe mismatches, uses appServerUrl.
            if (server.equals("Json server")) {
                url=LannelixUtils.CdsApiServer;
            }
            else
                url=LannelixUtils.appServerUrl();
            URL urlServer = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlServer.openConnection();
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            // The body written below is the file's bytes as is, and every field travels in a
            // header instead.
            connection.setRequestProperty("Content-Type", "multipart/form-data");
            connection.setRequestProperty("cmd", "upload");
            connection.setRequestProperty("appid", LannelixUtils.appID);
            connection.setRequestProperty("ver", MainActivity.VER);
            connection.setRequestProperty("client", "android");
            connection.setRequestProperty("devicename", LannelixUtils.deviceName);
            connection.setRequestProperty("srv", LannelixUtils.REQUIRED_SERVER_VERSION);
            connection.setRequestProperty("key", LannelixUtils.password);
            connection.setRequestProperty("app", LannelixUtils.app);
            connection.setRequestProperty("dbname", LannelixUtils.CdsServer);
            connection.setRequestProperty("user", LannelixUtils.CdsUserName);
            connection.setRequestProperty("pass", LannelixUtils.CdsPassword);
            connection.setRequestProperty("filename",fileName);
            connection.setRequestProperty("msg",appPanel.serverMessage);
            DataOutputStream request = new DataOutputStream(connection.getOutputStream());
            InputStream inStream=cr.openInputStream(fileUri);
            int bytesRead;
            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            byte[] dataBuffer = new byte[4096];
            while ((bytesRead = inStream.read(dataBuffer)) != -1) {
                request.write(dataBuffer, 0, bytesRead);
            }
            inStream.close();
            request.flush();
            request.close();
            // Reading the status code sends the request and waits for the reply.
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                // The reply is read to the end, but its text is not used; success is judged by
                // status 200 alone.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder responseBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }
                reader.close();
                return "";
            } else {
                // A status such as 500 becomes the error text "Status 500" through the catch
                // below.
                throw new RuntimeException("Status "+Integer.toString(status));
            }
        }
        catch (Exception e){
            // String.valueOf turns a null message into the text "null", so error is never null.
            error=String.valueOf(e.getLocalizedMessage());
            return "";
        }
    }
    @Override
    protected void onPostExecute(String result)
    {
        // Runs on the UI thread; listener must be set, or this throws.
        listener.onUploadCompleted(this);
    }
}
