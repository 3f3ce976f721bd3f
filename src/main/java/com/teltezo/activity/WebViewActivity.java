/*
 * Shows a web page inside the app: navigate puts the URL in the "_data" extra and onCreate loads
 * it into a WebView built in code with JavaScript enabled.
 */
package com.teltezo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 应用内浏览网页的Activity
 */
public class WebViewActivity extends KBaseActivity {

	public static void navigate(Context context, String url) {
		Intent intent = new Intent(context, WebViewActivity.class);
		// The key "_data" must match the one onCreate reads back.
		intent.putExtra("_data", url);
		// 非Activity的Context需要新任务
		if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient()); // 链接在本页内打开
		setContentView(web);
		web.loadUrl(getIntent().getStringExtra("_data"));
	}
}
