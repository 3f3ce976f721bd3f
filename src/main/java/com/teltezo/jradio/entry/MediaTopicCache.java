/*
 * Keeps topics both in arrival order and keyed by id, so putAll and clear must update both
 * collections together.
 */
package com.teltezo.jradio.entry;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/** 媒体话题缓存
 */

public class MediaTopicCache
{
	// 维护一个列表
	private List<MediaTopic> mList = new ArrayList<MediaTopic>();
	
	// 维护一个映射
	private SparseArray<MediaTopic> mMap = new SparseArray<MediaTopic>();
	
	public void clear()
	{
		mList.clear();
		mMap.clear();
	}
	
	public int size()
	{
		return mList.size();
	}
	
	/** 缓存  追加列表
	 */
	public void putAll(List<MediaTopic> tpcs)
	{
		// A repeated id adds a second list entry while the map keeps only the last one, so size
		// counts both entries.
		mList.addAll(tpcs);
		for(MediaTopic tpc : tpcs)
			mMap.put(tpc.id, tpc);
	}
	
	/** 通过索引号获取, 没有返回null
	 */
	public MediaTopic getByID(int tpcid)
	{
		return mMap.get(tpcid);
	}
	
	/** 通过序号获取
	 */
	public MediaTopic getByIndex(int idx)
	{
		return mList.get(idx);
	}
}
