/*
 * Wraps the radio portal's user commands. Each cmd_ method fills one or more JRPortalReq nodes (a
 * tag, an attr Bundle, an optional text value and optional children) and passes them to execCmd.
 * execCmd checks the connection through JRPortalServer.checkNetConn, turns the nodes into a
 * request/req-data XML document with buildXmlString and appendReqData, posts it to the portal, and
 * hands the HTTP result to JRPortalUserRspParser. Chat messages are not sent on their own:
 * cmd_chat queues them in JRadioCenter's chat list, and cmd_heartbeat drains that list into its
 * request together with location and playback state. Setting an avatar chains three steps:
 * upload_req, a raw file upload, then set_useravatar.
 */
package com.teltezo.jradio.model;

import android.os.Bundle;
import android.util.Pair;
import android.util.Xml;

import com.teltezo.comm.ULogger;
import com.teltezo.comm.net.KHttpReq;
import com.teltezo.comm.util.KConst;
import com.teltezo.comm.util.KFileUtil;
import com.teltezo.comm.util.KMediaUtil;
import com.teltezo.comm.util.KNetUtil;
import com.teltezo.comm.util.KUtil;
import com.teltezo.jradio.entry.JRLocation;
import com.teltezo.jradio.entry.RspUserProfile;
import com.teltezo.jradio.entry.UserMsg;
import com.teltezo.jradio.player.APlayerInfo;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * 收音机门户用户命令的封装
 */
public class JRPortalUser {
	
	/**
	 * 缓存聊天消息，随心跳发送
	 * @param to_uid
	 * @param text
	 */
	public static void cmd_chat(int to_uid, String text) {
		
		// Nothing is sent here; the message waits in JRadioCenter's shared list until the next
		// cmd_heartbeat drains it.
		JRadioCenter.instance().getChatMsgList().add(new UserMsg(to_uid, text));
		// Caps the queue at ten by dropping the oldest entry, so an eleventh message evicts index
		// 0 and only the latest ten reach the heartbeat.
		if( JRadioCenter.instance().getChatMsgList().size()>10) {
			
			JRadioCenter.instance().getChatMsgList().remove(0);
		}
	}

	/**
	 * 退出登录状态
	 */
	public static void cmd_logout() {
		
		// The logout request carries a single req-data node with no attributes.
		JRPortalReq req = new JRPortalReq("req-data");
		execCmd("logout", req);
	}
	
	/**
	 * 获取积分规则的说明文字
	 * @return
	 */
	public static String get_scorerule() {
		
		return JRPortalServer.getText("http://127.0.0.1/tvportal/p/scorerule.txt");
	}
	
	/**
	 * 用户注册
	 * @param account
	 * @param password
	 * @param nickname
	 * @return
	 */
	public static JRPortalRsp cmd_regist(String account, String password, String nickname) {
		
		JRPortalReq req = new JRPortalReq("user");
		req.attr.putString("account", account);
		// The password is sent as its KUtil.md5 digest rather than as plain text; cmd_login and
		// cmd_set_password digest their passwords the same way.
		req.attr.putString("password", KUtil.md5(password));
		req.attr.putString("nickname", nickname);
		
		req.attr.putString("devid", KConst.DEVID);
		// The push token is always sent as an empty string.
		req.attr.putString("devtoken", "");//推送令牌
		req.attr.putString("client", "android");
		
		return execCmd("regist" ,req);
	}
	
	/**
	 * 用户登录
	 * @param type 0.内部 1.QQ 2.sina 3.weixin
	 * @param account
	 * @param nickname
	 * @param avatar
	 * @param gender 1.男 2.女
	 * @return
	 */
	public static JRPortalRsp cmd_login(int type, String account, String password, String nickname, String avatar, int gender) {
		
		JRPortalReq req = new JRPortalReq("user");
		req.attr.putInt("type", type);
	    
		req.attr.putString("account", account);
		req.attr.putString("password", KUtil.md5(password));
		req.attr.putString("nickname", nickname);
		req.attr.putString("avatar", avatar);
		req.attr.putInt("gender", gender);
		
		req.attr.putString("devid", KConst.DEVID);
		req.attr.putString("devtoken", "");//推送令牌
		req.attr.putString("client", "android");
		
		JRPortalRsp rsp = execCmd("login", req);
		// Only on success with data present is the result cast to RspUserProfile and given the
		// login type in src_type; the cast assumes the parser returns a RspUserProfile for this
		// command.
		if(rsp.error==0 && rsp.data!=null){
			
			RspUserProfile user = (RspUserProfile)rsp.getData();
			user.src_type = type;
		}
		return rsp;
	}
	
