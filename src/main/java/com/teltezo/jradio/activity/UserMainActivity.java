/*
 * Drives the user center. onResume shows either a logged-out panel or a logged-in panel filled
 * from JRadioCenter's shared profile, and onClick sends each button to another activity, a
 * JRNavUtils target, a check-in, a change-password dialog or logout. Two screens need a login;
 * isLogined checks for one and otherwise falls back to UserLoginActivity.confirmAndLogin.
 * changPwdTask handles both password changes (two arguments) and logout (no arguments). Its logout
 * result string starts UserLoginTask, which sends a login command with empty fields and ignores
 * the reply.
 */
package com.teltezo.jradio.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.comm.net.KHttpReq;
import com.teltezo.comm.util.KUtil;
import com.teltezo.jradio.R;
import com.teltezo.jradio.control.HeaderBarViewHolder;
import com.teltezo.jradio.control.JRNavUtils;
import com.teltezo.jradio.control.UserCheckinTask;
import com.teltezo.jradio.entry.RspUserProfile;
import com.teltezo.jradio.model.JRPortalRsp;
import com.teltezo.jradio.model.JRPortalUser;
import com.teltezo.jradio.model.JRadioCenter;

/***
 * 用户中心界面
 */
public class UserMainActivity extends KBaseActivity implements View.OnClickListener {
    // UI相关
    private ImageButton myListImage; //我的收藏列表按钮
    private ImageButton alarmImage;
    private ImageButton sleepImage;
    private ImageButton mynewImage;//我听节目按钮
    private ImageButton signImage; //签到按钮
    private ImageButton newmanImage;//排行榜按钮
    private ImageButton mydownImage; //我的下载按钮
    private ImageButton myfriendImage; //好友文章按钮
    private ImageButton setImage; //系统设置按钮

    private ImageView photoImg; //显示头像
    private ImageView loginBtn; //登陆按钮
    private ImageView regBtn; //注册按钮

