package com.fenrimex.starface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.fenrimex.starface.config.MyConstant;
import com.fenrimex.starface.photo.PhotoActivity;
import com.fenrimex.starface.utils.Url;
import com.sun.net.httpserver.HttpServer;

import crm.CrmStub;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StarfaceTest {
    /**
     * Holds the files CrmStub stores, and is deleted after each test.
     */
    @Rule
    public TemporaryFolder store = new TemporaryFolder();
    private ActivityController<WebActivity> controller;
    private WebActivity activity;
    private WebView webView;
    private Media media;

    /** Starts the app through the manifest's launcher intent, as the phone does. */
    private ShadowWebView launch() {
        this.media = Robolectric.setupContentProvider(Media.class, "media");
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fenrimex.starface");
        assertEquals(WebActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so the page load and bridge
        // registration are done when launch returns.
        this.controller = Robolectric.buildActivity(WebActivity.class, launcher).setup();
        this.activity = this.controller.get();
        this.webView = (WebView) this.activity.findViewById(R.id.webview);
        return shadowOf(this.webView);
    }

    /** The page asks for a photo, on the WebView's bridge thread; the user presses one of the dialog's buttons. */
    private IntentForResult pick(String empno, int button) throws InterruptedException {
        WebActivity.MyJsUtil bridge = (WebActivity.MyJsUtil) shadowOf(this.webView).getJavascriptInterface("starface");
        // Joining before idling ensures whatever the bridge posted to the main looper is queued
        // when idle() runs.
        Thread call = new Thread(() -> bridge.ShowPickDialog(empno));
        call.start();
        call.join();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("照片采集", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the click started nothing, as with the camera button while external storage is
        // not mounted.
        return shadowOf(this.activity).getNextStartedActivityForResult();
    }

    private void assertOpensPhoto(String path) {
        IntentForResult photo = shadowOf(this.activity).getNextStartedActivityForResult();
        assertEquals(PhotoActivity.class.getName(), photo.intent.getComponent().getClassName());
        // Request code 3 is the preview, while 1 is the gallery and 2 the camera, as the tests
        // below show.
        assertEquals(3, photo.requestCode);
        assertEquals(path, photo.intent.getStringExtra("path"));
    }

    @Test
    public void opensThePageOfTheEnvironmentWithTheBridgeAndProgress() {
        ShadowWebView web = launch();
        assertEquals("http://app.example/crmweb/pathoflife/html/pathOfLife1.html", web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface("starface"));
        assertTrue(this.webView.getSettings().getJavaScriptEnabled());
        assertFalse(this.webView.getSettings().supportZoom());

        // The chrome client is driven by hand: progress 40 must show a ProgressDialog, and 100
        // must close that same dialog.
        web.getWebChromeClient().onProgressChanged(this.webView, 40);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        web.getWebChromeClient().onProgressChanged(this.webView, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());

        // Url.HOUZUI is a static field read at launch, so the second launch loads from another
        // host. It is put back in finally because the field outlives this test.
        Url.HOUZUI = "ft";
        try {
            assertEquals("http://203.0.113.66:8002/crmweb/pathoflife/html/pathOfLife1.html", launch().getLastLoadedUrl());
        } finally {
            Url.HOUZUI = "";
        }
    }

    @Test
    public void linksOpenInsideButTelAndLenovoDoNot() {
        ShadowWebView web = launch();
        // Returning true means the client handled the link, and a link on the page's own host is
        // loaded into the same WebView.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(this.webView, "http://app.example/next.html"));
        assertEquals("http://app.example/next.html", web.getLastLoadedUrl());
        // Neither the tel: link nor the next address may be loaded in the WebView, so the last
        // loaded URL must stay the same.
        web.getWebViewClient().shouldOverrideUrlLoading(this.webView, "tel:10086");
        web.getWebViewClient().shouldOverrideUrlLoading(this.webView, "http://www.lenovo.com/");
        assertEquals("http://app.example/next.html", web.getLastLoadedUrl());
        web.getWebViewClient().shouldOverrideUrlLoading(this.webView, "http://other.example/");
        assertEquals("http://app.example/next.html", web.getLastLoadedUrl());
        // Any other host leaves the app through an Intent carrying the URI as its data.
        assertEquals(Uri.parse("http://other.example/"), shadowOf(this.activity).getNextStartedActivity().getData());
    }

    @Test
    public void networkErrorRetriesTheFailingUrlOrOpensWifiSettings() {
        ShadowWebView web = launch();
        // The dialog's negative button must reload the failing URL, and its positive button must
        // open the Wi-Fi settings screen.
        web.getWebViewClient().onReceivedError(this.webView, -2, "down", "http://app.example/fail.html");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络出错！", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://app.example/fail.html", web.getLastLoadedUrl());

        web.getWebViewClient().onReceivedError(this.webView, -2, "down", "http://app.example/fail.html");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(this.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void bridgeKeepsClientIdAndOpensGalleryOrCameraWithStorage() throws Exception {
        launch();
        IntentForResult gallery = pick("E100", AlertDialog.BUTTON_NEGATIVE);
        // ShowPickDialog keeps its argument as MyConstant.clientId, which PhotoUploadTask later
        // sends.
        assertEquals("E100", MyConstant.clientId);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        assertEquals(1, gallery.requestCode);

        assertNull(pick("E100", AlertDialog.BUTTON_POSITIVE));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentForResult camera = pick("E100", AlertDialog.BUTTON_POSITIVE);
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
        assertEquals(2, camera.requestCode);
        // The output URI must be one that Media handed out, so file() turns it back into a path.
        // That path must be a name of digits plus ".png" inside WebActivity.FILE_PIC_SCREENSHOT.
        File output = this.media.file((Uri) camera.intent.getParcelableExtra("output"));
        assertEquals(WebActivity.FILE_PIC_SCREENSHOT, output.getParentFile());
        assertTrue(output.getName().matches("\\d+\\.png"));
    }

    @Test
    public void chosenOrTakenPhotoOpensInPreviewWhichCancelCloses() throws Exception {
        launch();
        // receiveResult takes request code 1 from the gallery intent, and the content URI resolves
        // through Media.query to the path it was added with.
        shadowOf(this.activity).receiveResult(pick("E100", AlertDialog.BUTTON_NEGATIVE).intent, Activity.RESULT_OK,
                new Intent().setData(this.media.add("/sdcard/DCIM/7.jpg")));
        assertOpensPhoto("/sdcard/DCIM/7.jpg");
        // A file: URI is turned into its path without any query.
        this.activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
        assertOpensPhoto("/sdcard/a.png");
        // This URI's authority has no provider, and the next URI's index 9 is past Media's single
        // entry, so its cursor has no row. Each must give the toast and no preview, and the app
        // must close the empty cursor.
        this.activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/images/7")));
        this.activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/9")));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("图片没找到", ShadowToast.getTextOfLatestToast());
        assertTrue(this.media.cursor.isClosed());
        assertNull(shadowOf(this.activity).getNextStartedActivityForResult());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentForResult camera = pick("E100", AlertDialog.BUTTON_POSITIVE);
        // the phone recreates the activity while the camera app is open
        this.activity = this.controller.recreate().get();
        // The result carries no data, so the path checked below can only come from what the new
        // instance kept across the recreation.
        this.activity.onActivityResult(2, Activity.RESULT_OK, null);
        assertOpensPhoto(this.media.file((Uri) camera.intent.getParcelableExtra("output")).getPath());

        Intent show = new Intent().putExtra("path", "/sdcard/a.png");
        // Built directly from an Intent with a path, so the cancel button can be checked on its
        // own.
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, show).setup().get();
        photo.findViewById(R.id.gl_modify_avatar_cancel).performClick();
        assertTrue(photo.isFinishing());
    }

    @Test
    public void savedPhotoIsUploadedAndItsResultReachesThePage() throws Exception {
        // The first upload succeeds only if Url.uploadUrl() reaches this server, which stores what
        // it receives under the temporary folder.
        HttpServer server = CrmStub.start(80, this.store.getRoot());
        try {
            launch();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            JSONObject ok = takeAndSave("E100");
            assertEquals("success", ok.getString("status"));
            // The stored file must hold the same bytes as the image copied into the camera's
            // output file.
            assertArrayEquals(Files.readAllBytes(new File("src/main/res/drawable/icon.png").toPath()),
                    Files.readAllBytes(new File(ok.getString("path")).toPath()));
            assertTrue(ok.getString("path").startsWith(this.store.getRoot().getPath()));
        } finally {
            server.stop(0);
        }
        // With the server stopped, the POST cannot connect, so the page gets PhotoUploadTask's
        // "fail" message with the exception's text as errorMsg.
        JSONObject unreachable = takeAndSave("E100");
        assertEquals("fail", unreachable.getString("status"));
        assertTrue(unreachable.getString("errorMsg").contains("Connect"));
    }

    /** Takes a photo for empno, saves it in the preview and returns what the page's loadImg got. */
    private JSONObject takeAndSave(String empno) throws Exception {
        IntentForResult camera = pick(empno, AlertDialog.BUTTON_POSITIVE);
        File output = this.media.file((Uri) camera.intent.getParcelableExtra("output"));
        // No photo is taken, so a real image is copied into the camera's output file.
        Files.copy(new File("src/main/res/drawable/icon.png").toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The request code 2 is taken from the camera intent, and the activity must then start the
        // preview for a result.
        shadowOf(this.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        IntentForResult preview = shadowOf(this.activity).getNextStartedActivityForResult();
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, preview.intent).setup().get();
        photo.findViewById(R.id.gl_modify_avatar_save).performClick();
        // The upload runs on an AsyncTask thread. The loop waits at most 200 × 50 ms, about 10 s,
        // idling the main looper each time so the dialog, the handler's message and finish() can
        // run.
        for (int i = 0; i < 200 && !photo.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(photo.isFinishing());
        // PhotoActivity's result goes back under the preview's request code 3, which must make
        // WebActivity load a javascript:loadImg(...) URL.
        shadowOf(this.activity).receiveResult(preview.intent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        String script = shadowOf(this.webView).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:loadImg(") && script.endsWith(")"));
        // The argument is a JavaScript string literal holding JSON. For example,
        // "{\"status\":\"fail\"}" is unquoted by nextValue to {"status":"fail"} and then parsed
        // into the object.
        String argument = script.substring("javascript:loadImg(".length(), script.length() - 1);
        return new JSONObject((String) new JSONTokener(argument).nextValue());
    }

    /** The phone's media provider: it scans files into content URIs and gives each one's file in the "_data" column. */
    public static class Media extends ContentProvider {
        private final List<String> files = new ArrayList<>();
        private MatrixCursor cursor;

        /**
         * The URI's last segment is the index in files: the first add gives .../media/0 and the
         * second .../media/1.
         */
        Uri add(String file) {
            this.files.add(file);
            return Uri.parse("content://media/external/images/media/" + (this.files.size() - 1));
        }

        File file(Uri uri) {
            // Throws when the last segment is not a number or not an index in files.
            return new File(this.files.get(Integer.parseInt(uri.getLastPathSegment())));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, add(arg));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Each row has one value, so the caller must ask for exactly one column. An index past
            // the end gives an empty cursor. The cursor is kept so a test can check that the
            // caller closed it.
            this.cursor = new MatrixCursor(projection);
            if (Integer.parseInt(uri.getLastPathSegment()) < this.files.size()) {
                this.cursor.addRow(new Object[]{file(uri).getPath()});
            }
            return this.cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
