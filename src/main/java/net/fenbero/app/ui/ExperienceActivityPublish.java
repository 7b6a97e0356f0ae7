/*
 * Screen for publishing an activity: the user fills in text fields, picks a poster image and a
 * start and end date through two child screens, then submits everything as a POST. The poster and
 * date pickers report back through onActivityResult, which stores the image path and the date map
 * in fields that the submit and touch handlers read later. When the server replies with a true
 * status, the activity is also saved to the local database with its remote id and the screen
 * closes. When the screen is destroyed, the poster file is deleted unless that upload succeeded.
 */
package net.fenbero.app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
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

import java.io.File;
import java.util.HashMap;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;
import net.fenbero.app.bean.ActivityEntity;
import net.fenbero.app.common.Logger;
import net.fenbero.app.common.StringsHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperienceActivityPublish extends BaseActivity implements View.OnTouchListener{
	/**
	 * Fields marked with ViewInject are bound to their layout views by ViewUtils.inject in
	 * onCreate, so they are null before that call.
	 */
	@ViewInject(R.id.activity_name) EditText activityName;
	@ViewInject(R.id.activity_intro) EditText activityIntro;
	
	@ViewInject(R.id.activity_email) EditText activityEmail;
	@ViewInject(R.id.activity_contact) EditText activityContact;
	@ViewInject(R.id.activity_organization) EditText activityOrganization;	
	@ViewInject(R.id.activity_sponsor) EditText activitySponsor;
	
	@ViewInject(R.id.activity_location) EditText activityLocation;
	@ViewInject(R.id.activity_start_date) EditText startDate;
	@ViewInject(R.id.activity_end_date) EditText endDate;
	@ViewInject(R.id.activity_image) ImageView activityImage;
	
	/**
	 * Path of the chosen poster file; it keeps its initial value until the poster picker returns
	 * RESULT_OK, so submitting is refused until a poster has been picked.
	 */
	private String imagePath="";
	/**
	 * Set only after the server accepted the activity and the local save succeeded; onDestroy
	 * reads it to decide whether to delete the poster file.
	 */
	private boolean successPost;
	private DbUtils ddxyDb;
	/**
	 * Date selection returned by the date chooser, keyed by names such as startYear and endMinute;
	 * it is null until the first result and is handed back to the chooser each time it opens.
	 */
	private HashMap<String, String> activityDate;
	/**
	 * Request codes that let onActivityResult tell the poster picker's result from the date
	 * chooser's.
	 */
	public static final int SELECT_POSTER_REQUEST_CODE = 1;
	public static final int CHOOSE_ACTIVITY_START_END_DATE = 2;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.experience_activity_publish);
		ViewUtils.inject(this);
		// Both date fields open the date chooser on touch instead of taking typed input; see
		// onTouch.
		startDate.setOnTouchListener(this);
		endDate.setOnTouchListener(this);
		ddxyDb = AppConfig.getDbUtis(this);
		// The sponsor is prefilled from the logged-in user's name in AppConfig.userInfo, which
		// must already hold a name entry or toString throws NullPointerException.
		activitySponsor.setText(AppConfig.userInfo.get("name").toString());
	}

	public void clickBackward(View v) {
		finish();
	}
	
	public void clickChoosePoster(View v) {
		Intent intent = new Intent();
		intent.setClass(this, ExperienceActivityPublishChoosePoster.class);
		startActivityForResult(intent, SELECT_POSTER_REQUEST_CODE);
	}
	
	
	public void clickSubmitAcitivity(View v) {
		String name = activityName.getText().toString().trim();
		String intro = activityIntro.getText().toString().trim();
		String startDateStr = startDate.getText().toString().trim();
		String endDateStr = endDate.getText().toString().trim();
		String location = activityLocation.getText().toString().trim();
		String mail = activityEmail.getText().toString().trim();
		String phoneNumber = activityContact.getText().toString().trim();
		String organization = activityOrganization.getText().toString().trim();
		
		// Contact phone and organization are optional; every other field and the poster must be
		// non-empty after trimming.
		if(name.equals("") || intro.equals("") || startDateStr.equals("") || endDateStr.equals("")
				|| location.equals("") || mail.equals("") || imagePath.equals("")){
			Toast toast = Toast.makeText(getApplicationContext(), "请填写完整活动信息", Toast.LENGTH_SHORT);  
			toast.show();
			return;
		}
		
		if(!StringsHelper.isEmailValid(mail)) {
			Toast.makeText(ExperienceActivityPublish.this, R.string.mail_format_not_valid, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The phone is format-checked only when one was entered.
		if(!phoneNumber.equals("") && !StringsHelper.isNumberic(phoneNumber)) {
			Toast.makeText(ExperienceActivityPublish.this, R.string.phone_format_not_valid, Toast.LENGTH_SHORT).show();
			return;
		}
		
		RequestParams params = new RequestParams();
		// The session token travels in the query string, while the form fields and the poster file
		// are added as body parameters.
		params.addQueryStringParameter("ddxy_token", AppConfig.userInfo.get("ddxyToken").toString());
		params.addBodyParameter("name", name);
		params.addBodyParameter("intro", intro);
		params.addBodyParameter("start_date", startDateStr);
		params.addBodyParameter("end_date", endDateStr);
		params.addBodyParameter("location", location);
		params.addBodyParameter("mail", mail);
		params.addBodyParameter("phone_number", phoneNumber);
		params.addBodyParameter("organization", organization);
		params.addBodyParameter("image", new File(imagePath));
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, "https://campus-api.example/AppApi/activity/publish", params, new RequestCallBack<String>() {
			// Each submit gets its own progress dialog, shown in onStart and cancelled in both
			// onFailure and onSuccess.
			private Dialog operatingDialog = new Dialog(ExperienceActivityPublish.this, R.style.operating_dialog);
			@Override
			public void onStart() {
				super.onStart();
				operatingDialog.setContentView(R.layout.operating_layout);
				operatingDialog.setCanceledOnTouchOutside(false);
				operatingDialog.show();
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				operatingDialog.cancel();
				Toast.makeText(getApplicationContext(), R.string.app_http_exc_tip, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// The reply must be JSON with a boolean status and, on success, a data field
					// whose content holds activity_id.
					JSONObject resJson = new JSONObject(responseInfo.result);
					Logger.i("test", responseInfo.result);
					Boolean status = resJson.getBoolean("status");
					if(status){
						// The local copy reuses the values captured at submit time, so later edits
						// to the fields do not change it, and it is marked as already sent.
						ActivityEntity activity = new ActivityEntity();
						activity.setUserId((Integer)AppConfig.userInfo.get("userId"));
						activity.setSchoolId((Integer)AppConfig.userInfo.get("schoolId"));
						activity.setPublishUserName(AppConfig.userInfo.get("name").toString());
						activity.setImageUri(imagePath);
						activity.setName(name);
						activity.setIntro(intro);
						activity.setStartDate(startDateStr);
						activity.setEndDate(endDateStr);
						activity.setLocation(location);
						activity.setMail(mail);
						activity.setPhoneNumber(phoneNumber);
						activity.setOrganization(organization);
						activity.setTime(System.currentTimeMillis());
						activity.setIsSend(true);
						
						// data is read as a string and parsed again, so its content must itself be
						// a JSON object.
						JSONObject data = new JSONObject(resJson.getString("data"));
						activity.setRemoteActivityId(data.getInt("activity_id"));
						ddxyDb.save(activity);
						
						//flag that keeps the image file from being deleted.
						successPost = true;
						Logger.i("test", "remote activity id: " + data.getInt("activity_id")
									+ "|" + activity.getRemoteActivityId());
						// finish only schedules the close, so the toast below is still shown, and
						// onDestroy runs later with successPost already true.
						finish();
						Toast.makeText(getApplicationContext(), R.string.activity_success_to_publish, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getApplicationContext(), R.string.activity_fail_to_publish, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// Parse and save failures are only logged; no message is shown and the screen
					// stays open.
					Logger.i("test", "fail to decode ret json.");
				} catch (DbException e) {
					Logger.i("test", "fail to find activity");
				}
				// Runs after a false status and after the caught JSON or database errors as well,
				// so the dialog also closes in those cases.
				operatingDialog.cancel();
			}
		});
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the finger-up event opens the chooser, so one tap starts it once rather than on
		// both down and up.
		if(event.getAction() == MotionEvent.ACTION_UP && 
				(v.getId() == startDate.getId() || v.getId() == endDate.getId())) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable(ExperienceActivityChooseDate.INTENT_CHOOSE_DATE_KEY, activityDate);
			intent.putExtras(bundle);
			intent.setClass(ExperienceActivityPublish.this, ExperienceActivityChooseDate.class);
			startActivityForResult(intent, CHOOSE_ACTIVITY_START_END_DATE);
		}
		// Returning true consumes every touch on the date fields, so the EditText's own touch
		// handling does not run and a tap does not give it focus.
		return true;
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//pick one photo from selectable photos activity over and the image set in parent activity. 
		if(resultCode == RESULT_OK) {
			if(requestCode == SELECT_POSTER_REQUEST_CODE) {
				// The poster picker returns the file path under the imagePath extra, and
				// BitmapUtils loads it into the preview.
				imagePath = data.getStringExtra("imagePath");
				BitmapUtils bitmapUtils = new BitmapUtils(this);
				bitmapUtils.display(activityImage, imagePath);
				Logger.i("test", "imagePath: " + imagePath);
			}
			
			//choose date in the ExperienceActivityChooseDate activity.
			if(requestCode == CHOOSE_ACTIVITY_START_END_DATE) {
				activityDate = (HashMap<String, String>)data
						.getSerializableExtra(ExperienceActivityChooseDate.INTENT_CHOOSE_DATE_KEY);
				// If no map comes back, the fields and the stored selection are left unchanged.
				if(activityDate == null) return;
				// Parts are joined exactly as stored, with no zero padding added here: an hour of
				// 9 and a minute of 5 would show as 9:5.
				startDate.setText(new StringBuilder(String.valueOf(activityDate.get("startYear"))).append("-")
						.append(activityDate.get("startMonth")).append("-")
						.append(activityDate.get("startDay")).append(" ")
						.append(activityDate.get("startHour")).append(":")
						.append(activityDate.get("startMinute")).toString());
				endDate.setText(new StringBuilder(String.valueOf(activityDate.get("endYear"))).append("-")
						.append(activityDate.get("endMonth")).append("-")
						.append(activityDate.get("endDay")).append(" ")
						.append(activityDate.get("endHour")).append(":")
						.append(activityDate.get("endMinute")).toString());
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//if request succusseed, do not delete image.
		if(! successPost){
			// Deletes the poster file that the picker returned whenever the activity was not
			// published, including when the user simply backs out.
			File file = new File(imagePath);
			file.delete();
		}
	}
}
