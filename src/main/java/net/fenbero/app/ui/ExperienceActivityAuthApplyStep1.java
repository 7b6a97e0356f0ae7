/*
 * Shows the first page of the activity-authentication application; its upload button opens the
 * photo picker, tagged as coming from activity authentication, and closes this page.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.fenbero.app.R;

public class ExperienceActivityAuthApplyStep1 extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.experience_activity_auth_apply_step1);
	}

	public void clickBackward(View view){
		finish();
	}

	public void clickUploadValidCard(View view){
		Intent intent = new Intent();
		intent.setClass(this, PhotoAlbums.class);
		intent.putExtra(PhotoAlbums.INTENT_FROM_TYPE_KEY, PhotoAlbums.TYPE_FROM_ACTIVITY_AUTH);
		startActivity(intent);

		// Finishing after the launch takes this page off the back stack, so backing out of the
		// picker does not return here.
		finish();
	}
}
