/*
 * Fetches TV portal data and turns it into entry objects: daily play schedules, the calendar of
 * days that have schedules, presenters, programmes, video and music lists, e-life items and ads.
 * Most methods download an XML document through JRPortalServer.get and walk it with a pull parser.
 * A start tag builds a fresh item from its attributes, the matching end tag appends it, and the
 * closing root tag ends the loop. getVodTopics and queryVodList instead send a command through
 * PortalClient and map the returned node tree into a JRPortalRsp. The XML methods catch any
 * Exception and return what was collected so far, so a failure yields an empty or partial list
 * rather than an error.
 */
package com.teltezo.jradio.model;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.Xml;

import com.teltezo.comm.ULogger;
import com.teltezo.comm.portal.PortalClient;
import com.teltezo.comm.portal.ReqRsp;
import com.teltezo.comm.util.KConst;
import com.teltezo.comm.util.KNetUtil;
import com.teltezo.comm.util.KUtil;
import com.teltezo.jradio.entry.ADItem;
import com.teltezo.jradio.entry.ELifeItem;
import com.teltezo.jradio.entry.MediaTopic;
import com.teltezo.jradio.entry.RspQueryList;
import com.teltezo.jradio.entry.TvChannel;
import com.teltezo.jradio.entry.TvDj;
import com.teltezo.jradio.entry.TvPlay;
import com.teltezo.jradio.entry.TvProgram;
import com.teltezo.jradio.entry.VodItem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class JRPortalTv {

	/**
	 * Builds the plays for one day from that day's schedule file, whose path is built from the
	 * year, the zero-padded month and a yyyymmdd file name. When chnList is non-null, each channel
	 * element updates or adds an entry in that map in place, so the caller's channel objects pick
	 * up hotline, SMS, weibo and live stream changes. With a null map, throwaway channel objects
	 * are used only to tag plays with their channel id.
	 */
	public static List<TvPlay> getPlayList(SparseArray<TvChannel> chnList,
			int year, int month, int day) {
		List<TvPlay> playList = new ArrayList<TvPlay>();
		try {
			byte[] rspData;
			rspData = JRPortalServer.get(String.format(KConst.LOCALE,
					"http://127.0.0.1/tvportal/p/%04d/%02d/%04d%02d%02d.xml",
					year, month, year, month, day));

			InputStream ins = new ByteArrayInputStream(rspData);
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(ins, "UTF-8");
			TvChannel chn = null;
			TvPlay play = null;
			// Packs the date into one yyyymmdd integer: the month and the day each take two
			// decimal digits, so this value is only meaningful for months and days below 100.
			int ymd = year * 10000 + month * 100 + day;
			// nextTag skips whitespace-only text but raises an exception on any other event,
			// including the end of the document, so the labelled break on the closing root tag is
			// what normally ends the loop without an exception.
			loop: for (int evtType = xpp.nextTag(); evtType != XmlPullParser.END_DOCUMENT; evtType = xpp
					.nextTag()) {
				switch (evtType) {
				case XmlPullParser.START_TAG:
					if ("pgm".equals(xpp.getName())) {
						if (chn != null) { // pgm标签须在channel内才可添加play
							play = new TvPlay();
							// The play inherits the id of the enclosing channel element, so a
							// play's channel is determined by nesting, not by any attribute on the
							// pgm tag.
							play.chnid = chn.chnid;
							play.pgmid = KUtil.parseInt(xpp.getAttributeValue(
									null, "pgmid"));
							play.name = xpp.getAttributeValue(null, "name");
							play.ymd = ymd;
							// Unlike the other integer fields, downable is parsed with an explicit
							// second argument of 1 rather than the one-argument parseInt.
							play.downable = KUtil.parseInt(
									xpp.getAttributeValue(null, "downable"), 1);
							play.setPlaytime(KUtil.parsePlayTime(xpp
									.getAttributeValue(null, "time")));
							play.setDjIDs(KUtil.tweakString(xpp
									.getAttributeValue(null, "presenters")));
							play.url = xpp.getAttributeValue(null, "url");
						}
					} else if ("channel".equals(xpp.getName())) {
						int chnid = KUtil.parseInt(xpp.getAttributeValue(null,
								"id"));
						if (chnList != null) {
							// An existing channel object is reused rather than replaced, so
							// references the caller already holds stay valid. Only ids not yet in
							// the map get a new object, which is registered immediately.
							chn = chnList.get(chnid);
							if (chn == null) {
								chn = new TvChannel();
								chn.chnid = chnid;
								chnList.put(chnid, chn);
							}
							chn.live_changed = false;
						} else {
							chn = new TvChannel();
							chn.chnid = chnid;
						}
						// A name already present is kept. Otherwise the attribute is used,
						// prefixed with "天津" unless it already starts with it.
						if (KUtil.isEmptyString(chn.name)) {
							chn.name = xpp.getAttributeValue(null, "name");
							if (!chn.name.startsWith("天津"))
								chn.name = "天津" + chn.name;
						}
						// The hotline attribute is a comma-separated list, stored as an array of
						// its parts.
						chn.hotline = xpp.getAttributeValue(null, "hotline")
								.split(",");
						chn.sms = xpp.getAttributeValue(null, "sms");
						Pair<String, String> weibo = KUtil.parseWeibo(
								xpp.getAttributeValue(null, "weibo"), true);
						chn.sns_weibo_name = weibo.first;
						chn.sns_weibo_url = weibo.second;
						weibo = KUtil.parseWeibo(
								xpp.getAttributeValue(null, "t_qq"), false);
						chn.sns_tqq_name = weibo.first;
						chn.sns_tqq_url = weibo.second;

						String live_hls = xpp.getAttributeValue(null,
								"live_hls");
						// live_changed is true only when the new live_hls URL differs from the
						// stored one per KUtil.urlEquals. The stored URL is overwritten only in
						// that case, so callers can read the flag after this method returns to see
						// which channels got a new stream.
						chn.live_changed = !KUtil.urlEquals(live_hls,
								chn.live_hls);
						if (chn.live_changed)
							chn.live_hls = live_hls;

					} else if ("channel-list".equals(xpp.getName())) {
						;
					} else if ("portal".equals(xpp.getName())) {
						;
					}
					break;
				case XmlPullParser.END_TAG:
					if ("pgm".equals(xpp.getName())) {
						// The null check skips a closing pgm tag whose opening tag was outside any
						// channel, since no play was created for it.
						if (play != null)
							playList.add(play);
						play = null;
					} else if ("channel".equals(xpp.getName())) {
						// Clearing the current channel means any pgm that appears after this point
						// but outside a channel element is ignored.
						chn = null;
					} else if ("channel-list".equals(xpp.getName())) {
						break loop;
					}
					break;
				}
			}

			ins.close();
		} catch (Exception ex) {
			// This method prints the stack trace, whereas the other XML methods log through
			// ULogger.e.
			ex.printStackTrace();
		}
		return playList;
	}

	/**
	 * Returns the set of days for which schedules exist, keyed by yyyymmdd integers in the same
	 * form as TvPlay.ymd, so a day's key can be checked before calling getPlayList.
	 */
	public static SparseBooleanArray getCalendar() {
		SparseBooleanArray days = new SparseBooleanArray();
		try {
			byte[] rspData;
			rspData = JRPortalServer
					.get("http://127.0.0.1/tvportal/p/calendar.xml");

			InputStream ins = new ByteArrayInputStream(rspData);
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(ins, "UTF-8");
			loop: for (int evtType = xpp.nextTag(); evtType != XmlPullParser.END_DOCUMENT; evtType = xpp
					.nextTag()) {
				switch (evtType) {
				case XmlPullParser.START_TAG:
					if ("record".equals(xpp.getName())) {
						// Stripping the dashes turns a date attribute in year-month-day form, with
						// zero-padded parts, into the yyyymmdd integer used as the key.
						days.put(
								KUtil.parseInt(xpp.getAttributeValue(null,
										"date").replaceAll("-", "")), true);
					} else if ("calendar".equals(xpp.getName())) {
						;
					} else if ("tianjing_radio".equals(xpp.getName())) {
						;
					}
					break;
				case XmlPullParser.END_TAG:
					if ("record".equals(xpp.getName())) {

					} else if ("calendar".equals(xpp.getName())) {
						break loop;
					}
					break;
				}
			}

			ins.close();
		} catch (Exception ex) {
			ULogger.e(ex);
		}
		return days;
	}

	/**
	 * Reads the presenter list. Each dj element becomes one TvDj, added when its closing tag is
	 * seen.
	 */
	public static List<TvDj> getDJ() {
		List<TvDj> djList = new ArrayList<TvDj>();
		try {
			byte[] rspData;
			rspData = JRPortalServer.get("http://127.0.0.1/tvportal/p/dj.xml");

			InputStream ins = new ByteArrayInputStream(rspData);
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(ins, "UTF-8");
			TvDj dj = null;
			loop: for (int evtType = xpp.nextTag(); evtType != XmlPullParser.END_DOCUMENT; evtType = xpp
					.nextTag()) {
				switch (evtType) {
				case XmlPullParser.START_TAG:
					if ("dj".equals(xpp.getName())) {
						dj = new TvDj();
						dj.uid = KUtil.parseInt(xpp.getAttributeValue(null,
								"uid"));
						dj.name = xpp.getAttributeValue(null, "name");
						dj.nickname = xpp.getAttributeValue(null, "stage_name");
						Pair<String, String> weibo = KUtil.parseWeibo(
								xpp.getAttributeValue(null, "weibo"), true);
						dj.sns_weibo_name = weibo.first;
						dj.sns_weibo_url = weibo.second;
						weibo = KUtil.parseWeibo(
								xpp.getAttributeValue(null, "t_qq"), false);
						dj.sns_tqq_name = weibo.first;
						dj.sns_tqq_url = weibo.second;

						// The avatar is a file name derived from the uid, so uid 42 gives
						// "42.jpg". Photo and introduction are set to empty strings because this
						// file does not carry them.
						dj.avatar = dj.uid + ".jpg";
						dj.photo = "";
						dj.introduction = "";
					}
					break;
				case XmlPullParser.END_TAG:
					if ("dj".equals(xpp.getName()) && dj != null) {
						djList.add(dj);
						dj = null;
					} else if ("djs".equals(xpp.getName())) {
						break loop;
					}
					break;
				}
			}
			ins.close();
		} catch (Exception ex) {
			ULogger.e(ex);
		}
		return djList;
	}

	/**
	 * Reads the programme catalogue. Each pgm element becomes one TvProgram carrying its channel
	 * id, play time, mode, category, description, presenter string and social links.
	 */
	public static List<TvProgram> getPgmList() {
		List<TvProgram> pgmList = new ArrayList<TvProgram>();
		try {
			byte[] rspData;
			rspData = JRPortalServer
					.get("http://127.0.0.1/tvportal/p/pgmlist.xml");

			InputStream ins = new ByteArrayInputStream(rspData);
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(ins, "UTF-8");
			TvProgram pgm = null;
			loop: for (int evtType = xpp.nextTag(); evtType != XmlPullParser.END_DOCUMENT; evtType = xpp
					.nextTag()) {
				switch (evtType) {
				case XmlPullParser.START_TAG:
					if ("pgm".equals(xpp.getName())) {
						pgm = new TvProgram();
						pgm.pgmid = KUtil.parseInt(xpp.getAttributeValue(null,
								"pgmid"));
						pgm.chnid = KUtil.parseInt(xpp.getAttributeValue(null,
								"chnid"));
						pgm.name = xpp.getAttributeValue(null, "name");
						pgm.playtime = KUtil.parsePlayTime(xpp
								.getAttributeValue(null, "playtime"));
						pgm.playmode = xpp.getAttributeValue(null, "playmode");
						pgm.category = xpp.getAttributeValue(null, "category");
						// The programme description comes from the comment attribute.
						pgm.introduction = xpp.getAttributeValue(null,
								"comment");
						pgm.djs = xpp.getAttributeValue(null, "dj");
						Pair<String, String> weibo = KUtil.parseWeibo(
								xpp.getAttributeValue(null, "weibo"), true);
						pgm.sns_weibo_name = weibo.first;
						pgm.sns_weibo_url = weibo.second;
						weibo = KUtil.parseWeibo(
								xpp.getAttributeValue(null, "t_qq"), false);
						pgm.sns_tqq_name = weibo.first;
						pgm.sns_tqq_url = weibo.second;
					}
					break;
				case XmlPullParser.END_TAG:
					if ("pgm".equals(xpp.getName()) && pgm != null) {
						pgmList.add(pgm);
						pgm = null;
					} else if ("pgmlist".equals(xpp.getName())) {
						break loop;
					}
					break;
				}
			}
			ins.close();
		} catch (Exception ex) {
			ULogger.e(ex);
		}
		return pgmList;
	}

	/**
	 * mediatype selects the source: 1 reads video items from the vod element of the portal script,
	 * and 2 reads audio items from the music file. Any other value throws inside the try, so the
	 * caller gets an empty list.
	 */
	public static List<VodItem> getVodList(int mediatype) {
		List<VodItem> vodList = new ArrayList<VodItem>();
		try {
			String tagName;
			String url;
			if (mediatype == 1) {
				tagName = "vod";
				url = "http://127.0.0.1/tvportal/portal.php?m=vod";
			} else if (mediatype == 2) {
				tagName = "music";
				url = "http://127.0.0.1/tvportal/p/xmusic.xml";
			} else
				throw new Exception("Unkown vod Type");

			byte[] rspData;
			rspData = JRPortalServer.get(url);

			InputStream ins = new ByteArrayInputStream(rspData);
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(ins, "UTF-8");
			VodItem vod = null;
			loop: for (int evtType = xpp.nextTag(); evtType != XmlPullParser.END_DOCUMENT; evtType = xpp
					.nextTag()) {
				switch (evtType) {
				case XmlPullParser.START_TAG:
					// tagName was fixed by mediatype above, so only elements of the chosen kind
					// build items. Either closing list tag ends the loop.
					if (tagName.equals(xpp.getName())) {
						vod = new VodItem();
						vod.mediaid = KUtil.parseInt(xpp.getAttributeValue(
								null, "id"));
						vod.mediatype = mediatype;
						vod.name = xpp.getAttributeValue(null, "name");
						vod.comment = xpp.getAttributeValue(null, "comment");
						vod.from = KUtil.tweakString(xpp.getAttributeValue(
								null, "from"));
						vod.playtime = KUtil.parseInt(xpp.getAttributeValue(
								null, "time"));
						// Video items take both an image and a video URL. Music items set only the
						// media URL, so url_img stays at whatever VodItem initialises it to.
						if (mediatype == 1) {
							vod.url_img = xpp.getAttributeValue(null, "image");
							vod.url_media = xpp
									.getAttributeValue(null, "video");
						} else if (mediatype == 2) {
							vod.url_media = xpp
									.getAttributeValue(null, "audio");
						}
						// Unlike the other methods, which pass JRPortalServer.HOST_PORTAL, this
						// call passes a literal host to tweakURL.
						vod.url_media = KNetUtil.tweakURL(vod.url_media,
								"127.0.0.1");
						vod.id = vod.mediaid;
					}
					break;
				case XmlPullParser.END_TAG:
					if (tagName.equals(xpp.getName()) && vod != null) {
						vodList.add(vod);
						vod = null;
					} else if ("vod-list".equals(xpp.getName())
							|| "music-list".equals(xpp.getName())) {
						break loop;
					}
					break;
				}
			}
			ins.close();
		} catch (Exception ex) {
			ULogger.e(ex);
		}
		return vodList;
	}

	/**
	 * Asks the portal for the VOD topic list. On a non-zero error or missing data, the returned
	 * JRPortalRsp carries only cmd, error and errmsg, with data left unset. Otherwise data is a
	 * List of MediaTopic built from each child node in order.
	 */
	public static JRPortalRsp getVodTopics() {
		ReqRsp req = new ReqRsp();
		req.cmd = "get_topiclist";

		ReqRsp rrsp = PortalClient.request(
				KNetUtil.tweakURL("http://127.0.0.1/tvportal/portal.php?m=vod",
						JRPortalServer.HOST_PORTAL), req);
		JRPortalRsp rsp = new JRPortalRsp();
		rsp.cmd = rrsp.cmd;
		rsp.error = rrsp.error;
		rsp.errmsg = rrsp.errmsg;

		if (rsp.error != 0 || rrsp.data == null)
			return rsp;

		List<MediaTopic> topics = new ArrayList<MediaTopic>();
		MediaTopic topic;
		for (ReqRsp.QNode node : rrsp.data.children) {
			topic = new MediaTopic();
			topic.id = KUtil.parseInt(node.attr.getString("id"));
			topic.name = KUtil.tweakString(node.attr.getString("name"));
			topic.content = KUtil.tweakString(node.attr.getString("content"));

			// 需要在客户端把\r\n换成<br>
			topic.content = topic.content.replaceAll("\\r", "");
			// Because carriage returns were stripped just above, a CRLF pair becomes a single
			// <br>, and a lone CR disappears instead of producing a break.
			topic.content = topic.content.replaceAll("\\n", "<br>");

			topic.image = KNetUtil.tweakURL(node.attr.getString("image"),
					JRPortalServer.HOST_PORTAL);
			topics.add(topic);
		}
		rsp.data = topics;

		return rsp;
	}

	/**
	 * Requests one page of VOD items for a topic. On success, data is a RspQueryList holding the
	 * page index, page count and the items. The failure shape matches getVodTopics.
	 */
	public static JRPortalRsp queryVodList(int media_type, String topic_id,
			int page_index) {
		ReqRsp req = new ReqRsp();
		req.cmd = "query_vod";
		req.data = new ReqRsp.QNode("req-data");
		req.data.attr.putInt("media_type", media_type);
		req.data.attr.putString("topic_id", topic_id);
		req.data.attr.putInt("page_index", page_index);

		ReqRsp rrsp = PortalClient.request(
				KNetUtil.tweakURL("http://127.0.0.1/tvportal/portal.php?m=vod",
						JRPortalServer.HOST_PORTAL), req);
		JRPortalRsp rsp = new JRPortalRsp();
		rsp.cmd = rrsp.cmd;
		rsp.error = rrsp.error;
		rsp.errmsg = rrsp.errmsg;

		if (rsp.error != 0 || rrsp.data == null)
			return rsp;

		RspQueryList<VodItem> data = new RspQueryList<VodItem>();
		data.page_index = KUtil.parseInt(rrsp.data.attr
				.getString("page_index"));
		data.page_cnt = KUtil
				.parseInt(rrsp.data.attr.getString("page_count"));
		// The topic id comes from the response, not from the topic_id argument, and is applied to
		// every item on the page.
		int topicid = KUtil.parseInt(rrsp.data.attr.getString("topic_id"));
		VodItem vod;
		for (ReqRsp.QNode node : rrsp.data.children) {
			vod = new VodItem();
			vod.mediaid = KUtil.parseInt(node.attr.getString("id"));
			vod.topicid = topicid;
			// Each item reads its media type from its own node, so one page can mix types.
			vod.mediatype = KUtil.parseInt(node.attr.getString("media_type"));

			vod.name = KUtil.tweakString(node.attr.getString("name"));
			vod.comment = KUtil.tweakString(node.attr.getString("comment"));
			vod.from = KUtil.tweakString(node.attr.getString("from"));
			vod.playtime = KUtil.parseInt(node.attr.getString("time"));

			vod.url_img = KNetUtil.tweakURL(
					node.attr.getString("media_image"),
					JRPortalServer.HOST_PORTAL);
			vod.url_media = KNetUtil.tweakURL(
					node.attr.getString("media_url"), JRPortalServer.HOST_PORTAL);
			vod.id = vod.mediaid;
			data.dataList.add(vod);
		}
		rsp.data = data;

		return rsp;
	}

	/**
	 * Reads the e-life link list. Each item element becomes an ELifeItem with an id, a name, an
	 * image URL and a link URL, each passed through tweakString.
	 */
	public static List<ELifeItem> getELifeList() {
		List<ELifeItem> elifeList = new ArrayList<ELifeItem>();
		try {
			byte[] rspData;
			rspData = JRPortalServer
					.get("http://127.0.0.1/tvportal/p/elife_android.xml");

			InputStream ins = new ByteArrayInputStream(rspData);
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(ins, "UTF-8");
			ELifeItem elife = null;
			loop: for (int evtType = xpp.nextTag(); evtType != XmlPullParser.END_DOCUMENT; evtType = xpp
					.nextTag()) {
				switch (evtType) {
				case XmlPullParser.START_TAG:
					if ("item".equals(xpp.getName())) {
						elife = new ELifeItem();
						elife.id = KUtil.parseInt(xpp.getAttributeValue(null,
								"id"));
						elife.name = KUtil.tweakString(xpp.getAttributeValue(
								null, "name"));
						elife.url_image = KUtil.tweakString(xpp
								.getAttributeValue(null, "image"));
						elife.url_link = KUtil.tweakString(xpp
								.getAttributeValue(null, "url"));
					}
					break;
				case XmlPullParser.END_TAG:
					if ("item".equals(xpp.getName()) && elife != null) {
						elifeList.add(elife);
						elife = null;
					} else if ("elife-list".equals(xpp.getName())) {
						break loop;
					}
					break;
				}
			}
			ins.close();
		} catch (Exception ex) {
			ULogger.e(ex);
		}
		return elifeList;
	}

	/**
	 * Reads the ad list. Each ad element becomes an ADItem, with its image source passed through
	 * tweakURL against the portal host and its action passed through tweakString.
	 */
	public static List<ADItem> getADs() {
		List<ADItem> adList = new ArrayList<ADItem>();
		try {
			byte[] rspData;
			rspData = JRPortalServer.get("http://127.0.0.1/tvportal/p/ad.xml");

			InputStream ins = new ByteArrayInputStream(rspData);
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(ins, "UTF-8");
			ADItem ad = null;
			loop: for (int evtType = xpp.nextTag(); evtType != XmlPullParser.END_DOCUMENT; evtType = xpp
					.nextTag()) {
				switch (evtType) {
				case XmlPullParser.START_TAG:
					if ("ad".equals(xpp.getName())) {
						ad = new ADItem();
						ad.id = KUtil.parseInt(xpp.getAttributeValue(null, "id"));
						ad.name = KUtil.tweakString(xpp.getAttributeValue(null,
								"name"));
						ad.src = KNetUtil.tweakURL(
								xpp.getAttributeValue(null, "src"),
								JRPortalServer.HOST_PORTAL);
						ad.action = KUtil.tweakString(xpp.getAttributeValue(
								null, "action"));
					}
					break;
				case XmlPullParser.END_TAG:
					if ("ad".equals(xpp.getName()) && ad != null) {
						adList.add(ad);
						ad = null;
					} else if ("ads".equals(xpp.getName())) {
						break loop;
					}
					break;
				}
			}
			ins.close();
		} catch (Exception ex) {
			ULogger.e(ex);
		}
		return adList;
	}
}
