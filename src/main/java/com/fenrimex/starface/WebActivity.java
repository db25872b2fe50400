/*
 * Hosts a JavaScript-enabled WebView page and lets that page ask the device for a photo. onCreate
 * sets up the view through webinit, loads Url.getLoadUrl() and posts message 0 so the handler
 * registers MyJsUtil as the "starface" bridge. When the page calls ShowPickDialog, the user
 * chooses the gallery or the camera. onActivityResult turns either result into a file path, passes
 * it to PhotoActivity, and then hands PhotoActivity's path, errorMsg and status back to the page
 * through loadImg. localTempImageFileName is the state shared between starting the camera and
 * receiving its result.
 */
package com.fenrimex.starface;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.fenrimex.starface.config.MyConstant;
import com.fenrimex.starface.photo.PhotoActivity;
import com.fenrimex.starface.utils.Url;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends Activity {
    private static final String APP_CACHE_DIRNAME = "/webcache";
    public static final int FILE_SELECT_CODE = 4;
    /**
     * Request codes: 1 starts the gallery, 2 the camera and 3 PhotoActivity; onActivityResult
     * dispatches on them.
     */
    public static final int FLAG_CHOOSE_IMG = 1;
    public static final int FLAG_CHOOSE_PHONE = 2;
    public static final int FLAG_MODIFY_FINISH = 3;
    public static final int FLAG_RECORDER_FINISH = 1001;
    private ProgressDialog mProgressDialog;
    private WebView mWebView;
    /**
     * Name of the camera output file inside FILE_PIC_SCREENSHOT. It is set just before the camera
     * starts and read when the camera returns, and it is kept in the saved state so it survives
     * the activity being recreated in between.
     */
    private String localTempImageFileName = "";
    // 0: register the JS bridge, 6: show the progress dialog, 7: hide it
    private Handler handler = new Handler() {
        // The handler is created with the activity on the main thread, so its messages run there;
        // the progress callback in webinit shows and hides the dialog through it.
        @Override
        @SuppressLint({"JavascriptInterface"})
        public void handleMessage(Message msg) {
            // Messages are dropped once the thread is interrupted, and a null message is ignored.
            if (!Thread.currentThread().isInterrupted() && msg != null) {
                switch (msg.what) {
                    case 0:
                        WebActivity.this.mWebView.addJavascriptInterface(new MyJsUtil(), "starface");
                        return;
                    case 6:
                        WebActivity.this.mProgressDialog.show();
                        return;
                    case 7:
                        WebActivity.this.mProgressDialog.dismiss();
                        return;
                    default:
                        return;
                }
            }
        }
    };
    public static final String IMAGE_PATH = "starface";
    public static final File FILE_SDCARD = Environment.getExternalStorageDirectory();
    public static final File FILE_LOCAL = new File(FILE_SDCARD, IMAGE_PATH);
    /**
     * Directory images/screenshots under starface on external storage. The camera writes into it,
     * and onActivityResult rebuilds the same path from localTempImageFileName.
     */
    public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL, "images/screenshots");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On recreation, restores the camera file name saved by onSaveInstanceState, so a photo
        // taken while this activity was destroyed can still be found.
        if (savedInstanceState != null) {
            this.localTempImageFileName = savedInstanceState.getString("localTempImageFileName");
        }
        this.mWebView = (WebView) findViewById(R.id.webview);
        webinit();
        this.mWebView.loadUrl(Url.getLoadUrl());
        this.handler.sendEmptyMessage(0);
    }

    public void webinit() {
        this.mProgressDialog = new ProgressDialog(this);
        this.mProgressDialog.setCanceledOnTouchOutside(false);
        // The back button may cancel the dialog, but touches outside it do not.
        this.mProgressDialog.setCancelable(true);
        this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.mProgressDialog.setMessage("正在加载...");
        WebSettings webSettings = this.mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setAppCacheEnabled(true);
        String appCachePath = getApplicationContext().getDir("cache", MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setSavePassword(false);
        this.mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        this.mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        this.mWebView.getSettings().setDomStorageEnabled(true);
        this.mWebView.getSettings().setDatabaseEnabled(true);
        // These later calls point both the database and app cache paths at files/webcache,
        // replacing the "cache" directory path set above.
        String cacheDirPath = getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME;
        this.mWebView.getSettings().setDatabasePath(cacheDirPath);
        this.mWebView.getSettings().setAppCachePath(cacheDirPath);
        this.mWebView.getSettings().setAppCacheEnabled(true);
        this.mWebView.setHorizontalScrollBarEnabled(false);
        this.mWebView.setHorizontalScrollbarOverlay(false);
        this.mWebView.setVerticalScrollBarEnabled(false);
        this.mWebView.setVerticalScrollbarOverlay(false);
        this.mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links and "lenovo" URLs are not loaded in the WebView; other hosts open in the browser
                if (url.indexOf("tel:") < 0 && url.indexOf("lenovo") == -1) {
                    // A URL whose host matches the host of Url.getIp() loads in this WebView; a
                    // link to any other host is handed to an external app through ACTION_VIEW.
                    if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(Url.getIp()).getHost())) {
                        WebActivity.this.mWebView.loadUrl(url);
                    } else {
                        WebActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                }
                WebActivity.this.mWebView.requestFocus();
                // Returning true always tells the WebView not to load the URL itself, so only the
                // explicit loadUrl above ever navigates.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
                // Each load error opens a new dialog. The negative button reloads failingUrl, and
                // the positive button opens the system Wi-Fi settings.
                new AlertDialog.Builder(WebActivity.this).setMessage("网络出错！").setNegativeButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WebActivity.this.mWebView.loadUrl(failingUrl);
                        WebActivity.this.mWebView.requestFocus();
                    }
                }).setPositiveButton("wlan设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        WebActivity.this.startActivity(wifiSettingsIntent);
                    }
                }).show();
            }
        });
        this.mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The window progress scale runs from 0 to 10000, so a page at 45 percent is
                // reported as 4500.
                WebActivity.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
                // Every update while the dialog is hidden queues a show, and 100 queues a hide.
                // Both go through the handler, so show and dismiss run in the order they were
                // posted.
                if (!WebActivity.this.mProgressDialog.isShowing()) {
                    WebActivity.this.handler.sendEmptyMessage(6);
                }
                if (newProgress == 100) {
                    WebActivity.this.handler.sendEmptyMessage(7);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    /**
     * Methods the page calls as window.starface.*; only methods annotated with JavascriptInterface
     * are exposed to it.
     */
    final class MyJsUtil {
        @JavascriptInterface
        public void ShowPickDialog(String empno) {
            // The value from the page is stored before the dialog appears, so it is set even if
            // the user dismisses the dialog without choosing.
            MyConstant.clientId = empno;
            // bridge calls come on a background thread; the dialog is built on the UI thread
            WebActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(WebActivity.this).setTitle("照片采集").setNegativeButton("相册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_PICK);
                            intent.setType("image/*");
                            // A gallery pick returns with request code 1 and a content or file URI
                            // as the result intent's data.
                            WebActivity.this.startActivityForResult(intent, FLAG_CHOOSE_IMG);
                        }
                    }).setPositiveButton("拍照", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Without mounted external storage, the camera choice does nothing
                            // beyond closing the dialog.
                            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                try {
                                    WebActivity.this.localTempImageFileName = "";
                                    // The name comes from the millisecond clock, for example 12345
                                    // becomes "12345.png", so photos taken in different
                                    // milliseconds get different files.
                                    WebActivity.this.localTempImageFileName = String.valueOf(new Date().getTime()) + ".png";
                                    File filePath = WebActivity.FILE_PIC_SCREENSHOT;
                                    if (!filePath.exists()) {
                                        filePath.mkdirs();
                                    }
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    File f = new File(filePath, WebActivity.this.localTempImageFileName);
                                    Uri u = Uri.fromFile(f);
                                    intent.putExtra("orientation", 0);
                                    // EXTRA_OUTPUT makes the camera write to this file, so
                                    // onActivityResult ignores the result intent and rebuilds the
                                    // path from localTempImageFileName.
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
                                    WebActivity.this.startActivityForResult(intent, FLAG_CHOOSE_PHONE);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(WebActivity.this, "没有找到相机", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }).show();
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the camera file name under the same key that onCreate reads back.
        outState.putString("localTempImageFileName", this.localTempImageFileName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                if (!TextUtils.isEmpty(uri.getAuthority())) {
                    Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    if (cursor == null) {
                        Toast.makeText(this, "图片没找到", Toast.LENGTH_LONG).show();
                        return;
                    }
                    int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // An empty cursor or a missing column yields null, which shows the not-found
                    // toast instead of starting PhotoActivity. The cursor is closed before either
                    // branch.
                    String path = cursor.moveToFirst() && column >= 0 ? cursor.getString(column) : null;
                    cursor.close();
                    if (path == null) {
                        Toast.makeText(this, "图片没找到", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, PhotoActivity.class);
                    intent.putExtra("path", path);
                    startActivityForResult(intent, FLAG_MODIFY_FINISH);
                    return;
                }
                Intent intent = new Intent(this, PhotoActivity.class);
                intent.putExtra("path", uri.getPath());
                startActivityForResult(intent, FLAG_MODIFY_FINISH);
                return;
            }
            return;
        }
        if (requestCode == FLAG_CHOOSE_PHONE && resultCode == RESULT_OK) {
            // Rebuilds the file the camera was told to write. FILE_PIC_SCREENSHOT is static, so
            // only the name had to survive.
            File f = new File(FILE_PIC_SCREENSHOT, this.localTempImageFileName);
            Intent intent = new Intent(this, PhotoActivity.class);
            intent.putExtra("path", f.getAbsolutePath());
            startActivityForResult(intent, FLAG_MODIFY_FINISH);
            return;
        }
        // PhotoActivity's answer is forwarded only when it succeeded and carries data; cancelled
        // results from any step end without calling the page.
        if (requestCode == FLAG_MODIFY_FINISH && resultCode == RESULT_OK && data != null) {
            String mPath = data.getStringExtra("path");
            String errorMsg = data.getStringExtra("errorMsg");
            String status = data.getStringExtra("status");
            // put with a null value leaves that key out, so a missing extra is simply absent.
            // loadImg receives a string of JSON text such as {"path":"/x.png"}, which the page has
            // to parse itself.
            JSONObject jo = new JSONObject();
            try {
                jo.put("path", mPath);
                jo.put("errorMsg", errorMsg);
                jo.put("status", status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // pass the JSON text as a properly escaped JS string literal
            this.mWebView.loadUrl("javascript:loadImg(" + JSONObject.quote(jo.toString()) + ")");
        }
    }
}
