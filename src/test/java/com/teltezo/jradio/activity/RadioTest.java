/*
 * Drives the radio screens under Robolectric and checks the shared player state that the playback
 * service updates. Each test starts the app through TestHost, takes the single APlayerInfo held by
 * JRadioCenter, and clicks views as a user would. Work off the main thread is awaited by
 * TestHost.waitFor, which polls a condition; work on the main thread is flushed by idling the main
 * looper. Helpers open the play screen from chnid, pgmid, ymd and from extras, and find the
 * expanded row of its list. They also fake the service's timer by setting the broadcast clock
 * before sending the timer broadcast.
 */
package com.teltezo.jradio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.teltezo.comm.util.KLocalBroadcast;
import com.teltezo.jradio.R;
import com.teltezo.jradio.TestHost;
import com.teltezo.jradio.control.PlayListAdapter;
import com.teltezo.jradio.entry.RspUserProfile;
import com.teltezo.jradio.entry.TvPlay;
import com.teltezo.jradio.model.JRPortalServer;
import com.teltezo.jradio.model.JRPortalUser;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.player.APlayerInfo;
import com.teltezo.jradio.service.JRServiceCtrl;
import com.weibo.sdk.android.Weibo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.time.Duration;

/** The radio: channel grid, play screen, row actions and the playback service, against the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
	private Application app;
	/**
	 * The one player-info object the app shares, read after each step; waitFor conditions poll its
	 * chn_id, status, mrl and progress instead of waiting on callbacks.
	 */
	private APlayerInfo pi;

	@Before
	public void setUp() throws Exception {
		app = TestHost.startApp();
		pi = JRadioCenter.instance().getPlayerInfo();
	}

	/**
	 * Builds stream addresses the same way the player does, so assertions compare full strings;
	 * for example url("/tvstm/hls05.m3u8") joins the portal host to that path.
	 */
	private static String url(String path) {
		return "http://" + JRPortalServer.HOST_PORTAL + path;
	}

	private static PlayListAdapter plays(AudioPlayActivity a) {
		return (PlayListAdapter) ((ListView) a.findViewById(R.id.audio_play_list_plays)).getAdapter();
	}

	/**
	 * Zeros in pgmid and ymd, as used by the live tests, leave the programme and day unset, and
	 * from carries 1 or 2 depending on the caller; playLive passes 2, the value the shake test
	 * reads from the grid's own intent.
	 */
	private Intent intent(int chnid, int pgmid, int ymd, int from) {
		return new Intent(app, AudioPlayActivity.class).putExtra("chnid", chnid).putExtra("pgmid", pgmid)
				.putExtra("ymd", ymd).putExtra("from", from);
	}

	/** Opens the play screen and waits for its list. */
	private static AudioPlayActivity open(Intent intent) throws Exception {
		AudioPlayActivity a = Robolectric.buildActivity(AudioPlayActivity.class, intent).setup().get();
		// setup() only runs the lifecycle; the play list loads off the main thread, so callers
		// would see an empty adapter without this wait.
		TestHost.waitFor(() -> plays(a).getCount() > 0);
		return a;
	}

	/** The selected (expanded) row of the list, or null. */
	private static View findRow(AudioPlayActivity a) {
		// Only the children that are on screen are scanned, so a selected row scrolled out of view
		// counts as absent; the play icon exists only in the expanded row's layout, which is how
		// it is told apart.
		ListView list = a.findViewById(R.id.audio_play_list_plays);
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.audio_play_act_ic_play) != null)
				return list.getChildAt(i);
		return null;
	}

	/** The selected row, once it shows. */
	private static View row(AudioPlayActivity a) throws Exception {
		TestHost.waitFor(() -> findRow(a) != null);
		return findRow(a);
	}

	/** Whether the selected row shows the control selected. */
	private static boolean selected(AudioPlayActivity a, int id) {
		// findRow is checked for null first because the row can vanish between list refreshes
		// while a waitFor is polling.
		return findRow(a) != null && findRow(a).findViewById(id).isSelected();
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.play_item_name)).getText().toString();
	}

	/** The service's timer event, with the broadcast day's clock at hm (hhmm). */
	private static void tick(int hm) {
		// The clock must be set before the broadcast goes out, because receivers read nowHM when
		// they handle it; for example tick(1300) makes it 13:00, after a noon start.
		JRadioCenter.instance().getAPlayTime().nowHM = hm;
		KLocalBroadcast.sendBroadcast(new Intent("jradio.action.evt.timer"));
		// Idling runs the receivers on the main looper now, so the list has already moved when the
		// call returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the live stream of a channel as its tap on the channel grid does. */
	private AudioPlayActivity playLive(int chnid) throws Exception {
		AudioPlayActivity a = open(intent(chnid, 0, 0, 2));
		// Waits on both the channel and the status, since a status still left as playing by an
		// earlier channel would otherwise end the wait too soon.
		TestHost.waitFor(() -> pi.chn_id == chnid && pi.status == APlayerInfo.STATUS_PLAYING);
		return a;
	}

	private Notification playNotification() {
		// Reads the notification with id 101; it is null once the service has removed it, which
		// the stop test relies on.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
	}

	private static void login() {
		// Logs in straight against the portal, without the login screen, and copies only uid into
		// the shared user info; nothing else in the profile is set.
		RspUserProfile me = JRPortalUser.cmd_login(0, "xiaoming", "123456", "", "", 1).getData();
		JRadioCenter.instance().getUserInfo().uid = me.uid;
	}

	private static AlertDialog dialog() {
		// The dialog is built on a posted main-thread task, so the looper is idled before the
		// latest dialog is fetched; without it an older dialog could be returned.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void ok(AlertDialog d) {
		// The idle after the click lets the positive button's handler and anything it posts finish
		// before the caller checks results.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void channelTapPlaysItsLiveStream() throws Exception {
		AudioMainActivity main = Robolectric.buildActivity(AudioMainActivity.class).setup().get();
		// The grid button starts the play screen with an intent, which the shadow records but does
		// not launch, so open is handed that recorded intent.
		main.findViewById(R.id.audio_main_btn_chn05).performClick();
		AudioPlayActivity a = open(shadowOf(main).getNextStartedActivity());
		TestHost.waitFor(() -> pi.status == APlayerInfo.STATUS_PLAYING);
		assertEquals(url("/tvstm/hls05.m3u8"), pi.mrl);
		// mLivePos may point at no item, so live is null and the expected name is empty.
		TvPlay live = plays(a).getItem(plays(a).getPLData().mLivePos); // none before the day's first programme
		assertEquals(live == null ? "" : live.name, pi.pgm_name);
		Notification n = playNotification();
		assertEquals("劲听 正在播放  天津交通广播", n.extras.getString(Notification.EXTRA_TITLE));
		// The text is the programme name followed by " (" and the time; trim keeps the check valid
		// for an empty name, where the prefix becomes just "(".
		assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith((pi.pgm_name + " (").trim()));
	}

	@Test
	public void shakePlaysARandomChannel() throws Exception {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The sensor is added before the main screen is set up, so the screen finds an
		// accelerometer when it registers for sensor events.
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accel);
		AudioMainActivity main = Robolectric.buildActivity(AudioMainActivity.class).setup().get();
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
				.setValues(new float[] {20, 0, 9.8f}).setTimestamp(1).build());
		// The random channel is started after a delay, so virtual time is moved forward 2 seconds
		// before the started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(main).getNextStartedActivity();
		int chnid = next.getIntExtra("chnid", 0);
		assertEquals(2, next.getIntExtra("from", 0));
		open(next);
		TestHost.waitFor(() -> pi.status == APlayerInfo.STATUS_PLAYING);
		// The chosen channel is random, so the expected address is built from it: chnid 3 gives
		// /tvstm/hls03.m3u8.
		assertEquals(url(String.format("/tvstm/hls%02d.m3u8", chnid)), pi.mrl);
	}

	@Test
	public void playScreenFollowsTheLiveProgrammeAndSteps() throws Exception {
		AudioPlayActivity a = open(intent(1, 0, 0, 1));
		// 11:00 falls inside the morning news, so that row is the expanded one; the name is
		// checked through row, which waits until a row shows.
		tick(1100);
		assertEquals("早新闻", name(row(a)));
		tick(1300); // 午间新闻 begins at 12:00
		assertEquals("午间新闻", name(row(a)));

		// Stepping back from the live programme selects the one before it; being the first of the
		// day, it disables its own prev button.
		row(a).findViewById(R.id.audio_play_act_ic_prev).performClick();
		assertEquals("早新闻", name(row(a)));
		assertFalse(row(a).findViewById(R.id.audio_play_act_ic_prev).isEnabled());
		row(a).findViewById(R.id.audio_play_act_ic_next).performClick();
		assertEquals("午间新闻", name(row(a)));
		assertFalse(row(a).findViewById(R.id.audio_play_act_ic_next).isEnabled()); // later ones have not begun
	}

	@Test
	public void calendarPicksADayWithPlaysAndItsReplayPlaysPausesSeeks() throws Exception {
		AudioPlayActivity a = open(intent(1, 0, 0, 1));
		// The calendar is a dialog; it steps back a month per click until the label reads the
		// wanted month, and would loop forever if that label never appeared.
		a.findViewById(R.id.audio_play_btn_pickdate).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		TextView month = d.findViewById(R.id.audio_play_calendar_txt_month);
		while (!month.getText().toString().equals("2024年3月"))
			d.findViewById(R.id.btn_month_prev).performClick();
		GridView grid = d.findViewById(R.id.audio_play_calendar_grid);
		// Cells enabled only for days with plays; 9 and 10 are adjacent grid positions, one with
		// recordings and one without.
		assertTrue(grid.getAdapter().isEnabled(9)); // Friday 5 March has plays (Sunday first)
		assertFalse(grid.getAdapter().isEnabled(10));
		grid.performItemClick(null, 9, 9);
		assertFalse(d.isShowing());

		// Choosing a day reloads the list off the main thread; the date label changing is the
		// signal that the reload has begun.
		TestHost.waitFor(() -> ((TextView) a.findViewById(R.id.audio_play_txt_date)).getText().toString().startsWith("2024-03-05"));
		ListView list = a.findViewById(R.id.audio_play_list_plays);
		// Position 1 is the second programme of that day; tapping it expands it into the row with
		// play controls.
		list.performItemClick(list.getChildAt(1), 1, 1);
		View row = row(a);
		assertEquals("午间新闻", name(row));
		row.findViewById(R.id.audio_play_act_ic_play).performClick();
		TestHost.waitFor(() -> pi.status == APlayerInfo.STATUS_PLAYING);
		// A past day plays a recording, not the live stream, and the address carries the day and
		// the start time of the programme.
		assertEquals(url("/tvstm/rec/20240305/1_1200.mp3"), pi.mrl);
		assertEquals("午间新闻 (2024.03.05 12:00)", playNotification().extras.getString(Notification.EXTRA_TEXT));

		// The pause control is shown only once playback has begun, so the test waits for it before
		// clicking.
		TestHost.waitFor(() -> findRow(a) != null && findRow(a).findViewById(R.id.audio_play_act_ic_pause).getVisibility() == View.VISIBLE);
		row(a).findViewById(R.id.audio_play_act_ic_pause).performClick();
		TestHost.waitFor(() -> pi.status == APlayerInfo.STATUS_PAUSED);

		SeekBar bar = row(a).findViewById(R.id.audio_play_act_progress);
		// Calling the listener around setProgress reproduces a drag; only onStopTrackingTouch
		// makes the screen seek, so calling setProgress alone would not move playback.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		bar.setProgress(50);
		drag.onStopTrackingTouch(bar);
		TestHost.waitFor(() -> pi.progress == 50);
	}

	@Test
	public void gallerySwipePlaysTheNextChannel() throws Exception {
		AudioPlayActivity a = playLive(5);
		Gallery g = a.findViewById(R.id.gallery_chn_list);
		// Moving the gallery one step selects the channel after channel 5 in the gallery order,
		// which the next lines expect to be channel 3.
		g.setSelection(g.getSelectedItemPosition() + 1); // 交通 is followed by 经济 (CHN_ORDER)
		// The channel switch after a gallery selection is delayed, so virtual time is advanced
		// before polling the player.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TestHost.waitFor(() -> pi.chn_id == 3 && pi.status == APlayerInfo.STATUS_PLAYING);
		assertEquals(url("/tvstm/hls03.m3u8"), pi.mrl);
		assertTrue(((TextView) a.findViewById(R.id.audio_play_txt_date)).getText().toString().endsWith("天津经济广播"));
	}

	@Test
	public void liveRowCallsAndTextsThePlayingChannel() throws Exception {
		AudioPlayActivity a = playLive(5);
		// 13:00 makes the live row the expanded one, which holds the call and sms buttons.
		tick(1300);
		row(a).findViewById(R.id.audio_play_act_ic_call).performClick();
		// The call button offers a list of numbers for the channel; item 1 picks the second, and
		// the dial intent carries it as a tel: address.
		shadowOf(dialog()).clickOnItem(1); // 交通 has two hotlines
		assertEquals("tel:022-23605002", shadowOf(a).getNextStartedActivity().getDataString());

		row(a).findViewById(R.id.audio_play_act_ic_sms).performClick();
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView()).setText("路况");
		// The typed text is sent as sms_body and the channel's SMS number goes in the smsto:
		// address.
		ok(d);
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals("smsto:10661005", sms.getDataString());
		assertEquals("路况", sms.getStringExtra("sms_body"));
	}

	@Test
	public void rowRatingsAndFavouriteAreKept() throws Exception {
		login();
		// pgmid 102 and a ymd open a programme of a past day directly; ratings need a logged-in
		// uid, which is why login comes first.
		AudioPlayActivity a = open(intent(1, 102, 20240305, 1));
		row(a).findViewById(R.id.audio_play_act_ic_opinionup).performClick();
		TestHost.waitFor(() -> selected(a, R.id.audio_play_act_ic_opinionup));
		// Voting down after voting up leaves both marked; each is a separate action, not a toggle
		// between two states.
		row(a).findViewById(R.id.audio_play_act_ic_opiniondown).performClick();
		TestHost.waitFor(() -> selected(a, R.id.audio_play_act_ic_opiniondown));
		assertEquals(9, JRPortalUser.cmd_recommend(102, "add").error); // the portal has both
		assertEquals(9, JRPortalUser.cmd_recommend(102, "subtract").error);

		// 凌晨音乐 at 04:00 goes into the 04:00 slot, the first one
		AudioPlayActivity b = open(intent(2, 203, 20240305, 1));
		assertEquals("凌晨音乐", name(row(b)));
		row(b).findViewById(R.id.audio_play_act_ic_fav).performClick();
		// Favouriting stores the channel id in the playlist slot picked from the start hour, so
		// channel 2 goes in slot 0.
		assertEquals(2, JRadioCenter.instance().userdata.playlist[0]);
		TestHost.waitFor(() -> selected(b, R.id.audio_play_act_ic_fav));
		row(b).findViewById(R.id.audio_play_act_ic_fav).performClick();
		// Removing a favourite asks for confirmation, and the slot is cleared to 0 only after the
		// positive button.
		ok(dialog());
		assertEquals(0, JRadioCenter.instance().userdata.playlist[0]);
	}

	@Test
	public void rowShowsItsDjAvatarsAndListeners() throws Exception {
		login();
		// DJ avatars are downloaded in the background after start-up; the rows can show a bitmap
		// only once the file exists.
		TestHost.waitFor(() -> new File(JRadioCenter.DJ_DIR + "2.jpg").isFile());
		AudioPlayActivity a = open(intent(1, 101, 20240305, 1)); // 早新闻, DJs 1 and 2
		ViewSwitcher dj = row(a).findViewById(R.id.audio_play_act_dj_switcher);
		TestHost.waitFor(() -> dj.getVisibility() == View.VISIBLE);
		ImageView avatar = dj.getCurrentView().findViewById(R.id.audio_play_act_dj_avatar);
		assertTrue(avatar.getDrawable() instanceof BitmapDrawable);
		// With two DJs the switcher flips between two views on a timer; after 5 seconds of virtual
		// time the view shown is no longer the avatar's parent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(dj.getCurrentView() != avatar.getParent());

		row(a).findViewById(R.id.audio_play_act_ic_play).performClick();
		TestHost.waitFor(() -> pi.status == APlayerInfo.STATUS_PLAYING);
		// The heartbeat reports this user to the portal as a listener, so the listener list opened
		// next has someone to show.
		JRPortalUser.cmd_heartbeat();
		row(a).findViewById(R.id.audio_play_act_ic_listeners).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(101, next.getIntExtra("pgmid", 0));
		UserListActivity users = Robolectric.buildActivity(UserListActivity.class, next).setup().get();
		ListView list = users.findViewById(R.id.user_list_list_top);
		TestHost.waitFor(() -> list.getAdapter().getItem(0) != null); // the footer counts before the rows come
		assertEquals("小明", ((RspUserProfile) list.getAdapter().getItem(0)).nickname);
	}

	@Test
	public void shareAndTweetReachWeibo() throws Exception {
		login();
		// With an account set, sharing skips the sign-in step and posts straight away, so the
		// failure toast comes from the post itself.
		Weibo.setAccount("1001", "token", "3600");
		AudioPlayActivity a = playLive(1);
		tick(1300);
		row(a).findViewById(R.id.audio_play_act_ic_share).performClick();
		TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("发布微博失败")); // api.weibo.com is out of reach

		// Cleared so that the next wait cannot be met by the toast left from the share.
		ShadowToast.reset();
		row(a).findViewById(R.id.audio_play_act_ic_tweet).performClick();
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView()).setText("你好");
		ok(d);
		TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("发布微博失败"));
	}

	@Test
	public void serviceStopsPausesResumesAndYieldsAudioFocus() throws Exception {
		playLive(7);
		APlayerInfo same = new APlayerInfo();
		// A copy made while channel 7 plays; after the pause it is passed back with PLAY to resume
		// the same stream.
		same.assign(pi);
		JRServiceCtrl.play(app, JRServiceCtrl.PlayCmd.PAUSE, null);
		TestHost.waitFor(() -> pi.status == APlayerInfo.STATUS_PAUSED);
		JRServiceCtrl.play(app, JRServiceCtrl.PlayCmd.PLAY, same);
		TestHost.waitFor(() -> pi.status == APlayerInfo.STATUS_PLAYING);

		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener;
		// The focus listener changes the status at once, without posting work, so it is asserted
		// with no wait or idle.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(APlayerInfo.STATUS_PAUSED, pi.status);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(APlayerInfo.STATUS_PLAYING, pi.status);

		JRServiceCtrl.play(app, JRServiceCtrl.PlayCmd.STOP, null);
		// Stopping resets the status and also cancels the notification, so both are awaited
		// together.
		TestHost.waitFor(() -> pi.status == APlayerInfo.STATUS_IDLE && playNotification() == null);
	}

	@Test
	public void nowPlayingOpensFromTheHeaderButtonAndTheNotification() throws Exception {
		playLive(5);
		// A second play screen browses another channel and a past day while channel 5 plays, so
		// the header button has something to switch away from.
		ActivityController<AudioPlayActivity> browsing = Robolectric.buildActivity(AudioPlayActivity.class, intent(1, 101, 20240305, 1)).setup();
		AudioPlayActivity a = browsing.get();
		TestHost.waitFor(() -> plays(a).getCount() > 0);
		View playing = a.findViewById(R.id.header_btn_playing);
		playing.performClick();
		// The header button starts the play screen again; newIntent hands that intent to the same
		// activity, and it reloads to today on the playing channel.
		browsing.newIntent(shadowOf(a).getNextStartedActivity());
		TestHost.waitFor(() -> plays(a).getPLData().mChnID == 5 && plays(a).isToday());

		// The notification's content intent opens the play screen on the playing channel.
		AudioPlayActivity b = open(shadowOf(playNotification().contentIntent).getSavedIntent());
		assertEquals(5, plays(b).getPLData().mChnID);

		JRServiceCtrl.play(app, JRServiceCtrl.PlayCmd.STOP, null);
		TestHost.waitFor(() -> pi.status == APlayerInfo.STATUS_IDLE);
		// With nothing playing, the header button shows a toast and starts no screen.
		playing.performClick();
		assertEquals("没有频道正在播放...", ShadowToast.getTextOfLatestToast());
	}
}
