/*
 * Shows the signed-in user's profile, loaded from the local database by userPK, and lets each
 * field be edited through a separate editor activity. Most editors are started for a result with a
 * request code. onActivityResult uses that code to pick a server endpoint and body field, then
 * posts the change while a modal dialog is shown. When the server reports success, the same code
 * decides which field is written to the UserEntity, its database column, the on-screen view and
 * AppConfig.userInfo, in that order.
 */
package net.fenbero.app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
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

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.bean.UserEntity;
import net.fenbero.app.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MeProfile extends BaseActivity {
	/**
	 * Each code links an editor launch to one branch of both switches in onActivityResult.
	 */
	public static final int REQUEST_CODE_AVATAR = 1;
	public static final int REQUEST_CODE_NAME = 2;
	public static final int REQUEST_CODE_ACCOUNT = 3;
	public static final int REQUEST_CODE_SIGNATURE = 4;
	public static final int REQUEST_CODE_GENDER = 5;
	public static final int REQUEST_CODE_SCHOOL = 6;
	public static final int REQUEST_CODE_ACADEMY = 7;
	public static final int REQUEST_CODE_START_YEAR = 8;
	
	@ViewInject(R.id.profile_avatar)
	private ImageView profileAvatar;

	@ViewInject(R.id.profile_account)
	private TextView profileAccount;
	@ViewInject(R.id.profile_name)
	private TextView profileName;
	@ViewInject(R.id.profile_signature)
	private TextView profileSignature;
	@ViewInject(R.id.profile_gender)
	private TextView profileGender;
	@ViewInject(R.id.profile_school)
	private TextView profileSchool;
	@ViewInject(R.id.profile_academy)
	private TextView profileAcademy;
	@ViewInject(R.id.profile_start_year)
	private TextView profileStartYear;

	private UserEntity user;
	private BitmapUtils bitmapUtils;
	
	private DbUtils ddxyDb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_profile);
		ViewUtils.inject(this);
		
		ddxyDb = AppConfig.getDbUtis(this);
		
		// configure the bitmap utils
		bitmapUtils = new BitmapUtils(this);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.empty_avatar);
		// The cache is cleared on every creation so that the avatar is fetched again rather than
		// shown stale.
		bitmapUtils.clearCache();
		
		try {
			// If no row matches, or the lookup throws, user stays null and the views keep their
			// layout text; the click handlers that read user rely on this lookup having succeeded.
			user = ddxyDb.findById(UserEntity.class, (Integer) AppConfig.userInfo.get("userPK"));
		} catch (DbException e) {
			e.printStackTrace();
		}
		
		if (user != null) {
			if (user.getAccount() == null) {
				profileAccount.setText(R.string.me_profile_no_account_tip);
			} else {
				profileAccount.setText(user.getAccount());
			}
			
			profileName.setText(user.getName());
			
			if (user.getSignature() == null || user.getSignature().equals("")) {
				profileSignature.setText(R.string.me_profile_signature_tip);
			} else {
				profileSignature.setText(user.getSignature());
			}
			
			profileGender.setText(user.getGender());
			// Concatenation with "" turns the value into text; a null name becomes the text
			// "null", and 2012 becomes "2012".
			profileSchool.setText("" + user.getSchoolName());
			profileAcademy.setText("" + user.getDepartmentName());
			profileStartYear.setText("" + user.getStartYear());	
		
			if (user.getAvatar() != null) {
				// The entry for this URI is dropped first, so a file replaced at the same path is
				// shown fresh.
				bitmapUtils.clearCache(user.getAvatar());
				bitmapUtils.display(profileAvatar, user.getAvatar());
				Logger.i("test", "cur avatar: " + user.getAvatar());
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Logger.i("test", "is user == null : " + (user == null));
	}

	public void clickBackward(View v) {
		finish();
	}

	public void clickProfileAvatar(View v) {
		Intent intent = new Intent();
		intent.setClass(this, MeProfileAvatar.class);

		startActivityForResult(intent, REQUEST_CODE_AVATAR);
	}

	public void clickDDxyAccount(View v) {
		// Logs whether the account is present and empty.
		Logger.i("test", "current ddxy account: "
				+ (AppConfig.userInfo.get("account") != null
						&& AppConfig.userInfo.get("account").toString().equals("")));

		// With no account key in userInfo, tapping does nothing.
		if (AppConfig.userInfo.get("account") == null) {
			return;
		}

		// An account can be set only once: any value other than an empty string or the text "null"
		// counts as already set and blocks editing.
		if (!AppConfig.userInfo.get("account").toString().equals("")
				&& !AppConfig.userInfo.get("account").toString().equals("null")) {
			Toast.makeText(getApplicationContext(), R.string.unable_to_change_ddxy_accout_tip, Toast.LENGTH_SHORT)
					.show();
		} else {
			Intent intent = new Intent();
			intent.setClass(this, MeProfileDDxyAccount.class);
			intent.putExtra("account", user.getAccount());

			startActivityForResult(intent, REQUEST_CODE_ACCOUNT);
		}
	}

	public void clickProfileName(View v) {
		Intent intent = new Intent();
		intent.setClass(this, MeProfileName.class);
		intent.putExtra("name", user.getName());

		startActivityForResult(intent, REQUEST_CODE_NAME);
	}

	public void clickProfileSignature(View v) {
		Intent intent = new Intent();
		intent.setClass(this, MeProfileSignature.class);
		intent.putExtra("signature", user.getSignature());
		
		startActivityForResult(intent, REQUEST_CODE_SIGNATURE);
	}

	public void clickProfileGender(View v) {
		Intent intent = new Intent();
		intent.setClass(this, MeProfileGender.class);
		intent.putExtra("gender", user.getGender());
		
		startActivityForResult(intent, REQUEST_CODE_GENDER);
	}

	public void clickProfileSchool(View v) {
		Intent intent = new Intent();
		intent.setClass(this, NewChooseSchool.class);

		startActivity(intent);
	}

	public void clickProfileAcademy(View v) {
		Intent intent = new Intent();
		intent.setClass(this, NewChooseDepartment.class);

		startActivity(intent);
	}

	public void clickProfileStartYear(View v) {
		Intent intent = new Intent();
		intent.setClass(this, MeProfileStartYear.class);
		intent.putExtra("start_year", user.getStartYear());
		
		startActivityForResult(intent, REQUEST_CODE_START_YEAR);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		// A cancelled editor sends no request.
		if (resultCode != RESULT_OK) {
			Logger.i("test", "fail onActivityResult...");
			
			return;
		} else {
			Logger.i("test", "select avatar photo ok...");
		}
		
		HttpUtils httpUtils = new HttpUtils();

		String postUrl = "";
		RequestParams params = new RequestParams();
		// Every request carries the token, so ddxyToken must be present in userInfo before any
		// edit.
		params.addBodyParameter("ddxy_token", AppConfig.userInfo.get("ddxyToken").toString());
		
		switch (requestCode) {
		case REQUEST_CODE_AVATAR:
			// Only the avatar branch checks for a missing result intent.
			if (data == null) {
				Logger.i("test", "Get  null  new avatar...");
				
				return;
			}
			
			postUrl = "https://app-server.example/AppApi/user/editAvatar";
			Logger.i("test", "new avatar :" + data.getStringExtra("avatar"));
			
			// The avatar is sent as a file body part, read from the local path that the editor
			// returned.
			params.addBodyParameter("avatar", new File(data.getStringExtra("avatar")));
			break;
			
		case REQUEST_CODE_NAME:
			postUrl = "https://app-server.example/AppApi/user/editName";
			params.addBodyParameter("name", data.getStringExtra("name"));
			break;
			
		case REQUEST_CODE_ACCOUNT:
			postUrl = "https://app-server.example/AppApi/user/editDDxyAccount";
			params.addBodyParameter("account", data.getStringExtra("account"));
			break;
			
		case REQUEST_CODE_SIGNATURE:
			postUrl = "https://app-server.example/AppApi/user/editSignature";
			params.addBodyParameter("signature", data.getStringExtra("signature"));
			break;
			
		case REQUEST_CODE_GENDER:
			postUrl = "https://app-server.example/AppApi/user/editGender";
			// A gender equal to the literal shown is sent as "1", and any other value is sent as
			// "0".
			String genderCode = data.getStringExtra("gender").equals("男") ? "1" : "0";
			params.addBodyParameter("gender", genderCode);
			break;
			
		case REQUEST_CODE_SCHOOL:
			postUrl = "https://app-server.example/AppApi/user/editSchool";
			// The school and department branches send the ids already held in user, not values
			// from the result intent.
			params.addBodyParameter("school_id", "" + user.getSchoolId());
			break;
			
		case REQUEST_CODE_ACADEMY:
			postUrl = "https://app-server.example/AppApi/user/editDepartment";
			params.addBodyParameter("department_id", "" + user.getDepartmentId());
			break;
		
		case REQUEST_CODE_START_YEAR: 
			postUrl = "https://app-server.example/AppApi/user/editStartYear";
			params.addBodyParameter("start_year", "" + data.getIntExtra("start_year", 0));
			break;
		}

		httpUtils.send(HttpRequest.HttpMethod.POST, postUrl, params,
				new RequestCallBack<String>() {
					
					// A new dialog is made for each request; it is shown in onStart and cancelled
					// on failure or at the end of onSuccess.
					private Dialog operatingDialog = new Dialog(MeProfile.this, R.style.operating_dialog);
					
					@Override
					public void onStart() {
						super.onStart();
						operatingDialog.setContentView(R.layout.operating_layout);
						// Stops the dialog from being dismissed by an outside touch while the
						// request is running.
						operatingDialog.setCanceledOnTouchOutside(false);
						operatingDialog.show();
					}
					
					@Override
					public void onFailure(HttpException exc, String arg1) {
						operatingDialog.cancel();
						Toast.makeText(getApplicationContext(), R.string.app_http_exc_tip, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> res) {
						Logger.i("test", res.result);
						
						try {
							JSONObject response = new JSONObject(res.result);

							Boolean status = response.getBoolean("status");

							if (status) {
								// There are no branches for school or academy here, so a
								// successful response for those codes only closes the dialog.
								switch (requestCode) {
								case REQUEST_CODE_AVATAR: 
									String avatar = data.getStringExtra("avatar");
									
									user.setAvatar(avatar);
									// Only the named column is written, so the other stored fields
									// of the row are left as they are.
									ddxyDb.update(user, "avatar");
									// The memory and disk caches for the new URI are both cleared
									// so that display loads the uploaded image and not an older
									// copy at the same path.
									bitmapUtils.clearCache(avatar);
									bitmapUtils.clearDiskCache(avatar);
									bitmapUtils.clearMemoryCache(avatar);
									
									bitmapUtils.display(profileAvatar, avatar);

									AppConfig.userInfo.put("avatar", avatar);
									
									// The temporary local avatar file is deleted only after the
									// server has accepted the upload.
									if (data.getStringExtra("localTmpAvatar") != null) {
										File deletedTprAvatar = new File(data.getStringExtra("localTmpAvatar"));
										deletedTprAvatar.delete();
									}
									break;
								case REQUEST_CODE_NAME:
									user.setName(data.getStringExtra("name"));
									ddxyDb.update(user, "name");
									profileName.setText(data.getStringExtra("name"));
									
									AppConfig.userInfo.put("name", user.getName());
									break;
								case REQUEST_CODE_ACCOUNT: 
									user.setAccount(data.getStringExtra("account"));
									ddxyDb.update(user, "account");
									profileAccount.setText(data.getStringExtra("account"));
									
									AppConfig.userInfo.put("account", user.getAccount());
									break;
								case REQUEST_CODE_SIGNATURE: 
									user.setSignature(data.getStringExtra("signature"));
									ddxyDb.update(user, "signature");
									profileSignature.setText(data.getStringExtra("signature"));
									
									AppConfig.userInfo.put("signature", user.getSignature());
									break;
								case REQUEST_CODE_GENDER: 
									user.setGender(data.getStringExtra("gender"));
									ddxyDb.update(user, "gender");
									profileGender.setText(data.getStringExtra("gender"));
									
									AppConfig.userInfo.put("gender", user.getGender());
									break;
								case REQUEST_CODE_START_YEAR: 
									user.setStartYear(data.getIntExtra("start_year", 0));
									ddxyDb.update(user, "startYear");
									profileStartYear.setText("" + data.getIntExtra("start_year", 0));
									
									AppConfig.userInfo.put("startYear", user.getStartYear());
									break;
								}
							} else {
								// A false status shows the avatar failure message whatever field
								// was being edited.
								Toast.makeText(getApplicationContext(), R.string.fail_to_update_avatar, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Logger.i("test", "fail to parse json response result."
									+ e.getMessage());
							Toast.makeText(getApplicationContext(), R.string.fail_to_update_avatar, Toast.LENGTH_SHORT).show();
						} catch (DbException e) {
							e.printStackTrace();
						}

						// This is reached after both caught exceptions as well as after success,
						// so the dialog always closes once a response is handled.
						operatingDialog.cancel();
					}
				});

		// This runs right after the asynchronous send has been queued, before any callback fires.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