	/**
	 * 获取用户信息
	 * @param uid
	 * @return data=[RspUserProfile]
	 */
	public static JRPortalRsp cmd_get_userinfo(int uid) {
		
		JRPortalReq req = new JRPortalReq("user");
		req.attr.putInt("uid", uid);
		return execCmd("get_userinfo", req);
	}
	
	/**
	 * 设置用户信息
	 * @param userinfos
	 */
	public static JRPortalRsp cmd_set_userinfo(Bundle userinfos) {
		
		JRPortalReq req = new JRPortalReq("user");
		// Every key of the caller's Bundle becomes an attribute of the user node, because
		// appendReqData writes each value through toString.
		req.attr.putAll(userinfos);
		return execCmd("set_userinfo", req);
	}
	
	/**
	 * 设置用户头像
	 * @param path
	 * @return
	 */
	public static JRPortalRsp cmd_set_useravatar(String path) {
		
		JRPortalRsp rsp = null;
		
		//第一步：请求文件上传
		
		rsp = cmd_upload_req(new File(path).getName());
		if(rsp.error==0){
			
			//第二步：上传文件
			
			Pair<Integer, String> fp = (Pair<Integer, String>)rsp.getData();
			
	    	String url = "http://127.0.0.1/tvportal/portal.php?m=jradio&f=upload";
	    	url = KNetUtil.tweakURL(url, JRPortalServer.HOST_PORTAL);
			
	    	
	    	File file = new File(path);
	    	
	    	//修正图像旋转角度
	    	int angle = KMediaUtil.getPhotoAngle(path);
	    	// For a rotated photo, the image is copied to a cache file with copyImageFile; if the
	    	// copy fails, the original path is kept.
	    	if(angle!=0) {
	    		
	    		String path_angle_corret = KConst.CACHE_DIR + "jr_avatar_up.jpg";
	    		if(KMediaUtil.copyImageFile(path, path_angle_corret)) {
	    			
	    			path = path_angle_corret;
	    			file = new File(path);
	    		}
	    	}
	    	
	    	
	    	//压缩尺寸
	    	long size_file = file.length();
	    	// Files over 204800 bytes are compressed toward that size into a cache file. For
	    	// example, a 500 KB photo becomes jr_avatar.jpg, and size_file is re-read so the
	    	// header matches the bytes actually sent.
	    	if(size_file>200*1024) {
	    		
	    		String path_compress = KConst.CACHE_DIR + "jr_avatar.jpg";
	    		if( KMediaUtil.compressImage(path, path_compress, 200*1024)) {
	    			
	    			path = path_compress;
	    			file = new File(path);
	    			size_file = (int)file.length();
	    		}
	    	}

			// The whole file goes up in one block: size_block equals size_file and step_total and
			// step_seq are both 1. The header fields are separated by semicolons, include the MD5
			// of the data, and end with CRLF.
			byte [] data = KFileUtil.readFile(path);
			StringBuilder headline = new StringBuilder();;
			headline.append("id="+fp.first);
			headline.append(";file="+fp.second);
			headline.append(";size_file="+size_file);
			headline.append(";size_block="+size_file);
			headline.append(";step_total="+1);headline.append(";step_seq="+1);
			headline.append(";md5="+KUtil.md5(data));headline.append("\r\n");
			
			String result = JRPortalServer.upload(url, headline.toString(), data, data.length);
			// Success is recognised only by a case-insensitive "error=0" prefix on the trimmed
			// reply; an empty reply counts as failure.
			if(result.length()>0 && result.toLowerCase(KConst.LOCALE).trim().startsWith("error=0")){
				
				//第三步：提交更新
				
				JRPortalReq req = new JRPortalReq("user");
				// The profile is given the server-assigned name from step one, not the local path.
				req.attr.putString("avatar", fp.second);
				rsp = execCmd("set_useravatar", req);
			}
			else{
				
				// On upload failure, the step-one response object is reused with error -1 and a
				// failure message.
				rsp.error = -1;
				rsp.errmsg = "上传头像失败";
			}
		}
		
		return rsp;
				
	}
	
