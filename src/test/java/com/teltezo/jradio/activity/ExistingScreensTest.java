/*
 * Opens each listed activity under Robolectric with no network and asserts that every given view
 * id is found. It also checks ImageViewActivity's content view and the password dialog of the user
 * centre. setUp removes all networks and initializes the library while offline, so screen loads
 * reach no server. open() builds each activity with the same intent form, then runs the main
 * looper so work posted during creation completes before views are looked up.
 */
package com.teltezo.jradio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.teltezo.UDroidLib;
import com.teltezo.activity.ImageViewActivity;
import com.teltezo.activity.VideoPlayerActivity;
import com.teltezo.comm.util.KNetUtil;
import com.teltezo.comm.widget.ZoomImageView;
import com.teltezo.jradio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each screen of the first commit opens with its layout and finds every view its code looks up.
 */
@RunWith(RobolectricTestRunner.class)
public class ExistingScreensTest {

	@Before
	public void setUp() {
		// Offline host: the screens' own loads get the app's empty answers and reach no server.
		Context app = RuntimeEnvironment.getApplication();
		// Both the active network info and the network list are cleared, so the library sees no
		// connection. The assertion guards that this took effect before any screen loads.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).clearAllNetworks();
		// Initialized only after the network is removed.
		UDroidLib.initialize(app, "jradio", false);
		assertFalse(KNetUtil.isConnected());
		// The app always starts as MainActivity, which keeps its intent here; UserAlarm reads it.
		MainActivity.mIntent = new Intent();
	}

