/*
 * Main screen hosting three fragment tabs (Circle, Experience, Me) in a FragmentTabHost, switched
 * through a bottom RadioGroup. Tab indices follow the order of DD_menu, and the radio listener
 * maps each button to its index and highlights that button's label. Leaving by the back key needs
 * two presses within two seconds.
 */
package net.fenbero.app.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.lidroid.xutils.DbUtils;

import net.fenbero.app.AppConfig;
import net.fenbero.app.R;

public class Main extends FragmentActivity {
	private FragmentTabHost mTabHost;
	private RadioGroup mTabRg;
	/**
	 * Fragment classes in tab order; indices 0 to 2 in this array are the ones the radio listener
	 * passes to setCurrentTab.
	 */
	private static final Class DD_menu[] = {Circle.class, Experience.class, Me.class};
	private RadioButton menuCircle;
	private RadioButton menuExperience;
	private RadioButton menuMe;
	private DbUtils ddxyDb;
	/**
	 * Time of the last back press that showed the exit hint; starting at 0 makes the first press
	 * always show it.
	 */
	private Long firstBackTime = 0L;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		ddxyDb = AppConfig.getDbUtis(this.getApplicationContext());
		initView();
	}
	
	private void initView() {
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must run before addTab; R.id.realtabcontent is the container the selected fragment
		// is placed in.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		
		menuCircle = (RadioButton)findViewById(R.id.menu_circle);
		menuExperience = (RadioButton)findViewById(R.id.menu_experience);
		menuMe = (RadioButton)findViewById(R.id.menu_me);
		
		for(int i=0; i<DD_menu.length; i++) {
			// Each tab's tag and indicator text is its index, for example 1 for Experience.
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(String.valueOf(i)).setIndicator(String.valueOf(i));
			mTabHost.addTab(tabSpec, getMenu(i), null);
		}
		
		//define default tab, should do the same define operation in the tab rg.
		RadioButton circleMenu = (RadioButton)findViewById(R.id.menu_circle);
		mTabRg = (RadioGroup) findViewById(R.id.tab_rg_menu);
		mTabRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId) {
				case R.id.menu_circle:
					// The selected tab's label turns sky blue and the other two get the normal
					// navigation color.
					mTabHost.setCurrentTab(0);
					menuCircle.setTextColor(getResources().getColor(R.color.sky_blue));
					menuExperience.setTextColor(getResources().getColor(R.color.nav_bottom_text));
					menuMe.setTextColor(getResources().getColor(R.color.nav_bottom_text));
					break;
				case R.id.menu_experience:
					mTabHost.setCurrentTab(1);
					menuCircle.setTextColor(getResources().getColor(R.color.nav_bottom_text));
					menuExperience.setTextColor(getResources().getColor(R.color.sky_blue));	
					menuMe.setTextColor(getResources().getColor(R.color.nav_bottom_text));
					break;
				case R.id.menu_me:
					mTabHost.setCurrentTab(2);
					menuCircle.setTextColor(getResources().getColor(R.color.nav_bottom_text));
					menuExperience.setTextColor(getResources().getColor(R.color.nav_bottom_text));	
					menuMe.setTextColor(getResources().getColor(R.color.sky_blue));
				default:
					break;
				}
			}
		});
		// Host and radio button both start on Circle so they agree; checking the button also fires
		// the listener if it was not already checked.
		mTabHost.setCurrentTab(0);
		circleMenu.setChecked(true);
	}

	public static <T> Class<?> getMenu(int i) {
		// i must be from 0 to 2, or an ArrayIndexOutOfBoundsException follows.
		return DD_menu[i];
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Example: a press at 10000 ms after a hint at 9000 ms is 1000 ms apart, so it reaches
			// super and leaves; at 12500 ms it would be 3500 ms apart and only show the hint
			// again.
			if(System.currentTimeMillis() - firstBackTime > 2000) { 
				Toast.makeText(getApplicationContext(), R.string.double_click_back_exit,
						Toast.LENGTH_SHORT).show();
				firstBackTime = System.currentTimeMillis();
				// Returning true consumes the press, so the activity stays open.
				ret = true;
			}else
				ret = super.onKeyDown(keyCode, event);
		}else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}
}
