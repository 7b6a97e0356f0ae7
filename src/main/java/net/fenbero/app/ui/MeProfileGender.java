/*
 * Gender picker. The caller passes the current value in the "gender" extra, and a check-mark
 * drawable marks the matching button. Tapping the other button moves the mark and returns the new
 * value as RESULT_OK; tapping the already-marked one just closes with no result. genderStr is read
 * once in onCreate and compared by both click handlers.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import net.fenbero.app.R;

public class MeProfileGender extends BaseActivity {

	@ViewInject(R.id.profile_gender_male)
	private Button  genderMale;
	@ViewInject(R.id.profile_gender_female)
	private Button genderFemale;
	
	private String genderStr;
	Drawable okDrawable;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_profile_gender);
		
		// Fills the @ViewInject fields. It must run after setContentView so the ids resolve, and
		// before genderMale or genderFemale are touched.
		ViewUtils.inject(this);
		
		genderStr = getIntent().getStringExtra("gender");
		
		okDrawable = getResources().getDrawable(R.drawable.select_checked);
		// setCompoundDrawables draws nothing unless bounds are set, so the bounds are sized to the
		// drawable's minimum width and height.
		okDrawable.setBounds(0, 0, okDrawable.getMinimumWidth(), okDrawable.getMinimumHeight());
		
		// Any value other than the male one marks the female button.
		if (genderStr.equals("男")) {
			genderMale.setCompoundDrawables(null, null, okDrawable, null);
		} else {
			genderFemale.setCompoundDrawables(null, null, okDrawable, null);
		}
		
	}
	
	public void clickBackward(View view) {
		this.finish();
	}

	public void clickGenderMale(View view) {
		// Choosing the gender already held finishes without setResult, so the caller gets
		// RESULT_CANCELED and keeps its value.
		if (genderStr.equals("男")) {
			this.finish();
		} else {
			genderFemale.setCompoundDrawables(null, null, null, null);
			genderMale.setCompoundDrawables(null, null, okDrawable, null);
			Intent backIntent = new Intent();
			backIntent.putExtra("gender", "男");
			this.setResult(RESULT_OK, backIntent);
			this.finish();
		}
	}
	
	public void clickGenderFemale(View view) {
		if (genderStr.equals("女")) {
			this.finish();
		} else {
			genderMale.setCompoundDrawables(null, null, null, null);
			genderFemale.setCompoundDrawables(null, null, okDrawable, null);
			Intent backIntent = new Intent();
			backIntent.putExtra("gender", "女");
			this.setResult(RESULT_OK, backIntent);
			this.finish();
		}
	}
}
