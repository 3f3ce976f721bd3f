/*
 * Lets the user set a sleep timer in minutes, pick a radio channel or a music track to play, and
 * switch the timer on or off. The settings live in the shared JRadioCenter.instance().userdata:
 * zzzTime packs hour*100+minute, zzzAudioType is 0 for none, 1 for channel and 2 for music,
 * zzzAudioID and zzzAudioMusic hold the choice, and zzzEnable is the switch. Turning on starts
 * playback through JRServiceCtrl and sets a wake-up alarm aimed at UserZzzReceiver; turning off
 * cancels that same alarm. The picker screen returns its choice through onActivityResult, and a
 * "com.teltezo.zzz" broadcast resets the display while the page is visible.
 */
package com.teltezo.jradio.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.teltezo.comm.util.KNetUtil;
import com.teltezo.jradio.R;
import com.teltezo.jradio.control.HeaderBarViewHolder;
import com.teltezo.jradio.entry.TvChannel;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.player.APlayerInfo;
import com.teltezo.jradio.service.JRServiceCtrl;
import com.teltezo.jradio.service.UserZzzReceiver;

import java.util.Calendar;

/**
 * 
 * 类名: UserZzzActivity 
 * 功能: 睡眠模式
 */
public class UserZzzActivity extends KBaseActivity implements View.OnClickListener{
	
	/**
	 * 分钟输入框
	 */
	private EditText minuteEdit;
	/**
	 * 睡眠服务开关
	 */
	private ImageView openCloseImg;
	/**
	 * 分钟的增加/减少按钮
	 */
	private ImageButton minuteUpImg,minuteDownImg;
	/**
	 * 广播/音乐
	 */
	private TextView broadTxt,musicTxt;
	/**
	 * 广播/音乐的选择显示
	 */
	private TextView broadchooiseTxt,musicchooiseTxt;
	
	/**
	 * Registered in onResume and unregistered in onPause, so the page only reacts to
	 * "com.teltezo.zzz" while it is in the foreground.
	 */
	private ZzzReceiver zzzReceiver;
	
