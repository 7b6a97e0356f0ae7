/*
 * Edits the display name passed in the "name" extra. After validation it returns the trimmed value
 * under the same key with RESULT_OK.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import net.fenbero.app.R;

public class MeProfileName extends BaseActivity {
	
	EditText nameEdit;
	String name;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_profile_name);
		
		nameEdit = (EditText) findViewById(R.id.profile_name_edit);
		name = getIntent().getStringExtra("name");
		
		nameEdit.setText(name);
	}
	
	public void clickBackward(View view) {
		this.finish();
	}

	public void clickSave(View view) {
		name = nameEdit.getText().toString().trim();
		if (name.equals("")) {
			Toast toast = Toast.makeText(this, "请填写称呼", Toast.LENGTH_SHORT);
			toast.show();
			return;
		} else if (name.length() > 10){
			Toast.makeText(this, "你的称呼太长(少于10字符)", Toast.LENGTH_SHORT).show();
			return;
		}
		
		Intent backIntent = new Intent();
		backIntent.putExtra("name", name);
		this.setResult(RESULT_OK, backIntent);
		this.finish();
	}
	
}
