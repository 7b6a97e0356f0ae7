/*
 * Edits the signature passed in the "signature" extra. clickSave trims it and rejects empty or
 * over-long text with a toast; otherwise it returns the text under the same key with RESULT_OK and
 * closes.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import net.fenbero.app.R;

public class MeProfileSignature extends BaseActivity {

	private EditText signatureEdit;
	private String signature;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_profile_signature);
		
		signatureEdit = (EditText) findViewById(R.id.profile_signature_edit);
		
		signature = getIntent().getStringExtra("signature");
		
		signatureEdit.setText(signature);
		
	}

	public void clickBackward(View view) {
		this.finish();
	}
	
	public void clickSave(View view) {
		signature = signatureEdit.getText().toString().trim();
		if (signature.equals("")) {
			Toast toast = Toast.makeText(this, "请填写个性签名", Toast.LENGTH_SHORT);
			toast.show();
			return;
		} else if (signature.length() > 250) {
			Toast.makeText(this, "个性签名不能超过250个字符", Toast.LENGTH_SHORT).show();
			return;
		}
		
		Intent backIntent = new Intent();
		backIntent.putExtra("signature", signature);
		this.setResult(RESULT_OK, backIntent);
		this.finish();
	}
}
