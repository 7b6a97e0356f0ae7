/*
 * Shows a list of circle posts for the user whose id arrives in the intent, or for the signed-in
 * user when the id matches theirs. For the signed-in user it first reads the local database and
 * calls the server only if nothing is stored there. A server reply is parsed into CircleEntity
 * rows, saved unless a row with the same remoteCircleId already exists, and then the list is
 * reloaded from the database. The circles list is shared with the adapter, so it is changed in
 * place and followed by notifyDataSetChanged.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.adapter.ListViewMePageAdapter;
import net.fenbero.app.bean.CircleEntity;
import net.fenbero.app.common.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MePage extends BaseActivity {
	
	private ListViewMePageAdapter adapter;
	/**
	 * Owned by this activity but handed to the adapter, so it must be cleared and refilled rather
	 * than replaced.
	 */
	private List<CircleEntity> circles;
	private DbUtils ddxyDb;
	private ListView mePageListView;
	
	private ImageButton moreBtn;
	private ImageView emptyHomePage;
	private TextView mePageTitle;
	
	/**
	 * Defaults to 0 when the intent carries no user id extra.
	 */
	private Integer userId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ddxyDb = AppConfig.getDbUtis(this);
		setContentView(R.layout.me_page);
		
		emptyHomePage = (ImageView) findViewById(R.id.empty_home_page);
		
		userId = getIntent().getIntExtra(MeFriendDetail.INTENT_USER_ID, 0);
		
		circles = new ArrayList<CircleEntity>();
		mePageListView = (ListView) findViewById(R.id.me_page_listview);
		
		mePageTitle = (TextView) findViewById(R.id.me_page_title);
		moreBtn = (ImageButton) findViewById(R.id.me_page_more_btn);
		
		adapter = new ListViewMePageAdapter(this, circles);
		mePageListView.setAdapter(adapter);
		
		// The more button appears only on the signed-in user's own page; otherwise it keeps its
		// layout visibility.
		if (userId.equals((Integer) AppConfig.userInfo.get("userId"))) {
			moreBtn.setVisibility(View.VISIBLE);
		}
		
		getHomePageData();
	}
	
	public void clickMore(View v) {
		Intent intent = new Intent();
		intent.setClass(this, MePageMore.class);
		startActivity(intent);
	}
	
	public void clickBackward(View v) {
		finish();
	}
	
	private void getHomePageData() {
		// Integer.equals matches only if the stored userId is an Integer with the same value.
		if (userId.equals(AppConfig.userInfo.get("userId"))) {
			loadLocalData();
			
			// An empty local result falls through to the network request, so a fresh install still
			// loads the page.
			if (circles.size() > 0) {
				Logger.i("test", "From local..");
				adapter.notifyDataSetChanged();
				return;
			}
		}
		
		RequestParams params = new RequestParams();
		// Requires ddxyToken to be present in userInfo, because toString is called on it directly.
		params.addBodyParameter("ddxy_token", AppConfig.userInfo.get("ddxyToken").toString());
		// Concatenation turns the id into decimal text, e.g. 42 becomes "42".
		params.addBodyParameter("user_id", "" + userId);
		
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, "https://app-server.example/AppApi/user/getUserHomePage", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						// On a network failure only a toast is shown, and the list keeps whatever
						// it already held.
						Toast.makeText(getApplicationContext(), R.string.app_http_exc_tip, Toast.LENGTH_SHORT).show();
					}
	
					@Override
					public void onSuccess(ResponseInfo<String> res) {
						Logger.i("test", "result " + res.result);
						
						try {
							JSONObject response = new JSONObject(res.result);
							
							// A missing or non-boolean status throws JSONException, which is
							// handled by the catch below.
							Boolean status = response.getBoolean("status");
							if (status) {
								// This local array shadows the circles field; the data value is
								// read as a string and then parsed again as an array.
								JSONArray circles = new JSONArray(response.getString("data"));
								
								if (circles == null || circles.length() <= 0) {
									emptyHomePage.setVisibility(View.VISIBLE);
									mePageListView.setVisibility(View.GONE);
									return;
								}
								
								JSONObject jCircle;
								CircleEntity tmpCircle;
								// Holds the first non-empty username in the reply, which is used
								// as the page title for other users.
								String pageTitle = "";
								
								for (int i = 0; i < circles.length(); i++) {
									jCircle = circles.getJSONObject(i);
									tmpCircle = new CircleEntity();
									
									tmpCircle.setRemoteCircleId(jCircle.getInt("circle_id"));
									tmpCircle.setUserId(jCircle.getInt("user_id"));
									tmpCircle.setUserName(jCircle.getString("username"));
									tmpCircle.setContent(jCircle.getString("content"));
									tmpCircle.setUnlikeNum(jCircle.getInt("unlike_num"));
									tmpCircle.setLikeNum(jCircle.getInt("like_num"));
									tmpCircle.setCommentNum(jCircle.getInt("comment_num"));
									tmpCircle.setSchoolId(jCircle.getInt("school_id"));
									tmpCircle.setRemoteUserAvatar(jCircle.getString("avatar"));
									tmpCircle.setRemoteImageUrls(jCircle.getString("images"));
									tmpCircle.setTime(jCircle.getLong("time"));
									
									if (pageTitle.equals("")) {
										pageTitle = tmpCircle.getUserName();
									}
									
									try {
										// Deduplicates by remoteCircleId, so a post that is
										// already stored is not saved again and its stored counts
										// are left as they are.
										if (ddxyDb.count(Selector.from(CircleEntity.class).where("remoteCircleId", "=", 
												tmpCircle.getRemoteCircleId())) <= 0) {
											ddxyDb.save(tmpCircle);
										}
									} catch (DbException e) {
										Logger.i("test", "fail to save circle feed in local." + e.getMessage());
									}
								}
								
								// The signed-in user's own page keeps the title from the layout.
								if (!userId.equals(AppConfig.userInfo.get("userId"))) {
									mePageTitle.setText(pageTitle);
								}
								
								// The list is refilled from the database rather than from the
								// reply, so it shows at most the 15 newest stored posts for this
								// userId.
								loadLocalData();
								adapter.notifyDataSetChanged();
								mePageListView.setVisibility(View.VISIBLE);
								emptyHomePage.setVisibility(View.GONE);
							} else {
								emptyHomePage.setVisibility(View.VISIBLE);
								mePageListView.setVisibility(View.GONE);
							}
						} catch (JSONException e) {
							Logger.i("test", "fail to parse circle response : " + e.getMessage());
							Toast.makeText(getApplicationContext(), R.string.app_http_exc_tip, Toast.LENGTH_SHORT).show();
						}
					}
		});
	}
	
	private void loadLocalData() {
		try {
			// orderBy with true sorts by time in descending order, and limit 15 caps the page
			// size.
			List<CircleEntity> tmpList = ddxyDb.findAll(Selector.from(CircleEntity.class)
					.where("userId", "=", userId)
					.orderBy("time", true)
					.limit(15));
			// circles is cleared only when the query returns a list, so a null result or a
			// DbException leaves the previous contents on screen.
			if (null != tmpList) {
				Iterator<CircleEntity> tmpIt = tmpList.iterator();
				circles.clear();
				
				while (tmpIt.hasNext()) {
					circles.add(tmpIt.next());
				}
			}
		} catch (DbException e) {
			Logger.i("test", "fail to get circles." + e.getMessage());
		}
	}
}
