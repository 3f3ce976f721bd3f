package com.teltezo.jradio.entry;

import java.util.ArrayList;
import java.util.List;

/** 查询列表 响应
 */

public class RspQueryList<E>
{
	/** 页序号
	 */
	public int page_index;
	
	/** 页总数
	 */
	public int page_cnt;
	
	/** 数据总数
	 */
	public int total;

	/** 数据列表
	 */
	public List<E> dataList = new ArrayList<E>();

}
