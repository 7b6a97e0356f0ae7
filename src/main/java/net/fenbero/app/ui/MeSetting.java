/*
 * Settings screen. Navigation buttons open the feedback, what's-new, about and logout-confirm
 * screens. clickUpgrade posts the installed version name and, when the reply's status is true,
 * opens the upgrade prompt with the package URL, force flag and feature text. clickClearLocalData
 * removes circle and activity rows older than a cutoff, along with their local image files.
 * onResume sends the user to Login whenever no token is held.
 */
package net.fenbero.app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.bean.ActivityEntity;
import net.fenbero.app.bean.CircleEntity;
import net.fenbero.app.common.DateHelper;
import net.fenbero.app.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MeSetting extends BaseActivity {

	/**
	 * Database handle opened in onCreate and used only by clickClearLocalData.
	 */
	private DbUtils ddxyDb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_setting);
		
		ddxyDb = AppConfig.getDbUtis(this);
	}
	
	public void clickBackward(View view) {
		this.finish();
	}

	public void clickFeedBack(View view) {
		Intent intent = new Intent();
		intent.setClass(this, MeSettingFeedback.class);
		startActivity(intent);
	}
	
	public void clickUpgrade(View view) {
		PackageManager pm = this.getPackageManager();
		try {
			// The installed version name becomes the "ver" parameter; if this lookup fails, no
			// request is sent.
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			Logger.i("test", "version name: "+ pi.versionName);
			
			RequestParams params = new RequestParams();
			params.addBodyParameter("ddxy_token", (String) AppConfig.userInfo.get("ddxyToken"));
			params.addBodyParameter("ver", pi.versionName);
			params.addBodyParameter("os", "android");
			
			Logger.i("test", "https://ddxy.example/AppApi/setting/checkForUpgrade");
			
			HttpUtils httpUtils = new HttpUtils();
			// The request is asynchronous, so the callbacks below run after clickUpgrade has
			// returned.
			httpUtils.send(HttpRequest.HttpMethod.POST, "https://ddxy.example/AppApi/setting/checkForUpgrade", params, new RequestCallBack<String>() {
				
				// Each request gets its own progress dialog, shown in onStart and cancelled on
				// failure or at the end of onSuccess.
				private Dialog operatingDialog = new Dialog(MeSetting.this, R.style.operating_dialog);  
				
				@Override
				public void onStart () {
					super.onStart();
					operatingDialog.setContentView(R.layout.operating_layout);
					// Touches outside the dialog don't dismiss it while the request is pending.
					operatingDialog.setCanceledOnTouchOutside(false);
					operatingDialog.show();
				}

				@Override
				public void onFailure(HttpException httpExc, String arg1) {
					operatingDialog.cancel();
					Toast.makeText(getApplicationContext(), R.string.app_http_exc_tip, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(ResponseInfo<String> response) {
					Logger.i("test", response.result);
					try {
						JSONObject res = new JSONObject(response.result);
						// A true status means a newer version exists; "data" is a JSON string,
						// parsed again, holding package_url, is_force and new_feature. A false
						// status means the installed version is current.
						if (res.getBoolean("status")) {
							JSONObject data =new JSONObject(res.getString("data"));
							
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(), MeSettingUpgradeConfirm.class);
							intent.putExtra(MeSettingUpgradeConfirm.INTENT_PACKEGE_URL_KEY, data.getString("package_url"));
							intent.putExtra(MeSettingUpgradeConfirm.INTENT_IS_MODAL, data.getBoolean("is_force"));
							intent.putExtra(MeSettingUpgradeConfirm.INTENT_APP_NEW_FEATURE, data.getString("new_feature"));
							MeSetting.this.startActivity(intent);
							
						} else {
							Toast.makeText(getApplicationContext(), R.string.newest_version_tip, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Logger.i("test", "fail to parse res."+ e.getMessage());
						Toast.makeText(getApplicationContext(), R.string.app_http_exc_tip, Toast.LENGTH_SHORT).show();
					}
					// Runs after both status branches and after the parse-error branch, so the
					// dialog closes in every onSuccess outcome.
					operatingDialog.cancel();
				}
			});
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Logger.i("test", "fail to get versino num." + e.getMessage());
		}
	}
	
	public void clickVersionNewFeature(View view) {
		Intent intent = new Intent();
		intent.setClass(this, Whatsnew.class);
		startActivity(intent);
	}

	public void clickAboutDDxy(View view) {
		Intent intent = new Intent();
		intent.setClass(this, MeSettingAboutDDxy.class);
		startActivity(intent);
	}
	
	public void clickLogout(View view) {
		Intent intent = new Intent();
		intent.setClass(this, MeSettingLogoutConfirm.class);
		startActivity(intent);
	}
	
    @Override
	protected void onResume() {
		super.onResume();
		
		// Checked on every resume, so coming back here after logout clears userInfo redirects to
		// Login; this screen stays in the stack beneath it.
		if (AppConfig.userInfo == null || AppConfig.userInfo.get("ddxyToken") == null) {
			Intent loginIntent = new Intent();
			loginIntent.setClass(this, Login.class);
			startActivity(loginIntent);
		}
	}

    public void clickClearLocalData(View view) {
    	Date now = new Date();
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTime(now);
    	
    	// The cutoff is four days before now, keeping the current time of day. Calendar normalizes
    	// out-of-range days, so on the 2nd of a month DATE becomes -2 and rolls back into the
    	// previous month.
    	calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 4);
    	
    	Logger.i("test", "7 days ago: " + calendar.getTimeInMillis());
    	
    	String time = DateHelper.timeToHumanityStr(calendar.getTimeInMillis());
    	
    	Logger.i("test", "7 days ago: " + time);
    	
    	try {
			// Selects rows strictly older than the cutoff (time < cutoff millis); the same
			// condition is reused for the delete, so removed files and removed rows match.
			List<CircleEntity> circleList = ddxyDb.findAll(CircleEntity.class, WhereBuilder.b("time", "<", calendar.getTimeInMillis()));
			if (circleList != null) {
				Iterator<CircleEntity> circleListIt = circleList.iterator();
				while (circleListIt.hasNext()) {
					CircleEntity tmpCircle = circleListIt.next();
					
					// Circles without image paths skip file removal but are still deleted by the
					// bulk delete below.
					if (tmpCircle.getImageUrls() == null) {
						continue;
					}
					
					Logger.i("test", "delete :" + tmpCircle.getContent());
					
					// Paths are stored comma-separated, so "a.jpg,b.jpg" yields two paths. Only
					// paths naming an existing regular file are deleted; directories and missing
					// paths are ignored.
					String[] imagePaths = tmpCircle.getImageUrls().split(",");
					if (imagePaths.length > 0) {
						for (int i=0; i<imagePaths.length; i++) {
							File image = new File(imagePaths[i]);
							if (image.isFile()) {
								image.delete();
							}
						}
					} 
				}
				// The bulk delete runs after the file loop, and only when findAll returned a list.
				ddxyDb.delete(CircleEntity.class, WhereBuilder.b("time", "<", calendar.getTimeInMillis()));
			}
			
			List<ActivityEntity> activityList = ddxyDb.findAll(ActivityEntity.class, WhereBuilder.b("time", "<", calendar.getTimeInMillis()));
			if (activityList != null) {
				Iterator<ActivityEntity> activitiesIt = activityList.iterator();
				while (activitiesIt.hasNext()) {
					ActivityEntity tmpActivity = activitiesIt.next();
					if (tmpActivity.getImageUri() == null || tmpActivity.getImageUri().contains("http://")) {
						continue;
					}
					
					File image = new File(tmpActivity.getImageUri());
					if (image.isFile()) {
						image.delete();
					}
				}
				ddxyDb.delete(ActivityEntity.class, WhereBuilder.b("time", "<", calendar.getTimeInMillis()));
			}
			
			// Shown only when both cleanups finish without a DbException; a DbException is logged
			// and no toast appears.
			Toast.makeText(this, R.string.clear_local_data_ok, Toast.LENGTH_SHORT).show();
			
		} catch (DbException e) {
			Logger.i("test", "fail to op db." + e.getMessage());
		}
    	
    }
}
