/*
 * Lists the current year and the 19 before it; tapping a row returns that year as an int
 * "start_year" extra with RESULT_OK. getData builds the rows. It is called once to fill the
 * adapter and again on each tap to map the position back to a year.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenbero.app.R;

public class MeProfileStartYear extends BaseActivity {

	private ListView chooseStartYearListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_choose_start_year);
		
		chooseStartYearListView = (ListView) findViewById(R.id.new_choose_start_year_listview);
		
		SimpleAdapter adapter = new SimpleAdapter(this, getData(), R.layout.new_choose_item,
				new String[] {"start_year"},
				new int[] {R.id.new_choose_item} );
		chooseStartYearListView.setAdapter(adapter);
		chooseStartYearListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// Rebuilds the list and reads the year at the tapped position. Rows run newest
				// first, so position 0 is the current year and position 19 is that year minus 19.
				intent.putExtra("start_year", getData().get(position).get("start_year").intValue());
				setResult(RESULT_OK, intent);
				finish();
			}
			
		});
	}

	private List<Map<String, Integer>> getData() {
		List<Map<String, Integer>> data = new ArrayList<Map<String, Integer>>();
		
		Time now = new Time("GMT+8");
		now.setToNow();
		
		// For current year Y this yields exactly twenty rows, from Y down to Y-19 inclusive.
		for (int i = now.year; i > now.year-20; i--) {
			Map<String, Integer> map = new HashMap<String, Integer>();
			map.put("start_year", i);
			data.add(map);
		}
		
		return data;
	}

	public void clickBackward(View view) {
		this.finish();
	}
}
