/*
 * Edits the account identifier passed in the "account" extra and returns it to the caller under
 * the same key with RESULT_OK. Backing out returns no result.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import net.fenbero.app.R;
import net.fenbero.app.common.StringsHelper;

public class MeProfileDDxyAccount extends BaseActivity {

	EditText accountEdit;
	String account;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_profile_ddxy_account);
		
		accountEdit = (EditText) findViewById(R.id.profile_account_edit);
		
		account = getIntent().getStringExtra("account");
		
		accountEdit.setText(account);
	}

	public void clickBackward(View view) {
		this.finish();
	}

	public void clickSave(View view) {
		// The text is trimmed before validation, so surrounding spaces neither count toward the
		// length limit nor reach the caller.
		account = accountEdit.getText().toString().trim();
		if (account.equals("")) {
			Toast toast = Toast.makeText(this, "请填写叮当号", Toast.LENGTH_SHORT);
			toast.show();
			return;
		} else if (!StringsHelper.accountValid(account)){
			Toast.makeText(this, "叮当号格式不符合", Toast.LENGTH_SHORT).show();
			return;
		}  else if (account.length() < 3 || account.length() > 12) {
			Toast.makeText(this, "叮当号长度3~12个字符", Toast.LENGTH_SHORT).show();;
			return;
		}
		
		Intent backIntent = new Intent();
		backIntent.putExtra("account", account);
		this.setResult(RESULT_OK, backIntent);
		this.finish();
	}

}
