/*
 * Shows a tip text passed in the launching intent's extra under INTENT_TIP_INFO_KEY, and closes
 * when the OK handler runs.
 */
package net.fenbero.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.fenbero.app.R;

public class AppTipDialog extends BaseActivity {
	public static final String INTENT_TIP_INFO_KEY = "net.fenbero.app.ui.appTipDialog";
	private TextView tipInfo;
	private String tipInfoStr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_tip_dialog);
		// The extra is read after setContentView so the view exists when the text is set.
		tipInfoStr = getIntent().getStringExtra(INTENT_TIP_INFO_KEY);
		tipInfo = (TextView) this.findViewById(R.id.tip_info);
		tipInfo.setText(this.tipInfoStr);
	}

	/**
	 * Finishing closes the activity and returns to whatever launched it.
	 */
	public void clickOk(View v) {
		this.finish();
	}
}