	/**
	 * 文件上传请求
	 * @param filename
	 * @return data=[Pair<> (<ID, newfileName>)]
	 */
	public static JRPortalRsp cmd_upload_req(String filename) {
		
		// The returned data is expected to be the Pair of id and new file name that
		// cmd_set_useravatar casts.
		JRPortalReq req = new JRPortalReq("file");
		req.attr.putString("name", filename);
		
		JRPortalRsp rsp = execCmd("upload_req", req);
		return rsp;
	}
	
	/**
	 * 修改用户密码
	 * @param oldpassw
	 * @param newpassw
	 * @return
	 */
	public static JRPortalRsp cmd_set_password(String oldpassw, String newpassw) {
		
		JRPortalReq req = new JRPortalReq("user");
		req.attr.putString("password_old", KUtil.md5(oldpassw));
		req.attr.putString("password_new", KUtil.md5(newpassw));
		return execCmd("set_password", req);
	}
	
	/**
	 * 用户密码找回
	 * @param account
	 * @param email
	 * @return
	 */
	public static JRPortalRsp cmd_reset_password(String account, String email) {
		
		JRPortalReq req = new JRPortalReq("user");
		req.attr.putString("account", account);
		req.attr.putString("email", email);
		return execCmd("reset_password", req);
	}
	
	/**
	 * 签到
	 * @param gps
	 * @param name
	 * @param addr
	 * @return data=XX积分
	 */
	public static JRPortalRsp cmd_checkin(String gps, String name, String addr) {
		
		JRPortalReq req = new JRPortalReq("location");
		req.attr.putString("gps", gps);
		req.attr.putString("name", name);
		req.attr.putString("addr", addr);
		// The same address text is sent both as addr and as street.
		req.attr.putString("street", addr);
		return execCmd("checkin", req);
	}
	
	/**
	 * 获取好友列表
	 * @param page_index
	 * @param page_cnt
	 * @return data=[RspList<FriendItem>]
	 */
	public static JRPortalRsp cmd_get_friendlist(int page_index, int page_cnt) {
		
		JRPortalReq req = new JRPortalReq("query");
		req.attr.putInt("page_index", page_index);
		req.attr.putInt("page_cnt", page_cnt);
		return execCmd("get_friendlist", req);
	}
	
	/**
	 * 添加、删除好友
	 * @param to_uid
	 * @param op
	 * @return
	 */
	public static JRPortalRsp cmd_friend(int to_uid, String op) {
		
		JRPortalReq req = new JRPortalReq("friend");
		req.attr.putInt("to_uid", to_uid);
		req.attr.putString("op", op);
		return execCmd("friend",req);
	}
	
	/**
	 * 获取等级排行列表
	 * @param page_index
	 * @param page_cnt
	 * @return data=[RspList<RankItem>]
	 */
	public static JRPortalRsp cmd_get_ranklist(int page_index, int page_cnt) {
		
		JRPortalReq req = new JRPortalReq("query");
		req.attr.putInt("page_index", page_index);
		req.attr.putInt("page_cnt", page_cnt);
		return execCmd("get_ranklist", req);
	}
	
	/**
	 * 获取当前节目收听用户
	 * @param pgmid
	 * @param page_index
	 * @param page_cnt
	 * @return data=[RspList<LisentItem>]
	 */
	public static JRPortalRsp cmd_get_listenerlist(int pgmid, int page_index, int page_cnt) {
		
		JRPortalReq req = new JRPortalReq("playing");
		req.attr.putInt("page_index", page_index);
		req.attr.putInt("page_cnt", page_cnt);
		req.attr.putInt("pgmid", pgmid);
		return execCmd("get_listenerlist", req);
	}
	
	/**
	 * 推荐、取消推荐节目
	 * @param pgmid
	 * @param op
	 * @return
	 */
	public static JRPortalRsp cmd_recommend(int pgmid, String op) {
		
		JRPortalReq req = new JRPortalReq("query");
		// The op argument is sent in an attribute named "do".
		req.attr.putString("do", op);
		req.attr.putInt("pgmid", pgmid);
		return execCmd("recommend", req);
	}
	
