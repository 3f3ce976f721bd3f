/*
 * Lets the user set one wake-up alarm: its time, its repeat mode and its sound, either a radio
 * channel or a picked music item. The settings live in the shared JRadioCenter user config:
 * onCreate loads them from the "userData" preferences, onResume shows them in the views, and
 * onPause writes them back. Turning the alarm on schedules the broadcast to UserAlarmReceiver
 * through AlarmManager, and turning it off cancels it. While the alarm is on, the time, mode and
 * sound controls are locked. When the screen opens with an "is_alarm_back" timestamp less than
 * five seconds old, it starts playing the alarm sound.
 */
package com.teltezo.jradio.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.comm.ULogger;
import com.teltezo.comm.util.KConst;
import com.teltezo.comm.util.KNetUtil;
import com.teltezo.comm.util.KUtil;
import com.teltezo.jradio.R;
import com.teltezo.jradio.control.HeaderBarViewHolder;
import com.teltezo.jradio.entry.UserConfig;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.player.APlayerInfo;
import com.teltezo.jradio.service.JRServiceCtrl;
import com.teltezo.jradio.service.UserAlarmReceiver;

import java.util.Calendar;

public class UserAlarmActivity extends KBaseActivity implements View.OnClickListener {

	private HeaderBarViewHolder mHeaderViewHolder;// 头
	private ImageButton mBtnHourInc, mBtnHourDec, mBtnMinuteInc, mBtnMinuteDec;// 按钮
	private ImageView openCloseImg, mImgModeEveryday, mImgModeWorkday, mImgModeOneday, mImgModeWeekend;// 选项框
	private TextView mTxtModeEveryday, mTxtModeWorkday, mTxtModelOneday, mTxtModeWeekend, mTxtBroadcast, mTxtMusic;// 闹铃选项
	private EditText mEditHour, mEditMiute;// 闹铃时间标签

	/**
	 * The same PendingIntent is used to schedule and to cancel, so the cancel in openCloseAlarm
	 * matches an alarm set earlier by this screen.
	 */
	private PendingIntent mPendingIntent; // 闹铃到时发送的广播
	private Intent mAlarmIntent;           // 闹铃状态 启动信息   
	private Intent mIntent;                // 正常启动信息

	/**
	 * The time is kept as hour * 100 + minute, so 07:30 is stored as 730.
	 */
	private UserConfig mUserData;         // 用户闹铃配置

