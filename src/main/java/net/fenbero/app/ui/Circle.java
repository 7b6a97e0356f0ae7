/*
 * Shows the current school's feed of posts as a pull-to-refresh list backed by a local database,
 * and caches posts from a web API before they are shown. The list always reads from the local
 * table: loadLocalData fills circlelist with stored rows for the user's school, and the adapter
 * shares that same list object, so notifyDataSetChanged redraws it. getRefreshFeeds asks for posts
 * newer than the largest stored remote id, and getLoadMoreFeeds asks for posts older than the last
 * one shown; both store only rows whose remote id is not yet saved. The checkNewComment runnable
 * fetches comments aimed at the user and raises a persisted flag that shows a tip button. onCreate
 * must run before onCreateView, because it sets up the database handle and the per-school counter
 * map.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ant.liao.GifView;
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
import java.util.Iterator;
import java.util.List;

import net.fenbero.app.AppConfig;
import net.fenbero.app.AppManager;
import net.fenbero.app.R;
import net.fenbero.app.adapter.ListViewCircleAdapter;
import net.fenbero.app.bean.AppStatus;
import net.fenbero.app.bean.CircleCommentEntity;
import net.fenbero.app.bean.CircleEntity;
import net.fenbero.app.common.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own XListView listener, so a pull-down runs getRefreshFeeds and a pull-up runs
 * getLoadMoreFeeds.
 */
public class Circle extends Fragment implements XListView.IXListViewListener {
	private View parentView;
	private ImageView sendCircleBtn;
	private RelativeLayout circleTipBtn;
	private ImageView emptyCircleImage;
	private GifView autoLoadingCircleGif;
	private List<CircleEntity> circlelist;
	private XListView mListView;
	private ListViewCircleAdapter circleAdapter;
	private DbUtils ddxyDb;

	/**
	 * Page length used by the load-more query and by each step that grows loadLocalPageSize.
	 */
	private int pageSize = 15;
	/**
	 * Remote id of the oldest post shown, sent as start_circle_id; it stays 0 until the list has
	 * shown a post.
	 */
	private int lastCircleId = 0;

	/**
	 * Number of local rows loadLocalData reads. It starts at pageSize and grows by pageSize after
	 * each load-more response (15, 30, 45...), so a resume reload keeps the pages already fetched
	 * instead of cutting back to the first one.
	 */
	private int loadLocalPageSize;

	/**
	 * Maps a school id to how many automatic remote refreshes loadLocalData has started for it.
	 * Only a missing or zero entry starts one, so each school fetches once per fragment instance.
	 */
	private HashMap<String, Integer> refreshRemoteCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ddxyDb = AppConfig.getDbUtis(this.getActivity());

		refreshRemoteCount = new HashMap<String, Integer>();
		// Seeding the current school with 0 makes the first loadLocalData call fetch from the
		// server.
		refreshRemoteCount
				.put(AppConfig.userInfo.get("schoolId").toString(), 0);

		loadLocalPageSize = pageSize;

