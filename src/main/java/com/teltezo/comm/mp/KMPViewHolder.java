/*
 * Controls a VideoView together with its bar of time labels, seek bar, play/pause and full-screen
 * buttons, and a loading view, all found inside a container layout. attach must run first: it
 * binds the views, installs the listeners and marks the bar as shown. setVideoPath then starts
 * loading, and the prepared callback starts playback automatically. One Handler drives the bar.
 * SHOW_PROGRESS refreshes the position and reschedules itself on each whole second while the bar
 * is shown and the video plays. FADE_OUT hides the bar after a timeout that restarts on every
 * click or touch. Full-screen mode is only a flag plus a button image level; any layout change is
 * left to OnFullScreenListener, which is reached through the button, toggleFullScreen or a pinch
 * gesture.
 */
package com.teltezo.comm.mp;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.teltezo.comm.R;
import com.teltezo.comm.util.KUtil;

import java.util.Formatter;
import java.util.Locale;

public class KMPViewHolder implements View.OnClickListener
{
    /** 为none准备的Level值 */
    public static final int IMAGE_LEVEL_NONE   = 5;
    /** 为播放准备的Level值 */
    public static final int IMAGE_LEVEL_PLAY   = 0;
    /** 为暂停准备的Level值 */
    public static final int IMAGE_LEVEL_PAUSE  = 1;
    /** 为停止准备的Level值 */
    public static final int IMAGE_LEVEL_STOP   = 2;

    /** 自动隐藏MPBAR时延设置,毫秒 */
    private static final int HIDE_TIMEOUT = 3000;

    /** 隐藏 */
    private static final int FADE_OUT = 1;
    /** 显示 */
    private static final int SHOW_PROGRESS = 2;

    /**
     * 全屏状态监听器
     */
    public interface OnFullScreenListener
    {
        /** 进入全屏 */
        void onEnter();

        /** 取消全屏 */
        void onExit();
    }

    /**
     * Notified by doFullScreen on each state change. While it is null, a change only updates the
     * button image.
     */
    private OnFullScreenListener  mFullScreenListener = null;

    /** 视图容器 */
    private ViewGroup   mRootView        = null;
    /** 媒体视图 */
    private VideoView   mVideoView       = null;
    /** 媒体控制条 */
    private View        mMediaBar        = null;
    /** 播放时间显示视图 */
    private TextView    mTxtCurrentTime  = null;
    /** 总时长村时间显示视图 */
    private TextView    mTxtTotalTime    = null;
    /** 进度条 */
    private SeekBar     mProgress        = null;
    /** 播放暂停按钮 */
    private ImageView   mBtnPlayPause    = null;

    /** 显示/隐藏全屏按钮 */
    private ImageView   mBtnFullScreen     = null;
    /** 载入动画 */
    private View        mLoading           = null;

    /**
     * The formatter appends into mFormatBuilder; stringForTime resets the builder's length before
     * each format so the result holds a single time string.
     */
    private Formatter mFormatter;
    private StringBuilder mFormatBuilder;

    /** 进度条是否处在显示状态 */
    private boolean  mBarShowing    = false;
    /** 是否处在全屏状态 */
    private boolean  mFullScreen = false;