	// 结果 返回 码
	private final int RESULT_CODE = 0x0F;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_user_alarm);

		// The back button in the header bar acts like the system back key, so onPause still saves
		// the settings.
		mHeaderViewHolder = new HeaderBarViewHolder();
		mHeaderViewHolder.attach(findViewById(R.id.header_bar),
				new HeaderBarViewHolder.OnHdrClickListener() {
					@Override
					public void onBackClick() {
						onBackPressed();
					}
				});
		mHeaderViewHolder.setTitleText(getString(R.string.title_user_alarm));
		mUserData = JRadioCenter.instance().userdata;

		// Request code 0 and flags 0 mean that every call builds a PendingIntent equal to the one
		// that scheduled the alarm.
		mAlarmIntent = new Intent(this, UserAlarmReceiver.class); // 闹铃时间到达闹铃启动的信息
		// 用以将闹铃启动信息传递到目标应用	
		mPendingIntent = PendingIntent.getBroadcast(this, 0, mAlarmIntent, 0);

		// Views must exist before GetUIstaute runs, because the text watchers added here fire once
		// onResume fills the fields.
		initLayout();
		GetUIstaute();
		/**
		 *  应用处于闹铃时间到达后自动启动时运行此代码，
		 *  播放闹铃音乐或者广播，以及其它作用体现
		 */
		mIntent = this.getIntent();
		if (mIntent != null) {
			// The flag is read from MainActivity's stored intent, not from the intent that started
			// this screen; 0 means the screen was not opened by an alarm.
			long flag = MainActivity.mIntent.getLongExtra("is_alarm_back", 0);
			ULogger.i("UserAlarmActivity.FLag:" + flag);
			// 根据当前广播的时间，以及信息中所带的闹钟时间 核对是否可以 播放闹铃音乐或者广播
			if (flag != 0) {
				if (UserAlarmActivity.this.TimeUtilsNow(flag)) {
					playMedie();
				}
			}
		}

	}

	/** 判断意图发布的时间，是否符合闹铃时间
	 * 
	 * @return 如果符合返回 真 否则（说明超出闹铃时间五秒，非闹铃时间）返回假
	 */
	private boolean TimeUtilsNow(long time) {
		// Only a flag between 0 and 5000 ms in the past counts. With a flag of 10:00:00.000, a
		// check at 10:00:03 gives 3000 and plays; a check at 10:00:06 gives 6000 and does not. A
		// flag in the future gives a negative value and fails.
		long t = System.currentTimeMillis() - time;
		if (0 < t && t < 5000) {
			return true;
		}
		return false;
	}

	/**
	 *  播放闹铃
	 * 网络检测，可用 开始
	 *           不可用 提示
	 */
	private void playMedie() {
		// Clearing the field stops this launch intent from being handled a second time.
		mIntent = null;
		// alarmAudioMusic holds the channel number for a broadcast, or the picked URL for music.
		int chid = KUtil.parseInt(JRadioCenter.instance().userdata.alarmAudioMusic);  // 频道编号
		// A positive parsed value is taken as a key into the channel list, and that channel's live
		// HLS address is played. Any other value is used as the media address itself.
		String mrl = chid > 0 ? JRadioCenter.instance().mChnList.get(chid).live_hls  // 播放内容对于电台频道
				: JRadioCenter.instance().userdata.alarmAudioMusic;  // 或音乐
		if (!KUtil.isEmptyString(mrl)) {
			APlayerInfo detail = new APlayerInfo();
			detail.name = "叫醒";                
			detail.mrl = mrl;
			// Source 35 tags the playback as the alarm, and onClick checks for it to pause a
			// ringing alarm.
			detail.src = 35;
			ULogger.i("******* " + mrl + " ****** ");
			// Playback starts only while a network is connected; otherwise just a toast appears
			// and the alarm sound is not played.
			if (KNetUtil.isConnected(this)) {
				JRServiceCtrl.play(this, 1, detail);
			} else {
				Toast.makeText(this, "网络连接中断,请检测网络连接...", Toast.LENGTH_SHORT).show();
			}
		} else {
			ULogger.i("Alarm Error: No Channel ");
			Toast.makeText(this, "闹铃失败：没有媒体播放", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 *  加载界面，为界面空间布置点击调用 跳转控件查找
	 */
	private void initLayout() {
		mBtnHourInc = (ImageButton) findViewById(R.id.user_alarm_btn_up_h);
		mBtnHourDec = (ImageButton) findViewById(R.id.user_alarm_btn_down_h);
		mBtnMinuteInc = (ImageButton) findViewById(R.id.user_alarm_btn_up_m);
		mBtnMinuteDec = (ImageButton) findViewById(R.id.user_alarm_btn_down_m);
		this.openCloseImg = (ImageView) findViewById(R.id.user_alarm_open_close);
		openCloseImg.setOnClickListener(this);
		mBtnHourInc.setOnClickListener(this);
		mBtnHourDec.setOnClickListener(this);
		mBtnMinuteInc.setOnClickListener(this);
		mBtnMinuteDec.setOnClickListener(this);

		mTxtModeEveryday = (TextView) findViewById(R.id.user_alarm_txt_everyday);
		mImgModeEveryday = (ImageView) findViewById(R.id.user_alarm_img_everyday);
		mTxtModeWorkday = (TextView) findViewById(R.id.user_alarm_txt_workday);
		mImgModeWorkday = (ImageView) findViewById(R.id.user_alarm_img_workday);
		mTxtModelOneday = (TextView) findViewById(R.id.user_alarm_txt_onlyone);
		mImgModeOneday = (ImageView) findViewById(R.id.user_alarm_img_onlyone);
		mTxtModeWeekend = (TextView) findViewById(R.id.user_alarm_txt_weekday);
		mImgModeWeekend = (ImageView) findViewById(R.id.user_alarm_img_weekday);
		mTxtBroadcast = (TextView) findViewById(R.id.user_alarm_txt_broad);
		mTxtMusic = (TextView) findViewById(R.id.user_alarm_txt_music);
		mTxtModeEveryday.setOnClickListener(this);
		mTxtModeWorkday.setOnClickListener(this);
		mTxtModelOneday.setOnClickListener(this);
		mTxtModeWeekend.setOnClickListener(this);
		mTxtBroadcast.setOnClickListener(this);
		mTxtMusic.setOnClickListener(this);

		mEditHour = (EditText) findViewById(R.id.user_alarm_edit_h);
		mEditMiute = (EditText) findViewById(R.id.user_alarm_edit_m);
		// 输入的小时变化时 校正并保存
		mEditHour.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// 校正输入并更新闹铃时间
			@Override
			public void afterTextChanged(Editable s) {
				// Only the hour changes here; the minute is kept from the stored time. Each
				// setText below runs this watcher again, and the corrected text then passes the
				// checks. Examples: "" becomes "0", "07" becomes "7" and "30" becomes "23".
				int hour = mUserData.alarmTime / 100;
				int minute = mUserData.alarmTime % 100;
				String intstr = mEditHour.getText().toString();
				if (intstr.equals("") || intstr == null) {
					mEditHour.setText("" + 0);
				} else if (intstr.length() > 1 && intstr.charAt(0) == '0') {
					mEditHour.setText("" + intstr.charAt(1));
				} else if (Integer.parseInt(intstr) > 23) {
					mEditHour.setText("" + 23);
				}
				// This parse sees the corrected text, so it always gets a value from 0 to 23 for
				// digit input.
				hour = Integer.parseInt(mEditHour.getText().toString());
				// The cursor is moved to the end because setText puts it back at the start.
				mEditHour.setSelection(mEditHour.getText().toString().length());
				mUserData.alarmTime = hour * 100 + minute;
			}
		});
		// 输入的分钟变化时 校正并保存
		mEditMiute.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// 校正输入并更新闹铃时间
			@Override
			public void afterTextChanged(Editable s) {
				// This mirrors the hour watcher with a limit of 59: "" becomes "0", "05" becomes
				// "5" and "75" becomes "59". The stored hour is kept.
				int hour = mUserData.alarmTime / 100;
				int minute = mUserData.alarmTime % 100;
				String intstr = mEditMiute.getText().toString();
				if (intstr.equals("") || intstr == null) {
					mEditMiute.setText("" + 0);
				} else if (intstr.length() > 1 && intstr.charAt(0) == '0') {
					mEditMiute.setText("" + intstr.charAt(1));
				} else if (Integer.parseInt(intstr) > 59) {
					mEditMiute.setText("" + 59);
				}
				minute = Integer.parseInt(mEditMiute.getText().toString());
				mEditMiute.setSelection(mEditMiute.getText().toString()
						.length());
				mUserData.alarmTime = hour * 100 + minute;
			}
		});

	}

	/**
	 * 初始化参数 闹铃时间，出现模式，播送 和音乐显示
	 */
	private void SetUIstaute() {
		// A time of 0 means unset or midnight, and both show as "00". Filling the fields runs the
		// watchers, which remove the leading zero, so 07:05 ends up shown as "7" and "5".
		if (mUserData.alarmTime > 0) { // 闹铃时间为大于空的时间
			mEditHour.setText(String.format(KConst.LOCALE, "%02d",
					mUserData.alarmTime / 100));
			mEditMiute.setText(String.format(KConst.LOCALE, "%02d",
					mUserData.alarmTime % 100));
		} else {
			mEditHour.setText("00");
			mEditMiute.setText("00");
		}

		// Mode 0 is treated as unset and replaced by everyday (3). Mode values are 3 everyday, 1
		// workday, 16 once and 2 weekend.
		if (mUserData.alarmMode == 0) { // 每天闹铃 出现模式
			mUserData.alarmMode = 3;
		}

		mImgModeEveryday.setSelected(mUserData.alarmMode == 3);
		mImgModeWorkday.setSelected(mUserData.alarmMode == 1);
		mImgModeOneday.setSelected(mUserData.alarmMode == 16);
		mImgModeWeekend.setSelected(mUserData.alarmMode == 2);

		// For a broadcast alarm, alarmAudioMusic holds the channel number as text. It is parsed to
		// look up the channel name, so it must be a number.
		if (mUserData.alarmAudioType == 1) { // 闹铃音乐的音频是广播为频道序号和音频名
			mTxtBroadcast.setText("广播("
					+ JRadioCenter.instance().mChnList.get(Integer.parseInt(mUserData.alarmAudioMusic)).name
					+ ")");
			mTxtMusic.setText("音乐语言");
		} else if (mUserData.alarmAudioType == 2) {
			mTxtBroadcast.setText("广播");
			mTxtMusic.setText("音乐语言(选中)");
		}
		VisibilityView(JRadioCenter.instance().userdata.alarmEnable); // 查看设置隐藏或者
																		// 显示
	}

	@Override
	protected void onResume() {
		// The fields are refreshed before super.onResume, so they show the stored values each time
		// the screen comes back, including after a return from AudioPickActivity.
		SetUIstaute();
		super.onResume();
	}

	// 根据当前 闹钟开启情况态 是否显示 图标按钮
	public void VisibilityView(boolean alarm) {
		// Both branches do the same thing for opposite states: when on, the adjust buttons are
		// hidden, the fields are disabled and the switch image is selected. When off, all of this
		// is reversed.
		if (alarm == true) {
			mBtnHourInc.setVisibility(View.GONE);
			mBtnHourDec.setVisibility(View.GONE);
			mBtnMinuteInc.setVisibility(View.GONE);
			mBtnMinuteDec.setVisibility(View.GONE);
			mEditHour.setEnabled(!alarm);
			mEditMiute.setEnabled(!alarm);
			this.openCloseImg.setSelected(alarm);
		} else {
			mBtnHourInc.setVisibility(View.VISIBLE);
			mBtnHourDec.setVisibility(View.VISIBLE);
			mBtnMinuteInc.setVisibility(View.VISIBLE);
			mBtnMinuteDec.setVisibility(View.VISIBLE);
			mEditHour.setEnabled(!alarm);
			mEditMiute.setEnabled(!alarm);
			this.openCloseImg.setSelected(alarm);
		}
	}

	/**
	 * 载入初 用户闹铃信息，来自存储的用顾偏好设置
	 * @see UserConfig
	 */
	private void GetUIstaute() {
		// Mode 0 is the private preference mode. Missing keys give an off alarm, time 0, mode 0,
		// type 0 and empty audio. alarmAudioID is not read back here.
		SharedPreferences shared = this.getSharedPreferences(
				"userData", 0);
		mUserData.alarmEnable = shared.getBoolean("alarmEnable", false);
		mUserData.alarmTime = shared.getInt("alarmTime", 0);
		ULogger.i("mUserData.alarmTime："
				+ shared.getInt("alarmTime", 0));
		mUserData.alarmMode = shared.getInt("alarmMode", 0);
		mUserData.alarmAudioType = shared.getInt(
				"alarmAudioType", 0);
		mUserData.alarmAudioMusic = shared.getString(
				"alarmAudioMusic", "");
	}

	/**
	 * 保存当前 布置到用顾偏好设置
	 */
	@Override
	protected void onPause() {
		SharedPreferences shared = this.getSharedPreferences(
				"userData", 0);
		// commit writes synchronously, before the activity moves on.
		SharedPreferences.Editor e = shared.edit();
		e.putBoolean("alarmEnable", mUserData.alarmEnable);
		e.putInt("alarmTime", mUserData.alarmTime);
		e.putInt("alarmMode", mUserData.alarmMode);
		e.putInt("alarmAudioType", mUserData.alarmAudioType);
		e.putInt("alarmAudioID", mUserData.alarmAudioID);
		e.putString("alarmAudioMusic", mUserData.alarmAudioMusic);
		e.commit();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		// 闹铃启停 加播放/暂停
		if (v.getId() == R.id.user_alarm_open_close) {
			// Status 2 with source 35 is taken to mean the alarm sound is playing. The switch then
			// only stops playback (action 0) and leaves the alarm setting as it is.
			if (JRadioCenter.instance().getPlayerInfo().src == 35
					&& JRadioCenter.instance().getPlayerInfo().status == 2) {
				// 如果当前 正在播放的可以闹铃播放的内容 则暂停它 
				JRServiceCtrl.play(this, 0, null);
			} else {                                          
			    // 闹铃是否开启
				if (JRadioCenter.instance().userdata.alarmEnable == true) {
					openCloseAlarm(false);
				} else {
					// An alarm cannot be enabled without a chosen channel or music.
					if (KUtil.isEmptyString(mUserData.alarmAudioMusic)) {
						Toast.makeText(this, "请选择频道或者音乐", Toast.LENGTH_SHORT).show();
					} else {
						openCloseAlarm(true);
					}
				}
			}
		}
		// For the switch itself this check is false and its id falls to the switch's default, so
		// it does nothing more. While the alarm is on, any other control only shows the "close
		// first" toast.
		if (JRadioCenter.instance().userdata.alarmEnable && (v.getId() != R.id.user_alarm_open_close)) {
			Toast.makeText(this, "请先关闭闹钟再进行操作", Toast.LENGTH_SHORT).show();
		} else {
			switch (v.getId()) {
			case R.id.user_alarm_btn_up_h:
				changeHourMinute(true, 1);
				break;
			case R.id.user_alarm_btn_down_h:
				changeHourMinute(true, -1);
				break;
			case R.id.user_alarm_btn_up_m:
				changeHourMinute(false, 1);
				break;
			case R.id.user_alarm_btn_down_m:
				changeHourMinute(false, -1);
				break;
			case R.id.user_alarm_txt_everyday:
				changeAlarmMode(3);
				break;
			case R.id.user_alarm_txt_workday:
				changeAlarmMode(1);
				break;
			case R.id.user_alarm_txt_onlyone:
				changeAlarmMode(16);
				break;
			case R.id.user_alarm_txt_weekday:
				changeAlarmMode(2);
				break;
			case R.id.user_alarm_txt_broad:
				changeAlarmWay(1);
				break;
			case R.id.user_alarm_txt_music:
				changeAlarmWay(2);
				break;
			default:
				break;
			}
		}

	}

	/**点击处理 闹铃时间的小时或分钟调整
	 * 
	 * @param isHour  真 表示时间（小时）, 否（分钟）
	 * @param offset  调整量
	 */
	private void changeHourMinute(boolean isHour, int offset) {
		int hour = mUserData.alarmTime / 100;
		int minute = mUserData.alarmTime % 100;
		if (isHour) {
			// Adding 24 before the modulo keeps the result non-negative when decreasing, so hour 0
			// with offset -1 gives (0 + 24 - 1) % 24 = 23. Minute 59 with +1 gives (59 + 60 + 1) %
			// 60 = 0.
			hour = (hour + 24 + offset) % 24;
		} else {
			minute = (minute + 60 + offset) % 60;
		}
		// Setting the text also runs the field watchers, which store the time as well. The
		// assignment below stores the same value.
		mEditHour.setText(String.format(KConst.LOCALE, "%02d", hour));
		mEditMiute.setText(String.format(KConst.LOCALE, "%02d", minute));
		mUserData.alarmTime = hour * 100 + minute;
	}

	/**设置闹铃开启模式下，布置相关
	 */
	private void openCloseAlarm(boolean activate) {
		mUserData.alarmEnable = activate;  
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Any earlier schedule is cancelled first, so turning the alarm off leaves nothing pending
		// and turning it on replaces the old time.
		alarmMgr.cancel(mPendingIntent);
		VisibilityView(activate);
		if (mUserData.alarmEnable) {
			int hour = mUserData.alarmTime / 100;
			int minute = mUserData.alarmTime % 100;
			long timeLong = 0;
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			timeLong = cal.getTimeInMillis();
			long current = System.currentTimeMillis();  // 毫秒当前时间 的精度
			// A time that is not in the future is moved to tomorrow. At 08:00, an alarm for 07:30
			// (or for exactly 08:00) gets 86,400,000 ms added.
			if (timeLong <= current) {
				timeLong = timeLong + 24 * 60 * 60 * 1000; // 天 * 时 * 分 * 秒
			}
			// Only mode 16 fires once. Every other mode, workday and weekend included, is
			// scheduled here as the same daily repeat.
			if (mUserData.alarmMode == 16) {
				alarmMgr.set(AlarmManager.RTC_WAKEUP, timeLong, mPendingIntent);//只响一次
			} else {
				// 每日重复
				alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
						timeLong, AlarmManager.INTERVAL_DAY, mPendingIntent);
			}
			String alarmMsg = String.format(KConst.LOCALE, "闹铃已开启：时间 %02d:%02d", hour, minute);
			Toast.makeText(this, alarmMsg, Toast.LENGTH_LONG).show();
		}
	}

	/**修改模式，布置相应设置
	 * 
	 * @param mode
	 */
	private void changeAlarmMode(int mode) {
		// Exactly one mode image is selected, using the same values as SetUIstaute.
		mUserData.alarmMode = mode;
		
		// 置位选择当前启动模式
		mImgModeEveryday
				.setSelected(mUserData.alarmMode == 3);
		mImgModeWorkday
				.setSelected(mUserData.alarmMode == 1);
		mImgModeOneday
				.setSelected(mUserData.alarmMode == 16);
		mImgModeWeekend
				.setSelected(mUserData.alarmMode == 2);
	}
	
	/** 传入闹铃模式： 为 1  广播
	 *               为 2  音乐模式
	 * @param type
	 */
	private void changeAlarmWay(int type) {
		Intent intent = new Intent();
		intent.setClass(this, AudioPickActivity.class);
		// Music (type 2) opens the picker with category 1 and broadcast (type 1) with category 0.
		// The last picked id is passed only when the current sound is of the same type; otherwise
		// 0 is sent.
		if (type == 2) {
			intent.putExtra("pick_category",
					1);
			if (JRadioCenter.instance().userdata.alarmAudioType == type) {
				intent.putExtra("pick_id",
						JRadioCenter.instance().userdata.alarmAudioID);
			} else {
				intent.putExtra("pick_id", 0);
			}
		} else if(type == 1) {
			intent.putExtra("pick_category",
					0);
			if (JRadioCenter.instance().userdata.alarmAudioType == type) {
				intent.putExtra("pick_id",
						JRadioCenter.instance().userdata.alarmAudioID);
			} else {
				intent.putExtra("pick_id", 0);
			}
		}
		startActivityForResult(intent, RESULT_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The result is handled only for this screen's request code and a confirmed pick.
		if (requestCode == RESULT_CODE && resultCode == RESULT_OK) {
			int category = data.getIntExtra("pick_category",
					0);
			if (category == 0) {
				int id = data.getIntExtra("pick_id", 0);
				// An id of 0 means nothing was picked, so the current selection is kept. The
				// channel number is stored as text in alarmAudioMusic, which playMedie and
				// SetUIstaute parse back.
				if (id > 0) {
					mUserData.alarmAudioType = 1;
					mUserData.alarmAudioMusic = String.valueOf(id);
					mTxtBroadcast.setText("广播("
							+ JRadioCenter.instance().mChnList.get(id).name
							+ ")");
					mTxtMusic.setText("音乐语言");
				}
			} else if (category == 1) {
				int chn_id = data.getIntExtra("pick_id", 0);
				String musicUrl = data
						.getStringExtra("pick_url");
				// For music, the id goes to alarmAudioID and the returned address to
				// alarmAudioMusic, so playMedie plays that address directly.
				if (chn_id > 0) {
					mTxtBroadcast.setText("广播");
					mTxtMusic.setText("音乐语言(选中)");
					JRadioCenter.instance().userdata.alarmAudioID = chn_id;
					JRadioCenter.instance().userdata.alarmAudioMusic = musicUrl;
					JRadioCenter.instance().userdata.alarmAudioType = 2;
					Toast.makeText(this, "音乐", Toast.LENGTH_SHORT).show();
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

}
