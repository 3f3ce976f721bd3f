/*
 * Static helpers that perform HTTP exchanges with the portal server and first check connectivity
 * through KNetUtil. ping() works out the portal host and stores it in HOST_PORTAL. getText() and
 * get() rewrite each URL with that host, while upload() and download() send URLs unchanged. When
 * there is no connection, callers get an empty result, null or false instead of a network call.
 */
package com.teltezo.jradio.model;

import android.content.Context;

import com.teltezo.comm.ULogger;
import com.teltezo.comm.net.KHttpReq;
import com.teltezo.comm.util.KFileUtil;
import com.teltezo.comm.util.KNetUtil;
import com.teltezo.comm.util.KStorage;

import java.io.File;

public class JRPortalServer extends Thread {
	
	/**
	 * Mutable; ping() overwrites it, and getText()/get() read it on every call.
	 */
	public  static String	HOST_PORTAL		= "portal.example";
	
	public static final String J_AUDIOTJ_COM = "portal.example";
	
	public static final String URL_PORTAL_P			= "http://127.0.0.1/tvportal/p/";

	// 常用URL
	public static final String URL_USER_UPLOAD		= "http://127.0.0.1/tvportal/portal.php?m=jradio&f=upload";
	public static final String URL_USER_AVATAR		= "http://127.0.0.1/tvstm/img/user/avatar/";
	public static final String URL_DJ_AVATAR		= "http://127.0.0.1/tvstm/img/dj/avatar/";
	public static final String URL_DJ_PHOTO			= "http://127.0.0.1/tvstm/img/dj/photo/";
	public static final String URL_BREAKNEWS_UP		= "http://127.0.0.1/tvportal/portal.php?m=breaknews&f=upload";
	public static final String URL_USER				= "http://127.0.0.1/tvportal/portal.php?m=jradio";
	public static final String URL_DJ				= "http://127.0.0.1/tvportal/p/dj.xml";
	public static final String URL_BREAKNEWS			= "http://127.0.0.1/tvportal/portal.php?m=breaknews";
	public static final String URL_PGMLIST			= "http://127.0.0.1/tvportal/p/pgmlist.xml";
	public static final String URL_ELIFE			= "http://127.0.0.1/tvportal/p/elife_android.xml";
	public static final String URL_ADS				= "http://127.0.0.1/tvportal/p/ad.xml";
	public static final String URL_VOD				= "http://127.0.0.1/tvportal/portal.php?m=vod";
	public static final String URL_MUSIC			= "http://127.0.0.1/tvportal/p/xmusic.xml";
	public static final String URL_SCORE_RULE		= "http://127.0.0.1/tvportal/p/scorerule.txt";
	public static final String URL_PLAY_CALENDAR		= "http://127.0.0.1/tvportal/p/calendar.xml";
	
	// 每页数量
	public static final int COUNT_OF_PAGE			= 12;


	/**
	 * Starts from the default host, or from the host in svrip.txt on the SD card if that file
	 * exists. It then asks that host's svrip.php for the portal host. A non-empty trimmed reply
	 * replaces HOST_PORTAL, and any failure restores the default.
	 */
	@SuppressWarnings("resource")
	public static void ping(Context context) {

		try {
			String svrip = J_AUDIOTJ_COM;
			
			try {
				// A missing or unreadable file is ignored, so the default host is kept.
				byte[] bytes = KFileUtil.readFile(KStorage.getSdCardPath() + "/svrip.txt");
				if( bytes.length > 0 )
					svrip = (new String(bytes, "ISO-8859-1")).trim();
			} catch(Exception ex) {}
			
			String url_svrip = String.format("http://%s/tvportal/svrip.php", svrip);
			String portal_host = (new KHttpReq()).get(url_svrip).trim();
			
			if(portal_host.length() > 0)
				HOST_PORTAL = portal_host;
		}
		catch(Exception ex) {
			HOST_PORTAL	= J_AUDIOTJ_COM;
		}

		ULogger.i("==============================================");
		ULogger.i("=    Portal-Server HOST="+ HOST_PORTAL);
		ULogger.i("==============================================");
	}

	/**
	 * There is no way to construct an instance, so the class is used only through its static
	 * methods even though it extends Thread.
	 */
	private JRPortalServer() {}

	public static String getText(String url) {
		
		ULogger.i(url);
		// Returns an empty string, not null, when offline.
		return KNetUtil.isConnected() ? (new KHttpReq()).get(KNetUtil.tweakURL(url, JRPortalServer.HOST_PORTAL)) : "";
	}

	public static byte[] get(String url) {
		
		ULogger.i(url);
		return KNetUtil.isConnected() ? (new KHttpReq()).getBin(KNetUtil.tweakURL(url, JRPortalServer.HOST_PORTAL)) : new byte [0];
	}

	public static String upload(String url, String headline, byte[] file, int crc32) {
		ULogger.i(url);
		// The headline is encoded with the platform default charset, and the URL is not rewritten
		// to HOST_PORTAL.
		return KNetUtil.isConnected() ? (new KHttpReq()).upload(url, headline.getBytes(), file, crc32) : "";
	}
	
	public static KHttpReq.HttpRsp download(String url) {
		ULogger.i(url);
		return KNetUtil.isConnected() ? (new KHttpReq()).download(url) : null;
	}
	
	public static boolean download(String url, String local) {
		ULogger.i(url);
		
		if(KNetUtil.isConnected()){
			(new KHttpReq()).download(url, local);
			// The download result is judged only by whether the file exists, so a file already at
			// the local path also yields true.
			return (new File(local)).exists();
		}
		
		return false;
	}

	// 检查网络状态
	public static JRPortalRsp checkNetConn(String cmd) {

		// 检查网络状态
		if ( !KNetUtil.isConnected() ) {
			JRPortalRsp rsp = new JRPortalRsp();
			rsp.cmd		= cmd;
			rsp.error 	= -1;
			rsp.errmsg	= "访问失败：请打开WIFI或3G网络访问！";
			
			return rsp;
		}

		return null;
	}
}
