/*
 * A portal response result. The ReqRsp constructor copies only the error and message, leaving cmd
 * empty and data null.
 */
package com.teltezo.jradio.model;

import com.teltezo.comm.portal.ReqRsp;

public class JRPortalRsp {

	public String cmd	 = "";
	public int    error  = -1;		// 错误码
	public String errmsg = "";		// 错误原因
	public Object data	 = null;	// 返回数据包
	
	public JRPortalRsp() {
		
	}
	
	public JRPortalRsp(ReqRsp rsp) {
		
		this.error	= rsp.error;
		this.errmsg	= rsp.errmsg;
	}
	
	/**
	 * The cast is unchecked, so a wrong type parameter fails with ClassCastException where the
	 * result is assigned.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getData() { return this.data == null ? null : (T) this.data; }
}
