/*
 * Edits the signed-in user's profile. When the cached profile has a nonzero uid, GetUserInfoTask
 * fetches it from the portal, copies it into the shared profile from JRadioCenter and fills the
 * form. Picking or taking an avatar through BreakNewsHelper stores a local path for preview and
 * upload. The send button gathers the form, checks the phone number and runs ProfileTask, which
 * turns sex and age labels into integers, sends them with cmd_set_userinfo, uploads the avatar if
 * one was chosen, and closes the page on an empty result. Both tasks show a progress dialog while
 * they run and a message dialog for a nonempty error text.
 */
package com.teltezo.jradio.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.teltezo.activity.ImageViewActivity;
import com.teltezo.activity.KBaseActivity;
import com.teltezo.comm.control.BreakNewsHelper;
import com.teltezo.comm.util.KLazyImageLoader;
import com.teltezo.comm.util.KUtil;
import com.teltezo.jradio.R;
import com.teltezo.jradio.control.HeaderBarViewHolder;
import com.teltezo.jradio.entry.RspUserProfile;
import com.teltezo.jradio.model.JRPortalRsp;
import com.teltezo.jradio.model.JRPortalUser;
import com.teltezo.jradio.model.JRadioCenter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserProfileActivity extends KBaseActivity implements View.OnClickListener {
    // 头部栏
    private HeaderBarViewHolder mHeaderViewHolder;

    /**
     * Launches a gallery pick or the camera and reports the saved image path once its result
     * passes through onActivityResult.
     */
    private BreakNewsHelper mTakeImage;
    /**
     * Local path of the newly chosen avatar; it stays null until an image result arrives, and a
     * null or empty path means ProfileTask skips the avatar upload.
     */
    private String path = null;
    /**
     * The order is load-bearing: spinner index 0 to 4 maps to birth years 2000 down to 1960 in
     * GetUserInfoTask, and ProfileTask matches these exact labels back to years.
     */
    private String[] ages = new String[]{"00后", "90后", "80后", "70后", "60后"};
    /**
     * Label of the current spinner choice, written by onItemSelected and sent as the age argument
     * to ProfileTask.
     */
    private String userage = null;

    private EditText nicknameEdt;
    private RadioButton manRadio, womanRadio, unkownRadio;
    private EditText jobEdt;
    private Button loadBtn, carmeraBtn, sendBtn;
    private ImageView photoImg;
    private Spinner spinner;
    private ArrayAdapter<String> spinnerAdapter;
    private EditText signEdt, phoneEdt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        mHeaderViewHolder = new HeaderBarViewHolder();
        mHeaderViewHolder.attach(findViewById(R.id.header_bar), new HeaderBarViewHolder.OnHdrClickListener() {
            @Override
            public void onBackClick() {
                onBackPressed();
            }
        });
        mHeaderViewHolder.setTitleText(getString(R.string.title_user_profile));

        mTakeImage = new BreakNewsHelper();
        mTakeImage.attach(this);

        iniLayout();
        RspUserProfile userinfo = JRadioCenter.instance().getUserInfo();
        // A uid of 0 means no request is made and the form stays blank.
        if (userinfo.uid != 0){
            new GetUserInfoTask().execute(userinfo.uid);
        }
    }

    private void iniLayout() {
        nicknameEdt = (EditText) findViewById(R.id.user_info_edit_niname);
        jobEdt = (EditText) findViewById(R.id.user_info_edit_job);
        signEdt = (EditText) findViewById(R.id.user_info_edit_sign);
        phoneEdt = (EditText) findViewById(R.id.user_info_edit_bang_phones);
        photoImg = (ImageView) findViewById(R.id.user_info_img_photo);
        loadBtn = (Button) findViewById(R.id.user_info_btn_upload);
        carmeraBtn = (Button) findViewById(R.id.user_info_btn_carmera);
        sendBtn = (Button) findViewById(R.id.user_info_btn_send);
        manRadio = (RadioButton) findViewById(R.id.user_info_readio_sex_man);
        womanRadio = (RadioButton) findViewById(R.id.user_info_readio_sex_woman);
        unkownRadio = (RadioButton) findViewById(R.id.user_info_readio_sex_unkown);

        loadBtn.setOnClickListener(this);
        carmeraBtn.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
        photoImg.setOnClickListener(this);

        spinner = (Spinner) findViewById(R.id.user_info_spinner);
        spinnerAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, ages);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                arg0.setVisibility(View.VISIBLE);
                // e.g. index 2 stores "80后", which ProfileTask converts to 1980.
                userage = spinnerAdapter.getItem(arg2) + "";
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                arg0.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.user_info_img_photo:
                // Shows the newly chosen local image if there is one, otherwise the server avatar
                // named after the uid.
                if (path != null)
                    ImageViewActivity.viewImage(this, path);
                else
                    ImageViewActivity.viewImage(this, "http://127.0.0.1/tvstm/img/user/avatar/" + JRadioCenter.instance().getUserInfo().uid + ".png");
                break;
            case R.id.user_info_btn_upload:
                // pick opens a gallery and take the camera; both results return through
                // onActivityResult, where mTakeImage handles them.
                mTakeImage.pick(3);
                break;
            case R.id.user_info_btn_carmera:
                mTakeImage.take(3);
                break;
            case R.id.user_info_btn_send:
                String nickname = nicknameEdt.getText().toString();
                // Unless the man or woman radio is checked, the sex label is "未知", which
                // ProfileTask encodes as 0.
                String sex = "未知";
                if (manRadio.isChecked()) {
                    sex = "男";
                } else if (womanRadio.isChecked()) {
                    sex = "女";
                }
                String job = jobEdt.getText().toString();
                String sign = signEdt.getText().toString();
                String phone = phoneEdt.getText().toString();
                // Accepts 11-digit numbers starting with 13x, 15x where x is not 4, or 180 or 185
                // to 189, e.g. 13812345678 matches and 15412345678 does not.
                Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
                Matcher m = p.matcher(phone);
                if (m.matches()) {
                    // ProfileTask reads its arguments by index, so this order of nickname, sex,
                    // age, job, phone, sign and path must stay fixed.
                    new ProfileTask().execute(nickname, sex, userage, job, phone, sign, path);
                } else {
                    Toast.makeText(this, "建议绑定正确手机号", Toast.LENGTH_SHORT).show();
                    // A failing number does not block saving: a hint is shown and the profile is
                    // still sent with an empty phone.
                    new ProfileTask().execute(nickname, sex, userage, job, "", sign, path);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // mTakeImage returns true only for its own image results; only then is the path taken and
        // previewed.
        if (mTakeImage.onActivityResult(requestCode, resultCode, data)) {
            path = mTakeImage.getMediaPath();
            KLazyImageLoader.setImageLazily(photoImg, path, 2, false, false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class GetUserInfoTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... integers) {
            String errmsg = "";
            if(integers.length >=1){
                int uid = integers[0];
                // The profile is copied below only when error is 0.
                JRPortalRsp rsp =  JRPortalUser.cmd_get_userinfo(uid);
                RspUserProfile loadinfo = (RspUserProfile) rsp.data;
                if (rsp.error == 0){
                    // Fields are copied into the shared object returned by getUserInfo rather than
                    // replacing it, so other code holding that object sees the new values.
                    RspUserProfile userinfo = JRadioCenter.instance().getUserInfo();
                    userinfo.uid = loadinfo.uid;
                    userinfo.nickname = loadinfo.nickname;
                    userinfo.score = loadinfo.score;
                    userinfo.career = loadinfo.career;
                    userinfo.signmsg = loadinfo.signmsg;
                    userinfo.account = loadinfo.account;
                    userinfo.avatar = loadinfo.avatar;
                    userinfo.birthday = loadinfo.birthday;
                    userinfo.email = loadinfo.email;
                    userinfo.mobile = loadinfo.mobile;
                    userinfo.rank = loadinfo.rank;
                    userinfo.sex = loadinfo.sex;
                }
                // The error text is returned in every case; onPostExecute treats an empty one as
                // success.
                errmsg = rsp.errmsg;
            }
            return errmsg;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            showProgressDlg(false, null, null);
            // A nonempty text shows a dialog and leaves the form as it was.
            if(!KUtil.isEmptyString(s)){
                new AlertDialog.Builder(UserProfileActivity.this).
                        setMessage(s)
                        .show();
            } else {
                RspUserProfile userinfo = JRadioCenter.instance().getUserInfo();
                nicknameEdt.setText(userinfo.nickname + "");
                int sex = userinfo.sex;
                // 1 checks man and 2 checks woman; any other value checks unknown, matching
                // ProfileTask's encoding.
                if(sex == 1){
                    manRadio.setChecked(true);
                } else if (sex == 2){
                    womanRadio.setChecked(true);
                } else {
                    unkownRadio.setChecked(true);
                }
                signEdt.setText(userinfo.signmsg + "");
                if(userinfo.career != null)
                    jobEdt.setText(userinfo.career + "");
                phoneEdt.setText(userinfo.mobile + "");
                // Only 2000, 1990, 1980, 1970 and 1960 select a matching label; any other birthday
                // keeps index 0, the "00后" entry.
                int age = userinfo.birthday;
                int selectindex = 0;
                if (age == 2000) {
                    selectindex = 0;
                } else if (age == 1990) {
                    selectindex = 1;
                } else if (age == 1980) {
                    selectindex = 2;
                } else if (age == 1970) {
                    selectindex = 3;
                } else if (age == 1960) {
                    selectindex = 4;
                }
                spinner.setSelection(selectindex);
                JRadioCenter.instance().setImageLazily(photoImg,
                        "http://127.0.0.1/tvstm/img/user/avatar/" + userinfo.uid + ".png", true);
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog opened here is closed in onPostExecute.
            showProgressDlg(true, "请稍后", "正在查询用户信息...");
            super.onPreExecute();
        }
    }

    private class ProfileTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            // Arguments by index: 0 nickname, 1 sex label, 2 age label, 3 career, 4 phone, 5 sign,
            // 6 photo path.
            if(params.length >= 6){
                String nickname = params[0];
                String sex = params[1];
                String age = params[2];
                String career = params[3];
                String phone = params[4];
                String sign = params[5];
                String photopath = params[6];
                Bundle userinfo = new Bundle();
                userinfo.putString("nickname", nickname);
                // Sex label to code: "男" gives 1, "女" gives 2, anything else 0.
                int isex = 0;
                if(sex.equals("男")){
                    isex = 1;
                } else if (sex.equals("女")) {
                    isex = 2;
                }
                // Age label to year; a label that matches none of the five keeps the 1960 default.
                int iage = 1960;
                if(age.equals("60后")){
                    iage = 1960;
                } else if (age.equals("70后")){
                    iage = 1970;
                } else if (age.equals("80后")){
                    iage = 1980;
                } else if (age.equals("90后")){
                    iage = 1990;
                } else if (age.equals("00后")){
                    iage = 2000;
                }
                userinfo.putInt("sex", isex);// 1男 2女
                userinfo.putString("signmsg", sign);
                userinfo.putInt("birthday", iage);// 1980
                userinfo.putString("career", career);
                userinfo.putString("mobile", phone);
                // The profile fields are sent before any avatar upload, so they go out whether or
                // not the upload later succeeds.
                JRPortalRsp rsp =  JRPortalUser.cmd_set_userinfo(userinfo);
                // Without a photo path the profile call's errmsg is returned, so onPostExecute
                // shows a failure in a dialog.
                if (photopath == null || photopath.equals("")){
                    if(rsp.error == 0){
                        // Only nickname and signmsg are written back to the cached profile here.
                        RspUserProfile loadinfo = JRadioCenter.instance().getUserInfo();
                        loadinfo.nickname = nickname;
                        loadinfo.signmsg = sign;
                    }
                    return rsp.errmsg;
                } else {
                    JRPortalRsp rspphoto = JRPortalUser.cmd_set_useravatar(photopath);
                    // Both the profile call and the avatar call must report error 0 before the
                    // cached fields change.
                    if(rsp.error == 0 && rspphoto.error == 0){
                        RspUserProfile loadinfo = JRadioCenter.instance().getUserInfo();
                        loadinfo.nickname = nickname;
                        loadinfo.signmsg = sign;
                    }
                }
            }
            return "";
        }

        @Override
        protected void onPreExecute() {
            showProgressDlg(true, "请稍后", "正在修改...");
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            showProgressDlg(false, null, null);
            // An empty result shows a success toast and finishes the activity; otherwise the
            // message dialog appears and the page stays open.
            if (!KUtil.isEmptyString(s)) {
                new AlertDialog.Builder(UserProfileActivity.this).
                        setMessage(s)
                        .show();
            } else {
                Toast.makeText(UserProfileActivity.this, "修改成功", Toast.LENGTH_LONG).show();
                UserProfileActivity.this.finish();
            }
            super.onPostExecute(s);
        }
    }
}
