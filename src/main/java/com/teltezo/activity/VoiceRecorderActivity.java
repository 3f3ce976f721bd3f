/*
 * Records a microphone clip to an AMR file, lets the user play it back, and returns its path to
 * the caller when confirmed. Whether mRecorder and mPlayer are null tells recording and playback
 * apart, and the click handler toggles between start and stop on that basis. Starting a recording
 * stops any playback, and the play and confirm buttons stay disabled while recording. One Handler
 * message drives onTick every 200 ms to show elapsed time or playback position, and it stops
 * rescheduling once neither recorder nor player is active.
 */
package com.teltezo.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltezo.comm.R;
import com.teltezo.comm.ULogger;
import com.teltezo.comm.util.KStorage;

import java.io.File;
import java.util.Locale;

/**
 * 录音(爆料的语音片段)，结果为"voice.recorder.file"
 */
public class VoiceRecorderActivity extends KBaseActivity implements View.OnClickListener {
	private ImageButton mBtnRec;
	private ImageButton mBtnPlay;
	private View mBtnOk;
	private TextView mTxtTimespan;
	private ProgressBar mProgress;

	private MediaRecorder mRecorder;
	private MediaPlayer mPlayer;
	/** 录音文件 */
	private String mFile;
	/** 录音开始时间 */
	private long mStartTime;

	/** 定时刷新时长与回放进度 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			onTick();
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_recorder);

		mBtnRec = (ImageButton)findViewById(R.id.voice_recorder_btn_rec);
		mBtnPlay = (ImageButton)findViewById(R.id.voice_recorder_btn_play);
		mBtnOk = findViewById(R.id.voice_recorder_btn_ok);
		mTxtTimespan = (TextView)findViewById(R.id.voice_recorder_txt_timespan);
		mProgress = (ProgressBar)findViewById(R.id.voice_recorder_play_progress);
		mBtnRec.setOnClickListener(this);
		mBtnPlay.setOnClickListener(this);
		mBtnOk.setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		// 离开时停止录音与回放
		if (mRecorder != null) {
			stopRecord();
		}
		stopPlay();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.voice_recorder_btn_rec:
			if (mRecorder == null) {
				startRecord();
			} else {
				stopRecord();
			}
			break;
		case R.id.voice_recorder_btn_play:
			if (mPlayer == null) {
				startPlay();
			} else if (mPlayer.isPlaying()) {
				mPlayer.pause();
				mBtnPlay.setImageResource(R.drawable.voice_recorder_icon_play_selector);
			} else {
				mPlayer.start();
				mBtnPlay.setImageResource(R.drawable.voice_recorder_icon_pause_selector);
				mHandler.sendEmptyMessage(0);
			}
			break;
		case R.id.voice_recorder_btn_ok:
			Intent data = new Intent();
			data.putExtra("voice.recorder.file", mFile);
			setResult(RESULT_OK, data);
			finish();
			break;
		}
	}

	private void startRecord() {
		// Playback is stopped first so the recorder and player are never active together.
		stopPlay();
		new File(KStorage.getMusicPath()).mkdirs();
		// A timestamp in the name gives each recording its own file in the music directory.
		mFile = KStorage.getMusicPath() + "v_" + System.currentTimeMillis() + ".amr";
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mFile);
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception ex) {
			ULogger.e(ex);
			mRecorder.release();
			mRecorder = null;
			Toast.makeText(this, "无法录音", Toast.LENGTH_SHORT).show();
			return;
		}
		mStartTime = System.currentTimeMillis();
		mBtnRec.setImageResource(R.drawable.voice_recorder_icon_stop_selector);
		// Playing or returning a file that is still being written is blocked until stopRecord
		// enables these buttons again.
		mBtnPlay.setEnabled(false);
		mBtnOk.setEnabled(false);
		mHandler.sendEmptyMessage(0);
	}

	private void stopRecord() {
		boolean ok = true;
		try {
			mRecorder.stop();
		} catch (Exception ex) {
			// 录音过短时没有数据
			ULogger.e(ex);
			// With ok false, play and confirm stay disabled, so the recording that failed to stop
			// cannot be played or returned.
			ok = false;
		}
		mRecorder.release();
		mRecorder = null;
		mBtnRec.setImageResource(R.drawable.voice_recorder_icon_rec_selector);
		mBtnPlay.setEnabled(ok);
		mBtnOk.setEnabled(ok);
	}

	private void startPlay() {
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(mFile);
			mPlayer.prepare();
		} catch (Exception ex) {
			// stopPlay releases and clears the failed player, so the next click tries startPlay
			// again.
			ULogger.e(ex);
			stopPlay();
			return;
		}
		// On completion the player is released and cleared, and the next queued tick then returns
		// without rescheduling.
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPlay();
			}
		});
		mPlayer.start();
		// The maximum is the duration in ms, matching getCurrentPosition, which onTick feeds into
		// the progress bar.
		mProgress.setMax(mPlayer.getDuration());
		mBtnPlay.setImageResource(R.drawable.voice_recorder_icon_pause_selector);
		mHandler.sendEmptyMessage(0);
	}

	private void stopPlay() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mProgress.setProgress(0);
		mBtnPlay.setImageResource(R.drawable.voice_recorder_icon_play_selector);
	}

	/** 录音时显示时长，回放时显示进度 */
	private void onTick() {
		// Clearing pending ticks keeps only one chain alive when a start method sends a message
		// while another is still queued.
		mHandler.removeMessages(0);
		int ms;
		if (mRecorder != null) {
			ms = (int)(System.currentTimeMillis() - mStartTime);
		} else if (mPlayer != null) {
			ms = mPlayer.getCurrentPosition();
			mProgress.setProgress(ms);
		} else {
			return;
		}
		// ms 75300 gives 75300 / 60000 = 1 minute and 75300 / 1000 % 60 = 15 seconds, shown as
		// 01:15.
		mTxtTimespan.setText(String.format(Locale.ENGLISH, "%02d:%02d", ms / 60000, ms / 1000 % 60));
		// mPlayer is non-null whenever mRecorder is null here, because the branch above returned
		// otherwise.
		if (mRecorder != null || mPlayer.isPlaying()) {
			mHandler.sendEmptyMessageDelayed(0, 200);
		}
	}
}
