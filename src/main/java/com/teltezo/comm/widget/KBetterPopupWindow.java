/*
 * Base class for a wrap-content popup anchored to a view: the constructor configures the window,
 * then calls the subclass's onCreate, which must supply content through setContentView before
 * showPopDownMenuCenter is used.
 */
package com.teltezo.comm.widget;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 依附于锚视图的弹出窗口基类。子类在onCreate中创建内容视图并调用setContentView。
 */
public abstract class KBetterPopupWindow {
	protected View mAnchor;
	protected PopupWindow mWindow;
	private View mContentView;

	public KBetterPopupWindow(View anchor) {
		mAnchor = anchor;
		mWindow = new PopupWindow(anchor.getContext());
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 可获得焦点并在点击窗外时关闭
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		// onCreate runs from this constructor, before the subclass's own field initializers and
		// constructor body have run.
		onCreate();
	}

	/**
	 * 创建窗口内容，由构造函数调用
	 */
	protected abstract void onCreate();

	/**
	 * 设置窗口的内容视图
	 */
	public void setContentView(View view) {
		mContentView = view;
		mWindow.setContentView(view);
	}

	/**
	 * 在锚视图下方居中弹出
	 */
	public void showPopDownMenuCenter() {
		mContentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// An anchor 300 px wide with content 200 px wide gives xoff 50; wider content gives a
		// negative offset.
		int xoff = (mAnchor.getWidth() - mContentView.getMeasuredWidth()) / 2;
		mWindow.showAsDropDown(mAnchor, xoff, 0);
	}

	/**
	 * 关闭窗口
	 */
	public void dismiss() {
		mWindow.dismiss();
	}
}
