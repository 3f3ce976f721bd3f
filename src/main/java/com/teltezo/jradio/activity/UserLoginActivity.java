/*
 * Runs the login screen for both account logins and JRadioSnsWeibo logins, and reports the outcome
 * to whichever activity started it. The static confirmAndLogin asks the user first, then opens
 * this screen for a result. onResume restores saved credentials from the "userinfo" preferences
 * and can log in automatically. UserLoginTask sends the login request off the main thread and, on
 * success, copies the returned profile into JRadioCenter's shared user profile. finish then
 * returns RESULT_OK or RESULT_CANCELED depending on whether that profile now has a uid.
 */
package com.teltezo.jradio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.comm.util.KUtil;
import com.teltezo.comm.widget.KPopupDialog;
import com.teltezo.jradio.R;
import com.teltezo.jradio.control.HeaderBarViewHolder;
import com.teltezo.jradio.entry.RspUserProfile;
import com.teltezo.jradio.model.JRPortalRsp;
import com.teltezo.jradio.model.JRPortalUser;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.model.sns.JRadioSnsWeibo;

/***
 * 用户的登录界面
 */
public class UserLoginActivity extends KBaseActivity implements View.OnClickListener {
    /**
     * Caller-supplied string that finish copies unchanged into the result intent, so the caller
     * can tell which request a login answers.
     */
    public static final String EXTRA_TAG = "jr.login.extra.tag";
    /**
     * Int extra; a value above zero makes onResume try an automatic login when nobody is logged in
     * yet.
     */
    public static final String EXTRA_ISLOGIN = "jr.login.extra.islogin";

    private EditText usernameEdit;
    private EditText userpwdEdit;
    private Button regBtn;
    private Button loginBtn;
    private Button sinaBtn;
    /**
     * The two checkboxes are linked in iniLayout, so auto-login can only stay on while
     * remember-password is on.
     */
    private CheckBox mCheck;
    private CheckBox mIslogin;
    private HeaderBarViewHolder mHeaderViewHolder;

    /***
     * 确认并登陆
     */
    public static void confirmAndLogin(final KBaseActivity activity) {
        // Delegates with an empty tag, so the result intent carries an empty EXTRA_TAG.
        confirmAndLogin(activity, "");
    }

    public static void confirmAndLogin(final KBaseActivity activity, final String tag) {
        // Only the OK button opens this screen, using request code 10001, so the caller's
        // onActivityResult receives the result set in finish; cancel does nothing.
        KPopupDialog dlg = KPopupDialog.build(activity, 0, new KPopupDialog.OnPopupDlgListener() {
            @Override
            public void onPopupDlgOK(int tagID, Object data, Object userObj) {
                // 去登陆界面进行登陆
                Intent intent = new Intent(activity, UserLoginActivity.class);
                intent.putExtra(EXTRA_TAG, tag);
                activity.startActivityForResult(intent, 10001);
            }

            @Override
            public void onPopupDlgCancel(int tagID, Object userObj) {
            }
        });

        dlg.setTitle("提示")
            .setConfirm(Html.fromHtml("您需要登录，<br>是否现在登录？"));
        // The tag is also stored as the popup's user object, but the OK handler reads the captured
        // tag directly.
        dlg.setUserObject(tag);
        dlg.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);

        // 顶部导航
        mHeaderViewHolder = new HeaderBarViewHolder();
        mHeaderViewHolder.attach(findViewById(R.id.header_bar), new HeaderBarViewHolder.OnHdrClickListener() {
            @Override
            public void onBackClick() {
                onBackPressed();
            }
        });
        mHeaderViewHolder.setTitleText(getString(R.string.title_user_login));

