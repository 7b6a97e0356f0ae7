/*
 * Popup that chooses how to start a new circle post: text only, a new camera photo, or a photo
 * from the gallery. Both photo routes launch a system activity for a result and shrink the image
 * into a freshly generated file path. They then open CirclePostImages with a list of paths under
 * IMAGES_PATH_KEY. The popup itself finishes as soon as any result arrives.
 */
package net.fenbero.app.ui;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.common.ImageHelper;
import net.fenbero.app.common.StringsHelper;

@SuppressLint("SimpleDateFormat")
public class CircleMethodDialog extends BaseActivity {
	/**
	 * Extra key under which CirclePostImages reads the serialized list of image file paths.
	 */
	public static final String IMAGES_PATH_KEY = "IMAGES_PATH_KEY";	

	private static final String IMAGE_UNSPECIFIED = "image/*";
	private static final int NONE = 0;
	private static final int PHOTO_GRAPH = 1;
	private static final int PHOTO_ALBUM = 2;
	private static final int PHOTO_RESOULT = 3;
	/**
	 * Target file for the camera; it must still be known in onActivityResult, so it is kept in the
	 * saved instance state.
	 */
	private String takePhotoPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_popup_method);
		if (savedInstanceState != null) {
			// Restores the camera target if the activity was recreated while the camera app was in
			// front.
			takePhotoPath = savedInstanceState.getString("takePhotoPath");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("takePhotoPath", takePhotoPath);
	}

	/**
	 * Collects camera shots; each successful capture is appended here before the list is passed
	 * on.
	 */
	private List<String> imagePaths = new ArrayList<String>();

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	public void clickWriteWords(View v) {
		Intent intent = new Intent();
		intent.setClass(this, CirclePostWords.class);
		startActivity(intent);
		finish();
	}

	public void takePhotoClick(View v) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 　调用android自带的照相机
		takePhotoPath = StringsHelper.generateCirclePath();

		// The camera writes the full image to this file instead of returning it in the result
		// intent, which is why the path is remembered.
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(takePhotoPath)));
		startActivityForResult(intent, PHOTO_GRAPH);
	}

	public void fromAlbumClick(View v) {
		Intent intent = new Intent();
		// 利用系统调用选择图片
		// 设置图片的类型为image
		intent.setType(IMAGE_UNSPECIFIED);
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, PHOTO_ALBUM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Closes the popup first, so a cancelled pick also dismisses it, and on success the post
		// screen opened below takes its place.
		finish(); // 关闭图片选择对话框
		if (resultCode == RESULT_OK) // 设置图片成功
		{
			if (requestCode == PHOTO_GRAPH) {/* 针对于拍照处理的 */
				// 将照片缩放到500*500以内
				ImageHelper.scalePicture(takePhotoPath, AppConfig.MID_IMAGE_SIZE, AppConfig.MID_IMAGE_SIZE);
				imagePaths.add(takePhotoPath);

				Intent intent = new Intent();
				intent.setClass(this, CirclePostImages.class);

				Bundle imagePathsBudle = new Bundle();
				imagePathsBudle.putSerializable(IMAGES_PATH_KEY, (Serializable) imagePaths);
				intent.putExtras(imagePathsBudle);

				startActivity(intent);

			} else if (requestCode == PHOTO_ALBUM) {/* 选择从相册选择图片 */
				ContentResolver resolver = getContentResolver();
				/* 获得图片的uri */
				Uri originalUri = data.getData();
				try {
					/* 将图片内容解析成Bitmap */
					Bitmap photo = MediaStore.Images.Media.getBitmap(resolver,
							originalUri);

					if (photo != null) {
						// 将图片压缩成500*500或者更小的
						String imagePath = StringsHelper.generateCirclePath();
						// Writes a scaled copy to a new file, leaving the gallery original
						// untouched; the decoded bitmap is then recycled to free its memory.
						ImageHelper.zoomBitmapToNewFile(photo, AppConfig.MID_IMAGE_SIZE, AppConfig.MID_IMAGE_SIZE, imagePath);
						photo.recycle();
					
						Intent intent = new Intent();
						intent.setClass(this, CirclePostImages.class);
						List<String> selectedImagePaths = new ArrayList<String>();
						selectedImagePaths.add(imagePath);

						Bundle imagePathsBudle = new Bundle();
						imagePathsBudle.putSerializable(IMAGES_PATH_KEY,
								(Serializable) selectedImagePaths);
						intent.putExtras(imagePathsBudle);

						startActivity(intent);
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// A decode or file error shows the submit-failure tip, and no post screen
					// opens.
					Toast.makeText(getApplicationContext(), R.string.fail_to_submit_circle, Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.fail_to_submit_circle, Toast.LENGTH_SHORT).show();
				}
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