		// The guide opens once. The flag is saved at once so later creations skip it; if saving
		// fails, the flag stays true in memory for this run only.
		if (!AppConfig.appStatus.isHasSeeCircleGuide()) {
			Intent guideIntent = new Intent();
			guideIntent.putExtra(NewGuide.INTENT_GUIDE_TYPE_FLAG, NewGuide.TYPE_CIRCLE);
			guideIntent.setClass(this.getActivity(), NewGuide.class);
			startActivity(guideIntent);

			AppConfig.appStatus.setHasSeeCircleGuide(true);
			try {
				ddxyDb.update(AppConfig.appStatus, "hasSeeCircleGuide");
				Logger.i("test", "update hasSeeCircleGuide.");
			} catch (DbException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.circle, container, false);

		sendCircleBtn = (ImageView) parentView.findViewById(R.id.send_circle);
		circleTipBtn = (RelativeLayout) parentView
				.findViewById(R.id.circle_tip_btn);
		emptyCircleImage = (ImageView) parentView
				.findViewById(R.id.empty_circle_image);

		autoLoadingCircleGif = (GifView) parentView
				.findViewById(R.id.circle_loading_gif);

		// Only starts an async request. Its callback may later show circleTipBtn, so the button
		// has to be looked up before this call.
		checkNewComment.run();

		Logger.i("get has new circle comment: "
				+ AppConfig.appStatus.getHasNewCircleComment());
		// Uses the stored flag as it is now; a comment response that arrives later can still
		// switch the tip on.
		if (AppConfig.appStatus.getHasNewCircleComment()) {
			circleTipBtn.setVisibility(View.VISIBLE);
		} else {
			circleTipBtn.setVisibility(View.GONE);
		}

		// 发送说说
		sendCircleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setClickable(false);
				Intent intent = new Intent();
				intent.setClass(getActivity(), CircleMethodDialog.class);
				getActivity().startActivity(intent);
				v.setClickable(true);
			}
		});

		// 说说新留言提示
		circleTipBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), MePageMsgList.class);
				getActivity().startActivity(intent);

				// 设置circle消息提示为false
				AppConfig.appStatus.setHasNewCircleComment(false);
				circleTipBtn.setVisibility(View.GONE);
				try {
					// Reloads the status row and replaces the shared AppConfig.appStatus before
					// clearing the flag again, so only the hasNewCircleComment column is written
					// over the stored values.
					AppConfig.appStatus = ddxyDb
							.findFirst(AppStatus.class);
					AppConfig.appStatus.setHasNewCircleComment(false);
					ddxyDb.update(AppConfig.appStatus, "hasNewCircleComment");
				} catch (DbException e) {
					Logger.i("test",
							"fail to update hasNewCircleComment flag."
									+ e.getMessage());
				}
			}
		});

		mListView = (XListView) parentView.findViewById(R.id.xListView);
		circlelist = new ArrayList<CircleEntity>();
		// Fills circlelist before the adapter is built around it. It may also start
		// getRefreshFeeds, whose callback uses circleAdapter, which is assigned on the next lines.
		loadLocalData();

		circleAdapter = new ListViewCircleAdapter(getActivity(), circlelist);
		mListView.setAdapter(circleAdapter);
		mListView.setXListViewListener(this);
		// This overrides the choice made in loadLocalData: with exactly one stored post, pull-up
		// is turned back on here.
		if (circlelist.size() > 0) {
			mListView.setPullLoadEnable(true);
		} else {
			mListView.setPullLoadEnable(false);
		}

		return parentView;
	}

	@Override
	public void onRefresh() {
		// 取得最新的项
		getRefreshFeeds();
	}

	@Override
	public void onLoadMore() {
		// 获取更多项
		getLoadMoreFeeds();
	}

	@Override
	public void onResume() {
		if (AppConfig.userInfo == null) {
			// userInfo丢失时退出应用
			AppManager.getInstance().exitApp(getActivity());
		}
		super.onResume();
		// refresh circle info
		loadLocalData();
		circleAdapter.notifyDataSetChanged();
	}

	// 在线取得最新的项目
	private void getRefreshFeeds() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("ddxy_token", AppConfig.userInfo.get(
				"ddxyToken").toString());

		try {
			// Finds the highest remote post id stored for this school, leaving out the user's own
			// posts. The server uses it as circle_id to return newer posts; when no row matches,
			// circle_id is left out.
			CircleEntity maxCircle = ddxyDb.findFirst(Selector
					.from(CircleEntity.class)
					.where("userId", "!=",
							(Integer) AppConfig.userInfo.get("userId"))
					.and("schoolId", "=", AppConfig.userInfo.get("schoolId"))
					.orderBy("remoteCircleId", true).limit(1));
			if (maxCircle != null) {
				params.addBodyParameter("circle_id",
						"" + maxCircle.getRemoteCircleId());
				Logger.i("test",
						"local Max circle id: " + maxCircle.getRemoteCircleId());
			}
		} catch (DbException e) {
			Logger.i("test", "fail to get start circle id" + e.getMessage());
		}

		HttpUtils http = new HttpUtils();
		http.send(
				HttpRequest.HttpMethod.POST,
				"https://circle-app.example/AppApi/circle/getRefreshFeeds",
				params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						// The failure path, the success path and the parse-error path all hide the
						// spinner and stop the refresh header, so it never stays open.
						autoLoadingCircleGif.setVisibility(View.GONE);
						mListView.stopRefresh();
					}

					@Override
					public void onSuccess(ResponseInfo<String> resInfo) {
						Logger.i("test", "result " + resInfo.result);
						try {
							JSONObject jsObj = new JSONObject(resInfo.result);
							// A false status saves nothing; the spinner is still hidden below.
							if (jsObj.getBoolean("status")) {
								JSONArray jsArras = new JSONArray(jsObj
										.getString("data"));
								if (jsArras != null && jsArras.length() > 0) {
									Boolean hasNewCircle = false;
									for (int i = 0; i < jsArras.length(); i++) {
										JSONObject jCircle = jsArras
												.getJSONObject(i);
										CircleEntity tmpCircle = new CircleEntity();
										// getInt, getString and getLong throw JSONException when a
										// key is missing, which stops the loop for the remaining
										// items; only mood_bg is optional and defaults to an empty
										// string.
										tmpCircle.setRemoteCircleId(jCircle
												.getInt("circle_id"));
										tmpCircle.setUserId(jCircle
												.getInt("user_id"));
										tmpCircle.setUserName(jCircle
												.getString("username"));
										tmpCircle.setContent(jCircle
												.getString("content"));
										tmpCircle.setMoodBg(jCircle.optString(
												"mood_bg", ""));
										tmpCircle.setUnlikeNum(jCircle
												.getInt("unlike_num"));
										tmpCircle.setLikeNum(jCircle
												.getInt("like_num"));
										tmpCircle.setCircleLikeId(jCircle
												.getInt("circle_like_id"));
										tmpCircle.setCircleUnlikeId(jCircle
												.getInt("circle_unlike_id"));
										tmpCircle.setCommentNum(jCircle
												.getInt("comment_num"));
										tmpCircle.setSchoolId(jCircle
												.getInt("school_id"));
										tmpCircle.setRemoteUserAvatar(jCircle
												.getString("avatar"));
										tmpCircle.setRemoteImageUrls(jCircle
												.getString("images"));
										tmpCircle.setTime(jCircle
												.getLong("time"));

										try {
											// Skips a post whose remote id is already stored. The
											// count has no school filter, so the id is checked
											// across all schools.
											long count = ddxyDb
													.count(Selector
															.from(CircleEntity.class)
															.where("remoteCircleId",
																	"=",
																	tmpCircle
																			.getRemoteCircleId()));
											Logger.i("circle count:" + count);
											// 判断后端id是否已存在本地
											if (count <= 0) {
												ddxyDb.save(tmpCircle);
												if (!hasNewCircle) {
													hasNewCircle = true;
												}
											}
										} catch (DbException e) {
											Logger.i(
													"test",
													"fail to save circle feed in local.");
										}

									}

									// Reloads only when at least one row was saved; a response
									// made up only of known posts leaves the list untouched.
									if (hasNewCircle) {
										mListView.setPullLoadEnable(true);
										loadLocalData();
										circleAdapter.notifyDataSetChanged();
									}
								}
							}

							autoLoadingCircleGif.setVisibility(View.GONE);
							mListView.stopRefresh();

						} catch (JSONException e) {
							Logger.i("test", "fail to parse circle response : "
									+ e.getMessage());
							autoLoadingCircleGif.setVisibility(View.GONE);
							mListView.stopRefresh();
						}

					}
				});
	}

	// 在线取得更多的项目
	private void getLoadMoreFeeds() {
		// circlelist is sorted newest first, so its last element holds the oldest post shown. An
		// empty list keeps the previous lastCircleId, which is 0 at first.
		if (circlelist.size() > 0) {
			lastCircleId = circlelist.get(circlelist.size() - 1)
					.getRemoteCircleId();
		}

		RequestParams params = new RequestParams();
		params.addBodyParameter("ddxy_token", AppConfig.userInfo.get(
				"ddxyToken").toString());
		params.addBodyParameter("start_circle_id", lastCircleId + "");
		HttpUtils http = new HttpUtils();

		http.send(
				HttpRequest.HttpMethod.POST,
				"https://circle-app.example/AppApi/circle/loadMoreFeeds",
				params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(getActivity(),
								R.string.app_http_exc_tip, Toast.LENGTH_SHORT).show();
						mListView.stopLoadMore();
					}

					@Override
					public void onSuccess(ResponseInfo<String> resInfo) {
						mListView.stopLoadMore();
						// Grows the local window before parsing, so it grows even when the status
						// is false or the data is empty.
						loadLocalPageSize = loadLocalPageSize + pageSize;
						Logger.i("test", resInfo.result);
						try {
							JSONObject jsObj = new JSONObject(resInfo.result);
							if (jsObj.getBoolean("status")) {
								JSONArray jsArras = new JSONArray(jsObj
										.getString("data"));
								if (jsArras != null && jsArras.length() > 0) {
									for (int i = 0; i < jsArras.length(); i++) {
										JSONObject jCircle = jsArras
												.getJSONObject(i);
										CircleEntity tmpCircle = new CircleEntity();
										tmpCircle.setRemoteCircleId(jCircle
												.getInt("circle_id"));
										tmpCircle.setUserId(jCircle
												.getInt("user_id"));
										tmpCircle.setUserName(jCircle
												.getString("username"));
										tmpCircle.setContent(jCircle
												.getString("content"));
										tmpCircle.setMoodBg(jCircle.optString(
												"mood_bg", ""));
										tmpCircle.setUnlikeNum(jCircle
												.getInt("unlike_num"));
										tmpCircle.setLikeNum(jCircle
												.getInt("like_num"));
										tmpCircle.setCircleLikeId(jCircle
												.getInt("circle_like_id"));
										tmpCircle.setCircleUnlikeId(jCircle
												.getInt("circle_unlike_id"));
										tmpCircle.setCommentNum(jCircle
												.getInt("comment_num"));
										tmpCircle.setSchoolId(jCircle
												.getInt("school_id"));
										tmpCircle.setRemoteUserAvatar(jCircle
												.getString("avatar"));
										tmpCircle.setRemoteImageUrls(jCircle
												.getString("images"));
										tmpCircle.setTime(jCircle
												.getLong("time"));

										try {
											long count = ddxyDb
													.count(Selector
															.from(CircleEntity.class)
															.where("remoteCircleId",
																	"=",
																	tmpCircle
																			.getRemoteCircleId()));
											if (count <= 0) {
												Logger.i("test",
														"save ok."
																+ tmpCircle
																		.getRemoteCircleId());
												ddxyDb.save(tmpCircle);
											}
										} catch (DbException e) {
											Logger.i(
													"test",
													"fail to save circle feed in local."
															+ e.getMessage());
										}
									}
									// Builds the appended page from the database rather than the
									// response: up to pageSize posts of this school with a remote
									// id below lastCircleId, highest first. Older posts cached
									// earlier therefore also appear. For example, with
									// lastCircleId 120 it reads ids 119 downward, up to 15 rows.
									List<CircleEntity> tmpList = ddxyDb
											.findAll(Selector
													.from(CircleEntity.class)
													.where("remoteCircleId",
															"<",
															lastCircleId)
													.and("schoolId", "=",
															AppConfig.userInfo.get("schoolId"))
													.orderBy("remoteCircleId",
															true)
													.limit(pageSize));
									if (tmpList != null) {
										// selectionPos is the old size minus one, so
										// setSelection(old size) scrolls to the first appended
										// row; with 15 rows shown it selects position 15.
										int selectionPos = circlelist.size() - 1;

										Iterator<CircleEntity> listIt = tmpList
												.iterator();
										while (listIt.hasNext()) {
											circlelist.add(listIt.next());
										}
										circleAdapter.notifyDataSetChanged();
										mListView.setSelection(selectionPos + 1);
										Logger.i("test",
												"finish load more..");
									}
								} else {
									// 取得的终端数据为空，不需要load more
									mListView.setPullLoadEnable(false);
								}
							} else {
								// A false status also turns pull-up off.
								mListView.setPullLoadEnable(false);
							}
						} catch (JSONException e) {
							Logger.i("test",
									"fail to parse json res."
											+ e.getMessage());
						} catch (DbException e1) {
							Logger.i("test",
									"fail to save load more start circle id : "
											+ e1.getMessage());
						}
					}
				});
	}

	private void loadLocalData() {
		Integer curSchoolCount = refreshRemoteCount.get(AppConfig.userInfo.get(
				"schoolId").toString());

		// On the first call for a school, shows the loading GIF, starts a remote refresh and
		// records the count as 1 so later calls skip this. The local read below still runs at
		// once, showing cached rows while the request is pending.
		if (curSchoolCount == null || curSchoolCount == 0) {
			curSchoolCount = (curSchoolCount == null) ? 0 : curSchoolCount;
			// load feed data from remote instance
			autoLoadingCircleGif
					.setGifImage(net.fenbero.app.R.drawable.mid_blue_loading);
			autoLoadingCircleGif.setShowDimension(48, 48);
			autoLoadingCircleGif.setGifImageType(GifView.GifImageType.COVER);

			autoLoadingCircleGif.setVisibility(View.VISIBLE);
			getRefreshFeeds();
			Logger.i("test", "app first open load data:........");
			refreshRemoteCount.put(AppConfig.userInfo.get("schoolId")
					.toString(), curSchoolCount + 1);
		}

		// load feed data from local instance
		List<CircleEntity> tmpList = new ArrayList<CircleEntity>();
		try {
			// Reads the newest posts of the current school by time, up to loadLocalPageSize rows.
			tmpList = ddxyDb.findAll(Selector.from(CircleEntity.class)
					.orderBy("time", true).where("schoolId", "=",
							AppConfig.userInfo.get("schoolId"))
					.limit(loadLocalPageSize));
			if (tmpList != null && tmpList.size() != 0) {
				Logger.i("test", "local data not empty...");
				Iterator<CircleEntity> tmpIt = tmpList.iterator();

				// 清空原有数据
				circlelist.clear();
				// Refills the same list object the adapter holds instead of assigning a new one,
				// so notifyDataSetChanged sees the rows.
				while (tmpIt.hasNext()) {
					circlelist.add(tmpIt.next());
				}

				emptyCircleImage.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				// With fewer than two posts, pull-up is disabled.
				if (circlelist.size() < 2) {
					mListView.setPullLoadEnable(false);
				} else {
					mListView.setPullLoadEnable(true);
				}
			} else {
				Logger.i("test", "empty local data...");
				// circlelist is not cleared in this branch, so any rows it already holds stay in
				// it while the list view is hidden.
				mListView.setVisibility(View.GONE);
				emptyCircleImage.setVisibility(View.VISIBLE);
			}
		} catch (DbException e) {
			Logger.i("ddxyE", "ciecle e: " + e.getMessage());
		}
	}

	/**
	 * Reads the highest stored remote comment id among comments where the user is the post's
	 * author or the replied-to user, and sends it as comment_id. It sends 0 when none is stored,
	 * so the server decides what counts as new.
	 */
	Runnable checkNewComment = new Runnable() {

		@Override
		public void run() {
			try {
				CircleCommentEntity lastComment = ddxyDb
						.findFirst(Selector
								.from(CircleCommentEntity.class)
								.where("circleUserId",
										"=",
										(Integer) AppConfig.userInfo
												.get("userId"))
								.or("slaveUserId",
										"=",
										(Integer) AppConfig.userInfo
												.get("userId"))
								.orderBy("remoteCircleCommentId", true).limit(1));

				int lastCircleCommentId = 0;
				if (lastComment != null) {
					lastCircleCommentId = lastComment.getRemoteCircleCommentId();
					Logger.i("test", "local max comment id:"
							+ lastCircleCommentId);
				}

				RequestParams params = new RequestParams();
				params.addBodyParameter("comment_id", lastCircleCommentId + "");
				params.addBodyParameter("ddxy_token",
						AppConfig.userInfo.get("ddxyToken").toString());

				new HttpUtils().send(
						HttpRequest.HttpMethod.POST,
						"https://circle-app.example/AppApi/circleComment/checkNewComment",
						params, new RequestCallBack<String>() {

							// A failure is ignored, and the tip keeps its current state.
							@Override
							public void onFailure(HttpException error,
									String msg) {

							}

							@Override
							public void onSuccess(ResponseInfo<String> resInfo) {
								Logger.i("test", "new comment"+ resInfo.result);
								try {
									JSONObject jsObj = new JSONObject(
											resInfo.result);

									if (jsObj.getBoolean("status")) {
										JSONArray commentArrs = new JSONArray(
												jsObj.getString("data"));
										for (int i = 0; i < commentArrs.length(); i++) {
											JSONObject jComment = commentArrs
													.getJSONObject(i);
											long count = ddxyDb
													.count(Selector
															.from(CircleCommentEntity.class)
															.where("remoteCircleCommentId",
																	"=",
																	jComment.getInt("comment_id")));
											// Comments are matched by remote id, and only unseen
											// ones are saved. isSend is set to true on each new
											// comment.
											if (count > 0) {
												Logger.i("test","exit in local "+ jComment.getInt("comment_id"));
											} else {
												Logger.i("test","local not exist : "+ jComment.getInt("comment_id"));
												CircleCommentEntity ce = new CircleCommentEntity();
												ce.setCircleId(jComment
														.getInt("circle_id"));
												ce.setCircleUserId(jComment
														.getInt("circle_user_id"));
												ce.setRemoteCircleCommentId(jComment
														.getInt("comment_id"));
												ce.setMasterUserId(jComment
														.getInt("master_user_id"));
												ce.setMasterUserName(jComment
														.getString("master_user_name"));
												ce.setMasterUserAvatarUri(jComment
														.getString("master_user_avatar"));
												ce.setSlaveCommentId(jComment
														.optInt(
																"slave_comment_id",
																0));
												ce.setSlaveUserId(jComment
														.optInt(
																"slave_user_id",
																0));
												ce.setSlaveUserName(jComment
														.optString(
																"slave_user_name",
																""));
												ce.setContent(jComment
														.getString("content"));
												ce.setTime(jComment
														.getLong("time"));
												ce.setIsSend(true);

												ddxyDb.save(ce);
											}
										}

										// The flag is set whenever the status is true, even when
										// the data array is empty or every comment was already
										// stored.
										Logger.i("have new comment.");
										AppConfig.appStatus
												.setHasNewCircleComment(true);
										circleTipBtn
												.setVisibility(View.VISIBLE);
										ddxyDb.update(AppConfig.appStatus,
												"hasNewCircleComment");
									}
								} catch (JSONException e) {
									Logger.i("test",
											"fail to parse res"
													+ e.getMessage());
								} catch (DbException e) {
									Logger.i(
											"test",
											"fail to count if exist the same comment in local or save new"
													+ e.getMessage());
								}
							}

						});
			} catch (DbException e) {
				Logger.i("test",
						"fail to select user" + e.getMessage());
			}
		}

	};
}