	private HeaderBarViewHolder mHeaderViewHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_zzz_main);
		
		mHeaderViewHolder = new HeaderBarViewHolder();
		mHeaderViewHolder.attach(findViewById(R.id.header_bar), new HeaderBarViewHolder.OnHdrClickListener() {
			@Override
			public void onBackClick() {
				onBackPressed();
			}
		});
		mHeaderViewHolder.setTitleText(getString(R.string.title_user_zzz));
		
		iniLayout();
		zzzReceiver = new ZzzReceiver();
	}
	
	@Override
	protected void onResume() {
		ResumeUI();
		IntentFilter filter = new IntentFilter("com.teltezo.zzz");
		registerReceiver(zzzReceiver, filter );
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Must pair with the register in onResume; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(zzzReceiver);
		super.onPause();
	}

	/**
	 * 控件适配器
	 */
	private void iniLayout(){
		minuteUpImg = (ImageButton)findViewById(R.id.user_zzz_btn_up_m);
		minuteDownImg = (ImageButton)findViewById(R.id.user_zzz_btn_down_m);
		broadTxt = (TextView)findViewById(R.id.user_zzz_txt_broad);
		broadchooiseTxt = (TextView)findViewById(R.id.user_zzz_txt_broad_chooise);
		musicTxt = (TextView)findViewById(R.id.user_zzz_txt_music);
		musicchooiseTxt = (TextView)findViewById(R.id.user_zzz_txt_music_chooise);
		
		openCloseImg = (ImageView)findViewById(R.id.user_zzz_open_close);
		
		openCloseImg.setOnClickListener(this);
		
		minuteUpImg.setOnClickListener(this);
		minuteDownImg.setOnClickListener(this);
		broadTxt.setOnClickListener(this);
		broadchooiseTxt.setOnClickListener(this);
		musicTxt.setOnClickListener(this);
		musicchooiseTxt.setOnClickListener(this);
		
		minuteEdit = (EditText)findViewById(R.id.user_zzz_edit_m);
		// Normalizes typed text and writes it into the minute part of zzzTime, keeping the hour.
		// Each setText here fires this watcher again with the new text, so the last pass sees the
		// cleaned value, e.g. typing "07" becomes "7" and "75" becomes "59".
		minuteEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				int hour = JRadioCenter.instance().userdata.zzzTime/100;
				int currentMinute = JRadioCenter.instance().userdata.zzzTime%100;
				String str = minuteEdit.getText().toString();
				if (str.equals("")||str == null) {
					minuteEdit.setText("0");
				}else if (str.length()>1&&str.charAt(0) == '0') {
					minuteEdit.setText(str.charAt(1)+"");
				}else if (Integer.parseInt(str)>59) {
					minuteEdit.setText("59");
				}
				
				int minute = Integer.parseInt(minuteEdit.getText().toString());
				// Rebuilds the packed value, e.g. hour 1 and minute 45 give 145.
				JRadioCenter.instance().userdata.zzzTime = hour*100+minute;
				
				// 光标设置在文本末尾
				minuteEdit.setSelection(minuteEdit.getText().toString().length());
				
			}
		});
	}
	

	/**
	 * 更新控件界面
	 */
	private void ResumeUI(){
		if (String.valueOf(JRadioCenter.instance().userdata.zzzTime).equals("")&&String.valueOf(JRadioCenter.instance().userdata.zzzTime)==null) {
			minuteEdit.setText("0");
		}else {
			// Shows only the minute part, e.g. a stored 130 displays 30; this setText also runs
			// the watcher, which writes the same minute back.
			minuteEdit.setText(JRadioCenter.instance().userdata.zzzTime%100+"");
		}
		// A marker appears only when a nonzero ID goes with type 1 or 2; otherwise the labels keep
		// their current text.
		if (JRadioCenter.instance().userdata.zzzAudioType == 0) {
			broadchooiseTxt.setText("");
			musicchooiseTxt.setText("");
		}else if (JRadioCenter.instance().userdata.zzzAudioType == 1) {
			if (JRadioCenter.instance().userdata.zzzAudioID != 0) {
				broadchooiseTxt.setText("已选");
				musicchooiseTxt.setText("");
			}
		}else if (JRadioCenter.instance().userdata.zzzAudioType == 2) {
			if (JRadioCenter.instance().userdata.zzzAudioID != 0) {
				broadchooiseTxt.setText("");
				musicchooiseTxt.setText("已选");
			}
		}
		VisibilityView(JRadioCenter.instance().userdata.zzzEnable);
	}
	
	
	/**
	 * Locks the minute field and marks the switch as on while the timer runs, and unlocks it when
	 * off.
	 */
	public void VisibilityView(boolean flag){
		if (flag) {
			minuteEdit.setEnabled(flag?false:true);
			openCloseImg.setSelected(flag);
		}else {
			minuteEdit.setEnabled(flag?false:true);
			openCloseImg.setSelected(flag);
		}
		
	}
	

	@Override
	public void onClick(View v) {
		// The switch is handled first, so the check below reads zzzEnable after any change made
		// here.
		if (v.getId() == R.id.user_zzz_open_close) {
			if (JRadioCenter.instance().userdata.zzzEnable) {
				closeZzz();
				Toast.makeText(this, "催眠服务已关闭", Toast.LENGTH_SHORT).show();
			}else {
				open_Zzz();
			}
		}
		
		// While the timer runs, every other control only shows a hint and changes nothing.
		if (JRadioCenter.instance().userdata.zzzEnable) {
			if (v.getId() != R.id.user_zzz_open_close) {
				Toast.makeText(this, "请先关闭催眠才能进行操作", Toast.LENGTH_SHORT).show();
			}else{
				switch (v.getId()) {
				
				case R.id.user_zzz_btn_up_m:
					changeUpTime(minuteEdit, 60);
					break;
				case R.id.user_zzz_btn_down_m:
					changeDownTime(minuteEdit, 60);
					break;
				default:
					break;
				}
			}
		}else {
			// The minute buttons use base 60, so the value wraps between 0 and 59.
			switch (v.getId()) {
			case R.id.user_zzz_btn_up_m:
				changeUpTime(minuteEdit, 60);
				break;
			case R.id.user_zzz_btn_down_m:
				changeDownTime(minuteEdit, 60);
				break;
			case R.id.user_zzz_txt_broad:
				changeAlarmWay(broadchooiseTxt, 1);
				break;
			case R.id.user_zzz_txt_music:
				changeAlarmWay(musicchooiseTxt, 2);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 接受事件，关闭睡眠服务
	 */
	private void closeZzz(){
		// Setting "0" runs the watcher, which stores minute 0; zzzTime is then cleared fully
		// below.
		minuteEdit.setText("0");
		
		AlarmManager am;
        PendingIntent sender;
        am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);  
        // The intent and request code 0 match the ones in openAlarm, so this PendingIntent matches
        // the one the pending alarm holds and cancel removes that alarm.
        Intent intent = new Intent(this,UserZzzReceiver.class);
        sender = PendingIntent.getBroadcast(this, 0, intent, 0);  
        am.cancel(sender);
        JRadioCenter.instance().userdata.zzzEnable = false;
		JRadioCenter.instance().userdata.zzzTime = 0;
		JRServiceCtrl.play(this, 0, null);
		VisibilityView(JRadioCenter.instance().userdata.zzzEnable);
	}
	
	/**
	 * 接受事件，开启睡眠服务
	 */
	private void open_Zzz(){
		// Reads the minutes from the field as normalized by the watcher.
		int minute = Integer.parseInt(minuteEdit.getText().toString());
		
		// Checks run in order: a time must be set, then a type chosen, then an ID picked and the
		// network connected, before playback starts and the alarm is set.
		if (minute == 0) {
			Toast.makeText(this, "请给催眠服务设置一个时间", Toast.LENGTH_SHORT).show();
		}else if (JRadioCenter.instance().userdata.zzzAudioType == 0) {
			Toast.makeText(this, "请先选择催眠方式", Toast.LENGTH_SHORT).show();
		}else if (JRadioCenter.instance().userdata.zzzAudioType == 1) {
			if (JRadioCenter.instance().userdata.zzzAudioID != 0) {
				if (KNetUtil.isConnected(this)) {
					// Type 1 looks up the stored channel in mChnList by its ID and plays its
					// live_hls address.
					TvChannel chn = JRadioCenter.instance().mChnList.get(JRadioCenter.instance().userdata.zzzAudioID);
					APlayerInfo mp = new APlayerInfo();
					mp.chn_id = chn.chnid;
					mp.mrl = chn.live_hls;
					mp.src = 36;
					JRServiceCtrl.play(this, 1,mp);
					// Hour 0, so the alarm fires the chosen number of minutes from now.
					openAlarm(0, minute);
				}else {
					Toast.makeText(this, "网络连接中断,请检测网络状态...", Toast.LENGTH_SHORT).show();
				}
				
			}else {
				new AlertDialog.Builder(this).setMessage("请选择播放频道或者音乐...").show();
			}
			
		}else if (JRadioCenter.instance().userdata.zzzAudioType == 2) {
			if (JRadioCenter.instance().userdata.zzzAudioID != 0) {
				if (KNetUtil.isConnected(this)) {
					// Type 2 plays the stored music address directly, with the stored ID as
					// chn_id.
					APlayerInfo mp = new APlayerInfo();
					mp.chn_id = JRadioCenter.instance().userdata.zzzAudioID;
					mp.mrl = JRadioCenter.instance().userdata.zzzAudioMusic;
					JRServiceCtrl.play(this, 1,mp);
					openAlarm(0, minute);
				}else {
					Toast.makeText(this, "网络连接中断,请检测网络状态...", Toast.LENGTH_SHORT).show();
				}
				
			}else {
				new AlertDialog.Builder(this).setMessage("请选择播放频道或者音乐...").show();
			}
		}
	}
	
	/**
	 * Schedules one RTC_WAKEUP broadcast to UserZzzReceiver hour hours and minute minutes from
	 * now, then marks the timer on. Calendar.add carries into the next hour or day, e.g. 23:50
	 * plus 15 minutes gives 00:05 the next day. AlarmManager.set with a matching PendingIntent
	 * replaces any earlier alarm for it.
	 */
	private void  openAlarm(int hour,int minute){
		AlarmManager am;
	    PendingIntent sender;
	    am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);  
	    Intent intent = new Intent(this,UserZzzReceiver.class);
	    sender = PendingIntent.getBroadcast(this, 0, intent, 0);  
	    Calendar cal = Calendar.getInstance();   
	    cal.setTimeInMillis(System.currentTimeMillis());
	    cal.add(Calendar.HOUR_OF_DAY, hour);   
	    cal.add(Calendar.MINUTE, minute);
	    am.set(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(),sender);  
	    JRadioCenter.instance().userdata.zzzEnable = true;
	    VisibilityView(JRadioCenter.instance().userdata.zzzEnable);
	}
	
	/**
	 * 跳转音乐界面
	 */
	private void changeAlarmWay(TextView txt,int type){
		// Opens AudioPickActivity with pick_category 0 for channels (type 1) or 1 for music (type
		// 2); pick_id carries the current choice only when it is of the same type, otherwise 0.
		Intent intent = new Intent();
		intent.setClass(this, AudioPickActivity.class);
		if (type == 2) {//music
			intent.putExtra("pick_category", 1);
			
			if (JRadioCenter.instance().userdata.zzzAudioType == type) {
				intent.putExtra("pick_id", JRadioCenter.instance().userdata.zzzAudioID);
			}else {
				intent.putExtra("pick_id", 0);
			}
			
		}else if (type == 1) {//broad
			intent.putExtra("pick_category", 0);
			
			if (JRadioCenter.instance().userdata.zzzAudioType == type) {
				intent.putExtra("pick_id", JRadioCenter.instance().userdata.zzzAudioID);
			}else {
				intent.putExtra("pick_id", 0);
			}
			
		}
		// The answer comes back to onActivityResult under RESULT_CODE.
		startActivityForResult(intent, RESULT_CODE);
	}
	
	/**
	 * Request code 0x10 that onActivityResult checks to recognize the picker's answer.
	 */
	private final int RESULT_CODE = 0x10;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other requests and cancelled picks are ignored; data is read only on RESULT_OK.
		if (requestCode == RESULT_CODE && resultCode == Activity.RESULT_OK) {
			int category = data.getIntExtra("pick_category", 0);
			if (category == 0) {//频道
				int chn_id = data.getIntExtra("pick_id", 0);
				// Only a positive ID is stored, so a pick returning 0 leaves the previous choice
				// in place; a channel is saved as type 1.
				if (chn_id > 0) {
					Toast.makeText(this, JRadioCenter.instance().mChnList.get(chn_id).name, Toast.LENGTH_SHORT).show();
					broadchooiseTxt.setText("已选");
					musicchooiseTxt.setText("");
					//保存选择的频道。。。。。
					JRadioCenter.instance().userdata.zzzAudioID = chn_id;
					JRadioCenter.instance().userdata.zzzAudioType = 1;
				}
			}else if (category == 1) {//音乐
				int chn_id = data.getIntExtra("pick_id", 0);
				String musicUrl = data.getStringExtra("pick_url");
				// A music pick stores its ID and URL and is saved as type 2.
				if (chn_id > 0) {
					broadchooiseTxt.setText("");
					musicchooiseTxt.setText("已选");
					
					JRadioCenter.instance().userdata.zzzAudioID = chn_id;
					JRadioCenter.instance().userdata.zzzAudioMusic = musicUrl;
					JRadioCenter.instance().userdata.zzzAudioType = 2;
					Toast.makeText(this, "音乐", Toast.LENGTH_SHORT).show();
				}
				
			}
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 接受广播
	 *ZzzReceiver
	 */
	private class ZzzReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Resets the display: the switch shows off, the minute field is unlocked and set to 0,
			// which through the watcher stores minute 0 in zzzTime.
			ULogger.i("*******ZzzReceiver********");
			VisibilityView(false);
			minuteEdit.setText("0");
			
		}
		
	}
	
	/**
	 * 时间增加事件
	 * @param editText 显示的分钟
	 * @param a 进制，分钟为60
	 */
	private void changeUpTime(EditText editText,int a){
		// Adds one to the hour (a == 24) or minute (a == 60) part of zzzTime with wraparound,
		// leaving the other part intact, and shows the new value. E.g. zzzTime 159 with a == 60
		// gives minute (59+1)%60 = 0 and stores 100.
		int time = 0;
		if (a == 24) {
			time = (JRadioCenter.instance().userdata.zzzTime/100+1)%a;
			JRadioCenter.instance().userdata.zzzTime = time*100+JRadioCenter.instance().userdata.zzzTime%100;
		}else if (a == 60) {
			time = (JRadioCenter.instance().userdata.zzzTime%100+1)%a;
			JRadioCenter.instance().userdata.zzzTime = JRadioCenter.instance().userdata.zzzTime/100*100+time;
		}
		// setText also runs the watcher, which stores the same minute again.
		editText.setText(String.valueOf(time));
	}
	
	/**
	 * 时间减少事件
	 * @param editText 显示的分钟
	 * @param a 进制，分钟为60
	 */
	private void changeDownTime(EditText editText,int a){
		// Subtracts one with wraparound to a-1, e.g. zzzTime 100 with a == 60 gives minute -1,
		// wrapped to 59, storing 159.
		int time = 0;
		if (a == 24) {
			time = JRadioCenter.instance().userdata.zzzTime/100-1;
			if (time<0)time = a-1;
			JRadioCenter.instance().userdata.zzzTime = time*100+JRadioCenter.instance().userdata.zzzTime%100;
		}else if (a == 60) {
			time = JRadioCenter.instance().userdata.zzzTime%100-1;
			if (time<0)time = a-1;
			JRadioCenter.instance().userdata.zzzTime = JRadioCenter.instance().userdata.zzzTime/100*100+time;
		}
		editText.setText(String.valueOf(time));
	}
	
	
}