	/**
	 * 搜索节目
	 * @param keyword
	 * @param page_index
	 * @param page_cnt
	 * @return data=[List<SearchItem>]
	 */
	@Deprecated
	public static JRPortalRsp cmd_search_pgm(String keyword, String category, int page_index, int page_cnt) {
		
		JRPortalReq req = new JRPortalReq("search");
		req.attr.putInt("page_index", page_index);
		req.attr.putInt("page_cnt", page_cnt);
		req.attr.putString("category", category);
		req.attr.putString("keyword", keyword);
		
		return execCmd("search_pgm", req);
	}
	
	/**
	 * 搜索下一级节目
	 * @param pgmid
	 * @param page_index
	 * @param page_cnt
	 * @return data=[PgmClass] [PgmUnit]
	 */
	public static JRPortalRsp cmd_search_play(int pgmid, int page_index, int page_cnt) {
		
		JRPortalReq req = new JRPortalReq("search");
		req.attr.putInt("page_index", page_index);
		req.attr.putInt("page_cnt", page_cnt);
		req.attr.putInt("pgmid", pgmid);
		
		return execCmd("search_play", req);
	}
	
	/**
	 * 发送位置经纬度、当前播放节目信息、点播信息
	 * @return [List<UserMsg>]-聊天信息列表
	 */
	public static List<UserMsg> cmd_heartbeat() {
		
		JRLocation la = JRadioCenter.instance().getLocation();
		JRPortalReq req_loc = new JRPortalReq("location");
		// The gps value puts longitude first, joined by a semicolon.
		req_loc.attr.putString("gps", la.longitude+";"+la.latitude);
		req_loc.attr.putString("street", la.addr);
		
		JRPortalReq req_play = new JRPortalReq("playing");
		APlayerInfo mpinfo = JRadioCenter.instance().getPlayerInfo();
		// Playback fields are filled only when the player status is 1 or 2; otherwise the playing
		// node carries only vodid.
		if(mpinfo.status==1 || mpinfo.status==2) {
			
			req_play.attr.putInt("chnid", mpinfo.chn_id);
			req_play.attr.putInt("pgmid", mpinfo.pgm_id);
			// If the player's ymd is not positive, today's date from getAPlayTime is used instead.
			int date = mpinfo.ymd>0 ? mpinfo.ymd : JRadioCenter.instance().getAPlayTime().todayYMD;
			req_play.attr.putString("play_date", Integer.toString(date));
			
			// hm is read as hours*100+minutes with the hour wrapped mod 24, and seconds are always
			// 00; for example, hm=2535 gives "01:35:00".
			req_play.attr.putString("play_time",  String.format(KConst.LOCALE, "%02d:%02d:00", 
					(mpinfo.hm/100)%24, mpinfo.hm%100));//hh:mm:[ss]
			// live is 1 only when the player source equals 17.
			req_play.attr.putInt("live", mpinfo.src == 17?1:0);
		}
		
		if(JRadioCenter.instance().getVodItem()!=null) {
			
			req_play.attr.putString("vodid", Integer.toString(JRadioCenter.instance().getVodItem().id));
		}
		else {
			
			// vodid is always present, and it is empty when there is no VOD item.
			req_play.attr.putString("vodid", "");
		}
		
		JRPortalReq req_chats = new JRPortalReq("chat-msgs");
		if(!JRadioCenter.instance().getChatMsgList().isEmpty()) {
			
			// The queue is copied and cleared before the request is made, so these messages are
			// not kept for a retry if the heartbeat fails.
			List<UserMsg> chats = new ArrayList<UserMsg>(JRadioCenter.instance().getChatMsgList());
			JRadioCenter.instance().getChatMsgList().clear();
			req_chats.children = new JRPortalReq[chats.size()];
			for(int i=0; i<req_chats.children.length; i++) {
				
				req_chats.children[i] = new JRPortalReq("msg");
				req_chats.children[i].attr.putInt("to_uid", chats.get(i).uid);
				req_chats.children[i].attr.putString("text", chats.get(i).text);
			}
		}
		
		// Three sibling nodes go under req-data in this order: location, playing, chat-msgs.
		// chat-msgs has no children when the queue was empty.
		JRPortalRsp rsp = execCmd("heartbeat", new JRPortalReq [] {req_loc, req_play, req_chats});
		if(rsp.error != 0){
			
			ULogger.i("HeartBeat failed: " + rsp.errmsg);
			// On failure the data is replaced with an empty list, so the cast below yields an
			// empty list instead of whatever the failed response held.
			rsp.data = new ArrayList<UserMsg>();
		}
		
		return (List<UserMsg>)rsp.getData();
	}
	
	
	/**
	 * 执行命令
	 * @param cmd
	 * @param data 可以为空，表示值类型的返回
	 * @return
	 */
	private static JRPortalRsp execCmd(String cmd, JRPortalReq data) {
		
		// A null node becomes an empty array, so buildXmlString writes an empty req-data element.
		return execCmd(cmd, data!=null ? 
				new JRPortalReq[]{data} :  new JRPortalReq []{});
	}
	
