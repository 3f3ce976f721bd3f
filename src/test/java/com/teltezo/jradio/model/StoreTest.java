/*
 * Robolectric tests that local storage outlives a restart. The first test fills settings in the
 * JRadioCenter singleton, stores them with JRadioConfigIO, swaps in fresh config objects and
 * reloads. The second writes plays and a download through JRadioDB and reads them back.
 */
package com.teltezo.jradio.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.teltezo.jradio.entry.GlobalConfig;
import com.teltezo.jradio.entry.TvPlay;
import com.teltezo.jradio.entry.UserConfig;
import com.teltezo.jradio.entry.VodItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The user's settings and the cached data survive a restart. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void settingsSurviveRestart() {
		JRadioCenter jcm = JRadioCenter.instance();
		jcm.globalconfig.app_version_cur = "1.0";
		jcm.userdata.playlist[7] = 5;
		jcm.userdata.alarmEnable = true;
		jcm.userdata.alarmTime = 730;
		jcm.userdata.alarmMode = 3;
		jcm.userdata.zzzTime = 45;
		jcm.userdata.zzzAudioMusic = "http://127.0.0.1/m/1.mp3";
		JRadioConfigIO.storeConfig(ctx, jcm);

		// Fresh objects drop the values held in memory, so the checks below pass only if
		// loadConfig read them back from storage.
		jcm.userdata = new UserConfig();
		jcm.globalconfig = new GlobalConfig();
		JRadioConfigIO.loadConfig(ctx, jcm);
		// The version stored as current is expected back as the last version, not the current one.
		assertEquals("1.0", jcm.globalconfig.app_version_last);
		assertEquals(5, jcm.userdata.playlist[7]);
		assertEquals(24, jcm.userdata.playlist.length);
		assertTrue(jcm.userdata.alarmEnable);
		assertEquals(730, jcm.userdata.alarmTime);
		assertEquals(3, jcm.userdata.alarmMode);
		assertEquals(45, jcm.userdata.zzzTime);
		assertEquals("http://127.0.0.1/m/1.mp3", jcm.userdata.zzzAudioMusic);
	}

	@Test
	public void playsAndDownloadsKept() {
		JRadioDB db = new JRadioDB(ctx);
		db.initialize();
		TvPlay play = new TvPlay();
		play.chnid = 3;
		play.pgmid = 101;
		play.name = "早新闻";
		play.playtime = 600;
		play.url = "http://127.0.0.1/rec/1.mp3";
		db.insertPlays(Arrays.asList(play), 20240305);
		// Plays are found by channel and the day key they were inserted under; the same channel
		// under another day key gives none.
		List<TvPlay> plays = db.queryPlays(3, 20240305);
		assertEquals(1, plays.size());
		assertEquals("早新闻", plays.get(0).name);
		assertEquals(101, plays.get(0).pgmid);
		assertTrue(db.queryPlays(3, 20240306).isEmpty());

		VodItem vod = new VodItem();
		vod.name = "早新闻";
		vod.url_media = "http://portal.example:8080/rec/1.mp3";
		vod.path_local = "/sdcard/1.mp3";
		int id = db.insertDownload(vod);
		db.updateDownStatus(id, 100);
		// The download was stored with another host in its URL, yet this loopback URL must find
		// it, so the lookup has to match without comparing the host.
		VodItem kept = db.queryDownByUrl("http://127.0.0.1/rec/1.mp3");
		assertEquals(id, kept.id);
		// Setting status 100 is expected to read back as downstat 11.
		assertEquals(11, kept.downstat);
		assertEquals("/sdcard/1.mp3", kept.path_local);
		// Setting status -1 is expected to drop the download from the download list.
		db.updateDownStatus(id, -1);
		assertTrue(db.queryDownloadList().isEmpty());
	}
}
