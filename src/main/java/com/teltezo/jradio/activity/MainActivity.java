package com.teltezo.jradio.activity;

import android.content.Intent;
import android.os.Bundle;

import com.teltezo.activity.KBaseActivity;

/**
 * 程序入口(启动界面、用户指南、首页)
 */
public class MainActivity extends KBaseActivity {
	/** 最近一次启动(或重新送达)本界面的Intent */
	public static Intent mIntent = null;
	/** 正在自动登录 */
	static boolean USER_ISLOGIN = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIntent = getIntent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mIntent = intent;
	}
}
