/*
 * Login screen that signs the user in through QQ OAuth, then exchanges the QQ openid and access
 * token for an account session on the app's server. The Tencent SDK reports the OAuth result to an
 * IUiListener; on completion a POST is sent, and its reply is saved as a UserEntity in the local
 * database and copied into the shared AppConfig.userInfo map, which other screens read for values
 * such as the token and user id. A single progress dialog, built in onCreate, is shown at the
 * start and cancelled on QQ cancel or error, on HTTP failure and after the server reply.
 */
package net.fenbero.app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import net.fenbero.app.AppConfig;
import net.fenbero.app.AppManager;
import net.fenbero.app.AppStart;
import net.fenbero.app.R;
import net.fenbero.app.bean.UserEntity;
import net.fenbero.app.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends BaseActivity{
	/**
	 * A new Tencent SDK handle is created on each click of the QQ button.
	 */
	public Tencent mTencent;
	private Dialog operatingDialog;
	private DbUtils ddxyDb;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		ddxyDb = AppConfig.getDbUtis(Login.this);
		// Built once here and reused for every login attempt; tapping outside it does not dismiss
		// it.
		operatingDialog = new Dialog(Login.this, R.style.operating_dialog);
		operatingDialog.setContentView(R.layout.operating_layout);
		operatingDialog.setCanceledOnTouchOutside(false);
	}
	
	public void clickQQOAuth(View v) {
		operatingDialog.show();
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", Login.this);
		IUiListener listener = new IUiListener() {
			@Override
            public void onComplete(Object response) {
				Login.this.operatingDialog.show();
				try {
					// The SDK response is read as JSON carrying openid and access_token; if either
					// is missing, the catch below only logs.
					JSONObject retJson = new JSONObject(response.toString());
					String opendId = retJson.getString("openid");
					String accessToken = retJson.getString("access_token");
					Logger.i("qq_test", "openid: " + retJson.getString("openid"));
					Logger.i("qq_test", "access_token received.");

					RequestParams params = new RequestParams();
					// Both credentials are sent as query parameters of a POST that has no body
					// fields.
					params.addQueryStringParameter("openid", opendId);
					params.addQueryStringParameter("access_token", accessToken);
					Logger.i("test", "https://campus-api.example/AppApi/account/login");
					HttpUtils httpUtils = new HttpUtils();
					httpUtils.send(HttpRequest.HttpMethod.POST, "https://campus-api.example/AppApi/account/login", params,
							new RequestCallBack<String>() {
								@Override
								public void onSuccess(ResponseInfo<String> responseInfo) {
									try {
										JSONObject retJson = new JSONObject(responseInfo.result);
										//update database, save user info.
										if(retJson.getBoolean("status")) {
											Logger.i("test", "login data received.");
											// data holds the user's profile as a JSON string;
											// every key read below must be present or getString or
											// getInt throws JSONException and the login error
											// toast is shown.
											JSONObject data = new JSONObject(retJson.getString("data"));
											UserEntity user = new UserEntity();
											user.setDdxyToken(data.getString("ddxy_token"));
											user.setName(data.getString("name"));
											user.setAccount(data.getString("account"));
											user.setGender(data.getString("gender"));
											user.setAvatar(data.getString("avatar"));
											user.setUserId(data.getInt("user_id"));
											user.setSignature(data.getString("signature"));
											user.setSchoolId(data.getInt("school_id"));
											user.setSchoolName(data.getString("school"));
											user.setDepartmentId(data.getInt("department_id"));
											user.setDepartmentName(data.getString("department"));
											user.setStartYear(data.getInt("start_year"));
											user.setActivityAuthStatus(data.getInt("aa_status"));
											user.setUserStatus(data.getInt("user_status"));
											Logger.i("test", "login aa_status:" + user.getActivityAuthStatus());
											ddxyDb.save(user);
											// After saving, the first stored UserEntity row is
											// read back, and its values fill the in-memory map.
											UserEntity savedUser = ddxyDb.findFirst(UserEntity.class);
											Logger.i("test", "logined user: " + savedUser.getActivityAuthStatus());
											
											//after login, keep the user info in memory.
											AppConfig.userInfo.put("ddxyToken", savedUser.getDdxyToken());
											// userPK is the local database row id, separate from
											// the server's userId stored next to it.
											AppConfig.userInfo.put("userPK", savedUser.getId());
											AppConfig.userInfo.put("name", savedUser.getName());
											AppConfig.userInfo.put("account", savedUser.getAccount());
											AppConfig.userInfo.put("userId", savedUser.getUserId());
											AppConfig.userInfo.put("avatar", savedUser.getAvatar());
											AppConfig.userInfo.put("schoolId", savedUser.getSchoolId());
											AppConfig.userInfo.put("schoolName", savedUser.getSchoolName());
											AppConfig.userInfo.put("departmentId", savedUser.getDepartmentId());
											AppConfig.userInfo.put("departmentName", savedUser.getDepartmentName());
											AppConfig.userInfo.put("gender", savedUser.getGender());
											AppConfig.userInfo.put("signature", savedUser.getSignature());
											AppConfig.userInfo.put("startYear", savedUser.getStartYear());
											AppConfig.userInfo.put("activityAuthStatus", savedUser.getActivityAuthStatus());
											AppConfig.userInfo.put("userStatus", savedUser.getUserStatus());
											
											////go forth to the app start.
											Intent intent = new Intent();
											// AppStart is opened and this screen finished, so back
											// from the next screen does not return to login.
											intent.setClass(Login.this, AppStart.class);
											startActivity(intent);
											Toast.makeText(getApplicationContext(), "登录成功，正在进入...", 
					            					Toast.LENGTH_SHORT).show();
											Login.this.finish();
										}else{
											// On a false status, the server's info text is shown
											// as it is and the user stays on this screen.
											Toast.makeText(getApplicationContext(), retJson.getString("info"), 
					            					Toast.LENGTH_SHORT).show();
										}
										// Reached on both status outcomes; after success it runs
										// once finish has already been requested.
										Login.this.operatingDialog.cancel();
									} catch (JSONException e) {
										Logger.i("test", "login success e.." + e.getMessage());
										Login.this.operatingDialog.cancel();
										Toast.makeText(getApplicationContext(), R.string.qq_auth_login_error, Toast.LENGTH_SHORT).show();
									}  catch (DbException e) {
										// A failed local save counts as a login error: the
										// in-memory map is not filled and the screen stays.
										Logger.i("test", "fail to save new user in local.." + e.getMessage());
										Login.this.operatingDialog.cancel();
										Toast.makeText(getApplicationContext(), R.string.qq_auth_login_error, Toast.LENGTH_SHORT).show();
									}
								}
								
								@Override
								public void onFailure(HttpException error, String msg) {
									Login.this.operatingDialog.cancel();
									Logger.i("test", "login failure....");
									Toast.makeText(getApplicationContext(), R.string.app_http_exc_tip, 
			            					Toast.LENGTH_SHORT).show();
								}
							});
				} catch (JSONException e) {
					Logger.i("test", "no response object.");
				}
			}
			
			@Override
			public void onCancel() {
				// Cancelling the QQ screen only dismisses the dialog, with no message.
				Login.this.operatingDialog.cancel();
			}
			
			@Override
			public void onError(UiError arg0) {
				Login.this.operatingDialog.cancel();
				Toast.makeText(Login.this.getApplicationContext(), R.string.qq_auth_login_error, Toast.LENGTH_SHORT).show();
			}
		};
		// Starts QQ login with scope all; the outcome arrives at the listener above.
		mTencent.login(Login.this, "all", listener);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling finishes this screen, the app-wide exit in AppManager
		// runs, so back from login leaves the app.
		AppManager.getInstance().exitApp(this);
	}
}
