/*
 * Tests MainActivity's start flow against the portal that TestHost runs: loading portal data into
 * the database, the first-run guide, home buttons, the ad banner, the update offer with its APK
 * download, alarm forwarding and quit. Most tests start through TestHost.launch. The first-run
 * test builds MainActivity itself after hosting the services, and the update test also starts a
 * second portal on port 80 for the version host.
 */
package com.teltezo.jradio.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.teltezo.activity.WebViewActivity;
import com.teltezo.comm.util.KConst;
import com.teltezo.jradio.R;
import com.teltezo.jradio.TestHost;
import com.teltezo.jradio.model.JRPortalServer;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.model.JRadioDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import portal.PortalStandIn;

/** The start: MainActivity's splash, user guide, home page, ad banner, version offer and quit. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void startLoadsThePortalDataAndShowsHome() throws Exception {
		// The portal's port is read first, because HOST_PORTAL must point at it on loopback.
		int port = TestHost.portal().port();
		MainActivity main = TestHost.launch();
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("127.0.0.1:" + port, JRPortalServer.HOST_PORTAL);
		JRadioDB db = new JRadioDB(app);
		// After start, the DJ and programme tables are filled and play data exists for 20240305.
		assertTrue(db.queryRowCount(JRadioDB.TABLE_DJ) > 0);
		assertTrue(db.queryRowCount(JRadioDB.TABLE_PROGRAM) > 0);
		assertTrue(JRadioCenter.instance().hasPlay(20240305));
		// Exactly one service connection is bound during start.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		assertEquals(View.VISIBLE, main.findViewById(R.id.home_main_page).getVisibility());
	}

	@Test
	public void firstRunShowsTheGuideUntilItsEnd() throws Exception {
		TestHost.portal();
		TestHost.hostServices(RuntimeEnvironment.getApplication());
		// MainActivity is built with an ACTION_MAIN intent directly, so the splash and guide pages
		// can be watched.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		TestHost.waitFor(() -> main.findViewById(R.id.home_splash_page).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.home_guide_page).getVisibility());
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_home_userguide_viewpager);
		// One indicator child per guide page.
		assertEquals(3, ((ViewGroup) main.findViewById(R.id.main_home_userguide_indicator)).getChildCount());
		for (int i = 0; i < 3; i++) {
			// Each tap on the pager's first child advances a page. After each tap the looper runs
			// 100 ms of posted work, so three taps pass all three pages.
			pager.getChildAt(0).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(View.VISIBLE, main.findViewById(R.id.home_main_page).getVisibility());
		// After the guide ends, its view is removed from the hierarchy, not just hidden.
		assertEquals(null, main.findViewById(R.id.main_home_userguide));
		// Waits for the background preload to finish so it does not run into the next test.
		TestHost.waitFor(() -> TestHost.noneRunning("JRadioCenter.preLoadData"));
	}

	@Test
	public void homeButtonsOpenTheirSections() throws Exception {
		MainActivity main = TestHost.launch();
		int[] buttons = { R.id.home_btn_audio, R.id.home_btn_video, R.id.home_btn_search, R.id.home_btn_mylist,
				R.id.home_btn_ireport, R.id.home_btn_user, R.id.home_btn_dj, R.id.home_btn_elife };
		Class<?>[] screens = { AudioMainActivity.class, VideoMainActivity.class, AudioPgmActivity.class,
				UserPlayListActivity.class, BreakListActivity.class, UserMainActivity.class, SysDJShowActivity.class,
				SysELifeActivity.class };
		// buttons[i] must open screens[i]. Each getNextStartedActivity call consumes one started
		// intent, so the order of the two arrays must match.
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		main.findViewById(R.id.home_btn_checkin).performClick();	// not logged in: asks to log in first
		TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("登录"));
	}

	@Test
	public void adTapOpensItsPage() throws Exception {
		MainActivity main = TestHost.launch();
		// Two indicator children mean both ads of the banner have loaded.
		TestHost.waitFor(() -> ((ViewGroup) main.findViewById(R.id.ad_banner_indicator)).getChildCount() == 2);
		ViewPager banner = (ViewPager) main.findViewById(R.id.ad_banner_image);
		banner.getChildAt(0).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// The ad URL is opened with account and password parameters appended.
		assertEquals("http://www.example.com/ad/1?account=&password=", web.getStringExtra("_data"));
	}

	@Test
	public void newerVersionIsOfferedAndDownloaded() throws Exception {
		// The tests' hosts file maps the version host j.portal.example to this machine, port 80.
		PortalStandIn versions = PortalStandIn.start(80, new File("stubs/portal/data"));
		// try/finally stops the port-80 server even if an assertion fails.
		try {
			MainActivity main = TestHost.launch();
			AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
			// The dialog offers version 1.2.0 from the version data.
			assertTrue(shadowOf(dlg).getMessage().toString().contains("1.2.0"));
			// Accepting starts the APK download; one idle run lets the click's posted work start
			// it.
			dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The APK lands in the cache dir, named after the package.
			File apk = new File(KConst.CACHE_DIR + main.getPackageName() + ".apk");
			byte[] want = Files.readAllBytes(new File("stubs/portal/data/app/jradio.apk").toPath());
			// Only the download thread is waited for: Robolectric mixes up ordered broadcasts that a
			// background thread sends back to back, so the main looper is not run meanwhile.
			for (int i = 0; i < 500 && !(apk.length() == want.length
					&& TestHost.noneRunning("UpdateManager$FileDownloader.run")); i++)
				Thread.sleep(20);
			// The wait loop above allows at most 500 × 20 ms, that is 10 s, before the bytes are
			// compared.
			assertArrayEquals(want, Files.readAllBytes(apk.toPath()));
		} finally {
			versions.stop();
		}
	}

	@Test
	public void alarmIntentOpensTheAlarm() throws Exception {
		MainActivity main = TestHost.launch();
		// An intent carrying is_alarm_back must be forwarded to the alarm screen with the same
		// long value.
		Intent alarm = new Intent(main, MainActivity.class).putExtra("is_alarm_back", 1234L);
		main.onNewIntent(alarm);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(UserAlarmActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1234L, next.getLongExtra("is_alarm_back", 0));
	}

	@Test
	public void quitStopsTheService() throws Exception {
		MainActivity main = TestHost.launch();
		// Quit finishes the activity, the service stops itself, and the one connection bound at
		// start is unbound.
		main.findViewById(R.id.home_btn_quit).performClick();
		assertTrue(main.isFinishing());
		assertTrue(shadowOf(TestHost.service).isStoppedBySelf());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
