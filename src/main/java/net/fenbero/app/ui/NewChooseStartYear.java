/*
 * Lets the user pick the year they started, from a list of the current year back through the 19
 * years before it. getData fills the shared list that backs the adapter. Tapping a row saves the
 * year to the local UserEntity and then posts it to the server. On success the year is stored in
 * userInfo and the screen closes; a DbException skips the request entirely.
 */
package net.fenbero.app.ui;

import android.os.Bundle;
import android.text.format.Time;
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

import org.json.JSONException;
import org.json.JSONObject;

public class NewChooseStartYear extends BaseActivity {

	private ListView newChooseStartYearListView;
    private List<Map<String, Object>> list;
    private DbUtils ddxyDb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_choose_start_year);
		newChooseStartYearListView = (ListView) findViewById(R.id.new_choose_start_year_listview);
		// Must be created before getData, which appends into this list and returns the same object
		// for the adapter.
		list = new ArrayList<Map<String, Object>>();
		ddxyDb = AppConfig.getDbUtis(this);
		SimpleAdapter adapter = new SimpleAdapter(this, getData(), R.layout.new_choose_item,
            	new String[] { "start_year" }, new int[] { R.id.new_choose_item });
		newChooseStartYearListView.setAdapter(adapter);
		newChooseStartYearListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The year was stored as an autoboxed int in getData, so the cast to Integer
				// holds.
				final Integer startYear = 
						(Integer) NewChooseStartYear.this.list.get(position).get("start_year");
				try {
					UserEntity user = ddxyDb.findById(UserEntity.class, AppConfig.userInfo.get("userPK"));
					user.setStartYear(startYear);
					ddxyDb.update(user, "startYear");
					// The request is built inside the same try as the local update, so a failed
					// database write means the server is never told.
					RequestParams params = new RequestParams();
					params.addBodyParameter("ddxy_token", AppConfig.userInfo.get("ddxyToken").toString());
					params.addBodyParameter("start_year", startYear + "");
					Logger.i("test", "start year : " + startYear);
					HttpUtils httpUtils = new HttpUtils();
					httpUtils.send(HttpRequest.HttpMethod.POST, "https://campus-api.example/AppApi/user/editStartYear", 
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
											// userInfo changes only on success, and that is where
											// NewChooseDepartment reads startYear to decide
											// whether to ask for it.
											AppConfig.userInfo.put("startYear", startYear);
											finish();
										} else {
											Toast.makeText(getApplicationContext(), R.string.fail_to_save_start_year, Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										// A parse error is only logged, and the screen stays open
										// with no toast.
										Logger.i("test", "fail to parse response result: " + e.getMessage());
									}
									
								}
								
					});
				} catch (DbException e) {
					Logger.i("test", "fail to save user start year." + e.getMessage());
				}
			}
			
		});
	}
	
	private List<Map<String, Object>> getData() {
		// The year is taken in the GMT+8 zone, so near New Year it may differ from the device's
		// local year.
		Time time = new Time("GMT+8");
		time.setToNow();
		int year = time.year;
		// offer the current year and the 19 years before it
		for (int i = year; i > year - 20; --i) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("start_year", i);
			list.add(map);
		}
		return list;
	}
	
	public void clickBackward(View v) {
		finish();
	}
}
