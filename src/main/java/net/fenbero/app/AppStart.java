/*
 * Start-up screen that decides where the app opens. startAct loads the stored AppStatus and sends
 * a first launch to the intro screen and a user with no saved token to login. Otherwise it
 * restores the signed-in user into AppConfig.userInfo, checks for a ban and sends a background
 * init check before opening the main or setup screen. userInit and initCheck fire asynchronous
 * HTTP requests whose callbacks later update the database and the shared map, so the next screen
 * may open before they answer. The ban check must follow userInit because it reads the status
 * userInit stores.
 */
package net.fenbero.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Menu;
import android.widget.Toast;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.HashMap;

import net.fenbero.app.bean.AppStatus;
import net.fenbero.app.bean.UserEntity;
import net.fenbero.app.common.Logger;
import net.fenbero.app.ui.Login;
import net.fenbero.app.ui.Main;
import net.fenbero.app.ui.MeSettingUpgradeConfirm;
import net.fenbero.app.ui.NewChooses;
import net.fenbero.app.ui.UserBanTip;
import net.fenbero.app.ui.Whatsnew;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStart extends Activity {
	private DbUtils ddxyDb;
    private Handler handler;

	/**
	 * Set by isUserBanned; when true, startAct returns without opening another screen or
	 * finishing, leaving the ban screen on top.
	 */
	private Boolean needToStop = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		ddxyDb = AppConfig.getDbUtis(getBaseContext());
        // This reads AppConfig.appStatus before startAct reloads it from the database, so the 1.5
        // second delay depends on the in-memory value; otherwise routing runs at once.
        if(AppConfig.appStatus.isFirstTimeUse()){
            handler = new Handler();
            handler.postDelayed(startAct, 1500);
        }else{
            startAct.run();
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.welcome, menu);
		return true;
	}

	Runnable startAct = new Runnable(){
		@Override
		public void run() {
			appStatusInit();
            UserEntity user = new UserEntity();
            Intent intent = new Intent();
            try {
                // Once the intro is chosen the flag is saved as false, so only the first launch
                // goes there, and that path skips the user lookup.
                if(AppConfig.appStatus.isFirstTimeUse()){
                    intent.setClass(AppStart.this, Whatsnew.class);
                    AppConfig.appStatus.setFirstTimeUse(false);
                    ddxyDb.update(AppConfig.appStatus, "isFirstTimeUse");
                }else{
					// Picks one saved user with a non-empty token, ordered by id descending; a
					// null result or an empty token sends the user to login.
					user = ddxyDb.findFirst(Selector.from(UserEntity.class).where("ddxyToken", "!=", "").orderBy("id", true).limit(1));
					Logger.i("test", "user count: "+ddxyDb.count(UserEntity.class));
					// still login
					if(user == null || user.getDdxyToken().equals("")){
	                    intent.setClass(AppStart.this, Login.class);
	                }else{
	                    userInit(user);
						// initCheck still runs for a banned user, because needToStop is checked
						// only after it.
						isUserBanned();
						initCheck();

						if(needToStop){
							return ;
						}
	                    // Routing uses the locally stored school, department and start year; the
	                    // profile fetch in userInit answers later and does not change this choice.
	                    // Any of the three at zero or below opens the setup screen.
	                    if(user.getSchoolId()>0 && user.getDepartmentId()>0 && user.getStartYear() > 0){
							intent.setClass(AppStart.this, Main.class);
						}else{
							intent.setClass(AppStart.this, NewChooses.class);
						}
	                }
                }

            }catch (DbException e){
                e.printStackTrace();
            }
			startActivity(intent);
			finish();
		}
	};

	/**
	 * Copies the stored user into the shared map under fixed keys; a null avatar is stored as an
	 * empty string.
	 */
	private void userInit(final UserEntity user){
        AppConfig.userInfo.put("userPK", user.getId());
		AppConfig.userInfo.put("userId", user.getUserId());
		AppConfig.userInfo.put("ddxyToken", user.getDdxyToken());
		AppConfig.userInfo.put("account",user.getAccount());
		AppConfig.userInfo.put("name", user.getName());

		AppConfig.userInfo.put("schoolId", user.getSchoolId());
		AppConfig.userInfo.put("departmentId", user.getDepartmentId());
		AppConfig.userInfo.put("schoolName", user.getSchoolName());
		AppConfig.userInfo.put("departmentName", user.getDepartmentName());
		AppConfig.userInfo.put("startYear", user.getStartYear());

		AppConfig.userInfo.put("avatar", (user.getAvatar()!=null)?user.getAvatar():"");
		AppConfig.userInfo.put("signature", user.getSignature());

		AppConfig.userInfo.put("activityAuthStatus", user.getActivityAuthStatus());

		AppConfig.userInfo.put("userStatus",user.getUserStatus());
		Logger.i("test", "init user auth:"+AppConfig.userInfo.get("activityAuthStatus"));
		// When the user id is below 1 the profile is fetched with the token; the department is not
		// part of that fetch.
		if(user.getUserId()<1){
			RequestParams params = new RequestParams();
			params.addBodyParameter("ddxy_token", user.getDdxyToken());
			Logger.i("test","ddxy token : ***");
			HttpUtils httpUtil = new HttpUtils();
			httpUtil.send(HttpRequest.HttpMethod.POST, "https://campus.example/AppApi/user/getSelfInfo",
					params,
					new RequestCallBack<String>(){
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							Logger.i("test", "res :"+responseInfo.result);
							try {
								JSONObject res = new JSONObject(responseInfo.result);
								if(res.getBoolean("status")){
									// The data field is read as a string and parsed again as its
									// own JSON object; only the listed columns are written back,
									// then the same values refresh the map.
									JSONObject userJsonObj = new JSONObject(res.getString("data"));
									user.setUserId(userJsonObj.getInt("user_id"));
									user.setAccount(userJsonObj.getString("account"));

									user.setSchoolId(userJsonObj.getInt("school_id"));
									user.setSchoolName(userJsonObj.getString("school"));

									user.setStartYear(userJsonObj.getInt("start_year"));
									user.setAvatar(userJsonObj.getString("avatar"));
									user.setSignature(userJsonObj.getString("signature"));

									user.setActivityAuthStatus(userJsonObj.getInt("activity_auth_status"));

									ddxyDb.update(user, "userId", "account", "schoolId",
											"schoolName", "startYear", "avatar", "signature",
											"activityAuthStatus");

									AppConfig.userInfo.put("userId", user.getUserId());
									AppConfig.userInfo.put("account",user.getAccount());

									AppConfig.userInfo.put("schoolId", user.getSchoolId());
									AppConfig.userInfo.put("schoolName", user.getSchoolName());
									AppConfig.userInfo.put("startYear", user.getStartYear());

									AppConfig.userInfo.put("avatar", (user.getAvatar()!=null)?user.getAvatar():"");
									AppConfig.userInfo.put("signature", user.getSignature());
									AppConfig.userInfo.put("activityAuthStatus", user.getActivityAuthStatus());
								}
							} catch (JSONException e) {
								// Failures are only logged, leaving the map with the local values
								// set earlier.
								Logger.i("test", "fail to parse json res."+e.getMessage());
							} catch (DbException e){
								Logger.i("test", "fail to update user info.."+e.getMessage());
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							Logger.i("test", "fail to connent to server."+error.getMessage());
						}
					});
		}
	}

    /**
     * Loads the first status row; for an empty table it saves a new one with both new-item flags
     * false and reads it back, so the shared object matches a stored row that later update calls
     * can target.
     */
    private void appStatusInit(){
        try{
            AppStatus tmpAppStatus = ddxyDb.findFirst(Selector.from(AppStatus.class).orderBy("id", true).limit(1));
            if(tmpAppStatus == null){
                tmpAppStatus = new AppStatus();
                tmpAppStatus.setHasNewActivity(false);
                tmpAppStatus.setHasNewCircleComment(false);
                ddxyDb.save(tmpAppStatus);
                tmpAppStatus = ddxyDb.findFirst(tmpAppStatus);
            }
            AppConfig.appStatus = tmpAppStatus;
        } catch (DbException e){
            Logger.i("test", "fail to get appStatus."+e.getMessage());
		}
    }

	public void isUserBanned(){
		// The map value is cast to Integer and unboxed for the comparison, so userInit must have
		// stored a non-null status first.
		needToStop = (Integer)AppConfig.userInfo.get("userStatus") == UserEntity.USER_STATUS_BAN;
		if(needToStop){
			Intent intent = new Intent();
			intent.setClass(this,UserBanTip.class);
			startActivity(intent);
		}
	}

	public void initCheck(){
		// check upgrade every 24 hours
		RequestParams params = new RequestParams();
		// Final so the response callback can see which checks were requested; both start false.
		final HashMap<String, Boolean> checkFlag = new HashMap<String, Boolean>();
		checkFlag.put("needToCheckAAStatus",false);
		checkFlag.put("needToCheckUpgrade",false);
		params.addBodyParameter("ddxy_token", (String)AppConfig.userInfo.get("ddxyToken"));
		Logger.i("test","inin check user token: ***");
		try{
			// The upgrade check runs when more than a day has passed since the last recorded one:
			// 25 hours is 90,000,000 ms, above 86,400,000, so it runs, while 23 hours is skipped.
			if(System.currentTimeMillis() - AppConfig.appStatus.getLastTimeCheckUpgrade() > DateUtils.DAY_IN_MILLIS) {
				PackageManager pm = getPackageManager();
				params.addBodyParameter("ver", pm.getPackageInfo(getPackageName(), 0).versionName);
				params.addBodyParameter("os", "android");
				checkFlag.put("needToCheckUpgrade",true);
			}

			int userActivityAuth = (Integer)AppConfig.userInfo.get("activityAuthStatus");
			// Only a validating, authorized or cancelled activity status is sent for the server to
			// confirm.
			if(userActivityAuth == UserEntity.ACITIVTY_STATUS_VALIDATING
					|| userActivityAuth == UserEntity.ACTIVITY_STATUS_HAS_AUTH
					|| userActivityAuth == UserEntity.ACTIVITY_STATUS_CANCEL) {
				Logger.i("test", "need to check user aa_status..");
				params.addBodyParameter("aa_status", userActivityAuth + "");
				checkFlag.put("needToCheckAAStatus",true);
			}

			HttpUtils httpUtil = new HttpUtils();
			httpUtil.send(HttpRequest.HttpMethod.POST, "https://campus.example/AppApi/account/initCheck", params, new RequestCallBack<String>() {

				@Override
				public void onStart() {
					super.onStart();
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject res = new JSONObject(responseInfo.result);
						Logger.i("test","Init check...: "+responseInfo.result);
						if (res.getBoolean("status")) {
							JSONObject data = new JSONObject(res.getString("data"));
							// An invalid token opens login, but the rest of the response is still
							// processed.
							if(!data.getBoolean("valid_token")){
								Intent intent = new Intent();
								intent.setClass(AppStart.this,Login.class);
								startActivity(intent);
							}

							if(checkFlag.get("needToCheckUpgrade") &&
									!data.getString("package_url").equals("")) {
								Intent intent = new Intent();
								intent.setClass(AppStart.this, MeSettingUpgradeConfirm.class);
								intent.putExtra(MeSettingUpgradeConfirm.INTENT_PACKEGE_URL_KEY, data.getString("package_url"));
								intent.putExtra(MeSettingUpgradeConfirm.INTENT_IS_MODAL, data.getBoolean("is_force"));
								intent.putExtra(MeSettingUpgradeConfirm.INTENT_APP_NEW_FEATURE, data.getString("new_feature"));
								startActivity(intent);
                                // force upgrade, don't update last check upgrade time
								if (!data.getBoolean("is_force")) {
									// The time is recorded only when an optional upgrade is
									// offered; a forced upgrade, or a response with an empty
									// package URL, leaves it unchanged, so the check repeats on
									// the next launch.
									Logger.i("test","update last check upgrade time");
									AppConfig.appStatus.setLastTimeCheckUpgrade(System.currentTimeMillis());
									ddxyDb.update(AppConfig.appStatus, "lastTimeCheckUpgrade");
								}
							}

							// Looked up by the local primary key stored in userInfo, not by the
							// server user id.
							UserEntity user = ddxyDb.findById(UserEntity.class, (Integer)AppConfig.userInfo.get("userPK"));

							if(checkFlag.get("needToCheckAAStatus")){
								Logger.i("test","check aa status...");
								int oldActivityAuth = (Integer)AppConfig.userInfo.get("activityAuthStatus");
								AppConfig.userInfo.put("activityAuthStatus", data.getInt("aa_status"));
								user.setActivityAuthStatus(data.getInt("aa_status"));
								ddxyDb.update(user, "activityAuthStatus");

								// The notice appears only when the status moves from validating to
								// authorized in this response.
								if(oldActivityAuth == UserEntity.ACITIVTY_STATUS_VALIDATING
										&& user.getActivityAuthStatus() == UserEntity.ACTIVITY_STATUS_HAS_AUTH){
									Toast.makeText(AppStart.this, R.string.activity_auth_pass, Toast.LENGTH_LONG).show();
                                    Toast.makeText(AppStart.this, R.string.activity_auth_pass, Toast.LENGTH_LONG).show();
								}
							}
							// The user status is saved only for a valid token, so the next
							// launch's ban check uses the server's value.
							if(data.getBoolean("valid_token")) {
								user.setUserStatus(data.getInt("user_status"));
								ddxyDb.update(user,"userStatus");
								AppConfig.userInfo.put("userStatus",user.getUserStatus());
							}
						}

					} catch (JSONException e) {
						Logger.i("test", "fail to parse res."+e.getMessage());
					} catch (DbException e){
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {

				}
			});
		}catch (PackageManager.NameNotFoundException e){
			// If the version name cannot be read, the request is never sent, so neither check
			// happens.
			e.printStackTrace();
		}
	}

}