     /** 实现所有布局管理方法 */
    private Handler  mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg)
        {
            // Both handler cases run on the thread that created the holder, which is where this
            // field is initialised.
            switch (msg.what) {
                case FADE_OUT:
                    hideMPBar();
                    break;
                case SHOW_PROGRESS:
                    int pos = setProgress();
                    if (mBarShowing && mVideoView.isPlaying()) {
                        Message message = mHandler.obtainMessage(SHOW_PROGRESS);
                        // The delay lines the next refresh up with the next whole second of
                        // playback. For example, at pos 12345 the delay is 1000 - 345 = 655 ms, so
                        // the refresh lands near 13000.
                        mHandler.sendMessageDelayed(message, 1000 - (pos % 1000));
                    }
                    break;
            }

            // Returning false also lets the Handler's own handleMessage run; that method does
            // nothing here.
            return false;
        }
    });

    /**
     * 附着到根视图，根视图形如: <ViewGroup id="R.id.mp_container">
     * 
     * @param view
     */
    public void attach(View view)
    {
        // Accepts either the container itself or any ancestor that contains it.
        if (view.getId() == R.id.mp_container) {
            mRootView = (ViewGroup) view;
        } else {
            mRootView = (ViewGroup)view.findViewById(R.id.mp_container);
        }

        // 绑定
        mVideoView = (VideoView)mRootView.findViewById(R.id.mp_videoview);
        mMediaBar       = mRootView.findViewById(R.id.mp_control_bar);
        mTxtCurrentTime = (TextView)mRootView.findViewById(R.id.mp_control_time_current);
        mTxtTotalTime   = (TextView)mRootView.findViewById(R.id.mp_control_time_total);
        // The seek bar's max is set to 1000 just below, so setProgress writes per-mille values and
        // buffering is scaled to the same range.
        mProgress       = (SeekBar)mRootView.findViewById(R.id.mp_control_progress);
        mBtnPlayPause   = (ImageView)mRootView.findViewById(R.id.mp_control_playpause);
        mBtnFullScreen   = (ImageView)mRootView.findViewById(R.id.mp_control_fullscreen);
        mLoading        = mRootView.findViewById(R.id.mp_pb_loading);
        // 设置
        mProgress.setMax(1000);

        // 初始化时间格式化器
        mFormatBuilder = new StringBuilder();
        // The default locale decides the digits used by stringForTime.
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        //注意所有按钮方法的参数都是this，所以要在onClick（）函数中判断是哪个按钮
        //被点击了
        mBtnPlayPause.setOnClickListener(this);
        // Both buttons share this listener, and onClick tells them apart by reference.
        mBtnFullScreen.setOnClickListener(this);

        // 触摸实现：双指缩放切换全屏，其他触摸显示控制栏
        mVideoView.setOnTouchListener(new VVTouchListener());
        // 异步准备完成事件
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Playback starts as soon as preparation finishes. This is also when the 3-second
            // auto-hide is first scheduled.
            @Override
            public void onPrepared(MediaPlayer mp) {
                // 开始播放
                mVideoView.start();
                // 关闭等待动画
                mLoading.setVisibility(View.GONE);
                // 改变按钮状态
                updatePausePlay();
                // 显示控制界面，延时3秒
                showMPBar(HIDE_TIMEOUT);
            }
        });
        // 播放完成事件
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // The button turns back to its play icon because isPlaying is false once playback has
            // completed.
            @Override
            public void onCompletion(MediaPlayer mp) {
                // 改变按钮状态
                updatePausePlay();
            }
        });
        // 发生错误事件
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            // The loading view is hidden and the bar shown here as well, so an error does not
            // leave the spinner running.
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // 关闭等待动画
                mLoading.setVisibility(View.GONE);
                // 改变按钮状态
                updatePausePlay();
                // 显示控制界面，延时3秒
                showMPBar(HIDE_TIMEOUT);
                return false;
            }
        });
        // 进度条改变事件
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
            }
        });

        // 非全屏状态
        mFullScreen = false;
        // 控制栏显示状态
        mBarShowing = true;
        // 将符句按钮调整为普通屏模式按钮
        updateFullScreen();
        // 设置进度条
        setProgress();
        // 获取焦点
        mVideoView.requestFocus();
        // The bar starts marked as showing, and no FADE_OUT is queued until showMPBar runs, which
        // happens on prepare, error, click or touch.
        mMediaBar.requestFocus();
    }

    /**
     * 设置全屏监听器
     * 
     * @param listener
     */
    public void setOnFullScreenListener(OnFullScreenListener listener)
    {
    	// Passing null removes the callbacks; state changes then only update the button.
    	mFullScreenListener = listener;
	}

    /**
     * 设置播放路径
     * 
     * @param path
     */
    public void setVideoPath(String path)
    {
        // An empty or null path makes the VideoView visible but loads nothing, and the loading
        // view stays hidden.
        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.requestFocus();
        if (!KUtil.isEmptyString(path)) {
            mVideoView.setVideoURI(Uri.parse(path));
            mVideoView.requestFocus();
            // 用ProgressBar显示准备动作
            mLoading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 释放
     */
    public void release()
    {
        // The view is hidden after stopping, so a later setVideoPath makes it visible again.
        mVideoView.stopPlayback();
        mVideoView.setVisibility(View.GONE);
    }

    /** 是否处于全屏状态 */
    public boolean isFullScreen()
    {
        return mFullScreen;
    }

    /**
     * 切换全屏状态
     *
     * @param full
     */
    public void toggleFullScreen(boolean full)
    {
        // Asking for the current state does nothing, so the listener is called only on a real
        // change.
        if (mFullScreen != full) {
            mFullScreen = full;
            doFullScreen();
        }
    }

    /**
     * 播放/暂停及全屏按钮点击处理
     */
    @Override
    public void onClick(View v) 
    {
        // The button image is not changed here directly; showMPBar below calls updatePausePlay
        // after the state has switched.
        if (v == mBtnPlayPause) {
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
            } else {
                mVideoView.start();
            }
        } else if (v == mBtnFullScreen) {
            // 切换全屏
            mFullScreen = !mFullScreen;
            // Unlike toggleFullScreen, the button always flips the state and notifies the
            // listener.
            doFullScreen();
        }
        // 显示并延时隐藏
        showMPBar(HIDE_TIMEOUT);
    }

    private class VVTouchListener implements View.OnTouchListener
    {
        /** 手指间距 */
        private float olddist = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Masking drops the pointer-index bits, so a second finger's down and up are seen as
            // ACTION_POINTER_DOWN and UP.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // Stores the distance between the first two fingers when an extra finger
                    // lands, as the baseline for the pinch.
                    olddist = spacing(event);
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                	// 间距变化超过50时切换全屏
                    float dist = spacing(event);
                    // A change of more than 50 pixels toggles the mode, and only in the matching
                    // direction. For example, spreading from 100 to 170 enters full screen,
                    // pinching from 200 to 120 exits, and 100 to 140 does nothing.
                    if((olddist-dist)>50 && mFullScreen){
                        toggleFullScreen(false);
                    }
                    else if((dist-olddist)>50 && !mFullScreen){
                        toggleFullScreen(true);
                    }
                    break;
                }
                // Every other action, including a single-finger down or move, shows the bar and
                // restarts its hide timer.
                default: {
                    // 显示并延时隐藏
                    showMPBar(HIDE_TIMEOUT);
                    break;
                }
            }
            // All touches are consumed, so the VideoView's own touch handling does not run.
            return true;
        }

        /** 返回两点间距，使用了系统计算函数FloatMath.sqrt() */
        @SuppressLint("FloatMath")
        private float spacing(MotionEvent event) 
        {
           // Reads pointers 0 and 1. It is called only for pointer down and up events, which carry
           // at least two pointers.
           float x = event.getX(0) - event.getX(1);
           float y = event.getY(0) - event.getY(1);
           return FloatMath.sqrt(x * x + y * y);
        }
    }

    /**
     * 更新播放/暂停按钮图标
     */
    private void updatePausePlay() 
    {
        boolean playing =  mVideoView.isPlaying();
        // While playing, the button shows the pause level; when paused, stopped or done, it shows
        // the play level.
        mBtnPlayPause.setImageLevel(playing ? IMAGE_LEVEL_PAUSE : IMAGE_LEVEL_PLAY);
    }

    /** 显示进控制条,并延遲後自動隱藏 */
    private void showMPBar(int timeout) 
    {
        // 若没显示，就显示
        if (!mBarShowing) {
            // The progress is refreshed before the bar becomes visible, so it never shows stale
            // times.
            setProgress();
            mMediaBar.setVisibility(View.VISIBLE);
            mMediaBar.requestFocus();
            mBarShowing = true;
        }
        // 设置播放暂停按钮图标
        updatePausePlay();
        // cause the progress bar to be updated even if mBarShowing was already true.  This happens, for example, if we're paused with the progress bar showing the user hits play.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);

        // 设置自动隐藏
        Message msg = mHandler.obtainMessage(FADE_OUT);
        // A timeout of 0 keeps the bar shown with no auto-hide. Otherwise the old FADE_OUT is
        // removed, so each interaction restarts the full countdown instead of adding to an earlier
        // one.
        if (timeout != 0) {
            try { mHandler.removeMessages(FADE_OUT); } catch (IllegalArgumentException ex) { }
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }

    /** 隐藏進控制條 */
    private void hideMPBar() 
    {
        // Removing SHOW_PROGRESS stops the once-a-second refresh loop; showMPBar starts it again.
        if (mBarShowing) {
            try {
                mHandler.removeMessages(SHOW_PROGRESS);
            } catch (IllegalArgumentException ex) {
            }

            mBarShowing = false;
            mMediaBar.setVisibility(View.GONE);
        }
    }

    /**
     * 调整进度条
     * 
     * @return
     */
    private int setProgress() 
    {
        // 当前播放位置
        int position = mVideoView.getCurrentPosition();
        // Before preparation the duration can be zero or negative, so the per-mille update below
        // is skipped and only the labels change.
        int duration = mVideoView.getDuration();
        // 设置当前播放进度
        if (mProgress != null) {
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                mProgress.setProgress((int) pos);
            }
            // 设置缓冲进度
            int percent = mVideoView.getBufferPercentage();
            // The buffer percentage (0 to 100) is multiplied by 10 to fit the same 0 to 1000
            // scale.
            mProgress.setSecondaryProgress(percent * 10);
        }

        // 设置视频总时长
        mTxtTotalTime.setText(stringForTime(duration));
        // 设置当前播放时间
        mTxtCurrentTime.setText(stringForTime(position));
        // 返回当地播放时间
        return position;
    }

    /**
     * 格式化播放时间
     * 
     * @param timeMs
     * @return
     */
    private String stringForTime(int timeMs)
    {
        // Whole seconds only, rounded toward zero, so a negative duration prints as 00:00.
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        // For example, 3725000 ms is 3725 s, giving 1:02:05, while 125000 ms has no hours and
        // gives 02:05.
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * 响应全屏请求
     */
    private void doFullScreen()
    {
        // The listener is called before the button image changes, and the image level then follows
        // mFullScreen (1 in full screen, 0 otherwise).
        if (mFullScreenListener != null) {
            if (mFullScreen) {
                mFullScreenListener.onEnter();
            } else {
                mFullScreenListener.onExit();
            }
        }

        // 调整按钮
        updateFullScreen();
    }

    /**
     * 调整窗口状态
     */
    private void updateFullScreen()
    {
        // 调整按钮
        mBtnFullScreen.setImageLevel(mFullScreen ? 1 : 0);
    }
}
