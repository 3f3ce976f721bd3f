// Stand-in for the Weibo SDK's Oauth2AccessToken: a token and the time it expires.
package com.weibo.sdk.android;

public class Oauth2AccessToken {

	private String mToken;
	private long mExpiresTime;	// 过期时刻，毫秒；0 = 无效

	/** expiresIn: 有效期，秒 */
	public Oauth2AccessToken(String token, String expiresIn) {
		mToken = token == null ? "" : token;
		try { mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000; }
		catch(NumberFormatException ex) { mExpiresTime = 0; }
	}

	public String getToken() {
		return mToken;
	}

	/** 过期时刻（毫秒），供保存令牌 */
	public long getExpiresTime() {
		return mExpiresTime;
	}

	public boolean isSessionValid() {
		return mToken.length() > 0 && System.currentTimeMillis() < mExpiresTime;
	}
}
