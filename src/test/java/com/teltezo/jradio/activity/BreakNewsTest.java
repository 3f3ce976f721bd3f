/*
 * Tests break news end to end under Robolectric against the portal that TestHost starts. Each test
 * first starts the app, logs in a freshly registered user and opens screens by following the
 * intents their buttons start. It then waits on the main looper until the list, notification or
 * topic cache reaches the expected state. The helpers find items by content and rebuild row views
 * from the adapter, so each check sees the list's current data.
 */
package com.teltezo.jradio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltezo.activity.ImageViewActivity;
import com.teltezo.activity.VoiceRecorderActivity;
import com.teltezo.jradio.R;
import com.teltezo.jradio.TestHost;
import com.teltezo.jradio.entry.BreakItem;
import com.teltezo.jradio.entry.RspUserProfile;
import com.teltezo.jradio.model.JRPortalUser;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.service.BreakTask;
import com.teltezo.jradio.service.JRServiceCtrl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** Break news: the list with its topics and votes; a voice clip recorded, uploaded and listed; a failed upload. */
@RunWith(RobolectricTestRunner.class)
public class BreakNewsTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Each test starts from a fresh app start.
		app = TestHost.startApp();
	}

	/** A new user, logged in as the login screen does it. */
	private static void login() {
		// nanoTime makes the account unique, so repeated runs never hit an existing registration.
		String account = "bn" + System.nanoTime();
		JRPortalUser.cmd_regist(account, "secret1", account);
		RspUserProfile user = JRPortalUser.cmd_login(0, account, "secret1", "", "", 1).getData();
		// Setting the uid on the shared user info is what marks the app as logged in.
		JRadioCenter.instance().getUserInfo().uid = user.uid;
	}

	private static BreakItem find(ListView list, String content) {
		// Scans the adapter linearly and returns null when no item has this content.
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (((BreakItem) a.getItem(i)).content.equals(content))
				return (BreakItem) a.getItem(i);
		return null;
	}

	private static View row(ListView list, BreakItem item) {
		ListAdapter a = list.getAdapter();
		// The item must be in the adapter; the match is by identity (==), not by content.
		for (int i = 0; ; i++)
			if (a.getItem(i) == item)
				return a.getView(i, null, list);
	}

	/** Chooses a row of the topic popup the view opens. */
	private void popup(View anchor, String name) {
		anchor.performClick();
		// Takes the popup window that was opened most recently, which is the one the click above
		// opened.
		ListView topics = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_district_listview);
		for (int i = 0; i < topics.getCount(); i++)
			if (topics.getAdapter().getItem(i).equals(name))
				topics.performItemClick(null, i, topics.getItemIdAtPosition(i));
	}

	private BreakListActivity openList() {
		UserMainActivity home = Robolectric.buildActivity(UserMainActivity.class).setup().get();
		home.findViewById(R.id.user_main_btn_breaknew).performClick();
		// Builds the list screen from the intent the home button started, as the app's own
		// navigation does.
		return Robolectric.buildActivity(BreakListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	@Test
	public void listShowsNewsByTopicAndVotes() throws Exception {
		login();
		String content = "路口堵车" + System.nanoTime();
		File photo = new File(app.getCacheDir(), "p.jpg");
		// A 1000-byte file of zeros serves as the attached photo.
		Files.write(photo.toPath(), new byte[1000]);
		new BreakTask(app, 2, content, 3, photo.getPath()).execute();

		// Switches to a second fresh user before opening the list.
		login();
		BreakListActivity screen = openList();
		ListView list = (ListView) screen.findViewById(R.id.break_list_listview);
		TestHost.waitFor(() -> find(list, content) != null);
		BreakItem item = find(list, content);
		// The topic cache has been filled with three topics by the time the item appears.
		assertEquals(3, JRadioCenter.instance().mBreakTopicCache.size());
		assertEquals("路况爆料", ((TextView) row(list, item).findViewById(R.id.break_list_item_topic)).getText());

		View title = screen.findViewById(R.id.header_txt_title);
		popup(title, "美食分享");
		// Choosing another topic hides the item; switching back shows it again.
		TestHost.waitFor(() -> find(list, content) == null);
		popup(title, "路况爆料");
		TestHost.waitFor(() -> find(list, content) != null);

		// find runs again before each use, so every step works on the adapter's current item.
		row(list, find(list, content)).findViewById(R.id.break_list_item_add).performClick();
		TestHost.waitFor(() -> find(list, content).cnt_up == 1);
		// After one vote the add button on that row is disabled.
		assertFalse(row(list, find(list, content)).findViewById(R.id.break_list_item_add).isEnabled());

		row(list, find(list, content)).findViewById(R.id.break_list_item_image).performClick();
		TestHost.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), view.getComponent().getClassName());
		// The image viewer receives the item's media_img in the "_data" extra.
		assertEquals(find(list, content).media_img, view.getStringExtra("_data"));
	}

	@Test
	public void createRecordsVoiceUploadsAndListsIt() throws Exception {
		login();
		BreakListActivity screen = openList();
		// The topic popup lists cached topics, so the cache must be loaded before the create
		// screen opens.
		TestHost.waitFor(() -> JRadioCenter.instance().mBreakTopicCache.size() > 0);
		screen.findViewById(R.id.break_side_menu_create).performClick();
		BreakCreateActivity create = Robolectric.buildActivity(BreakCreateActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		popup(create.findViewById(R.id.break_create_topic), "身边新鲜事");
		String content = "新开的早点铺" + System.nanoTime();
		((EditText) create.findViewById(R.id.break_create_content)).setText(content);

		create.findViewById(R.id.break_create_attach_audio).performClick();
		// Taking a clip starts the recorder for a result, read back as take below.
		create.findViewById(R.id.break_create_attachex_take).performClick();
		ShadowActivity.IntentForResult take = shadowOf(create).getNextStartedActivityForResult();
		VoiceRecorderActivity recorder = Robolectric.buildActivity(VoiceRecorderActivity.class, take.intent).setup().get();
		recorder.findViewById(R.id.voice_recorder_btn_rec).performClick();
		// The first click starts recording and the second stops it.
		recorder.findViewById(R.id.voice_recorder_btn_rec).performClick();
		recorder.findViewById(R.id.voice_recorder_btn_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
		// The host's microphone: the shadow recorder writes nothing, so the clip is written here.
		byte[] clip = new byte[250 * 1024];
		// A marker in the last byte lets the download check confirm the whole 250 KiB clip
		// arrived.
		clip[clip.length - 1] = 7;
		Files.write(new File(shadowOf(recorder).getResultIntent().getStringExtra("voice.recorder.file")).toPath(), clip);
		// Hands the recorder's result back to the create screen, which then shows its play button.
		shadowOf(create).receiveResult(take.intent, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
		assertEquals(View.VISIBLE, create.findViewById(R.id.break_create_play).getVisibility());

		create.findViewById(R.id.break_create_upload).performClick();
		// Upload closes the create screen at once; the upload goes on in the background.
		assertTrue(create.isFinishing());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ListView list = (ListView) screen.findViewById(R.id.break_list_listview);
		TestHost.waitFor(() -> find(list, content) != null);
		// Notification id 123 is used for the upload result, and the failure test reads the same
		// id.
		Notification done = shadowOf(nm).getNotification(123);
		assertEquals("上传爆料成功", done.extras.getString(Notification.EXTRA_TITLE));
		BreakItem item = find(list, content);
		assertEquals(2, item.media_type);
		assertEquals("身边新鲜事", JRadioCenter.instance().mBreakTopicCache.getByID(item.topic).name);
		// Fetches the uploaded clip from its media_url and compares its length and last byte with
		// what was written.
		try (InputStream in = new URL(item.media_url).openStream()) {
			byte[] got = in.readAllBytes();
			assertEquals(clip.length, got.length);
			assertEquals(7, got[got.length - 1]);
		}
	}

	@Test
	public void failedUploadIsNotifiedAndReopensTheDraft() throws Exception {
		login();
		// Logging out first makes the upload below fail.
		JRPortalUser.cmd_logout();
		JRServiceCtrl.breaknews(app, 1, "没有登录的爆料", 0, "");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The failure notification may replace an earlier one under id 123, so the wait checks its
		// title as well as its presence.
		TestHost.waitFor(() -> shadowOf(nm).getNotification(123) != null
				&& "上传爆料失败".equals(shadowOf(nm).getNotification(123).extras.getString(Notification.EXTRA_TITLE)));
		// The notification's pending intent carries the draft, and opening it restores the text.
		Intent open = shadowOf(shadowOf(nm).getNotification(123).contentIntent).getSavedIntent();
		BreakCreateActivity create = Robolectric.buildActivity(BreakCreateActivity.class, open).setup().get();
		assertEquals("没有登录的爆料", ((EditText) create.findViewById(R.id.break_create_content)).getText().toString());
	}
}
