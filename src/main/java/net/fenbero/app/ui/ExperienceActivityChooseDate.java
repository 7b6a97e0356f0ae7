/*
 * Lets the user enter start and end year, month, day, hour and minute for an activity and returns
 * them as a string map. onCreate refills the ten fields from a map passed in under
 * INTENT_CHOOSE_DATE_KEY, or starts an empty one. clickOk rejects blank fields, range-checks the
 * start and then the end with checkDate, and requires the start to be strictly before the end with
 * validStartEndDate. Only then does it return the map with RESULT_OK. Every failure shows a
 * centered toast and leaves the page open.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.fenbero.app.R;
import net.fenbero.app.common.Logger;

public class ExperienceActivityChooseDate extends BaseActivity {
	/**
	 * Extra key used both to receive an existing map and to return the edited one.
	 */
	public final static String INTENT_CHOOSE_DATE_KEY = "net.fenbero.app.ui.acitivity_choose_date";

	/**
	 * Holds ten keys, start and end each with Year, Month, Day, Hour and Minute, as the raw text
	 * typed; validStartEndDate reads it after clickOk fills it.
	 */
	private HashMap<String,String> activityDate;

	@ViewInject(R.id.activity_end_day)
	private EditText endDayEdit;
	@ViewInject(R.id.activity_end_hour)
	private EditText endHourEdit;
	@ViewInject(R.id.activity_end_minute)
	private EditText endMinuteEdit;
	@ViewInject(R.id.activity_end_month)
	private EditText endMonthEdit;
	@ViewInject(R.id.activity_end_year)
	private EditText endYearEdit;
	@ViewInject(R.id.activity_start_day)
	private EditText startDayEdit;
	@ViewInject(R.id.activity_start_hour)
	private EditText startHourEdit;
	@ViewInject(R.id.activity_start_minute)
	private EditText startMinuteEdit;
	@ViewInject(R.id.activity_start_month)
	private EditText startMonthEdit;
	@ViewInject(R.id.activity_start_year)
	private EditText startYearEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.experience_activity_choose_date);

		/* bind view */
		ViewUtils.inject(this);

		/* if user edit, refill date info */
		activityDate = (HashMap<String,String>) getIntent().getSerializableExtra(INTENT_CHOOSE_DATE_KEY);

		// A non-empty map must contain all ten keys, since each value is dereferenced with
		// toString.
		if(activityDate != null && activityDate.size() > 0){
			startYearEdit.setText(activityDate.get("startYear").toString());
			startMonthEdit.setText(activityDate.get("startMonth").toString());
			startDayEdit.setText(activityDate.get("startDay").toString());
			startHourEdit.setText(activityDate.get("startHour").toString());
			startMinuteEdit.setText(activityDate.get("startMinute").toString());

			endYearEdit.setText(activityDate.get("endYear").toString());
			endMonthEdit.setText(activityDate.get("endMonth").toString());
			endDayEdit.setText(activityDate.get("endDay").toString());
			endHourEdit.setText(activityDate.get("endHour").toString());
			endMinuteEdit.setText(activityDate.get("endMinute").toString());
		}else{
			activityDate = new HashMap<String,String>();
		}
	}

	public void clickCancel(View view){
		finish();
	}

	public void clickOk(View view){
		if(
			startYearEdit.getText().toString().equals("") ||
			startMonthEdit.getText().toString().equals("") ||
			startDayEdit.getText().toString().equals("") ||
			startHourEdit.getText().toString().equals("") ||
			startMinuteEdit.getText().toString().equals("") ||
			endYearEdit.getText().toString().equals("") ||
			endMonthEdit.getText().toString().equals("") ||
			endDayEdit.getText().toString().equals("") ||
			endHourEdit.getText().toString().equals("") ||
			endMinuteEdit.getText().toString().equals("")
			){
			Toast toast = Toast
					.makeText(this, "请将开始和结束日期填写完整", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}

		// Start values are stored and checked before the end values are stored, so a failing start
		// check leaves any older end values in the map.
		activityDate.put("startYear",startYearEdit.getText().toString());
		activityDate.put("startMonth",startMonthEdit.getText().toString());
		activityDate.put("startDay",startDayEdit.getText().toString());
		activityDate.put("startHour",startHourEdit.getText().toString());
		activityDate.put("startMinute",startMinuteEdit.getText().toString());


		// Integer.parseInt needs each field to hold only digits; a leading zero such as 05 parses
		// to 5.
		if(!checkDate(
				Integer.parseInt(activityDate.get("startYear")),
				Integer.parseInt(activityDate.get("startMonth")),
				Integer.parseInt(activityDate.get("startDay")),
				Integer.parseInt(activityDate.get("startHour")),
				Integer.parseInt(activityDate.get("startMinute"))
		)){
			return;
		}

		activityDate.put("endYear",endYearEdit.getText().toString());
		activityDate.put("endMonth",endMonthEdit.getText().toString());
		activityDate.put("endDay",endDayEdit.getText().toString());
		activityDate.put("endHour",endHourEdit.getText().toString());
		activityDate.put("endMinute",endMinuteEdit.getText().toString());

		if(!checkDate(
				Integer.parseInt(activityDate.get("endYear")),
				Integer.parseInt(activityDate.get("endMonth")),
				Integer.parseInt(activityDate.get("endDay")),
				Integer.parseInt(activityDate.get("endHour")),
				Integer.parseInt(activityDate.get("endMinute"))
		)){
			return;
		}

		/* validate start & end date */
		if(!validStartEndDate()){
			return;
		}

		// Reached only when both range checks and the ordering test pass.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable(INTENT_CHOOSE_DATE_KEY,activityDate);
		intent.putExtras(bundle);
		// The caller receives the map through onActivityResult.
		this.setResult(RESULT_OK,intent);
		finish();
	}

	/**
	 * Checks one moment field by field and stops at the first failure with a toast naming the
	 * allowed range. Example: month 4, day 31 passes the 1 to 31 day check but then fails the
	 * 30-day rule for months 4, 6, 9 and 11.
	 */
	private boolean checkDate(int year,int month,int day,int hour,int minute){
		boolean valid = false;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		int currentYear = cal.get(Calendar.YEAR);

		// With current year Y, only Y - 1 through Y + 1 are accepted.
		if(year <= currentYear + 1 && year >= currentYear - 1){
		}else{
			Toast toast = Toast.makeText(this, "年份区间只能：" + (currentYear - 1) + "~" + (currentYear+1), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return valid;
		}

		if(month <= 12 && month >= 1){
		}else{
			Toast toast = Toast.makeText(this, "月份区间：01~12", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return valid;
		}

		if(day <= 31 && day >= 1){
		}else{
			Toast toast = Toast.makeText(this, "日区间：01~31", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return valid;
		}

		Boolean leapYear = false;

		// Divisible by 4 makes a leap year unless also divisible by 100 and not by 400, so a year
		// divisible by 100 but not 400 gets only 28 February days.
		if(year % 4 == 0){
			leapYear = true;
			if(year % 100 == 0){
				if(year % 400 == 0){
				}else{
					leapYear = false;
				}

			}
		}

		// Month caps run after the generic 1 to 31 check; months not listed here keep the 31-day
		// limit.
		if(month == 4 || month == 6 || month == 9 || month == 11){
			if(day > 30){
				Toast toast = Toast.makeText(this, month + "月只有30天", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return valid;
			}
		}else if (month == 2){
			//闰年
			if(leapYear){
				if(day > 29){
					Toast toast = Toast.makeText(this, "闰年2月只有29天", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return valid;
				}
			}else{
				if(day > 28){
					Toast toast = Toast.makeText(this, "非闰年2月只有28", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return valid;
				}
			}
		}

		// Hour 24 and minute 60 pass these checks; the lenient parse in validStartEndDate then
		// rolls them into the next day or hour.
		if(hour <= 24 && hour >= 0){
		}else{
			Toast toast = Toast.makeText(this, "时钟区间：00 ~ 24", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return valid;
		}

		if(minute >= 0 && minute <= 60){
		}else{
			Toast toast = Toast.makeText(this, "分钟区间：00 ~ 60", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return valid;
		}

		valid = true;
		return valid;
	}

	/**
	 * Joins the stored text into year-month-day hour:minute strings, parses both with one pattern
	 * and returns true only when the start is strictly earlier; equal times fail.
	 */
	private boolean validStartEndDate(){
		boolean valid = false;

		StringBuilder startDate = new StringBuilder();
		startDate.append(activityDate.get("startYear")).append("-").append(activityDate.get("startMonth")).append("-")
				.append(activityDate.get("startDay")).append(" ").append(activityDate.get("startHour"))
				.append(":").append(activityDate.get("startMinute"));

		StringBuilder endDate = new StringBuilder();
		endDate.append(activityDate.get("endYear")).append("-").append(activityDate.get("endMonth")).append("-")
				.append(activityDate.get("endDay")).append(" ").append(activityDate.get("endHour"))
				.append(":").append(activityDate.get("endMinute"));

		Logger.i("test",startDate.toString());
		Logger.i("test",endDate.toString());

		// Lenient parsing, the default, accepts single-digit fields such as 5 for the month, so
		// unpadded input still parses.
		SimpleDateFormat formatter   =   new  java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");

		try{
			Date start = formatter.parse(startDate.toString());
			Date end   = formatter.parse(endDate.toString());
			if(start.getTime() >= end.getTime()){
				Toast toast = Toast.makeText(this, R.string.start_end_time_no_valid, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}else{
				valid = true;
			}
		}catch (ParseException e){
			// A parse failure shows a format toast and leaves valid false.
			Toast toast = Toast.makeText(this, R.string.date_format_not_valid, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

		return valid;
	}
}
