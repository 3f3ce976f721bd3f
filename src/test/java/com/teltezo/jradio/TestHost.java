package com.teltezo.jradio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.teltezo.UDroidLib;
import com.teltezo.comm.util.KLazyImageLoader;
import com.teltezo.comm.util.KLocalBroadcast;
import com.teltezo.comm.util.KStorage;
import com.teltezo.jradio.activity.MainActivity;
import com.teltezo.jradio.model.JRBaiduLocation;
import com.teltezo.jradio.model.JRPortalServer;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.model.JRadioDB;
import com.teltezo.jradio.service.JRadioIntentService;
import com.teltezo.jradio.service.JRadioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import portal.PortalStandIn;

/**
 * The host's part in tests: the stand-in portal on this machine, the app's own setting
 * (svrip.txt) pointing at it, and a fresh process for each test (Robolectric keeps static fields
 * from one test to the next, so the app's singletons are dropped here).
 */
public final class TestHost {
	private static PortalStandIn portal;

	public static PortalStandIn portal() throws Exception {
		if (service != null) service.onDestroy(); // an earlier test's service: its timer would run on
		service = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's sdcard
		for (Class<?> c : new Class<?>[] {JRadioCenter.class, KStorage.class, KLazyImageLoader.class, JRBaiduLocation.class}) {
			Field f = c.getDeclaredField("_instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		JRPortalServer.HOST_PORTAL = JRPortalServer.J_AUDIOTJ_COM;
		if (portal == null) portal = PortalStandIn.start(0, new File("stubs/portal/data"));
		File sdcard = new File(KStorage.getSdCardPath());
		sdcard.mkdirs();
		Files.write(new File(sdcard, "svrip.txt").toPath(), ("127.0.0.1:" + portal.port()).getBytes());
		return portal;
	}

	/** The running JRadioService; Robolectric records started and bound services, this host runs them. */
	public static JRadioService service;

	/**
	 * The app's start as MainActivity makes it, without its screen: the library, the location
	 * service and preLoadData (portal, data, services). Media plays for a minute, as the host's
	 * player has no real media.
	 */
	public static Application startApp() throws Exception {
		portal();
		Application app = RuntimeEnvironment.getApplication();
		UDroidLib.initialize(app, "jradio", false);
		hostServices(app);
		JRBaiduLocation.makeInstance(app);
		JRadioCenter.instance().preLoadData(app, null, null);
		waitFor(() -> liveListStored(app));
		return app;
	}

	/**
	 * Starts MainActivity as the launcher does, pages through the first run's user guide, and
	 * returns once the home page shows and the start's loading (preLoadData) has finished.
	 */
	public static MainActivity launch() throws Exception {
		portal();
		hostServices(RuntimeEnvironment.getApplication());
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitFor(() -> main.findViewById(R.id.home_splash_page).getVisibility() == View.GONE);
		ViewPager guide = (ViewPager) main.findViewById(R.id.main_home_userguide_viewpager);
		if (guide != null && guide.getAdapter() != null) guide.setCurrentItem(guide.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitFor(() -> main.findViewById(R.id.home_main_page).getVisibility() == View.VISIBLE
				&& noneRunning("JRadioCenter.preLoadData") && liveListStored(main));
		return main;
	}

	/** Whether the start's background load of today's live list has reached the database. */
	private static boolean liveListStored(Context context) {
		return new JRadioDB(context).queryRowCount(JRadioDB.TABLE_PLAY_LIVE) > 0;
	}

	/** Whether no thread is in the given method ("Class.method"), e.g. the start's loading or a download. */
	public static boolean noneRunning(String method) {
		return Thread.getAllStackTraces().values().stream().noneMatch(st -> Arrays.stream(st)
				.anyMatch(e -> (e.getClassName() + "." + e.getMethodName()).endsWith(method)));
	}

	/** Creates JRadioService and answers the app's bindService with its binder. */
	public static void hostServices(Application app) {
		KLocalBroadcast.initialize(app);	// the service registers its receiver there; the app sets it up first
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		service = Robolectric.buildService(JRadioService.class).create().get();
		Intent bind = new Intent(app, JRadioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, JRadioService.class), service.onBind(bind));
	}

	private static void stopServiceTimer() {
		try {
			Field timer = JRadioService.class.getDeclaredField("mTimer");
			timer.setAccessible(true);
			((java.util.Timer) timer.get(service)).cancel();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Delivers the intents the app sent to its services since the last call. */
	public static void runServices() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(JRadioService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
				stopServiceTimer(); // it runs on the wall clock: tests send its events themselves
			}
			else if (intent.getComponent().getClassName().equals(JRadioIntentService.class.getName()))
				Robolectric.buildIntentService(JRadioIntentService.class, intent).create().handleIntent();
		}
	}

	/** Runs the main looper until done, as the app's UI thread would, for at most 20 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			runServices();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(20);
		}
	}
}
