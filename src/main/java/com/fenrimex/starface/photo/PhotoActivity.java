/*
 * Previews the image file named by the "path" extra and lets the user discard it or upload it.
 * Cancel only finishes. Save starts a PhotoUploadTask, and the activity sets its result and
 * finishes only when that task's thread posts message 2006 to the handler. The handler is created
 * while the activity is constructed on the main thread, so the message is handled there.
 */
package com.fenrimex.starface.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.fenrimex.starface.R;
import com.fenrimex.starface.utils.Url;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoActivity extends Activity {
    private String path;
    // 2006: PhotoUploadTask's answer from the server
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2006) {
                Bundle bundle = msg.getData();
                Intent intent = new Intent();
                // sendError puts no "filePath", so after a failed upload this extra is null.
                intent.putExtra("path", bundle.getString("filePath"));
                intent.putExtra("errorMsg", bundle.getString("errorMsg"));
                intent.putExtra("status", bundle.getString("status"));
                // RESULT_OK is set for failures too, so the caller tells them apart by the
                // "status" extra.
                PhotoActivity.this.setResult(RESULT_OK, intent);
                PhotoActivity.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showphoto);
        this.path = getIntent().getStringExtra("path");
        ImageView image = (ImageView) findViewById(R.id.gl_modify_avatar_image);
        // decodeFile returns null for a file it cannot decode, which leaves the view empty instead
        // of failing.
        image.setImageBitmap(BitmapFactory.decodeFile(this.path));
        findViewById(R.id.gl_modify_avatar_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoActivity.this.finish();
            }
        });
        findViewById(R.id.gl_modify_avatar_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Today's date in the default time zone, sent as the form's fileUploadDate.
                String fileUploadDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                new PhotoUploadTask(PhotoActivity.this, Url.uploadUrl(), new File(PhotoActivity.this.path),
                        PhotoActivity.this.handler, fileUploadDate).execute();
            }
        });
    }
}