	/**
	 * 以递归的方式添加请求结点
	 * @param xs
	 * @param data
	 * @throws Exception
	 */
	public static void appendReqData(XmlSerializer xs, JRPortalReq data) 
			throws Exception {
		
		// Writes the tag, then each attribute via toString, then the text only if it is non-empty,
		// then the children depth-first, so the XML mirrors the JRPortalReq tree.
		xs.startTag(null, data.tag);
		for(String k : data.attr.keySet()){
			
			xs.attribute(null, k, data.attr.get(k).toString());
		}
		if(!KUtil.isEmptyString(data.value)){
			
			xs.text(data.value);
		}
		if(data.children!=null && data.children.length>0) {
			
			for(int i=0; i<data.children.length; i++) {
				
				appendReqData(xs, data.children[i]);
			}
		}
		xs.endTag(null, data.tag);
	}
	
	/**
	 * 组装要提交到远端的xml协议串
	 * @param cmd
	 * @param data
	 * @return
	 */
	public static String buildXmlString(String cmd, JRPortalReq [] data) {
		StringWriter xmlwriter = new StringWriter();
		
		try {
		
			XmlSerializer xs = Xml.newSerializer();
			xs.setOutput(xmlwriter);
			// Declares utf-8 encoding and standalone=true.
			xs.startDocument("utf-8", true);
			
			try{
				
				// Indentation is optional; if the serializer rejects the feature, the exception is
				// logged and output continues without indentation.
				xs.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",true);
			}
			catch(Exception exx) {
				
				ULogger.d(exx);
			}
			
			// The envelope is a request element with cmd, an empty sub_cmd and client=android,
			// wrapping req-data.
			xs.startTag(null, "request");
			xs.attribute(null,"cmd", cmd);
			xs.attribute(null,"sub_cmd", "");
			xs.attribute(null, "client", "android");
			
			xs.startTag(null, "req-data");
			for(int i=0; i<data.length; i++) {
				
				appendReqData(xs, data[i]);
			}
			xs.endTag(null, "req-data");
			
			xs.endTag(null, "request");
			
			xs.endDocument();
			
			xmlwriter.close();
			
		} catch (Exception ex) {
		
			// On any serialization error the exception is logged and whatever was written so far
			// is returned, which may be partial or empty.
			ULogger.e(ex);
		}
		
		return xmlwriter.toString();
	}
	
	/**
	 * 执行门户命令
	 * @param cmd
	 * @param data 可以为空，表示值类型的返回
	 * @return
	 */
	private static JRPortalRsp execCmd(String cmd, JRPortalReq [] data) {
		
		// A non-null result from checkNetConn is returned as it is, and no request is built or
		// sent.
		JRPortalRsp rsp = JRPortalServer.checkNetConn(cmd);
		if(rsp == null) {
			
			String reqxmlstr = buildXmlString(cmd, data);
			
			//请求内容可能含密码摘要，只记录命令名
			ULogger.i("portal request: " + cmd);
			
			KHttpReq.HttpRspEx hr = new KHttpReq().postBinEx(
					KNetUtil.tweakURL("http://127.0.0.1/tvportal/portal.php?m=jradio", JRPortalServer.HOST_PORTAL), 
					reqxmlstr);
			
			// The body is logged only for HTTP 200, but the parser receives the result for every
			// status code.
			if(hr.code==200){
				
				try{ULogger.i(new String(hr.bin, "utf-8"));}catch(Exception ignored){}
			}
			
			rsp =  JRPortalUserRspParser.parse(hr);
		}
		
		return rsp;
	}
}
