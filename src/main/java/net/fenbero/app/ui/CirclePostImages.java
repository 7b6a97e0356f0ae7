/*
 * Composes and uploads a circle post made of text plus the image files chosen in
 * CircleMethodDialog. The first path is previewed and can be replaced by a new gallery pick.
 * Posting sends the text, the session token and every file in one multipart POST. On a true server
 * status, it saves a matching CircleEntity with the returned remote id into the local database.
 * The image at index zero is deleted when the screen is destroyed, unless the post succeeded or
 * the destruction is a configuration change.
 */
package net.fenbero.app.ui;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.bean.CircleEntity;
import net.fenbero.app.common.ImageHelper;
import net.fenbero.app.common.Logger;
import net.fenbero.app.common.StringsHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class CirclePostImages extends BaseActivity 
{
	@ViewInject(R.id.circle_words_edittext)
	EditText editText;

	@ViewInject(R.id.circle_post_img)
	ImageView circleImage;

	private static final int PHOTO_ALBUM = 2; // 从相册中选择
	public static final int RESULT_RECHOOSE_IMAGE_FLAG = 1;
	
	BitmapUtils bitmapUtils;
	/**
	 * Paths of local image files; the list must hold at least one entry, because the preview, the
	 * re-choose and the cleanup all use index zero.
	 */
	private List<String> imageUris = new ArrayList<String>();
	
	DbUtils ddxyDb = AppConfig.getDbUtis(this);
	CircleEntity circle = new CircleEntity();
	/**
	 * Set only after the post is saved locally; onDestroy checks it to keep the uploaded file.
	 */
	private Boolean successPost = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_post_images);

		imageUris = (List<String>)getIntent().getSerializableExtra(CircleMethodDialog.IMAGES_PATH_KEY);
		ViewUtils.inject(this);
		
        bitmapUtils = new BitmapUtils(this);
		// Only the first image is previewed; any further paths are uploaded but not shown.
		bitmapUtils.display(circleImage, imageUris.get(0));
	}

	public void clickBackward(View v) 
	{
		finish();
	}

	public void clickPost(final View v) throws DbException 
	{
		final String content = editText.getText().toString().trim();
		
		if ( ! content.equals(""))
		{
			// Stays disabled until a failure path re-enables it, so a second tap cannot send the
			// post twice.
			v.setClickable(false);
			
			RequestParams params = new RequestParams();
			// The text travels as a query string parameter, while the token and the image files go
			// in the request body.
			params.addQueryStringParameter("content", content);
			params.addBodyParameter("ddxy_token", AppConfig.userInfo.get("ddxyToken").toString());
			for (int i = 0; i < imageUris.size(); ++ i)
			{
				File image = new File(imageUris.get(i));
				// Files are sent as image0, image1 and so on, in list order.
				params.addBodyParameter("image" + i, image);
			}
			
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST,
					"https://circle-app.example/AppApi/circle/postWithImage",
					params, new RequestCallBack<String>(){
						private Dialog operatingDialog = new Dialog(CirclePostImages.this, R.style.operating_dialog);

						@Override
						public void onStart() {
							super.onStart();
							operatingDialog.setContentView(R.layout.operating_layout);
							operatingDialog.setCanceledOnTouchOutside(false);
							operatingDialog.show();
						}	
						
						@Override
						public void onFailure(HttpException httpExc, String info) {
							operatingDialog.cancel();
							
							v.setClickable(true);
							Logger.i("test", "post fail" + httpExc.getMessage());
							Toast.makeText(getApplicationContext(), R.string.app_http_exc_tip, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> response) {
							try {
								JSONObject resJson = new JSONObject(response.result);
								Boolean status = resJson.getBoolean("status");
								if (status)
								{
									circle.setUserId((Integer)AppConfig.userInfo.get("userId"));
									circle.setSchoolId((Integer)AppConfig.userInfo.get("schoolId"));
									circle.setUserAvatar(AppConfig.userInfo.get("avatar").toString());
									circle.setContent(content);
									circle.setTime(System.currentTimeMillis());
									circle.setIsSend(true);
									circle.setUserName(AppConfig.userInfo.get("name").toString());
									
									// Joins the paths with commas and drops the trailing one: for
									// ["a.jpg", "b.jpg"] the loop builds "a.jpg,b.jpg," and the
									// substring keeps "a.jpg,b.jpg". The stored values are the
									// local file paths.
									String images = "";
									for (String image : imageUris)
									{
										images += image + ",";
									}
									images = images.substring(0, images.length() - 1);
									circle.setImageUrls(images);
									
									// The server wraps the new post's id as a JSON string inside
									// data, so it is parsed a second time to read circle_id.
									JSONObject data = new JSONObject(resJson.getString("data"));
									circle.setRemoteCircleId(data.getInt("circle_id"));
									
									ddxyDb.save(circle);
	
									successPost = true;
									finish();
								}
								else
								{
									v.setClickable(true);
									Toast.makeText(getApplicationContext(), R.string.fail_to_submit_circle, Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								Logger.i("test", "parse json fail: " + e.getMessage());
								v.setClickable(true);
								Toast.makeText(getApplicationContext(), R.string.fail_to_submit_circle, Toast.LENGTH_SHORT).show();
	
							} catch (DbException e) {
								// A database failure is only logged: the button stays disabled and
								// the screen stays open, though the dialog below still closes.
								Logger.i("test", "fail:" + e.getMessage());
							}
						
							operatingDialog.cancel();
						}
			});
		}
		else
		{
			Toast.makeText(this, R.string.empty_circle_word, Toast.LENGTH_SHORT).show();
		}
	}

	public void clickViewImage(View v)
	{
		Intent intent = new Intent();
		intent.setClass(this, MultiImgsPager.class);

		Bundle imagePathsBundle = new Bundle();
		// The viewer receives a one-element array holding only the previewed image.
		String []clickImageUrl = new String[]{imageUris.get(0)};
		imagePathsBundle.putSerializable(MultiImgsPager.IMAGE_INTENT_KEY, clickImageUrl);
		intent.putExtras(imagePathsBundle);

		startActivity(intent);
	}
	
	public void clickReChoose(View v)
	{
		Intent intent = new Intent();
		// 利用系统调用选择图片
		// 设置图片的类型为image
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, PHOTO_ALBUM);
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (resultCode == RESULT_OK) // 设置图片成功
		{
			if (requestCode == PHOTO_ALBUM) 
			{/* 选择从相册选择图片 */
				ContentResolver resolver = getContentResolver();
				/* 获得图片的uri */
				Uri originalUri = data.getData();
				try {
					/* 将图片内容解析成Bitmap */
					Bitmap photo = MediaStore.Images.Media.getBitmap(resolver,
							originalUri);

					if (photo != null) 
					{
						// The new pick is scaled into its own file, and the preview switches to it
						// before the old file is deleted and index zero is replaced.
						String imagePath = StringsHelper.generateCirclePath();						
						ImageHelper.zoomBitmapToNewFile(photo, AppConfig.MID_IMAGE_SIZE, AppConfig.MID_IMAGE_SIZE, imagePath);
						photo.recycle();
						
						// 1. load new image to the display layout
						String oldImagePath = imageUris.get(0);					
						bitmapUtils.display(circleImage, imagePath);
						
						// 2. delete old image file
						File oldImage = new File(oldImagePath);
						oldImage.delete();
						
						// 3. set new image uri to instance variable
						imageUris.set(0, imagePath);
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Keeping the file on a configuration change preserves the draft image for the recreated
		// activity, which reads the same path list again.
		if ( ! successPost && ! isChangingConfigurations())
		{
			String imagePath = imageUris.get(0);
			File file= new File(imagePath); 
			file.delete();
		}
	}
}
