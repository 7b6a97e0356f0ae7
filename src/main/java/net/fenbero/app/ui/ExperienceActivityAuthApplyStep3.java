/*
 * Confirmation page shown after a successful authentication submit; both its back and OK buttons
 * just close it.
 */
package net.fenbero.app.ui;

import android.os.Bundle;
import android.view.View;

import net.fenbero.app.R;

public class ExperienceActivityAuthApplyStep3 extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.experience_activity_auth_apply_step3);


	}

	public void clickBackward(View view){
		finish();
	}

	public void clickSubmitOkBtn(View view){
		finish();
	}
}
