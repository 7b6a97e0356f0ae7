/*
 * Plain information screen whose two view handlers either close it or open the MeSettingFeedback
 * screen.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.fenbero.app.R;

public class ExperienceLearnMore extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.experience_learn_more);
	}
	
	public void clickBackward(View v) {
		finish();
	}
	
	public void clickFeedBack(View v) {
		Intent intent = new Intent();
		intent.setClass(this, MeSettingFeedback.class);
		startActivity(intent);
	}
}
