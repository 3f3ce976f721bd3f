/*
 * Base activity that tracks which subclass instance is in front and owns at most one progress
 * dialog per instance. onResume raises the shared activities counter and records itself in
 * mActived; onPause clears that record only if it still points to this instance, lowers the
 * counter and dismisses the dialog. getActive reads both values. When baiduEnabled is set, each
 * resume and pause is also reported to StatService, and failures there are only logged.
 */
package com.teltezo.activity;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.baidu.mobstat.StatService;
import com.teltezo.comm.ULogger;
import com.teltezo.comm.widget.ProgressDialogFragment;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 统计 百度移动统计平台
 */
public abstract class KBaseActivity extends FragmentActivity {
	
	public static AtomicInteger activities = new AtomicInteger(0);
	private static AtomicReference<KBaseActivity> mActived = new AtomicReference<KBaseActivity>(null); 
	
	/**
	 * 获取活动(当前可视)的Activity
	 * @return
	 */
	public static KBaseActivity getActive() {
		// With the counter at zero this returns null even if mActived still holds an instance.
		return activities.get() > 0 ? mActived.get() : null;
	}
	
	/**
	 * 启用百度平台的统计、分析等功能(默认为启用)
	 */
	public static boolean baiduEnabled = true;
	
	private boolean mPaused = false;
	
	/**
	 * 判断当前Activity是否处于暂停状态(不可见)
	 * @return
	 */
	protected boolean isPaused() {
		return mPaused;
	}
	
	/**
	 * 获取文本框内容
	 * @param id
	 * @return
	 */
	protected String getEditText(int id) {
		EditText edit = (EditText)findViewById(id);
		// A missing view gives "" instead of null, and the text is trimmed, so " abc " gives
		// "abc".
		return edit != null ? edit.getText().toString().trim() : "";
	}
	
	/**
	 * 更新文本框内容
	 * @param id
	 * @param text
	 */
	protected void setEditText(int id, CharSequence text) {
		EditText edit = (EditText)findViewById(id);
		if (edit != null) {
			edit.setText(text); 
		}
	}
	
	protected ProgressDialogFragment mProgressdlg;
	
	/**
	 * 显示进度等待对话框
	 * @param show 
	 * @param title
	 * @param message
	 */
	public void showProgressDlg(boolean show, CharSequence title, CharSequence message) {
		showProgressDlg(show, title, message, null);
	}
	
	/**
	 * 显示进度等待对话框
	 * @param show
	 * @param title
	 * @param message
	 * @param cancelListener 取消监听(为null时回调onCancelProgressDlg)
	 */
	public void showProgressDlg(boolean show, CharSequence title, CharSequence message, DialogInterface.OnCancelListener cancelListener) {
		
		if (show) {
			// The dialog is built once; later show calls only update it, and a null title or
			// message keeps the current text.
			if (mProgressdlg == null) {
				// A null listener sends cancellation to onCancelProgressDlg so subclasses can
				// react.
				mProgressdlg = ProgressDialogFragment.build(this, cancelListener == null ? new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						onCancelProgressDlg();
					}
				} : cancelListener);
				mProgressdlg.setTitle(title).setMessage(message);
			} else {
				if (title != null) {
					mProgressdlg.setTitle(title);
				}
				
				if (message != null) {
					mProgressdlg.setMessage(message);
				}
			}
			
			if (!mProgressdlg.isShowing()) {
				mProgressdlg.show();
			}
		} else if (mProgressdlg != null) {
			try {
				mProgressdlg.dismiss();
				// The field is cleared only after dismiss returns; if it throws, the exception is
				// logged and the old dialog stays referenced.
				mProgressdlg = null;
			} catch (Exception ex) {
				ULogger.i(ex);
			}
		}
	}
	
	/**
	 * 更新进度对话框文本信息
	 * @param title
	 * @param message
	 */
	public void setProgessMsg(CharSequence title, CharSequence message) {
		if (mProgressdlg != null) {
			if (title != null) {
				mProgressdlg.setTitle(title);
			}
			
			if (message != null) {
				mProgressdlg.setMessage(message);
			}
		}
	}
	
	/**
	 * 进度对话框被取消时的回调，默认不做处理，子类可重载。
	 */
	protected void onCancelProgressDlg() {
	}

	@Override
	protected void onPause() {
		// 默认在离开Activity时，隐藏进度对话框
		
		if (mActived.get() == this) {
			// Clearing only when the record still points here keeps an activity that has already
			// resumed from being wiped.
			mActived.set(null);
		}
		
		showProgressDlg(false, null, null);
		activities.decrementAndGet();
		
		super.onPause();
		
		// mPaused turns true after super.onPause and false only at the end of onResume, so
		// isPaused stays true during the whole resume sequence.
		mPaused = true;
		
		if (baiduEnabled) {
			try {
				StatService.onPause(this);
			} catch (Exception ex) {
				ULogger.e(ex);
			}
		}
	}

	@Override
	protected void onResume() {
		activities.incrementAndGet();
		
		super.onResume();
		
		mActived.set(this);
		
		if (baiduEnabled) {
			try {
				StatService.onResume(this);
			} catch (Exception e) {
				ULogger.e(e);
			}
		}
		
		mPaused = false;
	}
	
}