	private static Activity open(Class<? extends Activity> cls, int... ids) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("_data", "");
		// setup() runs create, start and resume.
		Activity a = Robolectric.buildActivity(cls, intent).setup().get();
		// Runs tasks the screen posted during startup, so views added by them are present.
		shadowOf(Looper.getMainLooper()).idle();
		// The failure message names the class and the resource entry, e.g. "UserZzzActivity
		// user_zzz_edit_m".
		for (int id : ids)
			assertNotNull(cls.getSimpleName() + " " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id),
					a.findViewById(id));
		return a;
	}

	@Test
	public void everyScreenOpensWithItsViews() {
		open(AudioMainActivity.class, R.id.audio_main_btn_chn01, R.id.audio_main_btn_chn02, R.id.audio_main_btn_chn03,
				R.id.audio_main_btn_chn04, R.id.audio_main_btn_chn05, R.id.audio_main_btn_chn06, R.id.audio_main_btn_chn07,
				R.id.audio_main_btn_chn08, R.id.audio_main_btn_chn09, R.id.audio_main_btn_chn10);
		open(UserAlarmActivity.class, R.id.header_bar, R.id.user_alarm_btn_up_h, R.id.user_alarm_btn_down_h,
				R.id.user_alarm_btn_up_m, R.id.user_alarm_btn_down_m, R.id.user_alarm_open_close,
				R.id.user_alarm_txt_everyday, R.id.user_alarm_img_everyday, R.id.user_alarm_txt_workday,
				R.id.user_alarm_img_workday, R.id.user_alarm_txt_onlyone, R.id.user_alarm_img_onlyone,
				R.id.user_alarm_txt_weekday, R.id.user_alarm_img_weekday, R.id.user_alarm_txt_broad,
				R.id.user_alarm_txt_music, R.id.user_alarm_edit_h, R.id.user_alarm_edit_m);
		open(UserChatActivity.class, R.id.header_bar, R.id.user_chat_flipper, R.id.user_chat_session_list,
				R.id.user_chat_img_photo, R.id.user_chat_txt_username, R.id.user_chat_txt_score, R.id.user_chat_btn_clear,
				R.id.user_chat_btn_add_frinds, R.id.user_chat_btn_sendmsg, R.id.user_chat_edit_msg,
				R.id.user_chat_list_chatlist, R.id.user_chat_layout_send);
		open(UserDownListActivity.class, R.id.header_bar, R.id.user_download_list, R.id.user_down_list_empty);
		open(UserListActivity.class, R.id.header_bar, R.id.user_list_layout2, R.id.user_list_list_top,
				R.id.user_list_btn_top, R.id.user_list_btn_integral, R.id.user_list_relative_myintegral,
				R.id.user_list_img_user_photo, R.id.user_list_txt_user_name, R.id.user_list_txt_score,
				R.id.user_list_txt_user_lv, R.id.user_list_txt_score_present);
		open(UserLoginActivity.class, R.id.header_bar, R.id.user_login_btn_login, R.id.user_login_btn_reg,
				R.id.user_login_btn_sina, R.id.user_login_check_remenber_pwd, R.id.user_login_check_remenber_login,
				R.id.user_login_edit_name, R.id.user_login_edit_pwd);
		open(UserPlayListActivity.class, R.id.header_bar, R.id.header_btn_playing, R.id.user_mylist_list);
		open(UserProfileActivity.class, R.id.header_bar, R.id.user_info_edit_niname, R.id.user_info_edit_job,
				R.id.user_info_edit_sign, R.id.user_info_edit_bang_phones, R.id.user_info_img_photo,
				R.id.user_info_btn_upload, R.id.user_info_btn_carmera, R.id.user_info_btn_send,
				R.id.user_info_readio_sex_man, R.id.user_info_readio_sex_woman, R.id.user_info_readio_sex_unkown,
				R.id.user_info_spinner);
		open(UserRegistActivity.class, R.id.header_bar, R.id.user_reg_btn_reg, R.id.user_reg_edit_user_name,
				R.id.user_reg_edit_user_nickname, R.id.user_reg_edit_user_pwd, R.id.user_reg_edit_user_pwds,
				R.id.user_reg_edit_user_email, R.id.user_reg_check);
		open(UserZzzActivity.class, R.id.header_bar, R.id.user_zzz_btn_up_m, R.id.user_zzz_btn_down_m,
				R.id.user_zzz_txt_broad, R.id.user_zzz_txt_broad_chooise, R.id.user_zzz_txt_music,
				R.id.user_zzz_txt_music_chooise, R.id.user_zzz_open_close, R.id.user_zzz_edit_m);
		open(VideoMainActivity.class, R.id.header_bar, R.id.text_today, R.id.video_main_flipper,
				R.id.video_list_topics, R.id.video_list_videos);
		open(VideoPlayerActivity.class, R.id.video_player_load_indicator, R.id.video_player_txt_hint,
				R.id.video_player_surface);
		// No ids are given; instead the first child of the content frame must be exactly
		// ZoomImageView, compared by class equality rather than instanceof.
		Activity img = open(ImageViewActivity.class);
		assertEquals(ZoomImageView.class, ((ViewGroup) img.findViewById(android.R.id.content)).getChildAt(0).getClass());

		// 用户中心及其修改密码对话框
		Activity main = open(UserMainActivity.class, R.id.header_bar, R.id.user_main_btn_playlist,
				R.id.user_main_btn_alarm, R.id.user_main_btn_zzz, R.id.user_main_btn_breaknew, R.id.user_main_btn_sign,
				R.id.user_main_btn_top, R.id.user_main_btn_down, R.id.user_main_btn_myfriend, R.id.sys_btn_set,
				R.id.user_main_img_photo, R.id.user_main_btn_login, R.id.user_main_btn_reg, R.id.user_main_btn_userinfo,
				R.id.user_main_btn_exit, R.id.user_main_btn_update_pwd, R.id.user_main_text_name,
				R.id.user_main_text_niname, R.id.user_main_text_lv, R.id.user_main_noready_login,
				R.id.user_main_ready_login);
		// The update-password button opens a dialog. Its fields are looked up on the dialog, not
		// on the activity.
		main.findViewById(R.id.user_main_btn_update_pwd).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		for (int id : new int[] {R.id.user_update_pwd_edit_old_pwd, R.id.user_update_pwd_edit_pwd,
				R.id.user_update_pwd_edit_pwds, R.id.user_update_pwd_btn_reg})
			assertNotNull(dlg.findViewById(id));
	}
}