    private TextView infoBtn; // 个人资料
    private TextView exitBtn; // 退出
    private TextView updatepwdBtn; //修改密码按钮
    private TextView nameTxt;
    private TextView nicknameTxt;
    private TextView lvTxt;
    /**
     * noReadyLayout is visible when uid is 0 and ReadyLayout otherwise; onResume and logout always
     * switch the two together.
     */
    private LinearLayout noReadyLayout;
    private LinearLayout ReadyLayout;
    private HeaderBarViewHolder mHeaderViewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_main);

        // 顶部导航
        mHeaderViewHolder = new HeaderBarViewHolder();
        mHeaderViewHolder.attach(findViewById(R.id.header_bar), new HeaderBarViewHolder.OnHdrClickListener() {
            @Override
            public void onBackClick() {
                onBackPressed();
            }
        });
        mHeaderViewHolder.setTitleText(getString(R.string.title_user));

        iniLayout();
    }

    @Override
    protected void onResume() {
        // Read on every resume, so the panel reflects a login that finished in UserLoginActivity
        // while this screen was paused.
        RspUserProfile userinfo = JRadioCenter.instance().getUserInfo();

        if (userinfo.uid == 0) {
            noReadyLayout.setVisibility(View.VISIBLE);
            ReadyLayout.setVisibility(View.GONE);
        } else {
            noReadyLayout.setVisibility(View.GONE);
            ReadyLayout.setVisibility(View.VISIBLE);
            // The "" + concatenation turns a null nickname or signmsg into the text "null" instead
            // of passing null; title is set as it is.
            nameTxt.setText("" + userinfo.nickname);
            nicknameTxt.setText(userinfo.title);
            lvTxt.setText("" + userinfo.signmsg);
            // The change-password entry shows only when src_type is 0; UserLoginActivity copies
            // src_type from the server's login reply.
            if (userinfo.src_type != 0) {
                updatepwdBtn.setVisibility(View.GONE);
            } else {
                updatepwdBtn.setVisibility(View.VISIBLE);
            }
            // The avatar URL is the fixed base followed by the uid and ".png"; for example uid 42
            // ends in "/42.png".
            JRadioCenter.instance().setImageLazily(photoImg, "http://127.0.0.1/tvstm/img/user/avatar/" + userinfo.uid + ".png", true);
        }
        super.onResume();
    }

    private void iniLayout() {
        myListImage = (ImageButton) findViewById(R.id.user_main_btn_playlist);
        alarmImage = (ImageButton) findViewById(R.id.user_main_btn_alarm);
        sleepImage = (ImageButton) findViewById(R.id.user_main_btn_zzz);
        mynewImage = (ImageButton) findViewById(R.id.user_main_btn_breaknew);
        signImage = (ImageButton) findViewById(R.id.user_main_btn_sign);
        newmanImage = (ImageButton) findViewById(R.id.user_main_btn_top);
        mydownImage = (ImageButton) findViewById(R.id.user_main_btn_down);
        myfriendImage = (ImageButton) findViewById(R.id.user_main_btn_myfriend);
        setImage = (ImageButton) findViewById(R.id.sys_btn_set);
        photoImg = (ImageView) findViewById(R.id.user_main_img_photo);
        loginBtn = (ImageView) findViewById(R.id.user_main_btn_login);
        regBtn = (ImageView) findViewById(R.id.user_main_btn_reg);
        infoBtn = (TextView) findViewById(R.id.user_main_btn_userinfo);
        exitBtn = (TextView) findViewById(R.id.user_main_btn_exit);
        updatepwdBtn = (TextView) findViewById(R.id.user_main_btn_update_pwd);
        noReadyLayout = (LinearLayout) findViewById(R.id.user_main_noready_login);
        ReadyLayout = (LinearLayout) findViewById(R.id.user_main_ready_login);
        nameTxt = (TextView) findViewById(R.id.user_main_text_name);
        nicknameTxt = (TextView) findViewById(R.id.user_main_text_niname);
        lvTxt = (TextView) findViewById(R.id.user_main_text_lv);

        // Every button shares this activity's onClick, which dispatches on the view id.
        myListImage.setOnClickListener(this);
        alarmImage.setOnClickListener(this);
        sleepImage.setOnClickListener(this);
        mynewImage.setOnClickListener(this);
        signImage.setOnClickListener(this);
        newmanImage.setOnClickListener(this);
        mydownImage.setOnClickListener(this);
        myfriendImage.setOnClickListener(this);
        setImage.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        regBtn.setOnClickListener(this);
        infoBtn.setOnClickListener(this);
        exitBtn.setOnClickListener(this);
        updatepwdBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The profile is read first because two cases pass its uid to isLogined.
        RspUserProfile userinfo = JRadioCenter.instance().getUserInfo();
        switch (v.getId()) {
            case R.id.user_main_btn_playlist:          //我的收藏
                JRNavUtils.navTo(UserMainActivity.this, 5);
                break;
            case R.id.user_main_btn_alarm:            //闹钟
                userActivitys(UserMainActivity.this, UserAlarmActivity.class, 0);
                break;
            case R.id.user_main_btn_zzz:              //睡眠
                userActivitys(UserMainActivity.this, UserZzzActivity.class, 0);
                break;
            case R.id.user_main_btn_breaknew:        //我听节目
                JRNavUtils.navTo(UserMainActivity.this, 6);
                break;
            case R.id.user_main_btn_sign:            //签到
                UserCheckinTask.checkin(UserMainActivity.this);
                break;
            case R.id.user_main_btn_top:              //排行榜
                // The ranking and friends buttons both open UserListActivity, differ only in the
                // "tag" extra (1 or 2), and both require a login.
                isLogined(userinfo.uid, UserMainActivity.this, UserListActivity.class, 1);
                break;
            case R.id.user_main_btn_down:              //下载
                userActivitys(UserMainActivity.this, UserDownListActivity.class, 0);
                break;
            case R.id.user_main_btn_myfriend:      //好友
                isLogined(userinfo.uid, UserMainActivity.this, UserListActivity.class, 2);
                break;
            case R.id.sys_btn_set:                  //设置
                userActivitys(UserMainActivity.this, SysSettingActivity.class, 0);
                break;
            case R.id.user_main_btn_login:          //登陆按钮
                userActivitys(UserMainActivity.this, UserLoginActivity.class, 0);
                break;
            case R.id.user_main_btn_reg:            //注册按钮
                userActivitys(UserMainActivity.this, UserRegistActivity.class, 0);
                break;
            case R.id.user_main_btn_update_pwd:          //修改密码按钮
                // A new dialog is built on each click, and its widgets are looked up inside the
                // dialog's own layout.
                final Dialog dialog = new Dialog(UserMainActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
                dialog.setContentView(R.layout.activity_user_update_pwd);
                // Semi-transparent black, given in ARGB.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xcc000000));
                final EditText oldEdt = (EditText) dialog.findViewById(R.id.user_update_pwd_edit_old_pwd);
                final EditText newpwdEdt = (EditText) dialog.findViewById(R.id.user_update_pwd_edit_pwd);
                final EditText newpwdsEdt = (EditText) dialog.findViewById(R.id.user_update_pwd_edit_pwds);
                Button submitBtn = (Button) dialog.findViewById(R.id.user_update_pwd_btn_reg);
                submitBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String oldpwd = oldEdt.getText().toString();
                        String newpwd = newpwdEdt.getText().toString();
                        String newpwds = newpwdsEdt.getText().toString();
                        // The new password and its confirmation must match first, then pass
                        // hasKongge. Only when both pass does the task start and the dialog close,
                        // so a rejected entry stays editable. The old password goes to the server
                        // without any local check.
                        if (newpwd.equals(newpwds)) {
                            if (hasKongge(newpwd)) {
                                Toast.makeText(UserMainActivity.this, "密码首尾不能为空，长度不小于6...", Toast.LENGTH_SHORT).show();
                            } else {
                                new changPwdTask().execute(oldpwd, newpwd);
                                dialog.dismiss();
                            }

                        } else {
                            Toast.makeText(UserMainActivity.this, "前后密码不一致...", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                dialog.show();
                break;
            case R.id.user_main_btn_userinfo:                      //用户资料按钮
                userActivitys(UserMainActivity.this, UserProfileActivity.class, 0);
                break;
            case R.id.user_main_btn_exit:          //退出按钮
                // Logout first clears the panel, the cookies and the shared profile's fields on
                // the device, then runs changPwdTask with no arguments to log out on the server.
                noReadyLayout.setVisibility(View.VISIBLE);
                ReadyLayout.setVisibility(View.GONE);
                KHttpReq.clearCookie();
                RspUserProfile exitinfo = JRadioCenter.instance().getUserInfo();
                exitinfo.uid = 0;
                exitinfo.account = "";
                exitinfo.nickname = "";
                exitinfo.score = 0;
                exitinfo.title = "";
                exitinfo.sex = 0;
                exitinfo.signmsg = "";
                new changPwdTask().execute();
                break;
        }
    }

    /**
     * Returns true, meaning reject, for a leading or trailing space or fewer than 6 characters.
     * "abc12" (5 characters) and " abcdef" are rejected, while "abcdef" passes. Only the plain
     * space character is checked.
     */
    private boolean hasKongge(String s) {
        if (s.startsWith(" ") || s.endsWith(" ") || s.length() < 6) {
            return true;
        }
        return false;
    }

    /**
     * With a nonzero uid the target opens with the tag. Otherwise the login prompt appears,
     * launched from this activity, so the result with request code 10001 comes back here; the tag
     * is not passed to the prompt.
     */
    private void isLogined(final int uid, final Context context, final Class<?> name, final int tag) {
        if (uid != 0) {
            userActivitys(context, name, tag);
        } else {
            UserLoginActivity.confirmAndLogin(this);
        }
    }

    /**
     * CLEAR_TOP finishes any activities above an existing instance of the target instead of
     * pushing a duplicate. The target receives the tag in the "tag" extra.
     */
    private void userActivitys(Context context, Class<?> name, int tag) {
        Intent intent = new Intent();
        intent.setClass(context, name);
        intent.putExtra("tag", tag);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Started only after a logout. It sends a type 0 login command with empty fields and ignores
     * both the response and its own result.
     */
    private class UserLoginTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {          //后台进行
            JRPortalUser.cmd_login(0, "", "", "", "", 0);
            return "";
        }

        @Override
        protected void onPreExecute() {               // 执行doInBackground前主线程进行
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {     //执行doInBackground后主线程进行
            super.onPostExecute(result);
        }


    }

    private class changPwdTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {          //后台进行
            String errmsg = "";
            // Two arguments change the password and return the server's errmsg. No arguments log
            // out and return the fixed "退出成功", which onPostExecute matches exactly. One argument
            // matches neither branch and returns the empty string.
            if (params.length >= 2) {
                String oldpwd = params[0];
                String newpwd = params[1];
                JRPortalRsp rsp = JRPortalUser.cmd_set_password(oldpwd, newpwd);
                int error = rsp.error;
                errmsg = rsp.errmsg;
            } else if (params.length == 0) {
                JRPortalUser.cmd_logout();
                errmsg = "退出成功";
            }
            return errmsg;
        }

        @Override
        protected void onPostExecute(String result) {
            showProgressDlg(false, null, null);
            if (KUtil.isEmptyString(result) == false) {
                // This exact string marks the logout path from doInBackground.
                if (result.equals("退出成功")) {
                    new UserLoginTask().execute();//以空账号调用登录接口
                    Toast.makeText(UserMainActivity.this, "" + result, Toast.LENGTH_SHORT).show();
                } else {
                    new AlertDialog.Builder(UserMainActivity.this).setMessage(result).show();
                }
            } else {
                // An empty result counts as a successful password change.
                new AlertDialog.Builder(UserMainActivity.this).setMessage("修改成功").show();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {               // 执行doInBackground前主线程进行
            // The same progress dialog is shown for both uses, and onPostExecute dismisses it
            // first.
            showProgressDlg(true, "请稍后", "正在修改密码...");
            super.onPreExecute();
        }
    }
}
