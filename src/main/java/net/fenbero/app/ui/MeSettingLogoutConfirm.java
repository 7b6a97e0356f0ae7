/*
 * Logout confirmation. On OK it fires an asynchronous logout request with the current token,
 * deletes all stored UserEntity rows, clears AppConfig.userInfo, opens Login and calls
 * AppManager's exitApp. Cancel just closes.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import net.fenbero.app.AppConfig;
import net.fenbero.app.AppManager;
import net.fenbero.app.R;
import net.fenbero.app.bean.UserEntity;
import net.fenbero.app.common.Logger;

public class MeSettingLogoutConfirm extends BaseActivity {

	private DbUtils ddxyDb;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_setting_logout_confirm);
		
		ddxyDb = AppConfig.getDbUtis(this);
	}
	
	public void clickCancel(View view) {
		this.finish();
	}
	
	public void clickOk(View view) {
		try {
			// Must run before userInfo is cleared because it reads the token from it. The request
			// is only queued, so clickOk never waits for the server.
			removeRemoteDDxyToken();
			
			// If this delete throws DbException, the remaining steps are skipped and userInfo
			// stays set; only a log line records it.
			ddxyDb.deleteAll(UserEntity.class);
			AppConfig.userInfo = null;
			
			this.finish();
			///退出应用
			Intent loginIntent = new Intent();
			loginIntent.setClass(this, Login.class);
			startActivity(loginIntent);
			
			AppManager.getInstance().exitApp(this);
			
		} catch (DbException e) {
			Logger.i("test", "fail to logout.");
		}
	}
	
	private void removeRemoteDDxyToken() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("ddxy_token", (String) AppConfig.userInfo.get("ddxyToken"));
		
		HttpUtils httpUtils = new HttpUtils();
		// The callbacks only log the reply, so the outcome of the server call has no local effect.
		httpUtils.send(HttpRequest.HttpMethod.POST, "https://ddxy.example/AppApi/account/logout", params, new RequestCallBack<String>() {

			@Override
			public void onStart () {
				super.onStart();
			}
			
			@Override
			public void onFailure(HttpException httpExc, String arg1) {
				
			}

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				Logger.i("test", "logout: " + response.result);
			}
		});
	}
}
