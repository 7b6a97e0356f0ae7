/*
 * Upgrade prompt opened by MeSetting with extras for the package URL, force flag and feature text.
 * OK opens the URL with ACTION_VIEW and closes. When forced, the cancel button is hidden and Back
 * is swallowed. A missing URL shows a toast and closes at once.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import net.fenbero.app.R;

public class MeSettingUpgradeConfirm extends BaseActivity {

	/**
	 * Extra keys that callers must use when starting this screen.
	 */
	public static final String INTENT_PACKEGE_URL_KEY = "net.fenbero.app.ui.newVersion";
	public static final String INTENT_IS_MODAL = "net.fenbero.app.ui.newVersionModal";
	public static final String INTENT_APP_NEW_FEATURE = "net.fenbero.app.ui.newFeature";
	
	private TextView newFeatureTextView;
	private Button cancelBtn; 
	
	private String packageUrl;
	private String newFeature;
	/**
	 * Defaults to false, so the prompt stays dismissable when the force extra is absent.
	 */
	private Boolean isModal = false; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_setting_upgrade_confirm);
		
		cancelBtn = (Button) findViewById(R.id.confirm_cancel);
		newFeatureTextView = (TextView) findViewById(R.id.new_feature);
		
		isModal = getIntent().getBooleanExtra(INTENT_IS_MODAL, false);
		if (isModal) {
			cancelBtn.setVisibility(View.GONE);
		}
		
		packageUrl = getIntent().getStringExtra(INTENT_PACKEGE_URL_KEY);
		newFeature = getIntent().getStringExtra(INTENT_APP_NEW_FEATURE);
		
		// An empty or missing URL would leave OK with nothing to open, so the screen closes right
		// away.
		if (packageUrl == null || packageUrl.equals("")) {
			Toast.makeText(getApplicationContext(), R.string.newest_version_tip, Toast.LENGTH_SHORT).show();
			finish();
			return;
		} else {
			newFeatureTextView.setText(newFeature);
		}
	}
	
	public void clickCancel(View view) {
		this.finish();
	}
	
	public void clickOk(View view) {
		Intent intent = new Intent(); 
		intent.setAction(Intent.ACTION_VIEW);
		// The URL is handed to whatever activity handles ACTION_VIEW for it.
		Uri content_url = Uri.parse(packageUrl);
		intent.setData(content_url);
		startActivity(intent);
		this.finish();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Returning true consumes Back only in forced mode; other keys, and Back when not forced,
		// go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && isModal) {
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}
}
