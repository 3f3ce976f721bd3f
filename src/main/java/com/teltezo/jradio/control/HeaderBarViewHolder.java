/*
 * Binds to a standard header bar. attach finds the back button, playing button and title by id,
 * and routes clicks on whichever buttons exist to onClick. Back clicks go to the
 * OnHdrClickListener; playing clicks open the playing screen through JRNavUtils. The setters
 * return this for chaining and do nothing until attach has found their view.
 */
package com.teltezo.jradio.control;

import android.view.View;
import android.widget.TextView;

import com.teltezo.jradio.R;

/**
 * 标准导航栏视图持有者
 */
public class HeaderBarViewHolder implements View.OnClickListener{
	/** 后退项点击监听器 */
	public interface OnHdrClickListener {
		public void onBackClick();
	}
	private OnHdrClickListener mListener = null;
	
	/** 后退 */
	public View mBtnBack = null;
	/** 播放 */
	public View mBtnPlaying = null;
	/** 标题 */
	public TextView mTxtTitle = null;

	/** 关联导航栏*/
	public HeaderBarViewHolder attach(View headerView, OnHdrClickListener listener) {
		mBtnBack = headerView.findViewById(R.id.header_btn_back);
		mBtnPlaying = headerView.findViewById(R.id.header_btn_playing);
		mTxtTitle = (TextView)headerView.findViewById(R.id.header_txt_title);
		// May be null; back clicks then do nothing.
		mListener = listener;
		if (mBtnBack != null) {
			mBtnBack.setOnClickListener(this);
		}
		if (mBtnPlaying != null) {
			mBtnPlaying.setOnClickListener(this);
		}
		return this;
	}

	/**
	 * 设置标题文字
	 * @param title 标题文字
	 * @return 导航栏视图持有者
	 */
	public HeaderBarViewHolder setTitleText(CharSequence title){
		if(mTxtTitle != null){
			mTxtTitle.setText(title);
		}
		return this;
	}
	
	/**
	 * 设置后退项点击监听器
	 * @param listener 监听器
	 * @return 导航栏视图持有者
	 */
	public HeaderBarViewHolder setOnBackClick(View.OnClickListener listener){
		if(mBtnBack != null){
			// This replaces the holder as the back button's listener, so OnHdrClickListener stops
			// receiving back clicks.
			mBtnBack.setOnClickListener(listener);
		}
		return this;
	}
	
	/**
	 * 设置后退项是否可用
	 * @param b true可用
	 * @return 导航栏视图持有者对象
	 */
	public HeaderBarViewHolder setBackEnable(boolean b) {
		if (mBtnBack != null) {
			mBtnBack.setEnabled(b);
		}
		return this;
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view id, since one listener serves both buttons.
		if (v.getId() == R.id.header_btn_back) {
			if (mListener != null) {
				mListener.onBackClick();
			}
		}
		else if (v.getId() == R.id.header_btn_playing) {
			// 导航播放页
			JRNavUtils.navToPlaying(mBtnPlaying.getContext());
		}
	}
}
