/*
 * Static page showing the check-status layout; its only action, the back button, closes it.
 */
package net.fenbero.app.ui;

import android.os.Bundle;
import android.view.View;

import net.fenbero.app.R;

public class ExperienceActivityCheckStatus extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.experience_activity_check_status);
	}

	public void clickBackward(View view){
		finish();
	}
}
