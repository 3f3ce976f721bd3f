/*
 * Pops down a topic list under an anchor view and reports the chosen row to an optional listener.
 * popup relies on onCreate having run by the time the constructor returns, because it then adds to
 * mItems and overwrites the mSelID and mOnlyTopic defaults set there. With non-empty extraIDs, it
 * adds a row for each negative id, then an id-0 divider row, then every topic from the shared
 * cache. Id-0 rows are disabled and get their own view type with larger padding. A click dismisses
 * the popup before calling the listener.
 */
package com.teltezo.jradio.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltezo.comm.util.KScreen;
import com.teltezo.comm.widget.KBetterPopupWindow;
import com.teltezo.jradio.R;
import com.teltezo.jradio.entry.MediaTopic;
import com.teltezo.jradio.entry.MediaTopicCache;
import com.teltezo.jradio.model.JRadioCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * 爆料主题列表
 */
public class BreakTopicPopupList extends KBetterPopupWindow implements AdapterView.OnItemClickListener {
	/** 列表项点击监听器 */
	public interface OnPopupCloseListener {
		public void onPopupClose(int index, int id, String name);
	}
	
	/** 额外主题 */
	public static final String[] EXTRA_TOPICS = {"最新爆料", "最热爆料", "我的爆料"};
	
	private LayoutInflater mInflater;
	private ListView mListView;
	private List<MediaTopic> mItems;
	private PopListAdapter mListAdapter;
	private BreakTopicPopupList.OnPopupCloseListener mListener;
	private int mSelID;
	/**
	 * True when extraIDs is null or empty; then no divider row is added and the adapter reports
	 * one view type.
	 */
	private boolean mOnlyTopic;
	
	/**
	 * 显示爆料主题列表
	 * @param anchor 锚视图
	 * @param listener 关闭监听器 可以为null
	 * @param selID 当前选择的主题ID
	 * @param extraIDs 额外主题ID，负数 >= -3
	 * @return BreakTopicPopupList 主题列表对象
	 */
	public static BreakTopicPopupList popup(View anchor, BreakTopicPopupList.OnPopupCloseListener listener, int selID, int[]extraIDs) {
		BreakTopicPopupList p = new BreakTopicPopupList(anchor);
		p.mListener = listener;
		p.mSelID = selID;
		p.mOnlyTopic = extraIDs == null || extraIDs.length == 0; 
		
		if (!p.mOnlyTopic) {
			for (int topicID : extraIDs) {
				// Non-negative ids are ignored. A negative id maps to EXTRA_TOPICS[-1 - id], e.g.
				// -1 to index 0 and -3 to index 2; ids below -3 are outside the array's range.
				if (topicID < 0) {
					MediaTopic item = new MediaTopic();
					item.id = topicID;
					item.name = EXTRA_TOPICS[-1 - topicID];
					p.mItems.add(item);
				}
			}
			
			// 增加一项
			MediaTopic item = new MediaTopic();
			item.name = "==== 按主题浏览 ====";
			// Id 0 marks this row as the separator; isEnabled, getItemViewType and getView all key
			// on it.
			item.id = 0;
			p.mItems.add(item);
		}
		
		MediaTopicCache topicCache = JRadioCenter.instance().mBreakTopicCache;
		int size = topicCache.size();
		for (int i = 0; i < size; ++i) {
			p.mItems.add(topicCache.getByIndex(i));
		}
		p.showPopDownMenuCenter();
		return p;
	}
	
	protected BreakTopicPopupList(View anchor) {
		super(anchor);
	}

	@Override
	protected void onCreate() {
		mInflater = (LayoutInflater) mAnchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItems = new ArrayList<MediaTopic>();
		
		ViewGroup root = (ViewGroup)mInflater.inflate(R.layout.layout_break_topic_list, null);
		mListView = (ListView)root.findViewById(R.id.popup_district_listview);
		
		// Defaults for a bare instance; popup replaces both after construction.
		mSelID = 0;
		mOnlyTopic = true;
		mListAdapter = new PopListAdapter();
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);
		setContentView(root);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The popup closes before the listener runs, so the listener may open another popup.
		dismiss();
		
		if (mListener != null) {
			// index is the row position, which also counts the extra and divider rows, while id
			// and name come from the row itself.
			mListener.onPopupClose(position, mItems.get(position).id, mItems.get(position).name);
		}
	}
	

	private class PopListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public boolean isEnabled(int position) {
			// Disables clicks on id-0 rows, which keeps the separator out of onItemClick.
			return mItems.get(position).id != 0;
		}

		@Override
		public String getItem(int position) {
			return mItems.get(position).name;
		}

		@Override
		public long getItemId(int position) {
			return mItems.get(position).id;
		}
		
		@Override
		public int getItemViewType(int position) {
			return mItems.get(position).id == 0 ? 1 : 0; 
		}
		
		@Override
		public int getViewTypeCount() {
			// With extras, the divider needs a second type so its restyled view is never recycled
			// into an ordinary row.
			return mOnlyTopic ? 1 : 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.break_topic_list_item, parent, false);
				
				// Type-specific styling is applied only at inflation; this relies on ListView
				// recycling views within the same type.
				int type = getItemViewType(position);
				TextView txt = (TextView)convertView.findViewById(android.R.id.text1);
				if (type == 1) {
					int pad = KScreen.dip2px(txt.getContext(), 16);
					txt.setPadding(0, pad, 0, pad);
					txt.setTextSize(15);
				}
			}
			TextView txt = (TextView)convertView.findViewById(android.R.id.text1);
			MediaTopic topic = mItems.get(position);
			txt.setText(topic.name);
			txt.setEnabled(topic.id != 0);
			// Requiring a nonzero mSelID means the default 0 selects no row, and the divider is
			// never selected.
			txt.setSelected(topic.id != 0 && mSelID != 0 && topic.id == mSelID);
			// The returned view is the text1 view, which ListView passes back later as
			// convertView.
			return txt;
		}
	}
}
