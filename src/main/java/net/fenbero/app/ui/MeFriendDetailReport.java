/*
 * Activity where the user types a reason for reporting another user. The reason is posted, with
 * the reported user's id from the intent and the session token, to the report endpoint. clickOk
 * rejects an empty reason with a toast and otherwise sends the request. The callback shows a
 * blocking dialog while the request runs. It closes the screen on a true status and otherwise
 * shows the server's info message or a generic error toast.
 */
package net.fenbero.app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MeFriendDetailReport extends BaseActivity {
	private EditText reportEdit;
	private String reportContent;
	private int userId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives 0, which is sent as the reported user's id.
		userId = getIntent().getIntExtra(MeFriendDetail.INTENT_USER_ID,
				0);
		setContentView(R.layout.me_friend_detail_report);
		reportEdit = (EditText) findViewById(R.id.user_report_edittext);
	}

	public void clickCancel(View v) {
		finish();
	}

	public void clickOk(View v) {
		// The text is trimmed, so input made only of spaces counts as empty and is rejected.
		reportContent = reportEdit.getText().toString().trim();
		if (reportContent.equals("")) {
			Toast.makeText(this, R.string.report_no_reason_tip,
					Toast.LENGTH_SHORT).show();
		} else {
			// 提交举报到服务器
			RequestParams params = new RequestParams();
			params.addBodyParameter("content", reportContent);
			params.addBodyParameter("user_id", "" + userId);
			// userInfo must hold "ddxyToken", or calling toString throws before the request is
			// sent.
			params.addBodyParameter("ddxy_token",
					AppConfig.userInfo.get("ddxyToken").toString());

			new HttpUtils().send(HttpRequest.HttpMethod.POST,
					"https://campus.example/AppApi/user/report", params,
					new RequestCallBack<String>() {
						// The dialog is a field of the callback, so each submission gets its own
						// dialog, created when the callback is constructed.
						private Dialog operatingDialog = new Dialog(
								MeFriendDetailReport.this,
								R.style.operating_dialog);

						@Override
						public void onStart() {
							super.onStart();
							operatingDialog
									.setContentView(R.layout.operating_layout);
							operatingDialog.setCanceledOnTouchOutside(false);
							operatingDialog.show();
						}

						@Override
						public void onFailure(HttpException httpExc, String arg1) {
							operatingDialog.cancel();
							Toast.makeText(getApplicationContext(),
									R.string.app_http_exc_tip,
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> response) {
							// The dialog is cancelled before parsing, so it also closes when the
							// reply cannot be parsed.
							operatingDialog.cancel();
							Logger.i("test", response.result);
							try {
								JSONObject json = new JSONObject(
										response.result);
								// On a true status the screen finishes after the success toast. On
								// false, the server's "info" text is shown. If "info" is missing,
								// getString throws and the generic error toast appears instead.
								if (json.getBoolean("status")) {
									Toast.makeText(
											MeFriendDetailReport.this
													.getApplicationContext(),
											R.string.report_success_tip,
											Toast.LENGTH_SHORT).show();
									finish();
								} else {
									Toast.makeText(getApplicationContext(),
											json.getString("info"),
											Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								Logger.i("test",
										"fail to parse response:"
												+ e.getMessage());
								Toast.makeText(getApplicationContext(),
										R.string.app_http_exc_tip,
										Toast.LENGTH_SHORT).show();
							}
						}
					});
		}
	}
}
