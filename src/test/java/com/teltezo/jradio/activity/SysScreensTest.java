/*
 * Exercises the system screens reached from the user centre: settings, DJ show and e-life. Each
 * test starts the app through TestHost, opens a screen with Robolectric and checks what it writes
 * to preferences or files, what it starts, or what it shows. The settings screen is opened the way
 * a user reaches it, by clicking the settings button in the user centre and launching the recorded
 * intent. Screens that load data in the background are awaited with TestHost.waitFor.
 */
package com.teltezo.jradio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltezo.activity.WebViewActivity;
import com.teltezo.comm.util.KConst;
import com.teltezo.comm.util.KStorage;
import com.teltezo.jradio.R;
import com.teltezo.jradio.TestHost;
import com.teltezo.jradio.model.JRadioCenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import portal.PortalStandIn;

/** System settings, DJ show and e-life against the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
public class SysScreensTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = TestHost.startApp();
	}

	/** Starts the screen that the given activity started last. */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		// The shadow records started intents without launching them; the class check fails fast
		// when a click starts a different screen than expected.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private SysSettingActivity openSetting() {
		UserMainActivity user = Robolectric.buildActivity(UserMainActivity.class).setup().get();
		user.findViewById(R.id.sys_btn_set).performClick();
		return next(user, SysSettingActivity.class);
	}

	@Test
	public void soundSwitchWritesWhatTheShakeReads() {
		CheckBox sound = openSetting().findViewById(R.id.user_sys_check_sound);
		// The switch starts checked when the preference has not been set.
		assertTrue(sound.isChecked());
		sound.performClick();
		// Reading with a default of true means only a written false passes; a missing key would
		// still read as true.
		assertFalse(app.getSharedPreferences("soundBox", 0).getBoolean("is_play_sound", true));
	}

	@Test
	public void cleanCacheKeepsDjAvatars() throws Exception {
		File img = new File(KConst.CACHE_DIR, "img.png"), avatar = new File(JRadioCenter.DJ_DIR, "99.jpg");
		// One-byte files are enough, since only whether they exist is checked after the clean.
		Files.write(img.toPath(), new byte[1]);
		Files.write(avatar.toPath(), new byte[1]);
		openSetting().findViewById(R.id.sys_setting_btn_clean).performClick();
		assertFalse(img.exists());
		assertTrue(avatar.exists());
		// The clean also deletes the saved server address file on the SD card; here it must not
		// exist afterwards.
		assertFalse(new File(KStorage.getSdCardPath(), "svrip.txt").exists());
	}

	@Test
	public void systemMessagesOpenTheSystemSession() {
		SysSettingActivity set = openSetting();
		set.findViewById(R.id.sys_setting_btn_sysmsg).performClick();
		UserChatActivity chat = next(set, UserChatActivity.class);
		assertEquals("系统", ((TextView) chat.findViewById(R.id.user_chat_txt_username)).getText().toString());
	}

	@Test
	public void checkVersionOffersTheNewerVersion() throws Exception {
		// j.portal.example 由测试的 hosts 文件指向本机，版本检测用 80 端口
		PortalStandIn versions = PortalStandIn.start(80, new File("stubs/portal/data"));
		// The server is stopped in finally so port 80 is freed even when an assertion fails, as a
		// later test may need it.
		try {
			SysSettingActivity set = openSetting();
			TextView newVersion = set.findViewById(R.id.sys_setting_new_version);
			// The new-version label stays hidden until a check finds a newer version.
			assertEquals(View.GONE, newVersion.getVisibility());
			set.findViewById(R.id.sys_setting_btn_checkversion).performClick();
			TestHost.waitFor(() -> newVersion.getVisibility() == View.VISIBLE);
			assertEquals("新版本：1.2.0", newVersion.getText().toString());
			// The dialog offering the update is posted to the main thread after the label changes,
			// so the looper is idled before it is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("1.2.0"));
		} finally {
			versions.stop();
		}
	}

	@Test
	public void djShowListsTheStoredDjsWithTheirAvatars() throws Exception {
		// The DJ avatar appearing on disk shows that start-up has stored the DJ data, so the list
		// built next has its rows.
		TestHost.waitFor(() -> new File(JRadioCenter.DJ_DIR, "2.jpg").exists());
		ListView list = Robolectric.buildActivity(SysDJShowActivity.class).setup().get().findViewById(R.id.sys_djshow_list);
		assertEquals(12, list.getAdapter().getCount());
		// Each row is a TextView with the DJ's avatar as its left compound drawable, and its width
		// is checked as 64.
		TextView row = (TextView) list.getAdapter().getView(0, null, list);
		assertEquals("海子  王海", row.getText().toString());
		assertEquals(64, row.getCompoundDrawables()[0].getIntrinsicWidth());
	}

	@Test
	public void eLifeItemOpensItsPage() throws Exception {
		SysELifeActivity elife = Robolectric.buildActivity(SysELifeActivity.class).setup().get();
		GridView grid = elife.findViewById(R.id.sys_elife_grid);
		// The grid's adapter is set only after the items load in the background, so a null adapter
		// means not ready yet.
		TestHost.waitFor(() -> grid.getAdapter() != null);
		assertEquals(2, grid.getAdapter().getCount());
		// Position 1 is the second item; its page address is handed to WebViewActivity in the
		// _data extra.
		grid.performItemClick(null, 1, 0);
		Intent web = shadowOf(elife).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.example.com/elife/2", web.getStringExtra("_data"));
	}
}
