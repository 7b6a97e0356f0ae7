/*
 * Lets the user pick a school, either from a fixed built-in list or from server search results for
 * a typed keyword. The shared list backs the adapter: initSchoolData appends the built-in rows,
 * and the text watcher either restores them or replaces them with search results. Tapping a row
 * posts the school to the server. On success, if the school differs from the one in userInfo, both
 * userInfo and the local UserEntity get the new school, with the department reset to 0 and an
 * empty name. In every success case the screen then opens NewChooseDepartment and closes.
 */
package net.fenbero.app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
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

public class NewChooseSchool extends BaseActivity {
	
	private ListView newChooseSchoolListView;
	private EditText searchEdit;
    private List<Map<String, Object>> list;
    private SimpleAdapter adapter;
    private DbUtils ddxyDb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_choose_school);
		newChooseSchoolListView = (ListView) findViewById(R.id.new_choose_school_listview);
		list = new ArrayList<Map<String, Object>>();
		ddxyDb = AppConfig.getDbUtis(this);
		searchEdit = (EditText) findViewById(R.id.search_school);
		// Filled before the adapter is created, so the first draw already shows the built-in rows.
		initSchoolData();
		adapter = new SimpleAdapter(this, list, R.layout.new_choose_item,
            	new String[] { "name" }, new int[] { R.id.new_choose_item });
		newChooseSchoolListView.setAdapter(adapter);
		newChooseSchoolListView.setOnItemClickListener(itemClickListener);
		searchEdit.addTextChangedListener(textWatcher);
	}
	
	/**
	 * Appends 13 fixed rows without clearing, so callers that reload must clear the list first;
	 * the "name" and "schoolId" keys must match what the adapter and the click handler read.
	 */
	private void initSchoolData() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", "中山大学");
		map.put("schoolId", 1472);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("name", "广东外语外贸大学");
		map.put("schoolId", 1478);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("name", "华南理工大学");
		map.put("schoolId", 1471);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("name", "华南师范大学");
		map.put("schoolId", 1474);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("name", "暨南大学");
		map.put("schoolId", 1473);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("name", "广东工业大学");
		map.put("schoolId", 1475);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("name", "广东药学院");
		map.put("schoolId", 1484);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("name", "广州中医药大学");
		map.put("schoolId", 1479);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("name", "广州大学");
		map.put("schoolId", 1477);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("name", "广州美术学院");
		map.put("schoolId", 1489);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("name", "星海音乐学院");
		map.put("schoolId", 1490);
		list.add(map);
		
		map = new HashMap<String, Object>();
		map.put("name", "清华大学");
		map.put("schoolId", 1);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("name", "北京大学");
		map.put("schoolId", 2);
		list.add(map);
	}
	
	/**
	 * A field initializer that reads the list through NewChooseSchool.this only when clicked, so
	 * it is fine that the list is assigned later in onCreate.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The id and name are read from the row at click time and captured as finals for the
			// callback, which runs after the list may have changed.
			final Integer schoolId = 
					(Integer) NewChooseSchool.this.list.get(position).get("schoolId");
			final String schoolName = NewChooseSchool.this.list.get(position).get("name").toString();
			RequestParams params = new RequestParams();
			params.addBodyParameter("ddxy_token", AppConfig.userInfo.get("ddxyToken").toString());
			params.addBodyParameter("school_id", schoolId + "");
			Logger.i("test", "school id : " + schoolId);
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, "https://campus-api.example/AppApi/user/editSchool", 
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
								if (res.getBoolean("status")) {
									// check changes...
									if (!schoolId.equals(AppConfig.userInfo.get("schoolId"))) {
										AppConfig.userInfo.put("schoolId", schoolId);
										AppConfig.userInfo.put("schoolName", schoolName);
										AppConfig.userInfo.put("departmentId", 0);
										AppConfig.userInfo.put("departmentName", "");
										// The database is written after userInfo, so a DbException
										// leaves userInfo changed but the local record not; the
										// catch shows a toast and the screen does not move on.
										UserEntity user = ddxyDb.findById(UserEntity.class, AppConfig.userInfo.get("userPK"));
										user.setSchoolId(schoolId);
										user.setSchoolName(schoolName);
										user.setDepartmentId(0);
										user.setDepartmentName("");
										ddxyDb.update(user, "schoolId", "schoolName", "departmentId", "departmentName");
									}
									// Reached whether or not the school changed, so picking the
									// same school again still leads to the department choice.
									Intent intent = new Intent();
									intent.setClass(NewChooseSchool.this, NewChooseDepartment.class);
									startActivity(intent);
									finish();
								} else {
									Toast.makeText(getApplicationContext(), R.string.fail_to_save_school, Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								// A parse error is only logged: no toast appears and the screen
								// stays open.
								Logger.i("test", "fail to parse response result: " + e.getMessage());
							} catch (DbException e) {
								e.printStackTrace();
								Toast.makeText(getApplicationContext(), R.string.fail_to_save_school, Toast.LENGTH_SHORT).show();
							}
							
						}
					});
		}
	};
	
	/**
	 * Swaps the list between the built-in rows and live search results as the search text changes.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence keyword, int start, int before,
				int count) {
			// Text of 0 or 1 characters restores the built-in rows with no request; from 2
			// characters on, each change sends its own search, and whichever response arrives last
			// decides the rows, since each one clears the list.
			if (keyword.length() < 2) {
				list.clear();
				initSchoolData();
				adapter.notifyDataSetChanged();
			} else {
				Logger.i("test", "keyword: " + keyword);
				RequestParams params = new RequestParams();
				params.addBodyParameter("ddxy_token", AppConfig.userInfo.get("ddxyToken").toString());
				params.addBodyParameter("keyword", keyword.toString());
				HttpUtils httpUtils = new HttpUtils();
				httpUtils.send(HttpRequest.HttpMethod.POST, "https://campus-api.example/AppApi/school/searchSchool", 
						params, new RequestCallBack<String>() {

							// Each search gets its own dialog, shown in onStart and cancelled on
							// every outcome.
							private Dialog operatingDialog = new Dialog(NewChooseSchool.this, 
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
							    		// Search results replace the current rows entirely,
							    		// built-in ones included.
							    		list.clear();
							    		JSONArray data = new JSONArray(res.getString("data"));
							    		for (int i = 0; i < data.length(); ++i) {
							    			JSONObject jSchool = data.getJSONObject(i);
							    			Map<String, Object> map = new HashMap<String, Object>();
							    			map.put("name", jSchool.getString("name"));
							    			map.put("schoolId", jSchool.getInt("id"));
							    			list.add(map);
							    		}
							    		adapter.notifyDataSetChanged();
							    	} else {
							    		// A false status keeps whatever rows were shown before and
							    		// only shows a toast.
							    		Toast.makeText(getApplicationContext(), R.string.no_school_match, Toast.LENGTH_SHORT).show();
							    	}
								} catch (JSONException e) {
									Logger.i("test", "fail to parse school json." + e.getMessage());
									// Refreshes because a parse error may come after the clear,
									// leaving the list empty or partly filled.
									adapter.notifyDataSetChanged();
								}
								operatingDialog.cancel();
							}
							
						});
			}
		}

		// Both remaining TextWatcher methods are required by the interface and do nothing here.
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void afterTextChanged(Editable arg0) {
		}
	};

	public void clickBackward(View v) {
		finish();
	}
}
