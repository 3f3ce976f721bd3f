/*
 * Full-screen landscape video player: play starts it with the media location in the "_data" extra,
 * and onCreate reads it back, sets up a stretching VideoView with a MediaController, then calls
 * playVideo. The load indicator stays visible until the player reports it is prepared, and an
 * error changes the hint text. An empty location shows a hint and a toast and never reaches the
 * player.
 */
package com.teltezo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.teltezo.comm.R;
import com.teltezo.comm.util.KUtil;
import com.teltezo.comm.widget.StretchVideoView;

/**
 * Video Player 视频播放
 */
public class VideoPlayerActivity extends KBaseActivity {

	private View mLoadIndicator;
	private TextView mTextHint;
	private VideoView mVideoView;
	
	/**
	 * 播放视频
	 * @param context 
	 * @param mrl
	 */
	public static void play(Context context, String mrl) {
		Intent intent = new Intent();
		intent.setClass(context, VideoPlayerActivity.class);
		intent.putExtra("_data", mrl);
		context.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Orientation and the fullscreen flag are set before setContentView, so the window is
        // configured before any content is attached.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 横屏
        
        // 全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_video_player);
		
		mLoadIndicator = findViewById(R.id.video_player_load_indicator);
		mTextHint = (TextView)findViewById(R.id.video_player_txt_hint);
		
		// Reads the extra stored under the same key by play.
		final String mrl = getIntent().getExtras().getString("_data");
		
		StretchVideoView videoView = (StretchVideoView)findViewById(R.id.video_player_surface);
		videoView.setStretchEnable(true);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				mLoadIndicator.setVisibility(View.GONE);
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mTextHint.setText("播放出错了～");
				// Returning false marks the error as unhandled, so VideoView goes on with its own
				// error handling.
				return false;
			}
		});
		mVideoView = videoView;
		
		playVideo(mrl);
	}
	
	/**
	 * 播放视频
	 */
	private void playVideo(String mrl) {
		if (KUtil.isEmptyString(mrl)) {
			mTextHint.setText("视频路径无效～");
			Toast.makeText(this, "视频路径无效", Toast.LENGTH_LONG).show();
		} else {
			mVideoView.setVideoPath(mrl);
			mVideoView.requestFocus();
			// VideoView accepts start before preparation finishes and plays once prepared, which
			// is also when the indicator is hidden.
			mVideoView.start();
		}
	}
}
