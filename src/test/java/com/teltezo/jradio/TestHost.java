package com.teltezo.jradio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.teltezo.comm.util.KLazyImageLoader;
import com.teltezo.comm.util.KStorage;
import com.teltezo.jradio.model.JRBaiduLocation;
import com.teltezo.jradio.model.JRPortalServer;
import com.teltezo.jradio.model.JRadioCenter;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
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

	/** Runs the main looper until done, as the app's UI thread would, for at most 20 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(20);
		}
	}
}
