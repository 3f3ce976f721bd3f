/*
 * Wraps the portal's break-news commands. Each method builds a ReqRsp with a command name and a
 * tree of QNode children, sends it through PortalClient.request to the breaknews module URL, and
 * converts the reply into a JRPortalRsp whose data is typed: a Pair holding a file path, a list of
 * MediaTopic, or a RspQueryList of BreakItem. cmd_upfile only asks the server where a file should
 * go; it sends no file bytes.
 */
package com.teltezo.jradio.model;

import android.util.Pair;

import com.teltezo.comm.portal.PortalClient;
import com.teltezo.comm.portal.ReqRsp;
import com.teltezo.comm.util.KNetUtil;
import com.teltezo.comm.util.KUtil;
import com.teltezo.jradio.entry.BreakItem;
import com.teltezo.jradio.entry.MediaTopic;
import com.teltezo.jradio.entry.RspQueryList;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户爆料
 * 
 */
public class JRPortalUserBreak {
	
	
	/**
	 * 上传文件
	 * @param mediatype 媒体类型，不大于0时不请求上传
	 * @param path
	 * @return data=[Pair<0, 文件路径>]
	 */
	public static JRPortalRsp cmd_upfile(int mediatype, String path) {
		
		JRPortalRsp rsp = null;
		
		// A mediatype of zero or less skips the request and returns success with Pair(0, "").
		if(mediatype > 0) {
			
			ReqRsp req = new ReqRsp();
			req.cmd = "upfile";
			req.data = new ReqRsp.QNode("req-data");
			ReqRsp.QNode qnode = new ReqRsp.QNode("files");
			qnode.attr.putLong("time", System.currentTimeMillis());
			
			ReqRsp.QNode req_file = new ReqRsp.QNode("file");
			req_file.attr.putInt("seq", 1);
			req_file.attr.putInt("type", mediatype);
			// The extension is the text after the last dot; with no dot, lastIndexOf gives -1 and
			// the whole path is used.
			String endwith = path.substring(path.lastIndexOf(".")+1);
			req_file.attr.putString("endwith", endwith);
			
			qnode.children.add(req_file);
			req.data.children.add(qnode);
			
			ReqRsp rsp1 = request(req);
			
			
			String folder = "";
			// The reply's first child supplies folder, and its first child's file attribute
			// replaces path. If the reply failed or is empty, folder stays "" and the local path
			// is kept.
			if(rsp1.error==0 && rsp1.data!=null && rsp1.data.children.size()>0) {
				
				ReqRsp.QNode ftp = rsp1.data.children.get(0);
				folder = ftp.getString("folder");
				if(ftp.children.size()>0) {
					
					path = ftp.children.get(0).getString("file");
				}
			}
			
			String s = path;
			// Prefixes the folder unless it is already there, then collapses double slashes:
			// folder "up/" and file "a.jpg" give "up//a.jpg", which becomes "up/a.jpg". With an
			// empty folder every path matches, so it stays unchanged.
			if(!s.startsWith(folder)) {
				
				s = folder+"/"+s;
				s = s.replaceAll("//", "/");
			}
			
			// The error comes from rsp1, but data is always set to a Pair, even on failure.
			rsp = new JRPortalRsp(rsp1);
			rsp.data = Pair.create(0, s);
		}
		else {
			
			rsp = new JRPortalRsp();
			rsp.error = 0;
			rsp.data = Pair.create(0, "");
		}
		
		return rsp;
	}
	
	/**
	 * 请求某个远端[爆料]命令
	 * @param req
	 */
	public static ReqRsp request(ReqRsp req){
		
		return PortalClient.request(
				KNetUtil.tweakURL("http://127.0.0.1/tvportal/portal.php?m=breaknews",
						JRPortalServer.HOST_PORTAL), 
				req);
	}
	
	/**
	 * 获取爆料的主题列表
	 * @return data=[List<MediaTopic>]
	 */
	public static JRPortalRsp cmd_topiclist() {
		
		ReqRsp req = new ReqRsp();
		req.cmd = "get_topiclist";
		// Uses the same URL as request(), but sends no req-data node.
		ReqRsp rsp = PortalClient.request(
				KNetUtil.tweakURL("http://127.0.0.1/tvportal/portal.php?m=breaknews",
						JRPortalServer.HOST_PORTAL), 
				req);
		JRPortalRsp prsp = new JRPortalRsp(rsp);
		List<MediaTopic> topics = new ArrayList<MediaTopic>();
		
		if(rsp.error==0 && rsp.data!=null && rsp.data.children.size()>0) {
			
			for(ReqRsp.QNode node : rsp.data.children) {
				
				topics.add(MediaTopic.parse(node));
			}
		}
		prsp.data = topics;
		return prsp;
	}
	
	/**
	 * 爆料查询
	 * @param topicID	小于0-不区分主题
	 * @param onlyMe
	 * @param orderby
	 * @param page_index
	 * @return data=[RspQueryList<BreakItem>]
	 */
	public static JRPortalRsp cmd_query(int topicID, boolean onlyMe, String orderby, int page_index) {
		
		ReqRsp req = new ReqRsp();
		req.cmd = "query";
		req.data = new ReqRsp.QNode("req-data");
		ReqRsp.QNode qnode = new ReqRsp.QNode("query");
		qnode.attr.putInt("only_me", onlyMe?1:0);
		// With onlyMe or a negative topicID, topic is sent as an empty string, so results are not
		// limited to one topic.
		if(onlyMe || topicID<0) {
			
			qnode.attr.putString("topic", "");
		}
		else {
			
			qnode.attr.putInt("topic", topicID);
		}
		// An empty or null orderby defaults to "time".
		if(KUtil.isEmptyString(orderby)) {
			
			qnode.attr.putString("orderby", "time");
		}
		else {
			
			qnode.attr.putString("orderby", orderby);
		}
		qnode.attr.putInt("page_index", page_index);
		req.data.children.add(qnode);
		
		ReqRsp rsp = request(req);
		JRPortalRsp prsp = new JRPortalRsp(rsp);
		
		RspQueryList<BreakItem> rspList = new RspQueryList<BreakItem>();
		if(rsp.error==0 && rsp.data!=null && rsp.data.children.size()>0) {
			
			qnode = rsp.data.children.get(0);
			rspList.page_cnt = qnode.getInt("page_count");
			rspList.page_index = qnode.getInt("page_index");
			
			// Only children tagged breaknews are parsed and others are skipped; page_count fills
			// page_cnt.
			for(ReqRsp.QNode node : qnode.children) {
				
				if("breaknews".equals(node.tag)) {
					
					rspList.dataList.add(BreakItem.parse(node));
				}
			}
		}
		prsp.data = rspList;
		return prsp;
	}
	
	/**
	 *  对某条爆料进行点赞
	 * @param id 爆料id
	 * @param addOrSub true-点赞 false-取消
	 * @return data=[int]-增加的积分
	 */
	public static JRPortalRsp cmd_recommend(int id, boolean addOrSub) {
		
		ReqRsp req = new ReqRsp();
		req.cmd = "recommend";
		req.data = new ReqRsp.QNode("req-data");
		
		ReqRsp.QNode qnode = new ReqRsp.QNode("recommend");
		qnode.attr.putInt("id", id);
		// true sends "add" and false sends "subtract".
		qnode.attr.putString("op", addOrSub?"add":"subtract");
		
		req.data.children.add(qnode);
		return new JRPortalRsp(request(req));
	}
}
