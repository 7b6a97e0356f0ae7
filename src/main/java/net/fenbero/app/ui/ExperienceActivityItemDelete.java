/*
 * Confirms and performs deletion of one activity passed in through the intent. clickOk sends a
 * remote delete request only when the activity has a positive remote id. Without waiting for the
 * reply, it then deletes the local database row and reports that outcome in a toast. The page
 * closes itself only when the server confirms the remote delete.
 */
package net.fenbero.app.ui;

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

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.bean.ActivityEntity;
import net.fenbero.app.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperienceActivityItemDelete extends BaseActivity {
	/**
	 * Activity to delete, read from the intent under ExperienceActivityItemDetail's key; clickOk
	 * assumes it is present.
	 */
	private ActivityEntity activity;
	private DbUtils ddxyDb;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.experience_activity_item_delete);

		activity = (ActivityEntity)getIntent().getSerializableExtra(ExperienceActivityItemDetail.ACTIVITY_ITEM_DETAIL_INTENT_KEY);
		ddxyDb = AppConfig.getDbUtis(this);
	}

	public void clickBackward(View view){
		finish();
	}

	public void clickCancel(View view){
		finish();
	}

	public void clickOk(View view){
		Logger.i("test","activity name :"+ activity.getName() + "  | remoteActivityId : " + activity.getRemoteActivityId());
		// A remote id of zero or less skips the network call, so only the local row is removed and
		// the page stays open.
		if(activity.getRemoteActivityId() > 0){
			RequestParams params = new RequestParams();
			params.addBodyParameter("activity_id","" + activity.getRemoteActivityId());
			params.addBodyParameter("ddxy_token",AppConfig.userInfo.get("ddxyToken").toString());
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, "https://campus-app.example/AppApi/activity/delete",params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException httpExc, String s) {
					Toast.makeText(getApplicationContext(),R.string.app_http_exc_tip,Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(ResponseInfo<String> response) {
					Logger.i("test",response.result);
					try{
						JSONObject json = new JSONObject(response.result);

						Boolean status = json.getBoolean("status");
						if(status){
							finish();
						}else{
							Toast.makeText(getApplicationContext(),R.string.delete_fail_tip,Toast.LENGTH_SHORT).show();
						}
					}catch (JSONException jex){
						Logger.i("test","fail to parse the res :" + jex.getMessage());
					}
				}
			});
		}

		// Runs right after the request is queued, so the local row is gone and this toast shows
		// even if the server later rejects the delete.
		try{
			ddxyDb.delete(activity);
			Toast.makeText(getApplicationContext(),R.string.delete_success_tip,Toast.LENGTH_SHORT).show();
		}catch(DbException dex){
			Logger.i("test","fail to delete local activity :" + dex.getMessage());
			Toast.makeText(getApplicationContext(), R.string.delete_fail_tip, Toast.LENGTH_SHORT).show();
		}
	}
}
