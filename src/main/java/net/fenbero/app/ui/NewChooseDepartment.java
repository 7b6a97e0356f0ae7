/*
 * Lets the user pick a department of the school already stored in AppConfig.userInfo. Each
 * onResume fetches that school's departments from the server, shows a modal dialog while waiting,
 * and refills the shared list of name and departmentId maps that backs the SimpleAdapter. Tapping
 * a row first writes the choice into the local UserEntity record and then posts it to the server.
 * Only a success status updates userInfo, after which the screen opens NewChooseStartYear if no
 * start year is set, or otherwise just closes.
 */
package net.fenbero.app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.bean.UserEntity;
import net.fenbero.app.common.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewChooseDepartment extends BaseActivity {
	
	private ListView newChooseAcademyListView;
    /**
     * Rows shown by the adapter, each a map with "name" for display and "departmentId" for saving;
     * onResume replaces its contents on every fetch.
     */
    private List<Map<String, Object>> list;
    private SimpleAdapter adapter;
    private DbUtils ddxyDb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_choose_department);
		newChooseAcademyListView = (ListView) findViewById(R.id.new_choose_department_listview);
		list = new ArrayList<Map<String, Object>>();
		ddxyDb = AppConfig.getDbUtis(this);
		// The adapter holds this same list object, so the list must be changed in place and
		// followed by notifyDataSetChanged, never reassigned.
		adapter = new SimpleAdapter(this, list, R.layout.new_choose_item,
            	new String[] { "name" }, new int[] { R.id.new_choose_item });
		newChooseAcademyListView.setAdapter(adapter);
		newChooseAcademyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the same list the adapter displays, so the id and name come
				// from the tapped row.
				final Integer departmentId = 
						(Integer) NewChooseDepartment.this.list.get(position).get("departmentId");
				final String departmentName = NewChooseDepartment.this.list.get(position).get("name").toString();
				// The local record is changed before the server answers, and a DbException is only
				// logged, so the request is still sent when the local save fails.
				try {
					UserEntity user = ddxyDb.findById(UserEntity.class, AppConfig.userInfo.get("userPK"));
					user.setDepartmentId(departmentId);
					user.setDepartmentName(departmentName);
					ddxyDb.update(user, "departmentId", "departmentName");
				} catch (DbException e) {
					Logger.i("test", "fail to save department : " + e.getMessage());
				}
				RequestParams params = new RequestParams();
				// Requires a ddxyToken entry in userInfo, since toString is called on it.
				params.addBodyParameter("ddxy_token", AppConfig.userInfo.get("ddxyToken").toString());
				params.addBodyParameter("department_id", departmentId + "");
				HttpUtils httpUtils = new HttpUtils();
				httpUtils.send(HttpRequest.HttpMethod.POST, "https://campus-api.example/AppApi/user/editDepartment", 
						params, new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException httpExc, String arg1) {
								Toast.makeText(getApplicationContext(), R.string.app_http_exc_tip, Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onSuccess(ResponseInfo<String> response) {
								Logger.i("test", response.result);
								JSONObject res;
								try {
									res = new JSONObject(response.result);
									// A false status leaves userInfo unchanged even though the
									// local database already holds the new department.
									if (res.getBoolean("status")) {
										AppConfig.userInfo.put("departmentId", departmentId);
										AppConfig.userInfo.put("departmentName", departmentName);
										Integer startYear = (Integer) AppConfig.userInfo.get("startYear");
										// ask for the start year next if it has not been set yet
										if (startYear == null || startYear <= 0) {
											Intent intent = new Intent();
											intent.setClass(NewChooseDepartment.this, NewChooseStartYear.class);
											startActivity(intent);
											finish();
										} else {
											finish();
										}
									} else {
										Toast.makeText(getApplicationContext(), R.string.fail_to_save_department, Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									Logger.i("test", "fail to parse response result: " + e.getMessage());
									Toast.makeText(getApplicationContext(), R.string.fail_to_save_department, Toast.LENGTH_SHORT).show();
								}
								
							}
							
				});
			}
			
		});
	}
	
	/**
	 * Runs on every return to this screen, so the list is fetched again each time; with no school
	 * chosen the screen closes, and the return keeps the request from being sent.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Integer schoolId = (Integer) AppConfig.userInfo.get("schoolId");
		if (schoolId == null || schoolId <= 0) {
			Toast.makeText(this, R.string.no_selected_school_tip, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("ddxy_token", AppConfig.userInfo.get("ddxyToken").toString());
		params.addBodyParameter("school_id", schoolId + "");
		
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, "https://campus-api.example/AppApi/school/getDepartment", 
				params, new RequestCallBack<String>(){
			// One dialog is made per request: it is shown in onStart and cancelled on both failure
			// and success.
			private Dialog operatingDialog = new Dialog(NewChooseDepartment.this, 
            		R.style.operating_dialog);

			@Override
			public void onStart() {
				super.onStart();
				operatingDialog.setContentView(R.layout.operating_layout);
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
				JSONObject res;
				try {
					res = new JSONObject(response.result);
					if (res.getBoolean("status")) {
						// Cleared first so that repeated resumes replace the rows rather than
						// append duplicates.
						list.clear();
						// The data field is read as a string and parsed again, so it must hold a
						// JSON array or that array's text.
						JSONArray data = new JSONArray(res.getString("data"));
						for (int i = 0; i < data.length(); ++i) {
							JSONObject jDep = data.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("name", jDep.getString("name"));
							map.put("departmentId", jDep.getInt("id"));
							list.add(map);
						}
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(getApplicationContext(), R.string.fail_to_get_department, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Logger.i("test", "fail to parse json result : " + e.getMessage());
					// A parse error can strike after the clear with only some rows added, so the
					// view is refreshed to match whatever the list now holds.
					adapter.notifyDataSetChanged();
					Toast.makeText(getApplicationContext(), R.string.fail_to_get_department, Toast.LENGTH_SHORT).show();
				}
				// Reached after both the success and the error branch, so the dialog always closes
				// once a response arrives.
				operatingDialog.cancel();
			}
			
		});
	}

	public void clickBackward(View v) {
		finish();
	}
}
