/*
 * Stores and loads the Weibo user id and access token in the private "jradio_weibo" preferences.
 * The expiry is kept as an absolute time in milliseconds and turned back into remaining seconds on
 * read.
 */
package com.teltezo.jradio.model.sns;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * 微博用户ID与访问令牌的保存(SharedPreferences)
 */
class WeiboTokenKeeper {
	private static final String PREF_NAME = "jradio_weibo";

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 读取微博用户ID，未保存时为""
	 */
	static String readUID(Context ctx) {
		return prefs(ctx).getString("uid", "");
	}

	/**
	 * 读取访问令牌，从不返回null；未保存时为空令牌
	 */
	static Oauth2AccessToken readAccessToken(Context ctx) {
		SharedPreferences sp = prefs(ctx);
		// Example: a stored expiry 90,000 ms ahead of now gives "90". If nothing was saved, 0
		// minus now gives a negative count.
		long expiresIn = (sp.getLong("expires_time", 0) - System.currentTimeMillis()) / 1000;
		return new Oauth2AccessToken(sp.getString("access_token", ""), String.valueOf(expiresIn));
	}

	/**
	 * 已保存令牌且未过期
	 */
	static boolean isSessionValid(Context ctx) {
		return readAccessToken(ctx).isSessionValid();
	}

	/**
	 * 保存用户ID与访问令牌
	 */
	static void keepAccessToken(Context ctx, String uid, Oauth2AccessToken token) {
		// All three keys go into one editor, so a commit saves the id, token and expiry together.
		prefs(ctx).edit()
			.putString("uid", uid)
			.putString("access_token", token.getToken())
			.putLong("expires_time", token.getExpiresTime())
			.commit();
	}
}
