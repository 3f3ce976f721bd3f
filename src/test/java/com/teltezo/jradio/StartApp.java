package com.teltezo.jradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltezo.jradio.activity.MainActivity;
import com.teltezo.jradio.model.JRPortalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README "Start"), not a test, and not run by .ci/run:
 * {@code mvn -B -q test -Dtest=StartApp}. It starts the stand-in portal, launches MainActivity as
 * the launcher intent does, waits until the home page shows an ad in its banner, saves the
 * screen to target/start.png and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity main = TestHost.launch();
		ViewPager banner = (ViewPager) main.findViewById(R.id.ad_banner_image);
		// The banner turns a page every 10 s; the app's clock runs here only as far as it is told.
		for (int i = 0; i < 300 && !showsAd(banner); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			TestHost.waitFor(() -> true);
		}
		View screen = main.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder texts = new StringBuilder();
		collectTexts(screen, texts);
		System.out.println("JRadio started, portal " + JRPortalServer.HOST_PORTAL);
		System.out.println("home page:" + texts);
		System.out.println("ad banner: " + ((ViewGroup) main.findViewById(R.id.ad_banner_indicator)).getChildCount()
				+ " ads, showing one: " + showsAd(banner));
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		if (offer != null && offer.isShowing())
			System.out.println("dialog: " + shadowOf(offer).getTitle() + " " + shadowOf(offer).getMessage());
		System.out.println("screenshot: target/start.png (" + shot.getWidth() + "x" + shot.getHeight() + ")");
	}

	/** Whether the page in the banner's view shows a loaded ad image. */
	private static boolean showsAd(ViewPager banner) {
		for (int i = 0; i < banner.getChildCount(); i++) {
			View page = banner.getChildAt(i);
			if (page.getLeft() == banner.getScrollX() && ((ImageView) page).getDrawable() instanceof BitmapDrawable)
				return true;
		}
		return false;
	}

	private static void collectTexts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) out.append(" [").append(((TextView) v).getText()).append(']');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectTexts(((ViewGroup) v).getChildAt(i), out);
	}
}
