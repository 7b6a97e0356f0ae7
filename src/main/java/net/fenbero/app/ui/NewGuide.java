/*
 * Shows one of two full-screen guide images, chosen by an int extra, and closes when the user
 * confirms.
 */
package net.fenbero.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import net.fenbero.app.R;

/**
 * 新功能向导 
 */
public class NewGuide extends BaseActivity {
	
	public static final String INTENT_GUIDE_TYPE_FLAG = "net.fenbero.app.guideType";
	public static final int TYPE_CIRCLE = 1;
	public static final int TYPE_ACTIVITY = 2;
	private ImageView guideImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_guide);
		guideImage = (ImageView) findViewById(R.id.guide_image);
		// Without the extra the circle guide is shown; any value other than TYPE_CIRCLE, not only
		// TYPE_ACTIVITY, shows the activity guide.
		int guideType = getIntent().getIntExtra(INTENT_GUIDE_TYPE_FLAG, TYPE_CIRCLE);
		if(guideType == TYPE_CIRCLE) {
			guideImage.setImageResource(R.drawable.new_circle_guide);
		} else {
			guideImage.setImageResource(R.drawable.new_activity_guide);
		}
	}
	
	public void clickOKKnow(View v) {
		finish();
	}

}
