/*
 * Shows the activities of the user's school from the local database and keeps them in step with
 * the server. onCreate and onResume call loadLocalData, which refills the shared activities list
 * that the adapter displays, up to loadLocalPageSize rows for the current school with the newest
 * time first. When nothing is stored locally it shows an empty image and starts a remote refresh
 * at most once per school for this screen instance. Pull-to-refresh sends the largest stored
 * remote id of other users' activities, saves rows not yet stored, and reloads. Load-more sends
 * the remote id of the last listed row, saves what comes back, appends older stored rows not yet
 * listed, and raises loadLocalPageSize so later reloads keep them. clickPublish picks the next
 * screen from the user's activityAuthStatus.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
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
import com.opensource.pullrefresh.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.adapter.ListViewExperienceActivityAdapter;
import net.fenbero.app.bean.ActivityEntity;
import net.fenbero.app.bean.UserEntity;
import net.fenbero.app.common.DateHelper;
import net.fenbero.app.common.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 体验活动界面
 */
public class ExperienceActivity extends BaseActivity {
	/**
	 * The same list object the adapter was given; loadLocalData clears and refills it in place,
	 * because replacing it would leave the adapter showing a stale list.
	 */
	private List<ActivityEntity> activities;

	private XListView activityList;

	private ListViewExperienceActivityAdapter expActivityAdapter;

	private ImageView emptyActivityImage;

	// 记录每个学校刷新次数，以判断是否进行远程刷新
	private HashMap<String, Integer> refreshRemoteCount;

	/**
	 * Rows per page, and the step by which loadLocalPageSize grows.
	 */
	private int pageSize = 10;

	/**
	 * Row limit for loadLocalData; it starts at pageSize and grows by pageSize after each
	 * load-more response (10, 20, 30...), so an onResume reload keeps the rows already paged in.
	 */
	private int loadLocalPageSize;

