package com.teltezo.jradio.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.teltezo.UDroidLib;
import com.teltezo.activity.KBaseActivity;
import com.teltezo.comm.control.UserGuideViewHolder;
import com.teltezo.jradio.R;
import com.teltezo.jradio.control.ADBannerViewHolder;
import com.teltezo.jradio.control.JRNavUtils;
import com.teltezo.jradio.control.UserCheckinTask;
import com.teltezo.jradio.entry.GlobalConfig;
import com.teltezo.jradio.model.JRBaiduLocation;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.service.JRVerionChecker;

/**
 * 程序入口(启动界面、用户指南、首页)
 */
public class MainActivity extends KBaseActivity implements View.OnClickListener {
	/** 最近一次启动(或重新送达)本界面的Intent */
	public static Intent mIntent = null;
	/** 正在自动登录 */
	static boolean USER_ISLOGIN = false;

	/** 首页功能按钮，依次对应 JRNavUtils.ACTIVITY_AUDIO ~ ACTIVITY_SYSELIFE */
	private static final int[] HOME_BUTTONS = { R.id.home_btn_audio, R.id.home_btn_video, R.id.home_btn_search,
			R.id.home_btn_checkin, R.id.home_btn_mylist, R.id.home_btn_ireport, R.id.home_btn_user,
			R.id.home_btn_dj, R.id.home_btn_elife };

	private View mSplashPage;
	private View mGuidePage;
	private View mMainPage;
	private ADBannerViewHolder mADBanner;

	/** 新版本提示 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == JRVerionChecker.WHAT_TAG) {
				JRVerionChecker.confirmGetAPK((String[]) msg.obj, MainActivity.this);
			}
			return false;
		}
	});

	/** 门户主机已找到：离开启动页，首次运行(含升级后)先显示用户引导 */
	private Runnable mShowTask = new Runnable() {
		@Override
		public void run() {
			if (mSplashPage.getVisibility() != View.VISIBLE) return; // 已离开启动页
			mSplashPage.setVisibility(View.GONE);
			// 用户选了记住密码和自动登录：由登录界面自行登录
			SharedPreferences sh = getSharedPreferences("userinfo", MODE_PRIVATE);
			if (sh.getBoolean("check", false) && sh.getBoolean("isLogin", false)) {
				startActivity(new Intent(MainActivity.this, UserLoginActivity.class).putExtra(UserLoginActivity.EXTRA_ISLOGIN, 1));
			}
			GlobalConfig cfg = JRadioCenter.instance().globalconfig;
			if (cfg.app_version_cur.equals(cfg.app_version_last)) {
				showHome();
				return;
			}
			cfg.app_version_last = cfg.app_version_cur; // 本版本的引导只显示一次
			mGuidePage.setVisibility(View.VISIBLE);
			new UserGuideViewHolder().attach(mGuidePage, new UserGuideViewHolder.OnSlideListener() {
				@Override
				public void onSlideFinlished() {
					showHome();
				}
			}).play(new int[] { R.raw.userguide1, R.raw.userguide2, R.raw.userguide3 });
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UDroidLib.initialize(this, "jradio", true);
		JRBaiduLocation.makeInstance(getApplicationContext());
		setContentView(R.layout.activity_main);
		mIntent = getIntent();

		mSplashPage = findViewById(R.id.home_splash_page);
		mGuidePage = findViewById(R.id.home_guide_page);
		mMainPage = findViewById(R.id.home_main_page);
		for (int id : HOME_BUTTONS) {
			findViewById(id).setOnClickListener(this);
		}
		findViewById(R.id.home_btn_quit).setOnClickListener(this);

		// 加载数据(有网络操作)，不能在UI线程
		new Thread() {
			@Override
			public void run() {
				JRadioCenter.instance().preLoadData(MainActivity.this, mHandler, mShowTask);
			}
		}.start();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mIntent = intent;
		JRadioCenter.instance().preLoadData(this, mHandler, mShowTask); // 闹铃唤醒等
	}

	@Override
	protected void onDestroy() {
		if (mADBanner != null) mADBanner.detach();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.home_menu_quit) {
			quit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.home_btn_quit) {
			quit();
		} else if (v.getId() == R.id.home_btn_checkin) {
			UserCheckinTask.checkin(this);
		} else {
			for (int i = 0; i < HOME_BUTTONS.length; i++) {
				if (HOME_BUTTONS[i] == v.getId()) JRNavUtils.navTo(this, i + 1);
			}
		}
	}

	/** 显示首页及广告 */
	private void showHome() {
		mGuidePage.setVisibility(View.GONE);
		mMainPage.setVisibility(View.VISIBLE);
		mADBanner = new ADBannerViewHolder();
		mADBanner.attach(findViewById(R.id.ad_bottom_banner));
		mADBanner.startTask();
	}

	/** 退出程序 */
	private void quit() {
		JRadioCenter.instance().onExitApp(this);
		UDroidLib.release(this);
		finish();
	}
}
