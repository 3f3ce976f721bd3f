package com.teltezo.comm.portal;

import android.os.Bundle;

import com.teltezo.comm.util.KUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络请求/响应参数
 */
public class ReqRsp {
	
	public String cmd;      // 请求命令
	public String sub_cmd;  // 请求次级命令
	public int error;       // 服务端错误号：0表示成功
	public String errmsg;   // 服务端错误提示：出错时使用
	public String version;  // 版本号
	public QNode data;      // 请求/响应服务参数的根节点数据

	
	/**
	 * 构建一个请求/响应参数的实例
	 */
	public ReqRsp() {
		cmd = "";
		sub_cmd = "";
		error = -1;
		errmsg = "";
		version = "1.0";
		data = null;
	}
	
	
	/**
	 * 终止网络请求
	 */
	public void abort() {

	}
	
	
	/* ----------------------------------------------------------------------
     * 请求消息XML文档的节点类
     * ---------------------------------------------------------------------- */
	public static class QNode {

		public String tag;				  // 节点的TAG
		public String value; 	          // 节点的Text值
		public Bundle attr; 			  // 节点的属性
		public List<QNode> children;      // 节点的子节点
		
		
		/**
		 * 根据tag构建一个QNode实例
		 * 
		 * @param tag 标签名
		 */
		public QNode(String tag) {
			this();
			this.tag = tag;
		}
		
		/**
		 * 构建QNode实例
		 */
		public QNode() {
			tag = "";
			value = "";
			attr = new Bundle();
			children = new ArrayList<QNode>();
		}
		
		/**
		 * 获取指定属性的整数值
		 * 
		 * @param key 属性名
		 * @return 整数值；如果属性的值不存在或非法则直接返回0
		 */
		public int getInt(String key) {
			return KUtil.parseInt(attr.getString(key));
		}
		
		/**
		 * 获取指定属性的值
		 * 
		 * @param key 属性名
		 * @return String 值；不存在或属性名不正则直接返回""
		 */
		public String getString(String key) {
			return KUtil.tweakString(attr.getString(key));
		}
		
	}
	
}