	private DbUtils ddxyDb = AppConfig.getDbUtis(this.getBaseContext());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.experience_activity);

		activityList = (XListView) this.findViewById(R.id.experience_activity);
		emptyActivityImage = (ImageView) this
				.findViewById(R.id.empty_activity_image);
		activities = new ArrayList<ActivityEntity>();
		refreshRemoteCount = new HashMap<String, Integer>();

		// 加载本地数据
		loadLocalPageSize = pageSize;
		// Runs before the adapter exists; it only touches activities and the views found above,
		// and the adapter is used only later in request callbacks.
		this.loadLocalData();
		expActivityAdapter = new ListViewExperienceActivityAdapter(this,
				activities);
		activityList.setAdapter(expActivityAdapter);
		activityList.setPullRefreshEnable(true);
		// Overrides the flag loadLocalData set: with 2 local rows loadLocalData disables load-more
		// (fewer than 3) and this line enables it again.
		if (activities.size() <= 0) {
			activityList.setPullLoadEnable(false);
		} else {
			activityList.setPullLoadEnable(true);
		}
		activityList.setXListViewListener(activityListListener);

		// 活动的引导页
		if (!AppConfig.appStatus.isHasSeeActivityGuide()) {
			Intent guideIntent = new Intent();
			guideIntent.putExtra(NewGuide.INTENT_GUIDE_TYPE_FLAG, NewGuide.TYPE_ACTIVITY);
			guideIntent.setClass(this, NewGuide.class);
			startActivity(guideIntent);

			// 更新appstatus表
			AppConfig.appStatus.setHasSeeActivityGuide(true);
			try {
				// Writes only the hasSeeActivityGuide column of the stored status row.
				ddxyDb.update(AppConfig.appStatus, "hasSeeActivityGuide");
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reloads from the database each time the screen comes back, using the current
	 * loadLocalPageSize; right after onCreate this means the first load runs twice.
	 */
	public void onResume() {
		super.onResume();
		this.loadLocalData();
		expActivityAdapter.notifyDataSetChanged();
	}

	/**
	 * 加载本地的活动数据
	 */
	private void loadLocalData() {
		List<ActivityEntity> tmpList;
		try {
			// Current school only, newest time first (descending), at most loadLocalPageSize rows.
			tmpList = ddxyDb
					.findAll(Selector
							.from(ActivityEntity.class)
							.limit(loadLocalPageSize)
							.orderBy("time", true)
							.where("schoolId", "=",
									AppConfig.userInfo.get("schoolId")));
			if (activities == null || tmpList == null || tmpList.size() <= 0) {
				activityList.setVisibility(View.GONE);
				emptyActivityImage.setVisibility(View.VISIBLE);

				Logger.i("test", "there is no activity..");

				// 若本地没数据，则进行一次远程刷新读取数据
				Integer curSchoolCount = refreshRemoteCount.get(AppConfig.userInfo.get("schoolId").toString());
				if (curSchoolCount == null || curSchoolCount == 0) {
					Logger.i("test", "local zero, refresh remote....");
					
					if (curSchoolCount == null) {
						curSchoolCount = 0;
					}
					// The request is asynchronous, so the count below is stored before the
					// response arrives.
					getRefreshActivities();
					refreshRemoteCount.put(AppConfig.userInfo.get("schoolId")
							.toString(), curSchoolCount + 1);
				}
			} else {
				activities.clear();
				// 全部放到一个列表中
				for (ActivityEntity act : tmpList) {
					activities.add(act);
				}

				emptyActivityImage.setVisibility(View.GONE);
				activityList.setVisibility(View.VISIBLE);

				Logger.i("test", "activity num : " + activities.size());

				// 少于3条时不允许加载更多
				if (activities.size() < 3) {
					activityList.setPullLoadEnable(false);
				} else {
					activityList.setPullLoadEnable(true);
				}
			}

		} catch (DbException e) {
			Logger.i("test", "get ddxyDb list fail.." + e.getMessage());
		}
	}

	/**
	 * 刷新获取远程的活动数据
	 */
	private void getRefreshActivities() {
		RequestParams requestParams = new RequestParams();
		requestParams
				.addBodyParameter(
						"ddxy_token",
						AppConfig.userInfo.get("ddxyToken")
								.toString());
		try {
			// 取出最大id
			ActivityEntity maxActivity = ddxyDb.findFirst(Selector
					.from(ActivityEntity.class)
					.where("userId",
							"!=",
							(Integer) AppConfig.userInfo
									.get("userId"))
					.and("schoolId",
							"=",
							AppConfig.userInfo
									.get("schoolId"))
					.orderBy("remoteActivityId", true).limit(1));
			if (maxActivity != null) {
				requestParams.addBodyParameter("activity_id",
						"" + maxActivity.getRemoteActivityId());

				Logger.i("test", "local activity_id - " + maxActivity.getRemoteActivityId());
			}
		} catch (DbException e1) {
			// A database error is only logged; the request is still sent, without activity_id.
			Logger.i("test", "fail to get max activity id" + e1.getMessage());
		}

		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST,
				"https://campus-app.example/AppApi/activity/getRefreshActivities", requestParams,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(getApplicationContext(),
								R.string.app_http_exc_tip, Toast.LENGTH_SHORT)
								.show();
						activityList.stopRefresh();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Logger.i("test", "result " + responseInfo.result);
						try {
							JSONObject res = new JSONObject(responseInfo.result);
							if (res.getBoolean("status")) {
								// "data" is read as a string and parsed again as an array of
								// activity objects.
								JSONArray jActivities = new JSONArray(res.getString("data"));
								if (jActivities != null
										&& jActivities.length() > 0) {
									// 是否有新数据加入,用于触发数据重新加载
									Boolean hasNewSaveFlag = false;

									for (int i = 0; i < jActivities.length(); i++) {
										ActivityEntity tmpActivity = new ActivityEntity();
										JSONObject jActivity = jActivities
												.getJSONObject(i);
										
										tmpActivity.setRemoteActivityId(jActivity.getInt("activity_id"));
										tmpActivity.setUserId(jActivity.getInt("user_id"));
										tmpActivity.setPublishUserName(jActivity.getString("username"));
										tmpActivity.setName(jActivity.getString("activity_name"));
										tmpActivity.setIntro(jActivity.getString("intro"));
										tmpActivity.setImageUri(jActivity.getString("activity_image"));
										tmpActivity.setLocation(jActivity.getString("location"));
										tmpActivity.setPhoneNumber(jActivity.getString("phone_number"));
										tmpActivity.setOrganization(jActivity.getString("organization"));
										tmpActivity.setMail(jActivity.getString("sponsor_mail"));
										tmpActivity.setStartDate(DateHelper.timeToDateDetail(jActivity.getLong("start_date")));
										tmpActivity.setEndDate(DateHelper.timeToDateDetail(jActivity.getLong("end_date")));
										tmpActivity.setLikeNum(jActivity.getInt("like_num"));
										tmpActivity.setTime(jActivity.getLong("time"));
										tmpActivity.setSchoolId(jActivity.getInt("school_id"));
										tmpActivity.setActivityLikeId(jActivity.getInt("activity_like_id"));
										
										// 保存到本地
										try {
											// Deduplicates on remoteActivityId: rows already
											// stored are skipped and not updated.
											if (ddxyDb
													.count(Selector
															.from(ActivityEntity.class)
															.where("remoteActivityId",
																	"=",
																	tmpActivity
																			.getRemoteActivityId())) <= 0) {
												ddxyDb.save(tmpActivity);
												if (!hasNewSaveFlag) {
													hasNewSaveFlag = true;
												}
											}
										} catch (DbException e) {
											e.printStackTrace();
											Logger.i("test",
													"fail to save circle feed in local.");
										}
									}
									// The list is reloaded only when at least one row was actually
									// saved; stopRefresh below runs whether or not parsing
									// succeeded.
									if (hasNewSaveFlag) {
										// 重新设置没有更多，供加载更多使用
										activityList.setPullLoadEnable(true);
										loadLocalData();
										expActivityAdapter
												.notifyDataSetChanged();
									}
								}
							}
						} catch (JSONException e) {
							Logger.i("test",
									"fail to parse circle response : "
											+ e.getMessage());
						}
						activityList.stopRefresh();
					}

				});

	}

	/**
	 * 加载更多活动数据
	 */
	private void getLoadMoreActivities() {
		RequestParams requestParams = new RequestParams();
		requestParams
				.addBodyParameter(
						"ddxy_token",
						AppConfig.userInfo.get("ddxyToken")
								.toString());

		// Needs a non-empty list; onCreate turns load-more off when the list starts empty.
		ActivityEntity lastActivity = activities.get(activities.size() - 1);
		// 取出最小的活动id
		requestParams.addBodyParameter("start_activity_id",
				"" + lastActivity.getRemoteActivityId());
		Logger.i("test", "start load more activityId:" + lastActivity.getRemoteActivityId());

		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST,
				"https://campus-app.example/AppApi/activity/getMoreActivities", requestParams,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(getApplicationContext(),
								R.string.app_http_exc_tip, Toast.LENGTH_SHORT)
								.show();
						activityList.stopLoadMore();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// 设置分页显示，再次回来
						activityList.stopLoadMore();
						// Grows on every successful HTTP response, including a false status or an
						// empty array.
						loadLocalPageSize += pageSize;

						Logger.i("test", "result " + responseInfo.result);
						try {
							JSONObject res = new JSONObject(responseInfo.result);
							if (res.getBoolean("status")) {
								JSONArray jActivities = new JSONArray(
										res.getString("data"));
								if (jActivities != null
										&& jActivities.length() > 0) {
									for (int i = 0; i < jActivities.length(); i++) {
										ActivityEntity tmpActivity = new ActivityEntity();
										JSONObject jActivity = jActivities
												.getJSONObject(i);
										tmpActivity.setRemoteActivityId(jActivity.getInt("activity_id"));
										tmpActivity.setUserId(jActivity.getInt("user_id"));
										tmpActivity.setPublishUserName(jActivity.getString("username"));
										tmpActivity.setName(jActivity.getString("activity_name"));
										tmpActivity.setIntro(jActivity.getString("intro"));
										tmpActivity.setImageUri(jActivity.getString("activity_image"));
										tmpActivity.setLocation(jActivity.getString("location"));
										tmpActivity.setPhoneNumber(jActivity.getString("phone_number"));
										tmpActivity.setOrganization(jActivity.getString("organization"));
										tmpActivity.setMail(jActivity.getString("sponsor_mail"));
										tmpActivity.setStartDate(DateHelper.timeToDateDetail(jActivity.getLong("start_date")));
										tmpActivity.setEndDate(DateHelper.timeToDateDetail(jActivity.getLong("end_date")));
										tmpActivity.setLikeNum(jActivity.getInt("like_num"));
										tmpActivity.setTime(jActivity.getLong("time"));
										tmpActivity.setSchoolId(jActivity.getInt("school_id"));
										tmpActivity.setActivityLikeId(jActivity.getInt("activity_like_id"));

										// 保存到本地
										try {
											if (ddxyDb
													.count(Selector
															.from(ActivityEntity.class)
															.where("remoteActivityId",
																	"=",
																	tmpActivity
																			.getRemoteActivityId())) <= 0) {
												ddxyDb.save(tmpActivity);
											}

											// Runs once per received item: up to pageSize stored
											// rows of this school with a remote id below the last
											// listed row, ordered by remote id descending.
											List<ActivityEntity> tmpList = ddxyDb
													.findAll(Selector
															.from(ActivityEntity.class)
															.where("remoteActivityId",
																	"<",
																	lastActivity
																			.getRemoteActivityId())
															.and("schoolId",
																	"=",
																	AppConfig.userInfo
																			.get("schoolId"))
															.orderBy(
																	"remoteActivityId",
																	true)
															.limit(pageSize));

											if (tmpList != null) {
												// 避免重复加入，要查重
												int selectionPos = activities
														.size();
												for (ActivityEntity curItAct : tmpList) {
													Boolean alreadyListed = false;
													// Linear scan by remote id, so a row already shown
													// is never added twice.
													for (ActivityEntity entity : activities) {
														if (entity.getRemoteActivityId() == curItAct
																.getRemoteActivityId()) {
															alreadyListed = true;
															break;
														}
													}
													if (!alreadyListed) {
														activities.add(curItAct);
													}
												}
												expActivityAdapter
														.notifyDataSetChanged();

												activityList.setSelection(selectionPos);
												Logger.i("test","finish load more..activities");
											}
										} catch (DbException e) {
											e.printStackTrace();
											Logger.i("test",
													"fail to save activity feed in local.");
										}
									}
								} else {
									// 没有获取到活动数据，不在加载
									activityList.setPullLoadEnable(false);
								}

							} else {
								// A false status also turns load-more off.
								activityList.setPullLoadEnable(false);
							}
						} catch (JSONException e) {
							Logger.i("test",
									"fail to parse activity response : "
											+ e.getMessage());
						}
					}

				});
	}

	/**
	 * Pulling down calls getRefreshActivities and pulling up calls getLoadMoreActivities.
	 */
	private XListView.IXListViewListener activityListListener = new XListView.IXListViewListener() {

		@Override
		public void onRefresh() {
			getRefreshActivities();
		}

		@Override
		public void onLoadMore() {
			getLoadMoreActivities();
		}
	};

	/**
	 * 发布体验活动的点击事件
	 */
	public void clickPublish(View v) {
		// The status must be stored as an Integer. A cancelled status only shows a toast;
		// otherwise authorised users go to the publish screen, validating users to the status
		// check screen, and any other value to the no-authority tip.
		if (((Integer) AppConfig.userInfo
				.get("activityAuthStatus")).intValue() == UserEntity.ACTIVITY_STATUS_CANCEL) {
			Toast.makeText(this, R.string.activity_auth_cancel_tip,
					Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent();
			Boolean hasAutority = false;
			Logger.i(
					"test",
					""
							+ ((Integer) AppConfig.userInfo
									.get("activityAuthStatus")).intValue());
			if (((Integer) AppConfig.userInfo
					.get("activityAuthStatus")).intValue() == UserEntity.ACTIVITY_STATUS_HAS_AUTH) {
				hasAutority = true;
			}
			if (!hasAutority) {
				if (((Integer) AppConfig.userInfo
						.get("activityAuthStatus")).intValue() == UserEntity.ACITIVTY_STATUS_VALIDATING) {
					intent.setClass(this, ExperienceActivityCheckStatus.class);
				} else {
					intent.setClass(this, ExperienceActivityNoAuthorityTip.class);
				}
			} else {
				intent.setClass(this, ExperienceActivityPublish.class);
			}
			startActivity(intent);
		}
	}

	public void clickBackward(View v) {
		this.finish();
	}
}
