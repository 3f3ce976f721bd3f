/*
 * Tests programme search, the pick list, my playlist, the alarm clock and the sleep timer,
 * starting from TestHost.startApp. The player info pi is shared app state, polled by waitPlaying
 * until a screen's action starts the expected stream. pick() plays out the startActivityForResult
 * round trip by hand: it builds the pick activity from the requested intent, taps a row, and hands
 * the result back. fire() delivers the next scheduled alarm straight to its receiver, and
 * JRadioService's private onTimerEvent is invoked by reflection to run a service tick on demand.
 */
package com.teltezo.jradio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.teltezo.comm.widget.KPopupDialog;
import com.teltezo.jradio.R;
import com.teltezo.jradio.TestHost;
import com.teltezo.jradio.entry.TvPlay;
import com.teltezo.jradio.entry.TvProgram;
import com.teltezo.jradio.model.JRPortalServer;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.model.JRadioDB;
import com.teltezo.jradio.player.APlayerInfo;
import com.teltezo.jradio.service.JRadioService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Calendar;

/** Programme search, the pick list, my playlist, the alarm clock and the sleep timer. */
@RunWith(RobolectricTestRunner.class)
public class ProgramTimersTest {
	private Application app;
	private APlayerInfo pi;
	private AlarmManager am;

	@Before
	public void setUp() throws Exception {
		app = TestHost.startApp();
		// The same player info object is polled later, so it reflects playback started by any
		// screen or by the service.
		pi = JRadioCenter.instance().getPlayerInfo();
		am = (AlarmManager) app.getSystemService(Activity.ALARM_SERVICE);
	}

	private static void click(ListView list, int pos) {
		// Passes no view and takes the row id from the adapter.
		list.performItemClick(null, pos, list.getItemIdAtPosition(pos));
	}

