/*
 * Wraps an AlertDialog in a DialogFragment and configures it through a fluent chain: build()
 * creates the instance, and each setter both records the dialog type and forwards content to a
 * shared AlertDialog.Builder. show() adds the fragment under a fixed tag. The fragment manager
 * later calls onCreateDialog, which adds OK and Cancel buttons according to the recorded type.
 * onClick closes the dialog and passes a type-specific result to the listener.
 */
package com.teltezo.comm.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;

import com.teltezo.activity.KBaseActivity;

/**
 * 弹出对话框的创建类。 一般用法为：显示一条消息，或记录用户的确认，或获取用户输入的文本信息，或提示用户选择某几个选项。
 * 对于指定多个按钮对话框，暂由用户自己定制。
 */
public class KPopupDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	/**
	 * 对话框中的按钮的点击事件进行监听。对于不同类型的对话框，获取到的用户选择对象不
	 * 完全一致，数据处理也有差异： 消息(msgbox)类对话框： 1、消失； 确认(confirm)类对话框： 1、消失；
	 * 2、OK：返回对象为Boolean.TRUE；Cancel：无； 输入(input)类对话框： 1、消失；
	 * 2、OK：返回对象为String，用户输入的文本；Cancel：无； 列表(choice)类对话框： 1、消失；
	 * 2、OK：返回对象为Integer，用户点击的列表项序号；Cancel：无；
	 * 自定义(custom)类对话框：由客户方全程控制；
	 */
	public interface OnPopupDlgListener
	{
		/**
		 * OK按钮被点击时调用该方法
		 * 
		 * @param tagID
		 *            对话框的类型标识ID
		 * @param param
		 *            对话框的OK参数。相关描述见接口的注释块
		 * @param userObj
		 *            由控件的setUserObject方法设置的数据对象
		 */
		void onPopupDlgOK(int tagID, Object param, Object userObj);

		/**
		 * Cancel按钮被点击时调用该方法
		 * 
		 * @param tagID
		 *            对话框的类型标识ID。
		 * @param userObj
		 *            由控件的setUserObject方法设置的数据对象。
		 */
		void onPopupDlgCancel(int tagID, Object userObj);
	}

	/**
	 * Every instance shares this tag, so all popups added by show() use the same key in the
	 * fragment manager.
	 */
	public static final String FRAG_TAG = "kpopup.dialog"; // 对话框在FragmentManager中使用标记名

	/**
	 * May stay null, in which case onClick only closes the dialog.
	 */
	private OnPopupDlgListener mListener = null;

	private KBaseActivity mActivity;
	/**
	 * The last of setMessage, setConfirm, setInputHint or setItems to run decides this type, which
	 * in turn decides the buttons in onCreateDialog and the value onClick reports.
	 */
	private DlgType mDlgType;
	private int mTagID;
	private Object mUserObj;
	/**
	 * Gathers title, message, view and items during the chain; buttons are added only in
	 * onCreateDialog, so every setter must run before show().
	 */
	private AlertDialog.Builder mBuilder;
	/**
	 * Holds the EditText made by setInputHint or the view given to setView, whichever was set
	 * last; onClick casts it to EditText for the INPUT type.
	 */
	private View mContentView;

	/**
	 * 显示一个简洁的消息提示框
	 */
	public static void msgBox(KBaseActivity acty, String title,
			CharSequence msg)
	{
		// With tag 0 and no listener, this MSGBOX dialog gets no buttons from onCreateDialog and
		// reports nothing when it closes.
		build(acty, 0, null).setTitle(title).setMessage(msg).show();
	}

	/**
	 * 新建一个PopupDialog对象
	 * 
	 * @param tagID
	 *            该对话框的标识ID
	 * @param listener
	 *            对用户响应提供捕获服务
	 */
	public static KPopupDialog build(KBaseActivity acty, int tagID,
			OnPopupDlgListener listener)
	{
		KPopupDialog dlg = new KPopupDialog();
		// Defaults to MSGBOX, so a chain that only sets a title or a view ends up with no buttons.
		dlg.mDlgType = DlgType.MSGBOX;
		dlg.mActivity = acty;
		dlg.mTagID = tagID;
		dlg.mListener = listener;
		// The fragment is built with the no-argument constructor and its fields are assigned
		// directly; the builder is bound to the given activity.
		dlg.mBuilder = new AlertDialog.Builder(dlg.mActivity);
		return dlg;
	}

	/**
	 * 传递一个数据对象
	 * 
	 * @return 返回自身实例，以支持流写法
	 */
	public KPopupDialog setUserObject(Object userObj)
	{
		mUserObj = userObj;
		return this;
	}

	public KPopupDialog setTitle(CharSequence title)
	{
		mBuilder.setTitle(title);
		return this;
	}

	/**
	 * 将本控件设置为一个消息提示框
	 * 
	 * @return 返回自身实例，以支持流写法
	 */
	public KPopupDialog setMessage(CharSequence msg)
	{
		// setConfirm writes the same builder message, so calling setMessage after it turns a
		// confirm dialog back into a button-less message box.
		mDlgType = DlgType.MSGBOX;
		mBuilder.setMessage(msg);
		return this;
	}

	/**
	 * 将本控件设置为一个确认提示框
	 * 
	 * @return 返回自身实例，以支持流写法
	 */
	public KPopupDialog setConfirm(CharSequence msg)
	{
		mDlgType = DlgType.CONFIRM;
		mBuilder.setMessage(msg);
		return this;
	}

	/**
	 * 将本控件设置为一个输入提示框
	 * 
	 * @param hint
	 *            输入控件中的提示信息
	 * @return 返回自身实例，以支持流写法
	 */
	public KPopupDialog setInputHint(CharSequence hint)
	{
		mDlgType = DlgType.INPUT;

		// Each call makes a new EditText, so calling this twice replaces the earlier input field.
		EditText edit = new EditText(mActivity);
		if (hint != null)
			edit.setHint(hint);
		mContentView = edit;
		mBuilder.setView(mContentView);

		return this;
	}

	/**
	 * 将本控件设置为一个列表选择框
	 * 
	 * @return 返回自身实例，以支持流写法
	 */
	public KPopupDialog setItems(CharSequence[] items)
	{
		mDlgType = DlgType.CHOICE;
		// Passing this as the item listener routes item taps to onClick, where which is the
		// 0-based item index; tapping the third item sends Integer 2 as the OK value.
		mBuilder.setItems(items, this);
		return this;
	}

	/**
	 * 设置一个自定义View控件为内容视图
	 * 
	 * @param view
	 *            被设置的内容视图，可以为自定义xml布局的外层视图
	 * @return 返回自身实例，以支持流写法
	 */
	public KPopupDialog setView(View view)
	{
		// The dialog type is left unchanged here; only the content view is replaced.
		mContentView = view;
		mBuilder.setView(mContentView);

		return this;
	}

	/**
	 * 显示对话框。获取FragmentManager对象，并开始显示DialogFragment对象，显示这里就异步了。
	 */
	public void show()
	{
		try
		{
			// The commit is asynchronous, so onCreateDialog and the dialog's appearance happen
			// after show() returns.
			FragmentManager fm = mActivity.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			// 加入对话框时可能出现的异常（如相同FRAG_TAG的对话框尚未关闭）在此被捕获并忽略
			ft.add(this, FRAG_TAG);

			ft.commit();
		} catch (Exception e)
		{
		}
	}

	/**
	 * 执行对话框的创建
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Resulting buttons: MSGBOX none; CONFIRM and INPUT get OK and Cancel; CHOICE and CUSTOM
		// get Cancel only, and for CHOICE an item tap acts as OK.
		if (mDlgType == DlgType.CONFIRM || mDlgType == DlgType.INPUT)
			mBuilder.setPositiveButton(android.R.string.ok, this);

		if (mDlgType != DlgType.MSGBOX)
			mBuilder.setNegativeButton(android.R.string.cancel, this);

		return mBuilder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		try
		{
			// The dialog is closed before the listener is called, and any exception thrown by the
			// listener is caught and ignored.
			dismiss();

			if (mListener == null)
				return;

			// Cancel按钮之外的点击都按OK处理
			if (Dialog.BUTTON_NEGATIVE != which)
			{
				// CHOICE falls through to the last branch and reports the raw which value, which
				// is the tapped item's index.
				if (mDlgType == DlgType.CONFIRM)
					mListener.onPopupDlgOK(mTagID, Boolean.TRUE, mUserObj);
				else if (mDlgType == DlgType.INPUT)
				{
					// The text is read after dismiss, from the EditText that this fragment still
					// holds.
					EditText edit = (EditText) mContentView;
					mListener
							.onPopupDlgOK(mTagID, edit.getEditableText()
									.toString(), mUserObj);
				} else
					mListener.onPopupDlgOK(mTagID, which, mUserObj); // 列表触发该语句
			} else
				mListener.onPopupDlgCancel(mTagID, mUserObj);
		} catch (Exception e)
		{
		}
	}

	/**
	 * 本类支持对话框的5种类型
	 */
	private static enum DlgType
	{
		MSGBOX, // 消息类
		CONFIRM, // 确认类
		INPUT, // 输入类
		CHOICE, // 选择类
		CUSTOM // 自定义类
	}
}
