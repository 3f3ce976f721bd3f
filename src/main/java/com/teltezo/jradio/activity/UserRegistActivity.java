/*
 * Collects registration input, checks it on the UI thread, and sends account, password and
 * nickname to the portal in a background task. registUser reads all five fields and runs its
 * checks in a fixed order, showing a dialog for the first one that fails; UserRegistTask starts
 * only when every check passes. The task shows a progress dialog and calls JRPortalUser.cmd_regist
 * off the main thread. It returns the server's error message, and onPostExecute treats an empty
 * message as success, opening the login screen and closing this one.
 */
package com.teltezo.jradio.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.comm.util.KUtil;
import com.teltezo.jradio.R;
import com.teltezo.jradio.control.HeaderBarViewHolder;
import com.teltezo.jradio.model.JRPortalRsp;
import com.teltezo.jradio.model.JRPortalUser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * @ClassName: UserRegistActivity
 * @Description: 用户注册Activity
 * 
 */
public class UserRegistActivity extends KBaseActivity implements
		View.OnClickListener {

	private Button regButton; // 注册按钮
	/**
	 * Account may be an e-mail address or a mobile number, as checked in registUser.
	 */
	private EditText usernameEdit;// 用户账号（邮箱）
	private EditText userpwdEdit;// 用户密码
	/**
	 * Repeat of the password; its text must equal userpwdEdit's.
	 */
	private EditText userpwdsEdit;// 用户密码
	private EditText usernickEdit;// 用户昵称
	/**
	 * Separate contact e-mail; it is checked against the e-mail pattern but not passed to
	 * cmd_regist.
	 */
	private EditText useremailEdit;// 用户邮箱
	/**
	 * Agreement checkbox; registration is refused while it is unchecked.
	 */
	private CheckBox check;
	private HeaderBarViewHolder mHeaderViewHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_reg);

		mHeaderViewHolder = new HeaderBarViewHolder();
		mHeaderViewHolder.attach(findViewById(R.id.header_bar),
				new HeaderBarViewHolder.OnHdrClickListener() {
					@Override
					public void onBackClick() {
						onBackPressed();
					}
				});
		mHeaderViewHolder.setTitleText(getString(R.string.title_user_regist));

		iniLayout();

	}

	/**
	 * 控件适配器
	 */
	private void iniLayout() {

		regButton = (Button) findViewById(R.id.user_reg_btn_reg);
		usernameEdit = (EditText) findViewById(R.id.user_reg_edit_user_name);
		usernickEdit = (EditText) findViewById(R.id.user_reg_edit_user_nickname);
		userpwdEdit = (EditText) findViewById(R.id.user_reg_edit_user_pwd);
		userpwdsEdit = (EditText) findViewById(R.id.user_reg_edit_user_pwds);
		useremailEdit = (EditText) findViewById(R.id.user_reg_edit_user_email);
		check = (CheckBox) findViewById(R.id.user_reg_check);
		regButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_reg_btn_reg:
			// 注册事件
			registUser();
			break;

		default:
			break;
		}
	}

	/**
	 * 用户注册
	 */
	private void registUser() {
		String account = usernameEdit.getText().toString();
		String password1 = userpwdEdit.getText().toString();
		String password2 = userpwdsEdit.getText().toString();
		String nickname = usernickEdit.getText().toString();
		String useremail = useremailEdit.getText().toString();

		// Accepts a local part of letters, digits, underscore, hyphen or dot, then either dotted
		// domain labels or a bracketed dotted-number prefix, ending in a 2–4 letter suffix or 1–3
		// digits; the same pattern checks both the account and the e-mail field.
		String emileRegex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		Pattern regex = Pattern.compile(emileRegex);
		Matcher matcher = regex.matcher(account);
		Matcher user_email = regex.matcher(useremail);

		// Matches 11 digits starting with 13x, 15x other than 154, or 180/185–189, e.g.
		// 13812345678 passes and 15412345678 fails.
		String mobiles = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";
		Pattern regex2 = Pattern.compile(mobiles);
		Matcher matcher2 = regex2.matcher(account);

		boolean isEmile = matcher.matches();

		boolean isUserEmaile = user_email.matches();
		boolean isPhone = matcher2.matches();
		// True means the password is rejected; see hasKongge.
		boolean isNull = hasKongge(password1);
		// Only the first failing check is reported, so an empty account is reported before a bad
		// format, and a password mismatch only after the nickname is filled in.
		if (KUtil.isEmptyString(account)) {
			new AlertDialog.Builder(UserRegistActivity.this).setMessage(
					"账号不能为空...").show();
		} else if (!isEmile && !isPhone) {
			new AlertDialog.Builder(UserRegistActivity.this).setMessage(
					"账号只能是邮箱号或者电话号...").show();
		} else if (!isUserEmaile) {
			new AlertDialog.Builder(this).setMessage("请输入邮箱，便于找回密码...").show();
		} else if (nickname.equals("")) {
			new AlertDialog.Builder(this).setMessage("请输入昵称...").show();
		} else if (isNull) {
			new AlertDialog.Builder(UserRegistActivity.this).setMessage(
					"密码首尾不能为空，长度不小于6...").show();
		} else if (!password1.equals(password2)) {
			new AlertDialog.Builder(this).setMessage("密码不一致，请检查...").show();
		} else if (!check.isChecked()) {
			new AlertDialog.Builder(UserRegistActivity.this).setMessage(
					"同意用户协议才能注册账号...").show();
		} else if ((isEmile || isPhone) && !isNull && check.isChecked()
				&& !nickname.equals("")) {
			// Account, first password and nickname are passed in this order, matching the indexes
			// doInBackground reads.
			new UserRegistTask()
					.execute(new String[] { account, password1, nickname });
		}
	}

	/**
	 * 后台异步代码
	 */
	private class UserRegistTask extends AsyncTask<String, Integer, String> {

		/**
		 * Runs on a worker thread; the returned errmsg decides the outcome in onPostExecute, where
		 * an empty string counts as success.
		 */
		@Override
		protected String doInBackground(String... params) {

			String result = "";
			int error = 0;
			if (params.length >= 3) {
				String account = params[0];
				String password = params[1];
				String nickname = params[2];
				// 注册
				JRPortalRsp rsp = JRPortalUser.cmd_regist(account, password,
						nickname);
				error = rsp.error;
				result = rsp.errmsg;
			}
			return result;
		}

		protected void onPreExecute() {
			showProgressDlg(true, "请稍候", "注册中...");
			super.onPreExecute();
		}

		/**
		 * 此方法必须在主线程中执行，doBack执行完毕后执行，给doBack返回的数据，或显示在ui上。
		 */
		protected void onPostExecute(String result) {
			// The progress dialog is dismissed before either outcome so it never stays over the
			// alert or the next screen.
			showProgressDlg(false, null, null);

			// 注册失败
			if (!KUtil.isEmptyString(result)) {
				AlertDialog.Builder builde = new AlertDialog.Builder(UserRegistActivity.this)
						.setMessage(result);
				builde.show();
			} else {
				// 1 is the value of Toast.LENGTH_LONG.
				Toast.makeText(UserRegistActivity.this, "注册成功", 1).show();
				Intent intent = new Intent();
				intent.setClass(UserRegistActivity.this,
						UserLoginActivity.class);
				// CLEAR_TOP removes any activities above an existing login screen in the task, and
				// finish() below drops this screen as well.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
			super.onPostExecute(result);
		}
	}// end of UserRegistTask

	/**
	 * Returns true when the password must be rejected: length below 6, or the first space at the
	 * start or at the end. indexOf gives -1 when there is no space, so "abc def" (space at 3,
	 * length 7) passes and " abcdef" fails.
	 */
	private boolean hasKongge(String password) {
		int index = password.indexOf(" ");
		if (index == 0 || index == password.length() - 1
				|| password.length() < 6) {
			return true;
		}
		return false;
	}
}
