/*
 * Sends an XML request to a portal service by HTTP POST and turns the XML reply into a ReqRsp
 * holding a tree of QNode elements. request chains buildReq, a POST through KHttpReq, and
 * parseRsp. buildReq and buildNode write a QNode tree depth-first, while parseRsp and parseNode
 * read one back with a pull parser. Failures are logged and never thrown to the caller; they
 * surface as the error code and message in the returned ReqRsp.
 */
package com.teltezo.comm.portal;

import android.util.Xml;

import com.teltezo.comm.ULogger;
import com.teltezo.comm.net.KHttpReq;
import com.teltezo.comm.util.KConst;
import com.teltezo.comm.util.KUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Portal客户端
 */
public class PortalClient {

	/**
	 * Arguments are the HTTP code and a detail string; code 404 with an empty detail gives
	 * "网络或内部错误[404]：".
	 */
	public static final String ERRMSG_INNER = "网络或内部错误[%d]：%s";
	public static final String ERRMSG_SERVER = "服务端内部错误[%d]，请通知管理员！";

	
	/**
	 * 发起服务请求
	 * 
	 * @param url 服务地址
	 * @param req 请求参数
	 * @return 服务响应
	 */
	public static ReqRsp request(String url,  ReqRsp req) {
		ULogger.i("PortalClient.request: " + url);
		String reqxmlstr = buildReq(req);
		ULogger.i(reqxmlstr);
		KHttpReq.HttpRspEx hr = new KHttpReq().postBinEx(url, reqxmlstr);
		if(hr.code == 200) {
			try {
				// The body is logged only for status 200; a decoding failure here is ignored
				// because it affects logging alone.
				ULogger.i(new String(hr.bin, "utf-8"));
			} catch(Exception ex) { }
		}
		return parseRsp(hr);
	}
	
	
	/*
	 * 解析得到服务响应参数
	 */ 
	public static ReqRsp parseRsp(KHttpReq.HttpRspEx hr) {
		ReqRsp rsp = new ReqRsp();
		// do/while(false) lets the network check break straight to the shared fallback below.
		do {
			// 网络错误！
			if( hr.code != 200 || hr.bin == null || hr.bin.length < 10 ) {
				rsp.errmsg = String.format(KConst.LOCALE, ERRMSG_INNER, hr.code, "");
				break;
			}
			InputStream ins = new ByteArrayInputStream(hr.bin);
			try {
				XmlPullParser xpp = Xml.newPullParser();
				xpp.setInput(ins, "UTF-8");
				XE: while(true) {
					// nextTag skips whitespace and stops on tags; other content throws, and the
					// catch below logs it, keeping any fields already set.
					int eventType = xpp.nextTag();
					if(eventType == XmlPullParser.END_DOCUMENT) break;
					if(eventType == XmlPullParser.START_TAG) {
						if("response".equals(xpp.getName())) {
							rsp.cmd = xpp.getAttributeValue(null,"cmd");
							rsp.errmsg = "";
							rsp.error = KUtil.parseInt(xpp.getAttributeValue(null,"error"));
							rsp.version = KUtil.tweakString(xpp.getAttributeValue(null,"version"));
							// A nonzero error ends parsing, so rsp-data after a failed response is
							// never read.
							if(rsp.error != 0) {
								rsp.errmsg = KUtil.tweakString(xpp.getAttributeValue(null,"errmsg"));
								if(KUtil.isEmptyString(rsp.errmsg)) {
									rsp.errmsg = String.format(KConst.LOCALE, ERRMSG_SERVER, rsp.error);
								}
								break XE;  // 服务端错误
							}
						}
						else if(("rsp-data".equals(xpp.getName()) || "rsp_data".equals(xpp.getName())) && rsp.error == 0) {
							rsp.data = parseNode(xpp);
							break XE;
						}
					}
					else if(eventType == XmlPullParser.END_TAG) {
						if("rsp-data".equals(xpp.getName()) || "rsp_data".equals(xpp.getName()) || "response".equals(xpp.getName())) {
							break XE;
						}
					}
				}
			}
			catch(Exception ex) {
				ULogger.e(ex);
			}
			finally {
				try{ ins.close(); } catch(Exception fex) { }
			}
		} while(false);
		// Callers always get a non-null data root, empty when nothing was parsed.
		if(rsp.data == null) {
			rsp.data = new ReqRsp.QNode();
		}
		return rsp;
	}
	
	/*
	 * 构建请求体XML
	 */
	public static String buildReq(ReqRsp req) {
		StringWriter xmlwriter = new StringWriter();
		do {
			try {
				XmlSerializer xs = Xml.newSerializer();
				xs.setOutput(xmlwriter);
				xs.startDocument("utf-8", true);
				try {
					// Indentation is optional; a serializer lacking the feature throws, which is
					// logged at debug level and ignored.
					xs.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
				} 
				catch(Exception exx) {
					ULogger.d(exx);
				}
				xs.startTag(null,"request");
				xs.attribute(null,"cmd",req.cmd);
				xs.attribute(null,"sub_cmd",req.sub_cmd);
				xs.attribute(null,"version",req.version);
				xs.attribute(null,"client","android");
				// The given root's own tag becomes the element under request; with no data an
				// empty req-data element is written instead.
				if(req.data != null) {
					buildNode(xs, req.data);
				} else {
					xs.startTag(null,"req-data");
					xs.endTag(null,"req-data");
				}
				xs.endTag(null,"request");
				xs.endDocument();
				xmlwriter.close();
			}
			catch(Exception ex) {
				// On failure, whatever XML was already written is still returned.
				ULogger.e(ex);
			}
		} while(false);
		return xmlwriter.toString();
	}

	/*
	 * 从当前的XmlPullParser解析构建节点，返回时currentTag指向结束tag
	 */
	private static ReqRsp.QNode parseNode(XmlPullParser xpp) throws Exception {
		// Must be called with the parser on a START_TAG; attributes are copied into the Bundle as
		// strings.
		ReqRsp.QNode node = new ReqRsp.QNode(xpp.getName());
		for(int i=0; i<xpp.getAttributeCount(); ++i) {
			node.attr.putString(xpp.getAttributeName(i),xpp.getAttributeValue(i));
		}
		node.value = KUtil.tweakString(xpp.getText());
		while(true) {
			 int eventType = xpp.nextTag();
			 if(eventType == XmlPullParser.END_TAG) {
				 break;
			 }
			 else if(eventType == XmlPullParser.START_TAG) {
				 // Each recursive call consumes its child's subtree up to that child's END_TAG, so
				 // the first END_TAG met here closes this node.
				 node.children.add(parseNode(xpp));
			 }
		}
		return node;
	}
	
	/*
	 * 将节点及子树写入XML串流
	 */
	private static void buildNode(XmlSerializer xs, ReqRsp.QNode node) throws Exception {
		xs.startTag(null, node.tag);
		for(String k : node.attr.keySet()) {
			// Values are written through toString, so any Bundle value type works; a null value
			// throws NullPointerException here.
			xs.attribute(null,k,node.attr.get(k).toString());	 
		}
		// Text that KUtil.isEmptyString judges empty is not written, so such nodes serialize with
		// no text content.
		if(!KUtil.isEmptyString(node.value))
			xs.text(node.value);
		for(ReqRsp.QNode child : node.children) {
			buildNode(xs,child);
		}
		xs.endTag(null, node.tag);
	}
	
}
