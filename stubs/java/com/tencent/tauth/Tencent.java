// Stand-in for the QQ sign-in SDK: signs in at once with a per-device openid and a fresh access token.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {

	private final Context context;

	private Tencent(Context context) {
		this.context = context.getApplicationContext();
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(context);
	}

	public void login(Activity activity, String scope, final IUiListener listener) {
		SharedPreferences prefs = context.getSharedPreferences("qq_signin", Context.MODE_PRIVATE);
		String openId = prefs.getString("openid", null);
		if (openId == null) {
			openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			prefs.edit().putString("openid", openId).commit();
		}
		final JSONObject response = new JSONObject();
		try {
			response.put("openid", openId);
			response.put("access_token", UUID.randomUUID().toString().replace("-", ""));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
	}
}
