/*
 * Static about screen; its back handler just closes it.
 */
package net.fenbero.app.ui;

import android.os.Bundle;
import android.view.View;

import net.fenbero.app.R;

public class MeSettingAboutDDxy extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_setting_about_ddxy);
	}

	public void clickBackward(View view) {
		this.finish();
	}
	
}
