/*
 * Shows the settings screen: the running and server version labels, a shake-sound switch, and four
 * buttons dispatched through one click handler. Version text comes from the shared GlobalConfig
 * held by JRadioCenter, which both onCreate and the version check read. The sound switch writes
 * straight to the "soundBox" preferences file. The version check runs in CheckVersionTask: it
 * shows a progress dialog, calls JRVerionChecker off the UI thread, then refreshes the label and
 * either offers the download or reports that nothing newer was found.
 */
package com.teltezo.jradio.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.jradio.R;
import com.teltezo.jradio.control.HeaderBarViewHolder;
import com.teltezo.jradio.entry.GlobalConfig;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.service.JRVerionChecker;

/**
 * 系统设置
 */
public class SysSettingActivity extends KBaseActivity implements View.OnClickListener {
	// 服务端的新版本
	private TextView mTxtNewVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sys_setting);

		// 顶部导航
		new HeaderBarViewHolder().attach(findViewById(R.id.header_bar), new HeaderBarViewHolder.OnHdrClickListener() {
			public void onBackClick() {
				onBackPressed();
			}
		}).setTitleText(getString(R.string.setting));

		((TextView) findViewById(R.id.sys_setting_version)).setText(
				"当前版本：" + JRadioCenter.instance().globalconfig.app_version_cur);
		// The field must be assigned before showNewVersion runs, because that method writes to it.
		mTxtNewVersion = (TextView) findViewById(R.id.sys_setting_new_version);
		showNewVersion();

		// 摇一摇的声音开关(AudioMainActivity读取)
		final SharedPreferences sp = getSharedPreferences("soundBox", MODE_PRIVATE);
		CheckBox sound = (CheckBox) findViewById(R.id.user_sys_check_sound);
		// With no saved value the default is true, so sound stays on until the user first unchecks
		// the box.
		sound.setChecked(sp.getBoolean("is_play_sound", true));
		sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit writes synchronously, so the new value is on disk by the time the next
				// reader opens the file.
				sp.edit().putBoolean("is_play_sound", isChecked).commit();
			}
		});

		// All four buttons share this activity as listener; onClick tells them apart by view id.
		findViewById(R.id.sys_setting_about).setOnClickListener(this);
		findViewById(R.id.sys_setting_btn_clean).setOnClickListener(this);
		findViewById(R.id.sys_setting_btn_checkversion).setOnClickListener(this);
		findViewById(R.id.sys_setting_btn_sysmsg).setOnClickListener(this);
	}

	/** 服务端版本与当前版本不同时显示 */
	private void showNewVersion() {
		GlobalConfig cfg = JRadioCenter.instance().globalconfig;
		mTxtNewVersion.setText("新版本：" + cfg.app_version_svr);
		// The versions are compared as exact strings: "1.2" against "1.2" hides the label, while
		// "1.3" against "1.2" shows it.
		mTxtNewVersion.setVisibility(cfg.app_version_svr.equals(cfg.app_version_cur) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Any id not listed falls through the switch and is ignored.
		switch (v.getId()) {
		case R.id.sys_setting_about:			// 关于
			new AlertDialog.Builder(this).setTitle(R.string.sys_about).setMessage(getString(R.string.app_name)
					+ " " + JRadioCenter.instance().globalconfig.app_version_cur).show();
			break;
		case R.id.sys_setting_btn_clean:		// 清除缓存
			JRadioCenter.instance().cleanCache(this);
			// The toast is shown after cleanCache returns, without checking any result.
			Toast.makeText(this, "缓存已清除", Toast.LENGTH_SHORT).show();
			break;
		case R.id.sys_setting_btn_checkversion:	// 检测新版本
			// Each click builds a new task, because an AsyncTask instance can be executed only
			// once.
			new CheckVersionTask().execute();
			break;
		case R.id.sys_setting_btn_sysmsg:		// 系统消息(uid为0的会话)
			Intent intent = new Intent(this, UserChatActivity.class);
			// The uid is passed as a String extra, so the receiving screen has to read it as a
			// string.
			intent.putExtra("uid", "0");
			startActivity(intent);
			break;
		}
	}

	private class CheckVersionTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected void onPreExecute() {
			showProgressDlg(true, "请稍候", "正在检测新版本...");
		}

		@Override
		protected String[] doInBackground(Void... params) {
			// Runs on the background thread; a null result stands for no new version.
			return JRVerionChecker.check();
		}

		@Override
		protected void onPostExecute(String[] result) {
			showProgressDlg(false, null, null);
			// Re-reads the server version from the shared config, so the label shows whatever
			// value is current after the check.
			showNewVersion();
			if (result != null) {
				// The activity is passed as the context for the download confirmation.
				JRVerionChecker.confirmGetAPK(result, SysSettingActivity.this);
			} else {
				Toast.makeText(SysSettingActivity.this, "没有检测到新版本", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
