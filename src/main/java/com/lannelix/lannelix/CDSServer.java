/*
 * Sends a JSON request to an integration server or a CDS API server and parses the reply into
 * response. The caller sets appPanel and listener, calls buildRequest to fill requestJSON and pick
 * the endpoint, then runs the AsyncTask. doInBackground posts the request, and onPostExecute hands
 * the finished task to the listener on the UI thread. executeNow instead posts on the calling
 * thread to the URL named in the request. In both directions the payload is a JSON string stored
 * under "Object", and the reply's "Object" string is parsed again as JSON.
 */
package com.lannelix.lannelix;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class CDSServer extends AsyncTask<Void, Void, String> {

    /**
     * Set only by buildRequest. True chooses the CdsApiServer JSON endpoint; false chooses the
     * IntegrationServer URL.
     */
    private boolean UseJSONServer;

    public AppPanel appPanel;
    public JSONObject requestJSON;
    public JSONObject response;
    public OnTaskCompleted listener;

    public CDSServer() {
        requestJSON = new JSONObject();
    }
    /**
     * Posts requestJSON as UTF-8, reads the whole body and keeps the inner "Object" JSON in
     * response. Returns "" on success, or the exception message on any failure, including a body
     * that is not JSON or has no "Object" key.
     */
    @Override
    protected String doInBackground(Void... params) {
        try {
            String cdsServer = "";
            if(UseJSONServer)
                cdsServer = LannelixUtils.CdsApiServer + "/AndroidService.svc/json";
            else
                cdsServer = LannelixUtils.IntegrationServer;
            URL url = new URL(cdsServer);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type","application/json");
            conn.setRequestProperty("Accept","application/json");
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(LannelixUtils.httpTimeout);

            conn.connect();

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(requestJSON.toString());
            writer.close();
            os.close();

            StringBuffer sbuf = new StringBuffer();
            InputStream in = conn.getInputStream();
            BufferedReader rdr = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            char[] buf = new char[1024];
            int readChars = 0;
            // read returns -1 only at the end of the stream, so the loop stops there.
            while((readChars= rdr.read(buf))>=0) {
                sbuf.append(String.copyValueOf(buf, 0, readChars));
            }
            JSONObject respJSON = new JSONObject(sbuf.toString());
            response = new JSONObject(respJSON.getString("Object"));
        }
        catch (Exception e) {
            // String.valueOf turns a null message into "null", so onPostExecute never receives
            // null.
            return String.valueOf(e.getLocalizedMessage());
        }
        return "";
    }
    @Override
    protected void onPostExecute(String error) {
        // On error, response is replaced with {"Error": true, "Message": ...}, so the listener
        // reads a JSON object in either case.
        if(!error.equals("")) {
            try {
                response = new JSONObject();
                response.put("Error", true);
                response.put("Message", error);
            }
            catch(Exception e) {
                return;
            }
        }
        listener.onTaskCompleted(this);
    }
    /**
     * Blocking variant. It wraps the whole request as a string under "Object", replacing anything
     * buildRequest stored there, and posts it with Apache HttpClient using the shared timeout for
     * both connect and read. The target URL comes from the request's "url" key, and the reply is
     * unwrapped the same way as in doInBackground. Returns "" or the error message.
     */
    public String executeNow(JSONObject request) {
        try {
            requestJSON.put("Object", request.toString());
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, LannelixUtils.httpTimeout);
            HttpConnectionParams.setSoTimeout(httpParams, LannelixUtils.httpTimeout);
            HttpClient httpclient = new DefaultHttpClient(httpParams);
            String url = request.getString("url");
            HttpPost httpost = new HttpPost(url);
            httpost.setEntity(new ByteArrayEntity(requestJSON.toString().getBytes("UTF-8")));
            HttpResponse response = httpclient.execute(httpost);
            HttpEntity entity = response.getEntity();
            String responseString = LannelixUtils.getASCIIContentFromEntity(entity);
            JSONObject respJSON = new JSONObject(responseString);
            String responseObject = respJSON.getString("Object");
            this.response = new JSONObject(responseObject);
        }
        catch (Exception e) {
            return String.valueOf(e.getLocalizedMessage());
        }
        return "";
    }
    /**
     * Builds the request envelope. Each CDSLine becomes {"columns": [...]} holding every field's
     * three names and its value; null rows still produce one line with empty columns. The server
     * name, user and password come from LannelixUtils settings, and "soap" is added only when a
     * SOAP server is set. A missing endpoint is reported through appPanel.parent, so appPanel must
     * be set, and the request is still built.
     */
    public void buildRequest(String type,
                             String actionName,
                             String functionName,
                             String databaseId,
                             String searchPhrase,
                             String searchColumnId,
                             String searchType,
                             List<CDSLine> rows,
                             boolean hasUpdateRow,
                             String updateRowString,
                             boolean hasScript,
                             String scriptString,
                             boolean UseJSONServer) {
        try {
            this.UseJSONServer = UseJSONServer;
            if(UseJSONServer) {
                if(LannelixUtils.CdsApiServer.equals(""))
                    appPanel.parent.reportError("Missing JSON server.", "");
            }
            else {
                if(LannelixUtils.IntegrationServer.equals(""))
                    appPanel.parent.reportError("Missing integration server.", "");
            }
            JSONArray Lines = new JSONArray();
            int i, j;
            if(rows != null) {
                for (i = 0; i < rows.size(); i++) {
                    JSONArray columns = new JSONArray();
                    for (j = 0; j < rows.get(i).fields.size(); j++) {
                        JSONObject fieldJSON = new JSONObject();
                        fieldJSON.put("DbInternalName", rows.get(i).fields.get(j).DbInternalName);
                        fieldJSON.put("DbPublicName", rows.get(i).fields.get(j).DbPublicName);
                        fieldJSON.put("CDSInternalName", rows.get(i).fields.get(j).CDSInternalName);
                        fieldJSON.put("DataValue", rows.get(i).fields.get(j).DataValue);
                        columns.put(fieldJSON);
                    }
                    JSONObject lineJSON = new JSONObject();
                    lineJSON.put("columns", columns);
                    Lines.put(lineJSON);
                }
            }
            else {
                JSONArray columns = new JSONArray();
                JSONObject lineJSON = new JSONObject();
                lineJSON.put("columns", columns);
                Lines.put(lineJSON);
            }
            JSONObject cdsWSRequest = new JSONObject();
            cdsWSRequest.put("Type",type);
            cdsWSRequest.put("Action_name",actionName);
            cdsWSRequest.put("Function_name",functionName);
            cdsWSRequest.put("CDS_server_name",LannelixUtils.CdsServer);
            cdsWSRequest.put("CDS_user_name",LannelixUtils.CdsUserName);
            cdsWSRequest.put("CDS_password",LannelixUtils.CdsPassword);
            cdsWSRequest.put("CDS_database_id",databaseId);
            cdsWSRequest.put("Message", "");
            cdsWSRequest.put("Save_UpdateRow", hasUpdateRow);
            cdsWSRequest.put("Save_update_Row_string", updateRowString);
            cdsWSRequest.put("Search_type",searchType);
            cdsWSRequest.put("Search_Phrase",searchPhrase);
            cdsWSRequest.put("Search_ColumnID",searchColumnId);
            cdsWSRequest.put("Search_Script", hasScript);
            cdsWSRequest.put("Search_ScriptString", scriptString);
            cdsWSRequest.put("Lines", Lines);
            if(!LannelixUtils.SOAPServer.equals(""))
                 cdsWSRequest.put("soap",LannelixUtils.SOAPServer);
            requestJSON.put("Object", cdsWSRequest.toString());
        }
        catch(Exception e) {
            appPanel.parent.reportError(e.getLocalizedMessage(), "");
        }
    }
}
