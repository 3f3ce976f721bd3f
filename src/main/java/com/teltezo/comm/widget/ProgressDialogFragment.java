/*
 * Indeterminate progress dialog held in a DialogFragment: build stores the activity and cancel
 * listener, show adds the fragment to the activity's FragmentManager, and the dialog itself is
 * created later in onCreateDialog. Title and message are kept in fields so values set before or
 * after the dialog exists both reach it, and mShowing tracks the span from show to dismissal.
 */
package com.teltezo.comm.widget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.teltezo.activity.KBaseActivity;

/**
 * 进度等待对话框：转圈的不定进度框，用户可取消
 */
public class ProgressDialogFragment extends DialogFragment {
	public static final String FRAG_TAG = "kprogress.dialog"; // 对话框在FragmentManager中使用标记名

	private KBaseActivity mActivity;
	private DialogInterface.OnCancelListener mCancelListener;
	private CharSequence mTitle;
	private CharSequence mMessage;
	private boolean mShowing = false;

	/**
	 * 新建一个进度对话框
	 * @param cancelListener 用户取消时回调
	 */
	public static ProgressDialogFragment build(KBaseActivity acty, DialogInterface.OnCancelListener cancelListener) {
		ProgressDialogFragment dlg = new ProgressDialogFragment();
		dlg.mActivity = acty;
		dlg.mCancelListener = cancelListener;
		return dlg;
	}

	/**
	 * @return 返回自身实例，以支持流写法
	 */
	public ProgressDialogFragment setTitle(CharSequence title) {
		mTitle = title;
		// Before onCreateDialog has run getDialog is null, so only the field is stored and
		// onCreateDialog applies it later.
		ProgressDialog dlg = (ProgressDialog) getDialog();
		if (dlg != null)
			dlg.setTitle(title);
		return this;
	}

	/**
	 * @return 返回自身实例，以支持流写法
	 */
	public ProgressDialogFragment setMessage(CharSequence msg) {
		mMessage = msg;
		ProgressDialog dlg = (ProgressDialog) getDialog();
		if (dlg != null)
			dlg.setMessage(msg);
		return this;
	}

	/**
	 * 从show()到对话框关闭之间为true
	 */
	public boolean isShowing() {
		return mShowing;
	}

	/**
	 * 显示对话框(异步加入FragmentManager)
	 */
	public void show() {
		try {
			FragmentManager fm = mActivity.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(this, FRAG_TAG);
			ft.commit();
			// Set once the commit is requested, not when the dialog appears; any exception from
			// the transaction is caught and leaves it false.
			mShowing = true;
		} catch (Exception e) {
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dlg = new ProgressDialog(getActivity());
		dlg.setIndeterminate(true);
		dlg.setTitle(mTitle);
		dlg.setMessage(mMessage);
		return dlg;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Runs after the fragment's own cancel handling; the dismissal that follows a cancel goes
		// through onDismiss, which clears mShowing.
		if (mCancelListener != null)
			mCancelListener.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		mShowing = false;
	}
}
