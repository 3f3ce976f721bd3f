/*
 * Asks a portal over HTTP whether a newer app build exists, sending the current version, and reads
 * a plain-text reply whose first three newline-separated parts are version, download URL and
 * change notes. check() records the server version in the global config and returns those parts
 * only when it differs from the current version. confirmGetAPK() takes that array, shows a confirm
 * dialog and, on OK, starts an UpdateManager download of the URL. The static apkinfo is shared by
 * both methods.
 */
package com.teltezo.jradio.service;

import android.text.Html;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.comm.net.KHttpReq;
import com.teltezo.comm.net.UpdateManager;
import com.teltezo.comm.widget.KPopupDialog;
import com.teltezo.jradio.activity.SysSettingActivity;
import com.teltezo.jradio.model.JRadioCenter;

/**
 * APP版本检测
 */
public class JRVerionChecker {
	public static final int WHAT_TAG = 1371557971;
	
	/**
	 * Every field starts as an empty string; check fills ver and the dialog's OK handler clears
	 * apk.
	 */
	public static class APKInfo {
		public String ver = "";
		public String url = "";
		public String apk = "";
	}
	
	/** 全局的APK信息，缓存供后续使用  */
	public static APKInfo apkinfo = new APKInfo();
	
	/** 执行新版本检测，返回更新说明信息，没有新版本则返回null */
	public static String[] check() {
		// 检测新版本
		int pos = -1;
		String respInfo = KHttpReq.pureGet(
				"http://j.portal.example/tvportal/app/android.php?ver="+
						JRadioCenter.instance().globalconfig.app_version_cur);
		pos = respInfo.indexOf('\n');
		// The reply must be longer than 5 characters and have a newline after its first character,
		// or no update is reported.
		if (respInfo.length()>5 && pos > 0) {
			// A limit of 3 keeps any later newlines inside the third part, so "2.1\nURL\nfix
			// a\nfix b" gives ["2.1", "URL", "fix a\nfix b"].
			String[] ss = respInfo.split("\n", 3);
			if (ss.length>2) {
				apkinfo.ver = ss[0].trim();
				JRadioCenter.instance().globalconfig.app_version_svr = apkinfo.ver;	// 记录服务端的最新版本
				// Any string difference counts as an update, not only a higher version.
				if (!JRadioCenter.instance().globalconfig.app_version_cur.equals(apkinfo.ver)) {
					return ss;
				}
			}// if ss.length
		}//if respInfo
		
		return null;
	}
	
	/** 确认启动下载APK  */
	public static void confirmGetAPK(final String[] verInfos, final KBaseActivity activity) {
		// Expects at least three entries, as returned by check.
		String ver = verInfos[0].trim();
		String url = verInfos[1].trim();
		String changes = verInfos[2].trim();
		
		KPopupDialog dlg = KPopupDialog.build(activity, WHAT_TAG, 
				new KPopupDialog.OnPopupDlgListener() {
					public void onPopupDlgOK(int tagID, Object data, Object userObj) {
						// 启动下载
						apkinfo.apk = "";
						// userObj is the download URL stored with setUserObject below.
						UpdateManager mgr = new UpdateManager(activity, userObj.toString(), SysSettingActivity.class);
						mgr.begin();
					}//
					public void onPopupDlgCancel(int tagID, Object userObj) { }
				});
		
		dlg.setTitle("下载新版本？").setUserObject(url);
		StringBuilder msg = new StringBuilder();
		msg.append("<b>").append(ver).append("</b><br>");
		// Html.fromHtml does not turn plain newlines into line breaks, so each one becomes <br>.
		msg.append(changes.replaceAll("\n", "<br>"));
		dlg.setConfirm(Html.fromHtml(msg.toString())).show();
	}
}