	/** Runs the pick list the screen opened, taps its row pos and hands the result back to the screen. */
	private static AudioPickActivity pick(Activity from, int pos) throws Exception {
		// The caller must have started the pick list for result before this is called.
		ShadowActivity.IntentForResult req = shadowOf(from).getNextStartedActivityForResult();
		AudioPickActivity p = Robolectric.buildActivity(AudioPickActivity.class, req.intent).setup().get();
		ListView list = p.findViewById(R.id.audio_pick_list);
		TestHost.waitFor(() -> list.getCount() > 0);
		click(list, pos);
		assertTrue(p.isFinishing());
		// The result is handed back against the request's intent, as Android would do after the
		// pick list finishes.
		shadowOf(from).receiveResult(req.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		return p;
	}

	/** Delivers the next alarm as Android does: its PendingIntent's broadcast goes to the receiver it names. */
	private void fire() throws Exception {
		// The receiver is created by reflection from the component named in the saved intent and
		// called directly with the application context. This needs an explicit component and a
		// public no-argument constructor.
		Intent intent = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
		((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance()).onReceive(app, intent);
	}

	private void waitPlaying(String mrl) throws Exception {
		// Both conditions must hold, so an earlier stream still playing does not satisfy the wait.
		TestHost.waitFor(() -> pi.status == APlayerInfo.STATUS_PLAYING && pi.mrl.equals(mrl));
	}

	private static String live(int chnid) {
		return "http://" + JRPortalServer.HOST_PORTAL + String.format("/tvstm/hls%02d.m3u8", chnid);
	}

	@Test
	public void searchFindsProgrammesAndPlaysABroadcastDate() throws Exception {
		AudioPgmActivity a = Robolectric.buildActivity(AudioPgmActivity.class).setup().get();
		ListView pgms = a.findViewById(R.id.audio_pgm_list_pgms);
		// The first page holds 20 programmes. Selecting the last one loads further pages until the
		// count equals the programme table's row count.
		assertEquals(20, pgms.getCount());
		pgms.setSelection(19); // the end of the page shows: the next one follows
		TestHost.waitFor(() -> pgms.getCount() == new JRadioDB(app).queryRowCount(JRadioDB.TABLE_PROGRAM));

		((EditText) a.findViewById(R.id.audio_pgm_txt_keyword)).setText("海子"); // a DJ
		a.findViewById(R.id.audio_pgm_ic_search).performClick();
		// The keyword matches a DJ's name, which yields two programmes.
		assertEquals(2, pgms.getCount());
		// The keyword is cleared before the category filter, so that filter alone yields the three
		// rows.
		a.findViewById(R.id.audio_pgm_btn_clear).performClick();
		a.findViewById(R.id.audio_pgm_bar_category).findViewWithTag("音乐").performClick();
		assertEquals(3, pgms.getCount());
		TvProgram pgm = (TvProgram) pgms.getItemAtPosition(0);
		assertEquals("音乐", pgm.category);

		click(pgms, 0);
		// Tapping a programme opens its detail, which starts with its name, and loads its play
		// dates.
		assertTrue(((TextView) a.findViewById(R.id.audio_pgm_txt_detail)).getText().toString().startsWith(pgm.name));
		GridView dates = a.findViewById(R.id.audio_pgm_grid_plays);
		TestHost.waitFor(() -> dates.getCount() > 0 && dates.getChildCount() > 0);
		TvPlay play = (TvPlay) dates.getItemAtPosition(0);
		assertEquals(pgm.chnid, play.chnid);
		// A play date plays its URL as VOD, with the programme's id recorded in the player info.
		dates.performItemClick(null, 0, play.playid);
		waitPlaying(play.url);
		assertEquals(APlayerInfo.SRC_RADIO_PLAY_VOD, pi.src);
		assertEquals(pgm.pgmid, pi.pgm_id);
		TestHost.waitFor(() -> ((ImageView) dates.getChildAt(0).findViewById(R.id.audio_pgm_playitem_play))
				.getDrawable().getLevel() == 2);
		// Back returns the flipper to the programme list.
		a.onBackPressed(); // back to the list
		assertEquals(0, ((ViewFlipper) a.findViewById(R.id.audio_pgm_flipper)).getDisplayedChild());
	}

	@Test
	public void pickListReturnsTheChosenChannelOrMusic() throws Exception {
		// pick_id 5 preselects the third channel row, and pick_addition is returned unchanged.
		Intent in = new Intent(app, AudioPickActivity.class).putExtra("pick_category", 0)
				.putExtra("pick_id", 5).putExtra("pick_addition", "3");
		AudioPickActivity p = Robolectric.buildActivity(AudioPickActivity.class, in).setup().get();
		ListView list = p.findViewById(R.id.audio_pick_list);
		assertTrue(list.getChildAt(2).findViewById(R.id.audio_pick_item_radio_chk).isSelected()); // 5 is third
		click(list, 0);
		Intent out = shadowOf(p).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertEquals(0, out.getIntExtra("pick_category", -1));
		// Tapping row 0 returns id 1 with the live_hls URL of mChnList.get(1).
		assertEquals(1, out.getIntExtra("pick_id", 0));
		assertEquals(JRadioCenter.instance().mChnList.get(1).live_hls, out.getStringExtra("pick_url"));
		assertEquals("3", out.getStringExtra("pick_addition"));

		in = new Intent(app, AudioPickActivity.class).putExtra("pick_category", 1).putExtra("pick_id", 2);
		AudioPickActivity m = Robolectric.buildActivity(AudioPickActivity.class, in).setup().get();
		ListView musics = m.findViewById(R.id.audio_pick_list);
		// With pick_category 1 the list holds three music rows; pick_id 2 preselects row 1, and
		// tapping row 2 returns id 3 and its URL.
		TestHost.waitFor(() -> musics.getCount() == 3 && musics.getChildCount() == 3); // xmusic.xml
		assertTrue(musics.getChildAt(1).findViewById(R.id.audio_pick_item_music_chk).isSelected());
		click(musics, 2);
		out = shadowOf(m).getResultIntent();
		assertEquals(1, out.getIntExtra("pick_category", -1));
		assertEquals(3, out.getIntExtra("pick_id", 0));
		assertEquals("http://127.0.0.1/tvstm/music/3.mp3", out.getStringExtra("pick_url"));
	}

	@Test
	public void myPlaylistPlaysTheHoursChannelAndTheServiceFollowsTheSlot() throws Exception {
		UserPlayListActivity a = Robolectric.buildActivity(UserPlayListActivity.class).setup().get();
		ListView list = a.findViewById(R.id.user_mylist_list);
		// The row index is (hour + 20) % 24, e.g. 9 o'clock gives row 5 and 3 o'clock gives row
		// 23. The header's play button then plays the channel stored in that row.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY), slot = (hour + 20) % 24;
		click(list, slot);
		pick(a, 2); // 天津交通广播, channel 5
		// Picking row 2 stores channel id 5 in the slot.
		assertEquals(5, JRadioCenter.instance().userdata.playlist[slot]);
		TestHost.waitFor(() -> list.getItemAtPosition(slot).toString().startsWith("天津交通广播"));

		a.findViewById(R.id.header_btn_playing).performClick();
		waitPlaying(live(5));
		// The header button plays the slot's channel live, with src 34.
		assertEquals(34, pi.src);
		TestHost.waitFor(() -> ((ImageView) a.findViewById(R.id.header_btn_playing)).getDrawable().getLevel() == 1);

		// the hour's channel changes: the service's next tick switches to it
		click(list, slot);
		pick(a, 1); // channel 7
		// onTimerEvent is private, so it is invoked by reflection on the hosted service to run one
		// tick immediately.
		Method tick = JRadioService.class.getDeclaredMethod("onTimerEvent");
		tick.setAccessible(true);
		tick.invoke(TestHost.service);
		waitPlaying(live(7));
		// The channel switched by the tick keeps the same src value 34.
		assertEquals(34, pi.src);

		// a long press clears the slot, and the next tick stops playback
		list.getOnItemLongClickListener().onItemLongClick(list, null, slot, list.getItemIdAtPosition(slot));
		// The confirmation is a KPopupDialog fragment, found by its tag in the support fragment
		// manager.
		TestHost.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(KPopupDialog.FRAG_TAG) != null);
		DialogFragment dlg = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(KPopupDialog.FRAG_TAG);
		((AlertDialog) dlg.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.waitFor(() -> JRadioCenter.instance().userdata.playlist[slot] == 0);
		// With the slot cleared, the next tick stops playback.
		tick.invoke(TestHost.service);
		TestHost.waitFor(() -> pi.status == APlayerInfo.STATUS_IDLE);
	}

	@Test
	public void alarmWithMusicBringsTheAppUpAndPlaysIt() throws Exception {
		MainActivity.mIntent = new Intent(Intent.ACTION_MAIN); // the launcher started the app (startApp is its start without the screen)
		ActivityController<UserAlarmActivity> c = Robolectric.buildActivity(UserAlarmActivity.class).setup();
		UserAlarmActivity a = c.get();
		// Turning the alarm on with nothing chosen only shows a toast and schedules nothing.
		a.findViewById(R.id.user_alarm_open_close).performClick();
		assertEquals("请选择频道或者音乐", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(am).peekNextScheduledAlarm());

		// One hour-up tap and minute 30 give the 01:30 that the toast reports.
		a.findViewById(R.id.user_alarm_btn_up_h).performClick();
		((EditText) a.findViewById(R.id.user_alarm_edit_m)).setText("30");
		a.findViewById(R.id.user_alarm_txt_onlyone).performClick();
		assertTrue(a.findViewById(R.id.user_alarm_img_onlyone).isSelected());
		a.findViewById(R.id.user_alarm_txt_music).performClick();
		pick(a, 2);
		a.findViewById(R.id.user_alarm_open_close).performClick();
		assertEquals("闹铃已开启：时间 01:30", ShadowToast.getTextOfLatestToast());
		assertTrue(a.findViewById(R.id.user_alarm_open_close).isSelected());
		Calendar at = Calendar.getInstance();
		at.set(Calendar.HOUR_OF_DAY, 1);
		at.set(Calendar.MINUTE, 30);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		// If 01:30 today has passed, the expected trigger is tomorrow; e.g. at 14:00 it is 01:30
		// the next day.
		if (at.getTimeInMillis() <= System.currentTimeMillis()) at.add(Calendar.DATE, 1);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(at.getTimeInMillis(), alarm.getTriggerAtMs());
		assertEquals(0, alarm.getIntervalMs()); // only once
		// The alarm screen is destroyed before firing, so the alarm path has to bring the app up
		// on its own.
		c.pause().stop().destroy();

		// Clearing earlier starts leaves only the activity the alarm starts.
		shadowOf(app).clearNextStartedActivities();
		fire();
		Intent up = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		// MainActivity built from the alarm's intent forwards to the alarm screen. Building that
		// screen starts the music chosen in row 2, with src 35.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, up).setup().get();
		Intent[] shown = new Intent[1];
		TestHost.waitFor(() -> (shown[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertEquals(UserAlarmActivity.class.getName(), shown[0].getComponent().getClassName());
		Robolectric.buildActivity(UserAlarmActivity.class, shown[0]).setup();
		waitPlaying("http://" + JRPortalServer.HOST_PORTAL + "/tvstm/music/3.mp3");
		assertEquals(35, pi.src);
	}

	@Test
	public void sleepTimerStopsPlaybackAndResetsTheScreen() throws Exception {
		UserZzzActivity z = Robolectric.buildActivity(UserZzzActivity.class).setup().get();
		// Two minute-up taps set 2 minutes; the check below accepts 120 s plus up to 5 s spent
		// between reading now and scheduling.
		z.findViewById(R.id.user_zzz_btn_up_m).performClick();
		z.findViewById(R.id.user_zzz_btn_up_m).performClick();
		z.findViewById(R.id.user_zzz_txt_broad).performClick();
		pick(z, 0); // channel 1
		assertEquals("已选", ((TextView) z.findViewById(R.id.user_zzz_txt_broad_chooise)).getText().toString());
		long now = System.currentTimeMillis();
		// Enabling the timer starts channel 1 playing right away, with src 36.
		z.findViewById(R.id.user_zzz_open_close).performClick();
		waitPlaying(live(1));
		assertEquals(36, pi.src);
		assertTrue(z.findViewById(R.id.user_zzz_open_close).isSelected());
		long in = shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs() - now;
		assertTrue(in >= 120000 && in < 125000);

		// Firing the alarm stops playback, deselects the switch, resets the minutes to "0" and
		// clears zzzEnable.
		fire();
		TestHost.waitFor(() -> pi.status == APlayerInfo.STATUS_IDLE && !z.findViewById(R.id.user_zzz_open_close).isSelected());
		assertEquals("0", ((EditText) z.findViewById(R.id.user_zzz_edit_m)).getText().toString());
		assertFalse(JRadioCenter.instance().userdata.zzzEnable);
	}
}