        // Must run before onResume, which reads the checkboxes and edit fields that iniLayout
        // looks up.
        iniLayout();
    }

    @Override
    public void finish() {
        // The result is decided when the screen closes: uid above zero gives RESULT_OK, anything
        // else RESULT_CANCELED. Both the back button and a successful login end here through
        // onBackPressed.
        Intent result = new Intent();
        result.putExtra(EXTRA_TAG, getIntent().getStringExtra(EXTRA_TAG));
        // 登陆成功
        if (JRadioCenter.instance().getUserInfo().uid > 0) {
            setResult(Activity.RESULT_OK, result);
        } else {
            setResult(Activity.RESULT_CANCELED, result);
        }
        super.finish();
    }

    @Override
    protected void onResume() {
        //获得配置
        SharedPreferences sh = getSharedPreferences("userinfo", UserLoginActivity.this.MODE_PRIVATE);
        //获得值
        boolean check = sh.getBoolean("check", false);

        // These values are read every time, but the fields are filled only when remember-password
        // was saved as true.
        boolean islogin = sh.getBoolean("isLogin", false);
        String name = sh.getString("name", "");
        String pwd = sh.getString("pwd", "");
        int type = sh.getInt("type", 0);
        // mCheck is restored before mIslogin because checking mIslogin fires its listener, which
        // checks mCheck and writes isLogin back to preferences.
        if (check == true) {
            usernameEdit.setText(name);
            userpwdEdit.setText(pwd);
            mCheck.setChecked(check);
            mIslogin.setChecked(islogin);
        }
        RspUserProfile userinfo = JRadioCenter.instance().getUserInfo();
        // Auto-login runs only with no user (uid 0) and EXTRA_ISLOGIN above zero. Type 0 uses the
        // restored fields, type 2 repeats the Weibo login, and any other type does nothing. Within
        // this class only KeepInfo writes type, and always as 0.
        if (userinfo.uid == 0) {
            Intent startintent = getIntent();
            if (startintent != null && startintent.getIntExtra(EXTRA_ISLOGIN, 0) > 0) {
                if (type == 0) {

                    // userLogin reads the edit fields. If nothing was restored they are empty, so
                    // it shows the empty-input alert instead of logging in.
                    userLogin();
                } else if (type == 2) {
                    weiboUserLogin();
                }
            }
        }
        super.onResume();
    }

    private void iniLayout() {
        loginBtn = (Button) findViewById(R.id.user_login_btn_login);
        regBtn = (Button) findViewById(R.id.user_login_btn_reg);
        sinaBtn = (Button) findViewById(R.id.user_login_btn_sina);
        //记住密码选择框
        mCheck = (CheckBox) findViewById(R.id.user_login_check_remenber_pwd);
        //自动登录选择框
        mIslogin = (CheckBox) findViewById(R.id.user_login_check_remenber_login);
        // Unchecking remember-password also unchecks auto-login, and that listener then stores
        // isLogin as false.
        mCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == false && mIslogin.isChecked()) {
                    mIslogin.setChecked(false);
                }
            }
        });
        // Turning auto-login on forces remember-password on. isLogin is committed at once either
        // way, while the other keys are saved only by KeepInfo at login.
        mIslogin.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    mCheck.setChecked(isChecked);
                    SharedPreferences sh = getSharedPreferences("userinfo", UserLoginActivity.this.MODE_PRIVATE);
                    SharedPreferences.Editor e = sh.edit();
                    e.putBoolean("isLogin", true);
                    e.commit();
                } else {
                    SharedPreferences sh = getSharedPreferences("userinfo", UserLoginActivity.this.MODE_PRIVATE);
                    SharedPreferences.Editor e = sh.edit();
                    e.putBoolean("isLogin", false);
                    e.commit();
                }
            }
        });
        usernameEdit = (EditText) findViewById(R.id.user_login_edit_name);
        userpwdEdit = (EditText) findViewById(R.id.user_login_edit_pwd);
        loginBtn.setOnClickListener(this);
        regBtn.setOnClickListener(this);
        sinaBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_login_btn_login:      //登陆按钮
                RspUserProfile userinfo = JRadioCenter.instance().getUserInfo();
                // UserLoginTask sets this flag after the server call returns and clears it in
                // onPostExecute. While it is set, a second login is refused.
                if (MainActivity.USER_ISLOGIN) {
                    Toast.makeText(this, "正在等待自动登陆结果，请稍后...", Toast.LENGTH_SHORT).show();
                    break;
                }
                // If a user is already logged in, the screen only shows a toast and closes, and
                // finish reports RESULT_OK.
                if (userinfo.uid == 0) {
                    userLogin();//点击之后想服务器发信息
                } else {
                    Toast.makeText(this, "已经登陆，请勿重复登陆...", Toast.LENGTH_SHORT).show();
                    onBackPressed();
                }
                break;
            case R.id.user_login_btn_reg:       //注册按钮
                Intent intent = new Intent();
                intent.setClass(this, UserRegistActivity.class);
                // REORDER_TO_FRONT brings an existing registration screen forward instead of
                // stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            case R.id.user_login_btn_sina:
                weiboUserLogin();
                break;
        }
    }

    /**
     * An empty account or password shows an alert and starts nothing. Credentials are saved only
     * when remember-password is checked; when it is unchecked, earlier saved values stay as they
     * are.
     */
    private void userLogin() {
        String account = usernameEdit.getText().toString();//将类型为Editable转换为String类型
        String password = userpwdEdit.getText().toString();
        boolean isCheck = mCheck.isChecked(); //记住密码
        boolean isLogin = mIslogin.isChecked(); //自动登录
        int type = 0;
        if (account.equals("") || password.equals("")) {
            new AlertDialog.Builder(this).setMessage("用户名密码不能为空...").show();
        } else {
            if (isCheck) {
                KeepInfo(isCheck, isLogin, type, account, password);
            }
            // The type is passed as a string because the task takes String parameters; "0" marks
            // an account login.
            new UserLoginTask().execute(account, password, String.valueOf(type));
        }

    }

    /**
     * Writes all five preference keys in one commit. userLogin calls it only when check is true.
     */
    private void KeepInfo(boolean check, boolean isLogin, int type, String name, String pwd) {
        SharedPreferences sh = getSharedPreferences("userinfo", UserLoginActivity.this.MODE_PRIVATE);
        SharedPreferences.Editor e = sh.edit();
        e.putBoolean("check", check);
        e.putBoolean("isLogin", isLogin);
        e.putInt("type", type);
        e.putString("name", name);
        e.putString("pwd", pwd);
        e.commit();
    }

    /**
     * The task starts only from the callback given to JRadioSnsWeibo.login. Account and password
     * are empty, and type "2" makes the task fetch the profile itself.
     */
    private void weiboUserLogin() {
        JRadioSnsWeibo weibo = new JRadioSnsWeibo();
        weibo.login(this, new Runnable() {
            @Override
            public void run() {
                new UserLoginTask().execute("", "", "2");
            }
        });
    }

    /**
     * Returns an error message, and onPostExecute treats an empty one as success.
     */
    private class UserLoginTask extends AsyncTask<String, Integer, String> {
        public UserLoginTask() {
        }

        @Override
        protected String doInBackground(String... params) {          //后台进行
            String errmsg = "";
            // With fewer than three parameters the task returns the empty string, which
            // onPostExecute reports as success.
            if (params.length >= 3) {
                RspUserProfile user;
                int type = Integer.parseInt(params[2]);
                String password = "";
                // For type 2 the profile comes from JRadioSnsWeibo.getUserinfo and the password
                // stays empty; a null profile ends the task with a message before any server call.
                // Other types build a profile holding only the typed account.
                if (type == 2) {
                    user = JRadioSnsWeibo.getUserinfo(UserLoginActivity.this);
                    if (user == null) {
                        return "微博登录失败，获取微博名称失败";
                    }
                } else {
                    user = new RspUserProfile();
                    user.account = params[0];
                    password = params[1];
                }
                JRPortalRsp rsp = JRPortalUser.cmd_login(type, user.account, password, user.nickname, user.avatar, user.sex);
                MainActivity.USER_ISLOGIN = true;
                // On error 0 the listed fields are copied into the shared profile from
                // JRadioCenter, which finish and UserMainActivity read. sex and avatar are not
                // among the copied fields.
                if (rsp.error == 0) {
                    // 1.用户登陆成功
                    RspUserProfile userinfo = JRadioCenter.instance().getUserInfo();
                    RspUserProfile userlogin = (RspUserProfile) rsp.data;
                    userinfo.uid = userlogin.uid;
                    userinfo.account = userlogin.account;
                    userinfo.nickname = userlogin.nickname;
                    userinfo.score = userlogin.score;
                    userinfo.title = userlogin.title;
                    userinfo.signmsg = userlogin.signmsg;
                    userinfo.src_type = userlogin.src_type;
                }

                // errmsg is returned even when error is 0, so success in onPostExecute depends on
                // this message being empty, not on the error code.
                errmsg = rsp.errmsg;
            }

            return errmsg;
        }

        @Override
        protected void onPreExecute() {               // 执行doInBackground前主线程进行
            showProgressDlg(true, "请稍候", "正在登陆...");
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {     //执行doInBackground后主线程进行
            showProgressDlg(false, null, null);
            super.onPostExecute(result);
            MainActivity.USER_ISLOGIN = false;
            // A non-empty result is shown in an alert and the screen stays open. An empty one
            // shows a toast and goes back, and finish then returns RESULT_OK if a uid was set.
            if (KUtil.isEmptyString(result) == false) {
                new AlertDialog.Builder(UserLoginActivity.this).setMessage(result).show();
            } else {
                Toast.makeText(UserLoginActivity.this, "登陆成功", Toast.LENGTH_SHORT).show();

                try {  //登陆成功后回到之前的界面
                    onBackPressed();
                } catch (Exception e) {

                }
            }
        }


    }
}
