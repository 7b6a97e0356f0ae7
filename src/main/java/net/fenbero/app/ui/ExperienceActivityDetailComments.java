/*
 * Shows the comments layout and leaves with a vertical close animation.
 */
package net.fenbero.app.ui;

import android.os.Bundle;
import android.view.View;

import net.fenbero.app.R;

public class ExperienceActivityDetailComments extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.experience_activity_detail_comments);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	public void clickClose(View view){
		finish();
	}

	/**
	 * Every call to finish, clickClose included, plays the close animation after the activity is
	 * finished.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_vertical_close, 0);
	}
}
