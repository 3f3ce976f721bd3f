// Stand-in for the Weibo SDK's WeiboException: a failure reported by Weibo.
package com.weibo.sdk.android;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
