/*
 * Uploads one file as a multipart POST on an AsyncTask background thread while a spinner dialog
 * shows. It reports the outcome to the caller's Handler as message 2006, whose Bundle carries
 * status, errorMsg and, after a readable server answer, filePath. onPreExecute shows the dialog,
 * doInBackground sends the form and posts the message, and onPostExecute dismisses the dialog. So
 * execute() has to be called on the main thread, with a context that can show a dialog. The String
 * parameters and the TextView progress type are never used, and the returned string is always
 * empty.
 */
package com.fenrimex.starface.photo;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.fenrimex.starface.config.MyConstant;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUploadTask extends AsyncTask<String, TextView, String> {
    private Context context;
    private File f;
    private Handler handler;
    /**
     * Set only in onPreExecute, which AsyncTask runs before doInBackground and onPostExecute.
     */
    private ProgressDialog dialog = null;
    private String fileUploadDate;
    private String fileUploadLocale;
    private String url;

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        this.dialog.dismiss();
    }

    @Override
    protected void onPreExecute() {
        this.dialog = new ProgressDialog(this.context);
        this.dialog.setMessage("正在上传...");
        this.dialog.setIndeterminate(false);
        this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.dialog.show();
    }

    public PhotoUploadTask(Context context, String url, File f, Handler handler, String fileUploadDate) {
        this.url = url;
        this.f = f;
        this.handler = handler;
        this.context = context;
        this.fileUploadDate = fileUploadDate;
    }

    public PhotoUploadTask(Context context, String url, File f, Handler handler, String fileUploadDate, String fileUploadLocale) {
        this.url = url;
        this.f = f;
        this.handler = handler;
        this.context = context;
        this.fileUploadDate = fileUploadDate;
        this.fileUploadLocale = fileUploadLocale;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpClient client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(this.url);
        HttpResponse response = null;
        try {
            // Seven parts are sent: the file, the caller's date, MyConstant.clientId as it is when
            // the task runs (not when it was constructed), and four fixed values.
            FileBody file = new FileBody(this.f);
            StringBody requestNo = new StringBody("123456789");
            StringBody fileUploadDate1 = new StringBody(this.fileUploadDate);
            StringBody clientId = new StringBody(MyConstant.clientId);
            StringBody channelCode = new StringBody("1010101010");
            StringBody encryptValue = new StringBody("ENCRYPT_VALUE_PLACEHOLDER");
            StringBody uploadFileName = new StringBody("DBFile");
            MultipartEntity reqEntity = new MultipartEntity();
            reqEntity.addPart("requestNo", requestNo);
            reqEntity.addPart("channelCode", channelCode);
            reqEntity.addPart("encryptValue", encryptValue);
            reqEntity.addPart("fileUploadDate", fileUploadDate1);
            reqEntity.addPart("uploadFileName", uploadFileName);
            reqEntity.addPart("file", file);
            reqEntity.addPart("clientId", clientId);
            httpPost.setEntity(reqEntity);
            response = client.execute(httpPost);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            sendError(e);
        } catch (Exception e) {
            sendError(e);
        }
        // Only a 200 answer is read, and for any other status nothing more is posted here.
        if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            HttpEntity entity = response.getEntity();
            try {
                // Decodes with the charset the response declares, or UTF-8 when it names none.
                String result = EntityUtils.toString(entity, "UTF-8");
                JSONObject json = new JSONObject(result);
                Message msg = new Message();
                msg.what = 2006;
                Bundle bundle = new Bundle();
                // getString throws JSONException when a key is missing or null, and so does a body
                // that is not JSON; in both cases no message is posted.
                bundle.putString("status", json.getString("status"));
                bundle.putString("errorMsg", json.getString("errorMsg"));
                bundle.putString("filePath", json.getString("filePath"));
                msg.setData(bundle);
                this.handler.sendMessage(msg);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                sendError(e);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A new client is made for each task, and its connections are released here on every path
        // that reaches this line.
        client.getConnectionManager().shutdown();
        return "";
    }

    // the upload failed before the server's answer was read: the caller gets message 2006 with status "fail"
    private void sendError(Exception e) {
        Message msg = new Message();
        msg.what = 2006;
        Bundle bundle = new Bundle();
        bundle.putString("status", "fail");
        // toString gives the exception's class name and message, so the caller can tell the kind
        // of failure, such as a refused connection.
        bundle.putString("errorMsg", e.toString());
        msg.setData(bundle);
        this.handler.sendMessage(msg);
    }
}
