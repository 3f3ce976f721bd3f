// Stand-in for the Weibo SDK's Weibo (sign-in service): authorize completes only with an account
// given through setAccount, else it reports cancel.
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;

public class Weibo {

	public static boolean isWifi = false;

	private static Weibo sInstance = null;
	private static volatile Bundle sAccount = null;

	private Weibo() {}

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if( sInstance == null )
			sInstance = new Weibo();
		return sInstance;
	}

	/** 设置登录用的账号（运行或测试时给出）；uid 为 null 则清除 */
	public static void setAccount(String uid, String token, String expiresIn) {
		Bundle account = null;
		if( uid != null ) {
			account = new Bundle();
			account.putString("uid", uid);
			account.putString("access_token", token);
			account.putString("expires_in", expiresIn);
		}
		sAccount = account;
	}

	public void authorize(Context context, WeiboAuthListener listener) {
		Bundle account = sAccount;
		if( account != null )
			listener.onComplete(new Bundle(account));
		else
			listener.onCancel();
	}
}
