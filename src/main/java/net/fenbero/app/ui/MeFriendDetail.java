/*
 * Activity that shows another user's profile. It reads a user id from the intent, posts it with
 * the session token to the getUserInfo endpoint, and fills the name, signature, school and avatar
 * from the JSON reply. ViewUtils.inject binds the @ViewInject fields, so it must run after
 * setContentView and before any of those fields is used. A modal dialog covers the screen while
 * the request runs and is cancelled on every outcome. The more and page buttons forward the same
 * id under INTENT_USER_ID to MeFriendDetailMore and MePage.
 */
package net.fenbero.app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.bean.UserEntity;
import net.fenbero.app.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MeFriendDetail extends BaseActivity {
	/**
	 * Extra key under which Me, this screen, MeFriendDetailMore and MeFriendDetailReport pass a
	 * user id to each other.
	 */
	public static final String INTENT_USER_ID = "net.fenbero.app.ui.userDetail.userId";
	public static final String INTENT_FRIEND_KEY = "net.fenbero.app.ui.friendDetail";
	public static final String INTENT_NEED_REMOTE_FLAG = "net.fenbero.app.ui.friendDetail_needRemoteFlag";

	@ViewInject(R.id.friend_detail_more_btn)
	private ImageButton moreBtn;

	@ViewInject(R.id.friend_page)
	private RelativeLayout friendPage;
	@ViewInject(R.id.friend_avatar)
	private ImageView friendAvatar;
	@ViewInject(R.id.friend_user_name)
	private TextView friendUserName;
	@ViewInject(R.id.friend_signature)
	private TextView friendSignature;
	@ViewInject(R.id.friend_school_name)
	private TextView friendSchoolName;

	private String[] imageUris; // 照片集

	/**
	 * This starts as a blank entity in onCreate and is filled only from a successful server reply.
	 */
	private UserEntity user;

	private BitmapUtils bitmapUtils;

	private Integer userId;

	private DbUtils ddxyDb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.me_friend_detail);
		// This must follow setContentView so the annotated ids are found in the inflated layout.
		ViewUtils.inject(this);
		bitmapUtils = new BitmapUtils(this);
		ddxyDb = AppConfig.getDbUtis(this);

		user = new UserEntity();

		// A missing extra yields 0, which is still sent to the server as user_id.
		userId = getIntent().getIntExtra(MeFriendDetail.INTENT_USER_ID, 0);
		// 设置用户信息
		setUserInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void clickBackward(View v) {
		finish();
	}

	public void clickFriendDetailMore(View v) {
		Intent intent = new Intent();
		intent.setClass(this, MeFriendDetailMore.class);
		intent.putExtra(MeFriendDetail.INTENT_USER_ID, userId);
		startActivity(intent);
	}

	public void clickPage(View v) {
		Intent intent = new Intent();
		intent.setClass(this, MePage.class);
		intent.putExtra(MeFriendDetail.INTENT_USER_ID, userId);
		startActivity(intent);
	}

	public void clickAvatar(View v) {

	}
	/**
	 * 从服务器用户信息
	 */
	public void setUserInfo() {
		// A new dialog is created per request. Each callback path cancels it.
		final Dialog operatingDialog = new Dialog(MeFriendDetail.this,
				R.style.operating_dialog);
		RequestParams params = new RequestParams();
		// 根据用户id获取用户信息
		Logger.i("test", "load user: " + userId);
		// String concatenation turns the Integer id into request text, for example 42 becomes
		// "42".
		params.addBodyParameter("user_id", "" + userId);
		// userInfo must hold "ddxyToken", or calling toString throws before any request is sent.
		params.addBodyParameter("ddxy_token",
				AppConfig.userInfo.get("ddxyToken").toString());

		new HttpUtils().send(HttpRequest.HttpMethod.POST,
				"https://campus.example/AppApi/user/getUserInfo", params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						// The dialog is shown before the request starts. Touches outside it are
						// ignored so it can't be dismissed while loading.
						operatingDialog.setContentView(R.layout.operating_layout);
						operatingDialog.setCanceledOnTouchOutside(false);
						operatingDialog.show();
						super.onStart();
					}

					@Override
					public void onFailure(HttpException httpExc, String arg1) {
						operatingDialog.cancel();
						Toast.makeText(getApplicationContext(),
								R.string.app_http_exc_tip, Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						try {
							// The reply must be a JSON object with a boolean "status". The "data"
							// value is read as a string and parsed again, which works whether the
							// server sends a nested object or an encoded string.
							JSONObject res = new JSONObject(
									response.result);
							Logger.i("test", "loaded user: "
									+ response.result);
							// When status is false, the views keep their layout values and only a
							// log line is written.
							if (res.getBoolean("status")) {
								JSONObject data = new JSONObject(
										res.getString("data"));

								// Any of these four keys missing from data throws JSONException,
								// which the catch below turns into the error toast.
								user.setSchoolName(data.getString("school"));
								user.setSignature(data.getString("signature"));
								user.setAvatar(data.getString("avatar"));
								user.setName(data.getString("name"));

								friendSignature.setText(user.getSignature());
								friendSchoolName.setText(user.getSchoolName());
								// An empty avatar string skips loading and leaves the layout's
								// image.
								if (!user.getAvatar().equals("")) {
									bitmapUtils.display(friendAvatar,
											user.getAvatar());
								}

								friendUserName.setText(user.getName());
							} else {
								Logger.i("test", "can't get the user's info..");
							}

							// The dialog is cancelled both when status is true and when it is
							// false.
							operatingDialog.cancel();

						} catch (JSONException e) {
							Logger.i("test", "fail to parse the user json."
									+ e.getMessage());
							operatingDialog.cancel();
							Toast.makeText(getApplicationContext(),
									R.string.app_http_exc_tip, Toast.LENGTH_SHORT)
									.show();
						}

					}
				});
	}
}
