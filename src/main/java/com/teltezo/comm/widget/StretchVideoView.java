/*
 * VideoView that, while stretching is on, takes the full size its parent offers instead of the
 * video's aspect-fitted size.
 */
package com.teltezo.comm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 可拉伸的VideoView：拉伸开启时视频充满整个视图，不保持宽高比
 */
public class StretchVideoView extends VideoView {
	private boolean mStretch = false;

	public StretchVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置是否拉伸充满视图
	 */
	public void setStretchEnable(boolean stretch) {
		mStretch = stretch;
		// requestLayout applies the new mode on the next measure pass.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mStretch) {
			// getDefaultSize with 0 returns the spec size for EXACTLY and AT_MOST, and 0 for
			// UNSPECIFIED.
			setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
