/*
 * Lets the user write a short text post, pick one of four mood backgrounds and send it to the
 * server. clickPost rejects text that is empty after trimming and disables the tapped view while
 * the request runs. It then posts the text, the user's token from AppConfig.userInfo and the
 * chosen background, with an operating dialog shown during the request. Only when the server
 * answers with status true is the entry filled from AppConfig.userInfo and the server's circle_id,
 * saved to the local database, and the screen closed. The mood click handlers all go through
 * checkedMoodBg, which keeps exactly one selection marker visible and records the choice in
 * checkedMoodBg.
 */
package net.fenbero.app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.bean.CircleEntity;
import net.fenbero.app.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publish Words On Circle
 */

public class CirclePostWords extends BaseActivity {
	/**
	 * Database handle used only to store the post after the server has accepted it.
	 */
	DbUtils ddxyDb = AppConfig.getDbUtis(this);
	@ViewInject(R.id.circle_words_edittext)
	EditText editText;
	/**
	 * Filled in and saved only inside onSuccess, after the server confirms the post.
	 */
	CircleEntity circle = new CircleEntity();
	
	/**
	 * moodBgs and selectedFlag are parallel: selectedFlag[i] is the view id of the marker for
	 * moodBgs[i], and checkedMoodBg depends on the positions matching.
	 */
	private String[] moodBgs = CircleEntity.moodBgs;
	private int[] selectedFlag = CircleEntity.selectedFlag;
	/**
	 * Posting without tapping a background sends moodBgs[0].
	 */
	private String checkedMoodBg = moodBgs[0];
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_post_words);
		// Fills @ViewInject fields such as editText by looking them up in the layout, so it must
		// run after setContentView.
		ViewUtils.inject(this);
	}

	public void clickBackward(View view) {
		finish();
	}

	/**
	 * Example: input "   " trims to "" and only shows the empty-text toast; no request is sent.
	 */
	public void clickPost(View view) throws DbException {
		final String content = editText.getText().toString().trim();
		if (content.equals("")) {
			Toast.makeText(this, R.string.empty_circle_word, Toast.LENGTH_SHORT).show();
		} else {
			final View v = view;
			// Blocks repeated posts while the request is in flight; it is made clickable again on
			// HTTP failure, a false status or a JSON parse error.
			view.setClickable(false);
			RequestParams requestParam = new RequestParams();
			requestParam.addBodyParameter("content", content);
			requestParam.addBodyParameter("ddxy_token",
					AppConfig.userInfo.get("ddxyToken").toString());
			requestParam.addBodyParameter("mood_bg", checkedMoodBg);
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, "https://campus-app.example/AppApi/circle/postWords", requestParam,
					new RequestCallBack<String>() {
						// Created with the callback, shown in onStart and cancelled in onFailure
						// or at the end of onSuccess.
						private Dialog operatingDialog = new Dialog(
								CirclePostWords.this, R.style.operating_dialog);

						public void onStart() {
							super.onStart();
							operatingDialog
									.setContentView(R.layout.operating_layout);
							// Outside taps do not dismiss the dialog, so it stays up until the
							// request finishes.
							operatingDialog.setCanceledOnTouchOutside(false);
							operatingDialog.show();
						}

						public void onFailure(HttpException httpException,
								String info) {
							operatingDialog.cancel();
							v.setClickable(true);
							Logger.i("test","http fail" + httpException.getMessage());
						}

						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								// The response is a JSON object with a boolean "status"; on
								// success "data" holds an object with "circle_id".
								JSONObject resJson = new JSONObject(responseInfo.result);
								Logger.i("test",responseInfo.result);
								Boolean status = resJson.getBoolean("status");
								if (status) {
									// The casts need userId and schoolId to be stored as Integer
									// in userInfo; any other type throws ClassCastException here.
									circle.setUserId((Integer) AppConfig.userInfo.get("userId"));
									circle.setSchoolId((Integer) AppConfig.userInfo.get("schoolId"));
									circle.setUserAvatar( AppConfig.userInfo.get("avatar").toString());
									circle.setContent(content);
									circle.setMoodBg(checkedMoodBg);
									// The stored time comes from the device clock, not from the
									// server.
									circle.setTime(System.currentTimeMillis());
									circle.setIsSend(true);
									circle.setUserName( AppConfig.userInfo.get("name").toString());
									JSONObject data = new JSONObject(resJson.getString("data"));
									// The server-assigned id is set before saving, so the local
									// row can be matched to the remote post.
									circle.setRemoteCircleId(data.getInt("circle_id"));
									
									ddxyDb.save(circle);
									Logger.i("test", "remote Circle Id: " + circle.getRemoteCircleId());
									
									// finish() does not return early; execution continues and the
									// dialog is still cancelled below.
									finish();
								} else {
									v.setClickable(true);
									Toast.makeText(CirclePostWords.this,
											R.string.fail_to_submit_circle, Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								Logger.i("test", "json parse fail:" + e.getMessage());
								v.setClickable(true);
								Toast.makeText(CirclePostWords.this,
										R.string.fail_to_submit_circle, Toast.LENGTH_SHORT).show();
							} catch (DbException e) {
								// A local save failure is only logged; the screen stays open.
								Logger.i("test", "fail:" + e.getMessage());
							}
							// Runs after the try in every case, including both catch branches.
							operatingDialog.cancel();
						}
					});
		}
	}

	public void clickDefaultBg(View view) {
		checkedMoodBg(moodBgs[0]);
	}

	public void clickHappyBg(View view) {
		checkedMoodBg(moodBgs[1]);
	}

	public void clickAngryBg(View view) {
		checkedMoodBg(moodBgs[2]);
	}

	public void clickSadBg(View view) {
		checkedMoodBg(moodBgs[3]);
	}

	/**
	 * Example: strBg = moodBgs[2] hides all markers, shows selectedFlag[2] and stores moodBgs[2];
	 * a string matching no entry leaves every marker hidden and the stored choice unchanged.
	 */
	private void checkedMoodBg(String strBg) {
		hideAllSelectedFlag();
		for(int i=0;i<moodBgs.length;i++){
			if (strBg.equals(moodBgs[i])) {
				findViewById(selectedFlag[i]).setVisibility(View.VISIBLE);
				checkedMoodBg = moodBgs[i];
			}
		}
	}

	private void hideAllSelectedFlag() {
		for(int i=0; i<selectedFlag.length; i++){
			findViewById(selectedFlag[i]).setVisibility(View.GONE);
		}
	}
}
