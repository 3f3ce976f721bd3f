/*
 * Covers the user account features of the app: registering, logging in, the user centre, profile,
 * check-in, user lists and chat. Each test starts the app through TestHost after setting a last
 * known GPS location and a mounted external storage. It then works the screens as a user would, or
 * calls the portal directly through JRPortalUser to set up accounts quickly. Helpers log in
 * through the real login screen, register fresh accounts with unique names, and fake the service's
 * heartbeat. Background work is awaited with TestHost.waitFor, or by draining the AsyncTask serial
 * executor, before results are checked in the shared JRadioCenter state.
 */
package com.teltezo.jradio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltezo.activity.ImageViewActivity;
import com.teltezo.jradio.R;
import com.teltezo.jradio.TestHost;
import com.teltezo.jradio.control.UserListAdapter;
import com.teltezo.jradio.entry.RspUserProfile;
import com.teltezo.jradio.model.JRPortalUser;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.player.APlayerInfo;
import com.teltezo.jradio.service.JRadioIntentService;
import com.weibo.sdk.android.Weibo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

/** 用户帐号的各项功能：注册、登录、用户中心、资料、签到、用户列表、聊天（替身门户上的两个用户） */
@RunWith(RobolectricTestRunner.class)
public class UserTest {
	private static final String PWD = "123456";
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Location and storage are set before startApp, since start-up locates the device and uses
		// external storage; the check-in helper waits on that location.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.1336);
		here.setLongitude(117.2054);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);	// 有 SD 卡的设备
		app = TestHost.startApp();
	}

	@Test
	public void registerSendsNothingWhileTheFormIsWrongThenOpensLogin() throws Exception {
		UserRegistActivity reg = start(UserRegistActivity.class);
		String acc = "u" + System.nanoTime() % 1000000000L + "@test.cn";
		fill(reg, R.id.user_reg_edit_user_name, acc, R.id.user_reg_edit_user_nickname, "阿美",
				R.id.user_reg_edit_user_email, acc, R.id.user_reg_edit_user_pwd, PWD, R.id.user_reg_edit_user_pwds, "654321");
		((CheckBox) reg.findViewById(R.id.user_reg_check)).setChecked(true);
		reg.findViewById(R.id.user_reg_btn_reg).performClick();
		// The second password differs from the first, so the form is refused locally with a dialog
		// and nothing reaches the portal.
		assertEquals("密码不一致，请检查...", dialogMessage());

		// 上一次若已发出，帐号已被占用，这次就会失败
		fill(reg, R.id.user_reg_edit_user_pwds, PWD);
		reg.findViewById(R.id.user_reg_btn_reg).performClick();
		// A successful registration opens the login screen; logging in from that same intent then
		// proves the account and nickname were stored.
		Intent next = waitForStart(reg);
		assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		login(Robolectric.buildActivity(UserLoginActivity.class, next).setup().get(), acc, PWD);
		assertEquals("阿美", user().nickname);
	}

	@Test
	public void loginRemembersTheUserAndLogsInByItselfAtTheNextStart() throws Exception {
		UserLoginActivity login = start(UserLoginActivity.class);
		((CheckBox) login.findViewById(R.id.user_login_check_remenber_login)).setChecked(true);
		login(login, "lili", PWD);
		assertEquals("丽丽", user().nickname);

		// After the restart the main screen starts the login screen by itself, because the login
		// was remembered.
		MainActivity main = TestHost.launch();	// 程序重新启动
		Intent auto = shadowOf(main).getNextStartedActivity();
		assertEquals(UserLoginActivity.class.getName(), auto.getComponent().getClassName());
		// Setting up the login screen is enough for it to log in without any click; only the uid
		// becoming positive is awaited.
		Robolectric.buildActivity(UserLoginActivity.class, auto).setup();
		TestHost.waitFor(() -> user().uid > 0);
		assertEquals("丽丽", user().nickname);
	}

	@Test
	public void weiboLoginEndsInTheAppsMessageWhenWeiboCannotBeReached() throws Exception {
		Weibo.setAccount("1860000001", "token", "3600");
		try {
			UserLoginActivity login = start(UserLoginActivity.class);
			login.findViewById(R.id.user_login_btn_sina).performClick();
			TestHost.waitFor(() -> "微博登录失败，获取微博名称失败".equals(dialogMessage()));
			assertEquals(0, user().uid);
		} finally {
			// The account is set through a static call, so it is cleared in finally, letting later
			// tests start without one even when this test fails.
			Weibo.setAccount(null, null, null);
		}
	}

	@Test
	public void aScreenThatNeedsAUserAsksToLogInAndGetsTheResult() throws Exception {
		UserMainActivity main = start(UserMainActivity.class);
		main.findViewById(R.id.user_main_btn_top).performClick();
		TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The top list needs a user, so the dialog's positive button opens the login screen for a
		// result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowActivity.IntentForResult[] req = new ShadowActivity.IntentForResult[1];
		// The array holds the request because a lambda cannot assign a local;
		// getNextStartedActivityForResult returns null until the request is recorded.
		TestHost.waitFor(() -> (req[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
		assertEquals(10001, req[0].requestCode);
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, req[0].intent).setup().get();
		login(login, "xiaoming", PWD);
		TestHost.waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	@Test
	public void userCentreShowsTheUserChangesThePasswordAndLogsOut() throws Exception {
		String acc = newUser("阿本");
		login(acc, PWD);
		UserMainActivity main = start(UserMainActivity.class);
		assertEquals("阿本", ((TextView) main.findViewById(R.id.user_main_text_name)).getText().toString());

		main.findViewById(R.id.user_main_btn_update_pwd).performClick();
		// The password dialog's views are found from its decor view, since they are not part of
		// the activity's own layout.
		View dlg = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		fill(dlg, R.id.user_update_pwd_edit_old_pwd, PWD, R.id.user_update_pwd_edit_pwd, "abcdef",
				R.id.user_update_pwd_edit_pwds, "abcdef");
		dlg.findViewById(R.id.user_update_pwd_btn_reg).performClick();
		TestHost.waitFor(() -> "修改成功".equals(dialogMessage()));

		main.findViewById(R.id.user_main_btn_exit).performClick();
		TestHost.waitFor(() -> "退出成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, user().uid);
		assertEquals(View.VISIBLE, main.findViewById(R.id.user_main_noready_login).getVisibility());
		// Logging in with the new password succeeds only if the change was saved by the portal.
		login(acc, "abcdef");
	}

	@Test
	public void profileSavesTheEditsAndATakenAvatarThatTheUserCentreShows() throws Exception {
		login(newUser("阿凯"), PWD);
		// The provider is registered at the media authority before the profile opens, so the
		// camera result the profile sends for scanning comes back as a file Uri.
		Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
		UserProfileActivity prof = start(UserProfileActivity.class);
		EditText nick = prof.findViewById(R.id.user_info_edit_niname);
		TestHost.waitFor(() -> "阿凯".equals(nick.getText().toString()));

		prof.findViewById(R.id.user_info_btn_carmera).performClick();
		ShadowActivity.IntentForResult cam = shadowOf(prof).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		// The profile picks the output location; writing a 40 by 30 PNG there stands for the
		// photo, and receiveResult delivers the capture as if the camera had returned.
		Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(out.getPath()));
		shadowOf(prof).receiveResult(cam.intent, Activity.RESULT_OK, null);

		// 点头像全屏查看
		prof.findViewById(R.id.user_info_img_photo).performClick();
		Intent view = shadowOf(prof).getNextStartedActivity();
		ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, view).setup().get();
		ImageView zoom = (ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		// The viewer loads the avatar in the background; width returns -1 until a bitmap is set,
		// so only the photo's width of 40 ends the wait.
		TestHost.waitFor(() -> width(zoom) == 40);

		nick.setText("阿凯2");
		prof.findViewById(R.id.user_info_btn_send).performClick();
		// Sending saves the edits and closes the screen; the toast is read after finishing so it
		// is the saving one.
		TestHost.waitFor(prof::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

		UserMainActivity main = start(UserMainActivity.class);
		assertEquals("阿凯2", ((TextView) main.findViewById(R.id.user_main_text_name)).getText().toString());
		ImageView photo = main.findViewById(R.id.user_main_img_photo);
		// The user centre must show both the new nickname and the uploaded photo, again matched by
		// its width of 40.
		TestHost.waitFor(() -> width(photo) == 40);
	}

	@Test
	public void checkinRaisesTheScoreAndTheServerRefusesASecondOneTheSameDay() throws Exception {
		String acc = newUser("阿丹");
		login(acc, PWD);
		checkin();
		TestHost.waitFor(() -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));

		// Restarting the app clears in-memory state but not the portal, which keeps the day's
		// check-in.
		TestHost.startApp();	// 程序重新启动，同一天再签到
		login(acc, PWD);
		// One check-in gives a score of 10 on a fresh account.
		assertEquals(10, user().score);
		checkin();
		TestHost.waitFor(() -> "您今天已经签到".equals(dialogMessage()));
	}

	@Test
	public void rankingPagesTwelveUsersAtATime() throws Exception {
		// Thirteen accounts on top of those already on the portal make sure the ranking has more
		// than one page of 12.
		for (int i = 0; i < 13; i++)
			newUser("排行" + i);
		login("laowang", PWD);
		UserMainActivity main = start(UserMainActivity.class);
		main.findViewById(R.id.user_main_btn_top).performClick();
		UserListActivity list = Robolectric.buildActivity(UserListActivity.class, waitForStart(main)).setup().get();
		TestHost.waitFor(() -> rows(list).getCount() == 12);
		// The footer loads the next page, so the row count has to grow past 12.
		more(list);
		TestHost.waitFor(() -> rows(list).getCount() > 12);
	}

	@Test
	public void listenersMoreLoadsTheListOfTheTabShown() throws Exception {
		// pgm is unique to each run: n of 4321 gives pgm 5321 and other 5322, so earlier runs'
		// listeners do not mix into the count.
		long n = System.nanoTime() % 100000;
		int pgm = (int) n + 1000, other = pgm + 1;
		for (int i = 0; i < 15; i++)	// 13 人收听本节目，2 人收听别的节目
			listen(newUser("p" + n + "_" + i), i < 13 ? pgm : other);
		// Resets the status that listen left as 2 before the viewing user logs in.
		JRadioCenter.instance().getPlayerInfo().status = 0;
		login("xiaoming", PWD);
		Intent intent = new Intent(app, UserListActivity.class).putExtra("tag", 3).putExtra("pgmid", pgm);
		UserListActivity list = Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
		TestHost.waitFor(() -> rows(list).getCount() == 12);

		list.findViewById(R.id.user_list_btn_top).performClick();	// “收听当前节目的”
		// More must load further listeners of pgm only, giving exactly 13; the two on other must
		// not appear.
		more(list);
		TestHost.waitFor(() -> rows(list).getCount() == 13);
		// The 13 listeners come back in the order they were registered.
		for (int i = 0; i < 13; i++)
			assertEquals("p" + n + "_" + i, ((RspUserProfile) rows(list).getItem(i)).nickname);
	}

	@Test
	public void chatAndFriendRequestReachTheOtherUserThroughItsHeartbeat() throws Exception {
		String ann = newUser("Ann"), ben = newUser("Ben");
		login(ann, PWD);
		int annUid = user().uid;
		login(ben, PWD);
		int benUid = user().uid;
		ActivityController<UserChatActivity> c = chatWith(annUid);
		// Ben, logged in, asks Ann to be a friend; drain makes sure the request task finished
		// before the screen is destroyed.
		c.get().findViewById(R.id.user_chat_btn_add_frinds).performClick();
		drain();
		c.pause().stop().destroy();

		// Ann 的心跳带来 Ben 的好友请求：点开通知，同意；再给 Ben 发消息，随心跳送出
		login(ann, PWD);
		c = openChatFromNotification("Ben");
		ListView lines = c.get().findViewById(R.id.user_chat_list_chatlist);
		// The first line in the chat is the friend request, of type 10, and clicking its text asks
		// whether to accept.
		assertEquals(10, UserChatActivity.mChatAdapter.getItem(0).type);
		UserChatActivity.mChatAdapter.getView(0, null, lines).findViewById(R.id.user_chat_item_txt).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.waitFor(() -> "添加好友成功".equals(ShadowToast.getTextOfLatestToast()));
		fill(c.get(), R.id.user_chat_edit_msg, "你好");
		c.get().findViewById(R.id.user_chat_btn_sendmsg).performClick();
		// The message task finishes first, then the heartbeat sends it; the wait ends when the
		// outgoing list is empty and no heartbeat is still running.
		drain();
		heartbeat();
		TestHost.waitFor(() -> JRadioCenter.instance().getChatMsgList().isEmpty()
				&& TestHost.noneRunning("JRPortalUser.cmd_heartbeat"));
		c.pause().stop().destroy();

		// Ben 的心跳带来 Ann 的消息
		login(ben, PWD);
		openChatFromNotification("Ann");
		// Ben's heartbeat delivers Ann's message, which shows first in the chat.
		assertEquals("你好", UserChatActivity.mChatAdapter.getItem(0).text);

		Intent friends = new Intent(app, UserListActivity.class).putExtra("tag", 2);
		UserListActivity list = Robolectric.buildActivity(UserListActivity.class, friends).setup().get();
		// Accepting the request made both friends, so Ben's friend list, tag 2, holds only Ann.
		TestHost.waitFor(() -> rows(list).getCount() == 1);
		assertEquals("Ann", ((RspUserProfile) rows(list).getItem(0)).nickname);
	}

	// ---------------------------------------------------------------- helpers

	/** 设备的媒体库：相机的 file:// 输出 Uri 送去扫描时原样交回 */
	public static class MediaStandIn extends ContentProvider {
		/**
		 * Only call is answered: it returns the given path as a file Uri under EXTRA_STREAM; every
		 * other method returns null or 0.
		 */
		@Override public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private static <T extends Activity> T start(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	private static RspUserProfile user() {
		return JRadioCenter.instance().getUserInfo();
	}

	/** 一个新帐号（昵称 nick，密码 PWD） */
	private static String newUser(String nick) {
		// nanoTime keeps the account unique within the run; the registration must answer error 0
		// or the test fails here.
		String acc = "t" + System.nanoTime();
		assertEquals(0, JRPortalUser.cmd_regist(acc, PWD, nick).error);
		return acc;
	}

	/** 已登录则先在用户中心退出，再在登录界面登录 */
	private static void login(String acc, String pwd) throws Exception {
		// The login screen's wait ends on a positive uid, which would already hold while logged
		// in, so the current user logs out first.
		if (user().uid > 0) {
			UserMainActivity main = start(UserMainActivity.class);
			main.findViewById(R.id.user_main_btn_exit).performClick();
			TestHost.waitFor(() -> "退出成功".equals(ShadowToast.getTextOfLatestToast()));
		}
		login(start(UserLoginActivity.class), acc, pwd);
	}

	private static void login(UserLoginActivity login, String acc, String pwd) throws Exception {
		fill(login, R.id.user_login_edit_name, acc, R.id.user_login_edit_pwd, pwd);
		login.findViewById(R.id.user_login_btn_login).performClick();
		// Ends as soon as a uid is set, so a login the portal refuses hangs until waitFor gives
		// up.
		TestHost.waitFor(() -> user().uid > 0);
	}

	/** 该用户正在收听节目 pgm：登录并发一次心跳 */
	private static void listen(String acc, int pgm) {
		// Logs this account in straight at the portal, without the login screen.
		assertEquals(0, JRPortalUser.cmd_login(0, acc, PWD, "", "", 0).error);
		APlayerInfo pi = JRadioCenter.instance().getPlayerInfo();
		// The player fields are set before the heartbeat call, so that call happens with this user
		// on channel 1 and programme pgm.
		pi.status = 2;
		pi.chn_id = 1;
		pi.pgm_id = pgm;
		JRPortalUser.cmd_heartbeat();
	}

	private void checkin() throws Exception {
		// An empty poi means start-up has not finished locating the device; checking in any
		// earlier would not have a place to offer.
		TestHost.waitFor(() -> !JRadioCenter.instance().getLocation().poi.isEmpty());	// 启动时的定位已完成
		UserMainActivity main = start(UserMainActivity.class);
		main.findViewById(R.id.user_main_btn_sign).performClick();
		TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		// Check-in offers a list of places; the first one is picked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
	}

	/** 与 uid 聊天的界面（如用户列表打开的那样），对方资料已显示 */
	private ActivityController<UserChatActivity> chatWith(int uid) throws Exception {
		// The uid goes in as a string extra, and the wait ends when the other user's name is
		// filled in.
		Intent intent = new Intent(app, UserChatActivity.class).putExtra("uid", "" + uid);
		ActivityController<UserChatActivity> c = Robolectric.buildActivity(UserChatActivity.class, intent).setup();
		TextView name = c.get().findViewById(R.id.user_chat_txt_username);
		TestHost.waitFor(() -> name.getText().length() > 0);
		return c;
	}

	/** 心跳带来 nick 的消息：点开通知栏的提示，再点会话列表里唯一的会话 */
	private ActivityController<UserChatActivity> openChatFromNotification(String nick) throws Exception {
		heartbeat();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The chat notification with id 130 is replaced as messages arrive, so the wait also
		// checks its title for the expected sender.
		TestHost.waitFor(() -> shadowOf(nm).getNotification(130) != null
				&& (nick + "发来消息").equals(shadowOf(nm).getNotification(130).extras.getString(Notification.EXTRA_TITLE)));
		Intent open = shadowOf(shadowOf(nm).getNotification(130).contentIntent).getSavedIntent();
		ActivityController<UserChatActivity> c = Robolectric.buildActivity(UserChatActivity.class, open).setup();
		ListView sessions = c.get().findViewById(R.id.user_chat_session_list);
		// Exactly one session must be listed; tapping it opens the chat with that user.
		assertEquals(1, sessions.getAdapter().getCount());
		sessions.performItemClick(null, 0, sessions.getAdapter().getItemId(0));
		return c;
	}

	/** 等已开始的 AsyncTask 都做完 */
	private static void drain() throws Exception {
		AtomicBoolean done = new AtomicBoolean();
		// The serial executor runs tasks one at a time in order, so this marker runs only after
		// the tasks queued before it have finished.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		TestHost.waitFor(done::get);
	}

	/** 模拟后台服务定时器发出的心跳请求 */
	private void heartbeat() {
		// The service is started directly with the heartbeat action, so no timer is needed.
		app.startService(new Intent(app, JRadioIntentService.class).setAction(JRadioIntentService.CMD_HEARBEAT));
	}

	private static UserListAdapter rows(UserListActivity list) {
		ListView lv = list.findViewById(R.id.user_list_list_top);
		// The list has a footer, so its adapter is a HeaderViewListAdapter; the rows are counted
		// on the wrapped adapter so the footer is left out.
		return (UserListAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	/** 点列表末尾的“更多” */
	private static void more(UserListActivity list) {
		ListView lv = list.findViewById(R.id.user_list_list_top);
		// The footer is the last position of the wrapping adapter; it must be visible before it is
		// clicked, or there is no next page.
		View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.performClick();
	}

	private static void fill(Activity a, Object... idText) {
		fill(a.getWindow().getDecorView(), idText);
	}

	private static void fill(View root, Object... idText) {
		// Arguments come in pairs of view id and text; an odd count throws when the last id has no
		// text after it.
		for (int i = 0; i < idText.length; i += 2)
			((EditText) root.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
	}

	private static String dialogMessage() {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when there is no dialog or it has no message, so callers compare with a
		// string constant's equals.
		return dlg == null || shadowOf(dlg).getMessage() == null ? null : shadowOf(dlg).getMessage().toString();
	}

	private static Intent waitForStart(Activity a) throws Exception {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the intent is kept in the array
		// and each start is read once.
		TestHost.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	private static int width(ImageView v) {
		// A view without a bitmap yields -1, which never equals a real width, so waits on it keep
		// polling.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : -1;
	}
}
