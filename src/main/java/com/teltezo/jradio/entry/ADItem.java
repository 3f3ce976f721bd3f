/*
 * Holds an advertisement entry and fills the account and password placeholders of its action
 * string.
 */
package com.teltezo.jradio.entry;

import java.util.regex.Matcher;

/** 广告项 条目
 */

public class ADItem
{
	/** 广告索引号
	 */
	public int id = 0;
	
	/** 广告名称
	 */
	public String name = "";
	
	/** 广告图片地址
	 */
	public String src = "";
	
	/** 广告响应指令
	 */
	public String action = "";
	
	public String getActionUrl(String account, String password)
	{
		String url = action;
		// A null value leaves its placeholder untouched, and quoteReplacement keeps any $ or
		// backslash in the value literal.
		if(account != null)
			url = url.replaceAll("\\$\\{account\\}", Matcher.quoteReplacement(account));
		if(password != null)
			url = url.replaceAll("\\$\\{password\\}", Matcher.quoteReplacement(password));
		return url;
	}
}
