/*
 * A portal request node with a tag, a text value, Bundle attributes and optional child nodes, so
 * requests can form a tree.
 */
package com.teltezo.jradio.model;

import android.os.Bundle;

// 门户-请求
public class JRPortalReq {
	public String 		tag		= "";		// 标签
	public String		value	= "";		// 值
	public Bundle 		attr	= new Bundle();
	public JRPortalReq[] children= null;
	
	public JRPortalReq(String tag) {
		this.tag	= tag;
	}
	
	public JRPortalReq(String tag, String value) {
		this.tag	= tag;
		this.value	= value;
	}
}
