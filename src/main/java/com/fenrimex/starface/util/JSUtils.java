/*
 * Shows a two-button dialog that starts either the system image picker or the camera through
 * startActivityForResult on the hosting activity, so results arrive in that activity's
 * onActivityResult under WebActivity.FLAG_CHOOSE_IMG or FLAG_CHOOSE_PHONE. The context passed in
 * must be an Activity, or the casts throw ClassCastException when a button is tapped. The camera
 * path writes its output file into WebActivity.FILE_PIC_SCREENSHOT and records the file's name in
 * localTempImageFileName.
 */
package com.fenrimex.starface.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import com.fenrimex.starface.WebActivity;

import java.io.File;
import java.util.Date;

public class JSUtils {
	public Context context;
	public Handler handler;
	/**
	 * Name of the most recent camera output file, set on each camera tap and empty until then.
	 */
	private String localTempImageFileName="";
	public JSUtils(Context c,Handler handler){
		this.context=c;
		this.handler=handler;
	}

	public void ShowPickDialog(String pictureName) {
		new AlertDialog.Builder(context)
				.setTitle("照片采集")
				.setNegativeButton("相册",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent intent = new Intent();  
                                intent.setAction(Intent.ACTION_PICK);
                                intent.setType("image/*"); 
                                ((Activity)context).startActivityForResult(intent, WebActivity.FLAG_CHOOSE_IMG);
							}
						}
				)
				.setPositiveButton("拍照",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {//调用android的拍照功能
								dialog.cancel();
								String status = Environment.getExternalStorageState();
		                        // When external storage is not mounted the tap does nothing, and
		                        // no camera is started.
		                        if(status.equals(Environment.MEDIA_MOUNTED)){   //判断是否有SD卡
		                              try {
		                            	  localTempImageFileName = "";
		                                  // A millisecond timestamp keeps each capture name
		                                  // distinct per tap, e.g. a getTime() of 1234 gives
		                                  // "1234.png".
		                                  localTempImageFileName = String.valueOf((new Date()).getTime()) + ".png";
		                                  File filePath = WebActivity.FILE_PIC_SCREENSHOT;
		                                  //目录不存在了时
		                                  if(!filePath.exists()) {
		                                      filePath.mkdirs();
		                                  }
		                                  Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		                                  File file = new File(filePath,localTempImageFileName);
		                                  Uri imageUri = Uri.fromFile(file);
		                                  intent.putExtra("orientation", 0);
		                                  intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		                                  ((Activity)context).startActivityForResult(intent, WebActivity.FLAG_CHOOSE_PHONE);
		                              } catch(ActivityNotFoundException e) {
		                                   return;
		                              }
		                        }
							}
						}
				).show();
	}


}
