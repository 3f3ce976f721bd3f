/*
 * Drives a replay download from the play screen through the download worker to the download list
 * and the notification. It also covers pausing and resuming, refusing a second download, playing
 * and deleting downloads, and the video section. Each test installs SlowNet before the app starts,
 * so recording requests pass through a relay that throttles them while hold is true. Tests can
 * then inspect a download in progress and clear hold to let it finish. tearDown waits for
 * JRadioIntentService.mDownWkr to become null before restoring the network, so no worker carries
 * over into the next test.
 */
package com.teltezo.jradio.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.teltezo.activity.VideoPlayerActivity;
import com.teltezo.comm.util.KConst;
import com.teltezo.jradio.R;
import com.teltezo.jradio.TestHost;
import com.teltezo.jradio.model.JRPortalServer;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.model.JRadioDB;
import com.teltezo.jradio.player.APlayerInfo;
import com.teltezo.jradio.service.JRPlayDownWorker;
import com.teltezo.jradio.service.JRServiceCtrl;
import com.teltezo.jradio.service.JRadioIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** Downloads of replayed programmes and the video section, against the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
public class DownVideoTest {
	/**
	 * Downloaded files are compared byte for byte with this file, and its length is the upper
	 * bound for a partial file.
	 */
	private static final File SAMPLE = new File("stubs/portal/data/tvstm/sample.mp3");	// what the stand-in serves for recordings
	private SlowNet net;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The relay becomes the JVM's proxy selector before the app starts, so every recording
		// request the app makes afterwards is routed through it.
		net = new SlowNet(TestHost.portal().port());
		app = TestHost.startApp();
	}

	@After
	public void tearDown() throws Exception {
		// Clearing hold first lets a running download finish at full speed; closing the relay
		// while the worker still reads could leave it hanging into the next test.
		net.hold = false;
		TestHost.waitFor(() -> JRadioIntentService.mDownWkr.get() == null);
		net.close();
	}

	@Test
	public void downloadFromAReplaysRowShowsProgressInNotificationAndListToTheEnd() throws Exception {
		// Row 0 is the 06:00 programme, whose file is file(0).
		download(replays(), 0);
		ListView list = listWhileRunning();
		assertEquals("天津新闻广播", text(list, R.id.user_down_item_chnname));
		assertEquals("早新闻", text(list, R.id.user_down_item_pgmname));
		assertEquals("[2024-03-05 06:00]", text(list, R.id.user_down_item_pgmtime));
		assertEquals("下载中", text(list, R.id.user_down_item_stat));
		// SlowNet passes the first FIRST bytes of each response at full speed, so progress is
		// already above zero while the rest trickles.
		assertNotEquals("0%", text(list, R.id.user_down_item_progress));
		// The row's play button stays hidden until the download completes.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.user_down_item_play).getVisibility());

		// With hold off the relay reads full buffers again, so the download finishes and the row's
		// play button becomes visible.
		net.hold = false;
		TestHost.waitFor(() -> list.getChildAt(0).findViewById(R.id.user_down_item_play).getVisibility() == View.VISIBLE);
		assertEquals("下载完成", notified("android.title"));
		assertEquals("天津新闻广播 早新闻 100%", notified("android.text"));
		assertArrayEquals(Files.readAllBytes(SAMPLE.toPath()), Files.readAllBytes(file(0).toPath()));
	}

	@Test
	public void pauseAndResumeFromTheList() throws Exception {
		download(replays(), 0);
		ListView list = listWhileRunning();
		// Tapping the row of a running download pauses it.
		shadowOf(list).performItemClick(0);
		TestHost.waitFor(() -> "下载暂停".equals(text(list, R.id.user_down_item_stat)));
		assertEquals("下载暂停", notified("android.title"));
		// A length strictly between zero and the full size shows the download stopped midway and
		// kept the bytes already received.
		long part = file(0).length();
		assertTrue(part > 0 && part < SAMPLE.length());

		// hold is cleared before resuming, so the remainder arrives unthrottled.
		net.hold = false;
		shadowOf(list).performItemClick(0);		// the rest comes as a range and is appended
		TestHost.waitFor(() -> list.getChildAt(0).findViewById(R.id.user_down_item_play).getVisibility() == View.VISIBLE);
		assertArrayEquals(Files.readAllBytes(SAMPLE.toPath()), Files.readAllBytes(file(0).toPath()));
	}

	@Test
	public void aSecondDownloadWhileOneRunsGetsTheMessage() throws Exception {
		AudioPlayActivity a = replays();
		download(a, 0);
		// The second request is refused only while the first is running, so the first must reach
		// its running state before the second is made.
		TestHost.waitFor(() -> "下载中".equals(notified("android.title")));
		download(a, 1);
		// Running the main looper lets the refusal dialog show before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("添加下载失败", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void playAFinishedDownload() throws Exception {
		// With hold off from the start, the download runs at full speed.
		net.hold = false;
		download(replays(), 0);
		TestHost.waitFor(() -> "下载完成".equals(notified("android.title")));
		ListView list = downList();
		TestHost.waitFor(() -> list.getChildCount() == 1);
		shadowOf(list).performItemClick(0);
		ImageView icon = list.getChildAt(0).findViewById(R.id.user_down_item_play);
		// Once the row icon reaches level 2, the player must be playing the downloaded file's
		// local path.
		TestHost.waitFor(() -> icon.getDrawable().getLevel() == 2);
		assertEquals(file(0).getPath(), JRadioCenter.instance().getPlayerInfo().mrl);
		assertEquals(APlayerInfo.STATUS_PLAYING, JRadioCenter.instance().getPlayerInfo().status);
	}

	@Test
	public void deleteARunningAndAFinishedDownload() throws Exception {
		AudioPlayActivity a = replays();
		// Programme 1 is downloaded at full speed first. Setting hold again keeps programme 0
		// running, so the list then holds one finished row and one running row.
		net.hold = false;
		download(a, 1);
		TestHost.waitFor(() -> "下载完成".equals(notified("android.title")));
		net.hold = true;
		download(a, 0);
		ListView list = listWhileRunning();
		assertEquals(2, list.getCount());

		// Row 1 is the running download of programme 0. Deleting it removes its partial file and
		// the download notification, which notified reports as null.
		delete(list, 1);
		TestHost.waitFor(() -> list.getCount() == 1 && notified("android.title") == null);
		assertFalse(file(0).exists());
		// Row 0 is the finished programme 1, so deleting it removes file(1).
		delete(list, 0);
		TestHost.waitFor(() -> list.getCount() == 0 && !file(1).exists());
		TestHost.waitFor(() -> JRadioIntentService.mDownWkr.get() == null);
		assertTrue(new JRadioDB(app).queryDownloadList().isEmpty());	// nothing starts it again
	}

	@Test
	public void aDownloadThatEndsAtOnceLeavesRoomForTheNext() throws Exception {
		AudioPlayActivity a = replays();
		net.hold = false;
		download(a, 0);
		TestHost.waitFor(() -> "下载完成".equals(notified("android.title")));
		TestHost.waitFor(() -> JRadioIntentService.mDownWkr.get() == null);
		// Asking for a download that is already complete starts a worker that ends at once.
		// mDownWkr must return to null, or the next request would be refused as a second download.
		download(a, 0);		// already complete: its worker ends at once
		TestHost.waitFor(() -> JRadioIntentService.mDownWkr.get() == null);
		download(a, 1);
		TestHost.waitFor(() -> file(1).length() == SAMPLE.length());
	}

	@Test
	public void videoTopicsPagesAndFullScreenPlay() throws Exception {
		VideoMainActivity a = Robolectric.buildActivity(VideoMainActivity.class).setup().get();
		ListView topics = a.findViewById(R.id.video_list_topics), videos = a.findViewById(R.id.video_list_videos);
		// The portal's video data has two topics.
		TestHost.waitFor(() -> topics.getCount() == 2);
		shadowOf(topics).performItemClick(0);
		TestHost.waitFor(() -> videos.getCount() == 6);	// the stand-in's first page of topic 1
		// After a topic is tapped, the flipper shows its second child, the video list.
		assertEquals(1, ((ViewFlipper) a.findViewById(R.id.video_main_flipper)).getDisplayedChild());
		// Selecting the last row of the 6 loaded triggers the next page, which brings the count to
		// 8.
		videos.setSelection(5);		// scrolled to the end, the next page loads
		TestHost.waitFor(() -> videos.getCount() == 8);

		// Row 7 is the last video, from the second page.
		shadowOf(videos).performItemClick(7);
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		// The player is built from the intent the list started, so it receives the extras the list
		// put there.
		VideoPlayerActivity p = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.getRequestedOrientation());
		assertTrue((p.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		ShadowVideoView v = shadowOf((VideoView) p.findViewById(R.id.video_player_surface));
		assertEquals("http://" + JRPortalServer.HOST_PORTAL + "/tvstm/vod/18.mp4", v.getVideoPath());
		// START means playback was requested before any prepare callback.
		assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
		// The shadow keeps the listeners the activity registered, so calling them stands in for
		// the player's prepared and error callbacks.
		v.getOnPreparedListener().onPrepared(null);
		assertEquals(View.GONE, p.findViewById(R.id.video_player_load_indicator).getVisibility());
		v.getOnErrorListener().onError(null, 1, 0);
		assertEquals("播放出错了～", ((TextView) p.findViewById(R.id.video_player_txt_hint)).getText().toString());
	}

	/** The play screen with the news channel's replays of the stand-in's sample day, 5 March 2024. */
	private AudioPlayActivity replays() throws Exception {
		// Channel 1, day 20240305, and a from extra of 1 select the replays for that day.
		Intent day = new Intent(app, AudioPlayActivity.class).putExtra("chnid", 1).putExtra("ymd", 20240305).putExtra("from", 1);
		AudioPlayActivity a = Robolectric.buildActivity(AudioPlayActivity.class, day).setup().get();
		// More than one laid-out row is needed so download() can reach rows 0 and 1.
		TestHost.waitFor(() -> ((ListView) a.findViewById(R.id.audio_play_list_plays)).getChildCount() > 1);
		return a;
	}

	/** Taps a programme on the play screen, then its row's download button. */
	private static void download(AudioPlayActivity a, int pos) throws Exception {
		ListView list = a.findViewById(R.id.audio_play_list_plays);
		// The download icon is looked up only after the row is selected and the icon appears,
		// because clicking earlier could hit a missing view.
		list.performItemClick(list.getChildAt(pos), pos, pos);
		TestHost.waitFor(() -> list.getChildAt(pos).findViewById(R.id.audio_play_act_ic_download) != null);
		list.getChildAt(pos).findViewById(R.id.audio_play_act_ic_download).performClick();
	}

	/** Where the recording of the day's programme at pos lands. */
	private static File file(int pos) {
		// Path is cache dir, then date folders, then chnid_hhmm.mp3; e.g. file(1) gives CACHE_DIR
		// + "2024/03/05/1_1200.mp3".
		return new File(KConst.CACHE_DIR + "2024/03/05/1_" + (pos == 0 ? "0600" : "1200") + ".mp3");
	}

	/** Long-press a row and confirm the deletion. */
	private static void delete(ListView list, int pos) {
		// The long-click listener is called directly. The main looper is then run so the
		// confirmation dialog exists before its positive button is pressed.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The download list opened while the download runs, showing its progress. */
	private ListView listWhileRunning() throws InterruptedException {
		// Waits until every row is laid out (child count equals adapter count) and at least one
		// exists, so getChildAt(0) in text() is valid.
		TestHost.waitFor(() -> "下载中".equals(notified("android.title")));
		ListView list = downList();
		TestHost.waitFor(() -> list.getChildCount() == list.getCount() && list.getCount() > 0);
		return list;
	}

	/** The download list as the user's page opens it. */
	private static ListView downList() {
		// Each call builds a fresh download list activity.
		return Robolectric.buildActivity(UserDownListActivity.class).setup().get().findViewById(R.id.user_download_list);
	}

	private static String text(ListView list, int id) {
		// Always reads from row 0.
		return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
	}

	/** A field of the download notification. */
	private String notified(String field) {
		// Returns null when no download notification is posted. A missing extra becomes the text
		// "null", because String.valueOf takes the Object overload here.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(JRServiceCtrl.NotifyID.DOWNLOAD);
		return n == null ? null : String.valueOf(n.extras.getCharSequence(field));
	}

	/**
	 * A slow network to the recordings: the JVM's proxy selector sends /tvstm/rec/ through this
	 * relay to the stand-in. With hold on, once a response's first bytes are through, the rest
	 * trickles, a byte every half second, as long as the download runs.
	 */
	static class SlowNet extends ProxySelector implements Closeable {
		/**
		 * Read buffer size, and the number of response bytes passed at full speed before trickling
		 * begins.
		 */
		static final int FIRST = 1500;
		/**
		 * volatile because the test thread writes it while the pipe threads read it.
		 */
		volatile boolean hold = true;
		/**
		 * Captured at construction so close() can put it back.
		 */
		private final ProxySelector was = ProxySelector.getDefault();
		/**
		 * Port 0 picks any free port, with a backlog of 50, bound to loopback only.
		 */
		private final ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

		SlowNet(int port) throws IOException {
			ProxySelector.setDefault(this);
			run(() -> {
				while (true) {
					// For each client connection, a matching connection is opened to the portal
					// port on the same loopback address. Once close() shuts the relay, accept
					// throws and the loop ends quietly inside run().
					Socket c = relay.accept(), s = new Socket(relay.getInetAddress(), port);
					// The count sits in an array so that both pipe lambdas can update it.
					int[] sent = {0};
					// Request direction: each chunk from the client resets the count, so every new
					// request on the connection (such as a resumed range request) gets its first
					// FIRST bytes fast.
					run(() -> pipe(c, s, sent, false));
					run(() -> pipe(s, c, sent, true));
				}
			});
		}

		private void pipe(Socket from, Socket to, int[] sent, boolean rsp) throws Exception {
			byte[] b = new byte[FIRST];
			// Closing both sockets when either direction ends also makes the opposite pipe's
			// blocked read fail, ending that thread.
			try (Socket f = from; Socket t = to) {
				// While slow, reads shrink to one byte once FIRST bytes have gone. Example: the
				// first read passes up to 1500 bytes, setting sent to 1500. The next read takes 1
				// byte, sent becomes 1501, which exceeds FIRST, so the pipe sleeps 500 ms.
				for (int n; (n = from.getInputStream().read(b, 0, rsp && sent[0] >= FIRST && slow() ? 1 : FIRST)) > 0; ) {
					if (!rsp) sent[0] = 0;		// a new request
					to.getOutputStream().write(b, 0, n);
					if (rsp && (sent[0] += n) > FIRST && slow()) Thread.sleep(500);
				}
			}
		}

		private boolean slow() {
			JRPlayDownWorker w = JRadioIntentService.mDownWkr.get();
			// Throttles only while hold is on and the current worker's item has downstat 1.
			// Otherwise, for instance once the worker is gone, the connection drains at full
			// speed.
			return hold && w != null && w.mItem.downstat == 1;
		}

		/**
		 * Lets the lambdas passed to run() throw checked exceptions.
		 */
		interface Job { void run() throws Exception; }

		private static void run(Job job) {
			// Exceptions such as a closed socket end the thread silently. Daemon threads do not
			// keep the JVM alive after the tests.
			Thread t = new Thread(() -> { try { job.run(); } catch (Exception ignored) {} });
			t.setDaemon(true);
			t.start();
		}

		@Override
		public List<Proxy> select(URI uri) {
			// Only paths under /tvstm/rec/ go through the relay as an HTTP proxy; all other URIs
			// use the selector that was in place before.
			return uri.getPath().startsWith("/tvstm/rec/") ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, relay.getLocalSocketAddress()))
					: was.select(uri);
		}

		@Override
		public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		}

		@Override
		public void close() throws IOException {
			// The previous selector is restored before the relay closes, so later connections no
			// longer pick this relay.
			ProxySelector.setDefault(was);
			relay.close();
		}
	}
}
