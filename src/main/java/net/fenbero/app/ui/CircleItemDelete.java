/*
 * Confirms and performs deletion of a circle post received from CircleItemDetailMore under its
 * intent key. A post with a positive remote id is first deleted on the server by an asynchronous
 * POST. Its local database row is removed only when the server's JSON reports a true status. A
 * post with no remote id is removed from the local database straight away, and each outcome shows
 * a toast.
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
import net.fenbero.app.bean.CircleEntity;
import net.fenbero.app.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleItemDelete extends BaseActivity 
{
	private CircleEntity circleItem;
	/**
	 * Database handle used for the local delete in both branches, including inside the HTTP
	 * callback.
	 */
	private DbUtils ddxyDb;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_item_delete);
		
		circleItem = (CircleEntity) getIntent().getSerializableExtra(CircleItemDetailMore.INTENT_CIRCLE_ITEM_KEY);
		ddxyDb = AppConfig.getDbUtis(this);
	}
	
	public void clickBackward(View v)
	{
		finish();
	}
	
	public void clickCancel(View v)
	{
		finish();
	}
	
	public void clickOk(View v)
	{		
		Logger.i("test", this.circleItem.getContent());
		
		// The remote id alone decides whether the server is contacted; zero or negative means the
		// post exists only on the device.
		if(this.circleItem.getRemoteCircleId() > 0) // delete circle, in server and local
		{
			RequestParams params = new RequestParams();
			params.addBodyParameter("circle_id", "" + circleItem.getRemoteCircleId());
			// Session token read from the shared user info map, so a logged-in user is required
			// here.
			params.addBodyParameter("ddxy_token", AppConfig.userInfo.get("ddxyToken").toString());
			
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, 
					"https://circle-app.example/AppApi/circle/delete", 
					params, new RequestCallBack<String>(){

						@Override
						public void onFailure(HttpException httpExc, String arg1) 
						{
							Toast.makeText(getApplicationContext(), R.string.delete_fail_tip, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> response){

							Logger.i("test", response.result);
							try {
								JSONObject resultJson = new JSONObject(response.result);
								boolean ok = resultJson.getBoolean("status");
								if(ok)
								{
									// Deleting locally only after a true server status means a
									// post the server refuses to delete keeps its local row.
									ddxyDb.delete(circleItem);
									Toast.makeText(getApplicationContext(), R.string.delete_success_tip, Toast.LENGTH_SHORT).show();
								}
								else
								{
									Logger.i("test", "server delete circle fail..");
									Toast.makeText(getApplicationContext(), R.string.delete_fail_tip, Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								Logger.i("test", "fail to parse result json." + e.getMessage());
								Toast.makeText(getApplicationContext(), R.string.delete_fail_tip, Toast.LENGTH_SHORT).show();
							} catch (DbException e) {
								Logger.i("test", "fail to delete local circle." + e.getMessage());
								Toast.makeText(getApplicationContext(), R.string.delete_fail_tip, Toast.LENGTH_SHORT).show();
							}
							
							// Runs after every parse or database outcome, so the screen closes on
							// success and on handled failures alike; a network failure leaves it
							// open with the fail toast.
							finish();
						}						
			});
		}
		else{ // only have local
			try {
				ddxyDb.delete(circleItem);
				Toast.makeText(getApplicationContext(), R.string.delete_success_tip, Toast.LENGTH_SHORT).show();
			} catch (DbException e) {
				Logger.i("test", "fail to delete local circle." + e.getMessage());
				Toast.makeText(getApplicationContext(), R.string.delete_fail_tip, Toast.LENGTH_SHORT).show();
			}
			finish();
		}
	}
}
