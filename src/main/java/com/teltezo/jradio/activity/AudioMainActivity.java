/*
 * Shows ten channel buttons tagged with channel numbers 1 to 10; tapping one marks it selected and
 * opens the player screen for that channel. onResume syncs the selected button with the channel
 * now playing, registers the accelerometer and reads the sound preference; onPause unregisters the
 * sensor. A strong shake animates all the buttons, plays a sound at most once per animation, and
 * picks a random channel when the animation ends.
 */
package com.teltezo.jradio.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.Toast;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.jradio.R;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.model.PlaySoundPool;
import com.teltezo.jradio.player.APlayerInfo;

import java.util.Random;

/**
 *	频道选择主界面，支持摇一摇随机播放频道。
 */
public class AudioMainActivity extends KBaseActivity implements View.OnClickListener, SensorEventListener {
	
	private PlaySoundPool mPlaySoundPool; // 声音池
	private APlayerInfo mAPInfo; // 音频播放器信息

	/**
	 * Channel number = index + 1, and playChn uses chnid - 1 to get back to the button.
	 */
	private int[] mChnBtnIDs = {
			R.id.audio_main_btn_chn01, R.id.audio_main_btn_chn02,
			R.id.audio_main_btn_chn03, R.id.audio_main_btn_chn04,
			R.id.audio_main_btn_chn05, R.id.audio_main_btn_chn06,
			R.id.audio_main_btn_chn07, R.id.audio_main_btn_chn08,
			R.id.audio_main_btn_chn09, R.id.audio_main_btn_chn10
	}; // 每个频道图片按钮对象的ID号，下标为0的按钮对象的ID为频道号1的值

    private SensorManager mSensormanager; // 定义传感器管理对象
    private Animation mAnimRotate; // 动画效果
    /**
     * Reloaded from preferences in every onResume, with a default of true.
     */
    private boolean IS_PLAY_SOUND; // 是否播放声音
    /**
     * Cleared when the sound plays and set again at animation end, so repeated shake events during
     * one animation play the sound only once.
     */
    private boolean IS_PLAY_SOUNDPOOL = true; // 当满足条件时，播放声音池中声音

    /**
     * 主活动对象的初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_main);

        // 从数据中心拿到相关数据对象
        mAPInfo = JRadioCenter.instance().getPlayerInfo();
        mPlaySoundPool = new PlaySoundPool(this);

        // 为所有的频道图片按钮指定事件监听器和标记对象
        for (int i=0; i<mChnBtnIDs.length; i++){
            ImageButton imgBtn = (ImageButton)findViewById(mChnBtnIDs[i]);
            imgBtn.setOnClickListener(this);
            // The tag is a boxed Integer; onClick and updateChnSelection read it back with a cast.
            imgBtn.setTag(i+1);
        }

        // 获取传感器管理器服务
        mSensormanager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // 获取动画效果
        mAnimRotate = AnimationUtils.loadAnimation(this, R.anim.rock_game_anim);
        // 给用户 toast 提示
        Toast.makeText(this, "摇一摇，你会有新的发现...", Toast.LENGTH_SHORT).show();
    }

    /**
     * 更新正在播放的频道
     */
    protected void updateChnSelection(){
        for (int i=0; i<mChnBtnIDs.length; i++) {
            ImageButton imgBtn = (ImageButton)findViewById(mChnBtnIDs[i]);
            int chnid = (Integer)imgBtn.getTag();
            // Only the button whose tag equals the playing channel is selected; if that channel is
            // outside 1..10, every button is cleared.
            imgBtn.setSelected(chnid == mAPInfo.getPlayingCHN());
        }
    }

    /**
     * 频道按钮的公共响应函数
     */
    @Override
    public void onClick(View v) {
        int chnid = (Integer)v.getTag();
        playChn(chnid);
    }

    /**
     * 启动指定频道进行播放
     */
    private void playChn(int chnid) {
        int pchnid = mAPInfo.getPlayingCHN();
        if (pchnid != chnid) {
            // A channel of 0 or less means nothing is playing, so there is no button to clear.
            if (pchnid > 0)
                findViewById(mChnBtnIDs[pchnid-1]).setSelected(false);
            findViewById(mChnBtnIDs[chnid-1]).setSelected(true);
        }
        // The player screen opens even when the tapped channel is already playing, with
        // FLAG_ACTIVITY_CLEAR_TOP passed along.
        AudioPlayActivity.enter(this, chnid, 0, 0, 2, Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * 强制全频道区和当前播放频道保持同步
     */
    @Override
    protected void onResume() {
        // Runs on every resume, so coming back from the player screen shows the channel now
        // playing.
        updateChnSelection();
        super.onResume();

        // 注册监听，速度为SENSOR_DELAY_NORMAL
        mSensormanager.registerListener(this,
                mSensormanager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);

        // 获取声音值
        SharedPreferences sp = getSharedPreferences("soundBox", MODE_PRIVATE);
        IS_PLAY_SOUND = sp.getBoolean("is_play_sound", true);
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so shake events arrive only while this screen
        // is in the foreground.
        mSensormanager.unregisterListener(this); // 解除监听器注册
        super.onPause();
    }

    /**
     * 当服务监听到传感器传递过来的数值，且符合条件时调用
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        float[] values = event.values;

        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // The threshold is 12 m/s² on any axis, above gravity's roughly 9.8, so a device at
            // rest does not trigger it; values (3, 13.5, 4) do.
            if((Math.abs(values[0])>12 || Math.abs(values[1])>12 || Math.abs(values[2])>12)){
                // 所有频道按钮播放摇动动画
                for (int i=0; i<mChnBtnIDs.length; i++) {
                    View v = findViewById(mChnBtnIDs[i]);
                    // All buttons share one Animation object, and each qualifying sensor event
                    // restarts it.
                    v.startAnimation(mAnimRotate);
                }

                // 播放声音，如果可以
                if (IS_PLAY_SOUNDPOOL && IS_PLAY_SOUND) {
                    IS_PLAY_SOUNDPOOL = false;
                    mPlaySoundPool.playSound(1001, 0);
                }

                // 当动画播放完成时，开始播放频道
                mAnimRotate.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // nextInt(10) gives 0..9, and adding 1 maps it to channels 1..10; the pick
                        // may equal the playing channel, in which case playChn only reopens the
                        // player.
                        playChn(new Random().nextInt(10) + 1);
                        IS_PLAY_SOUNDPOOL = true;
                    }
                });
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

}
