/*
 * Displays the card image chosen for activity authentication and uploads it to the server.
 * onCreate resolves one image path from the launching intent and shows it. clickSubmitApply posts
 * that file with the user's token and blocks the screen with a dialog until the reply arrives. On
 * a true status it marks the stored user as validating in both the local database and
 * AppConfig.userInfo, then opens the third step. clickReChoose sends the user back to the photo
 * picker.
 */
package net.fenbero.app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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
import java.util.List;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.bean.UserEntity;
import net.fenbero.app.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperienceActivityAuthApplyStep2 extends BaseActivity {
	DbUtils ddxyDb;

	@ViewInject(R.id.step2_valid_card_img)
	private ImageView cardImage;

	private List<String> imageUris;
	private String selectedImagePath;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		/* get intent data & fill in view */
		imageUris = (List<String>) getIntent().getSerializableExtra(PhotoAlbumActivity.IMAGES_PATH_KEY);

		// A path list, when present, wins over the single-path extra; only its first entry is
		// used, so a list must hold at least one path.
		if(imageUris != null){
			selectedImagePath = imageUris.get(0);
		}else{
			selectedImagePath = getIntent().getStringExtra(ExperienceActivityAuthApplyPreStep2.AUTH_IMAGE_PATH_KEY);
		}

		// The layout must be set before ViewUtils.inject, which looks up cardImage in it.
		setContentView(R.layout.experience_activity_auth_apply_step2);

		/* bind view */
		ViewUtils.inject(this);

		BitmapUtils bitmapUtils = new BitmapUtils(this);
		bitmapUtils.display(cardImage,selectedImagePath);

		ddxyDb = AppConfig.getDbUtis(this);
	}

	public void clickBackward(View view){
		finish();
	}

	public void clickSubmitApply(View view){
		RequestParams params = new RequestParams();
		params.addBodyParameter("activity_card",new File(selectedImagePath));
		// Requires a token under ddxyToken in AppConfig.userInfo; a missing entry fails here
		// before any request is sent.
		params.addBodyParameter("ddxy_token",AppConfig.userInfo.get("ddxyToken").toString());

		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, "https://campus-app.example/AppApi/activity/postAuthCard", params,new RequestCallBack<String>() {
			// A new dialog is made for each submit; it is shown in onStart and cancelled in both
			// result callbacks.
			private Dialog operatingDialog = new Dialog(ExperienceActivityAuthApplyStep2.this, R.style.operating_dialog);

			@Override
			public void onStart() {
				super.onStart();
				operatingDialog.setContentView(R.layout.operating_layout);
				operatingDialog.setCanceledOnTouchOutside(false);
				operatingDialog.show();
			}

			@Override
			public void onFailure(HttpException e, String arg1) {
				Logger.i("test","activity auth http fail");
				operatingDialog.cancel();
				Toast.makeText(ExperienceActivityAuthApplyStep2.this, R.string.app_http_exc_tip, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// Cancelled before parsing so the dialog closes even when the reply is not
					// valid JSON.
					operatingDialog.cancel();

					JSONObject resJson = new JSONObject(responseInfo.result);

					Logger.i("test","activity auth submit: " + responseInfo.result);

					Boolean status = resJson.getBoolean("status");

					if(status){
						// The user row is found by the key stored under userPK, and only its
						// activityAuthStatus column is written back.
						UserEntity user = ddxyDb.findById(UserEntity.class,AppConfig.userInfo.get("userPK"));
						user.setActivityAuthStatus(UserEntity.ACITIVTY_STATUS_VALIDATING);
						ddxyDb.update(user, "activityAuthStatus");
						// The in-memory map is updated as well, so readers of userInfo see the
						// validating status without reloading the row.
						AppConfig.userInfo.put("activityAuthStatus",UserEntity.ACITIVTY_STATUS_VALIDATING);
						Logger.i("test", AppConfig.userInfo.get("activityAuthStatus").toString());

						Intent intent = new Intent();
						intent.setClass(ExperienceActivityAuthApplyStep2.this, ExperienceActivityAuthApplyStep3.class);
						startActivity(intent);

						finish();
					}else{
						// On a false status the server's info text is shown and the page stays
						// open for another try.
						Toast toast = Toast.makeText(getApplicationContext(), resJson.getString("info"), Toast.LENGTH_SHORT);
						toast.show();
					}
				} catch (DbException e) {
					// Database and JSON errors are only logged; the dialog is already closed and
					// the page stays open.
					Logger.i("test", "submit activityAuthCard exception."+e.getMessage());
				} catch (JSONException e){
					Logger.i("test","acti - json decode exc" + e.getMessage());
				}
			}
		});
	}

	public void clickReChoose(View view){
		Intent intent = new Intent();
		intent.setClass(this, PhotoAlbums.class);
		intent.putExtra(PhotoAlbums.INTENT_FROM_TYPE_KEY, PhotoAlbums.TYPE_FROM_ACTIVITY_AUTH);
		startActivity(intent);

		finish();
	}
}
