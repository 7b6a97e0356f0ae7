/*
 * Popup screen that gets an image for the second step of the activity authorisation application,
 * either from the camera or from the photo albums. takePhotoClick creates a folder named by the
 * current date, names the file by the current milliseconds, asks the camera to write there and
 * remembers that path in takePhotoPath. When the camera returns OK, onActivityResult scales that
 * file and opens ExperienceActivityAuthApplyStep2 with the path under AUTH_IMAGE_PATH_KEY. The
 * album button closes this screen and opens PhotoAlbums marked as coming from activity
 * authorisation; the album result is only logged here. A touch that no child view consumes closes
 * the popup.
 */
package net.fenbero.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.common.ImageHelper;
import net.fenbero.app.common.Logger;

/**
 * 用于在第二步获取图片
 */
public class ExperienceActivityAuthApplyPreStep2 extends BaseActivity {
	/**
	 * Extra key under which the next step receives the image path.
	 */
	public static final String AUTH_IMAGE_PATH_KEY = "net.fenbero.app.ui.authActivityImagePath";
	private static final int NONE = 0;
	private static final int PHOTO_GRAPH = 1;// 拍照 
	private static final int PHOTO_ALBUM = 2; // 相册 
	private static final int PHOTO_RESOULT = 3;// 结果 
	private static final String IMAGE_UNSPECIFIED = "image/*"; 

	private LinearLayout layout;
	/**
	 * Set in takePhotoClick and read back in onActivityResult; it stays empty until a photo is
	 * requested.
	 */
	private String takePhotoPath = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.experience_activity_auth_apply_pre_step2);
		layout = (LinearLayout) findViewById(R.id.circle_popup);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches not consumed by the buttons close the popup.
		finish();
		return true;
	}

	/**
	 * 拍照按钮的事件处理
	 */
	public void takePhotoClick(View v) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = formatter.format(new Date());
		// Folder is APP_IMAGE_ACTIVITY_ROOT followed by the date in yyyy-MM-dd form; mkdirs also
		// creates missing parent folders.
		String imagePathDir = AppConfig.APP_IMAGE_ACTIVITY_ROOT + dateString;
		File dir = new File(imagePathDir);
		if (!dir.exists()) {
			dir.mkdirs();
		} 

		String phothName = Calendar.getInstance()
				.getTimeInMillis() + ".jpg";
		takePhotoPath = dir.getAbsolutePath() + "/" + phothName;
		// The same file as takePhotoPath, passed as EXTRA_OUTPUT so the camera writes the full
		// image there.
		Uri photoUri = Uri.fromFile(new File(dir.getAbsolutePath(), phothName)); 
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(intent, PHOTO_GRAPH);
		this.setResult(Activity.RESULT_OK);
	}
	
	/**
	 * 从相册获取图片
	 */
	public void fromAlbumClick(View v) {
		this.setResult(Activity.RESULT_OK);
		this.finish();
		
		Intent intent = new Intent();
		intent.setClass(this, PhotoAlbums.class);
		intent.putExtra(PhotoAlbums.INTENT_FROM_TYPE_KEY,
				PhotoAlbums.TYPE_FROM_ACTIVITY_AUTH);
		this.startActivityForResult(intent, PHOTO_ALBUM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// finish() does not stop the rest of this method; the next step is still started.
		this.finish();
		if (resultCode==Activity.RESULT_OK && requestCode == PHOTO_GRAPH) { // 拍照情况
			// 先对拍照的文件进行缩放
			ImageHelper.scalePicture(takePhotoPath, AppConfig.MID_IMAGE_SIZE, AppConfig.MID_IMAGE_SIZE);
			Intent intent = new Intent();
			intent.setClass(this, ExperienceActivityAuthApplyStep2.class);
			intent.putExtra(AUTH_IMAGE_PATH_KEY, takePhotoPath);
			startActivity(intent);
		} else if (resultCode==Activity.RESULT_OK && requestCode == PHOTO_ALBUM) { // 从相册获取
			Logger.i("test", "select from album.");
		}
	}
}
