/*
 * Shows break items in a list. addItems appends only items whose id is not already held, and the
 * SparseArray keyed by id tracks this while the list keeps display order. getView binds each row
 * through a view holder: text, state level, formatted time, topic name from the shared cache, a
 * media area chosen by media_type, and up/down counts. Clicks on the image, play, add and sub
 * views all go to the holder, which posts one handler message with the clicked view id and the
 * bound item. Neither clear nor addItems calls notifyDataSetChanged.
 */
package com.teltezo.jradio.control;

import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltezo.comm.util.KConst;
import com.teltezo.jradio.R;
import com.teltezo.jradio.entry.BreakItem;
import com.teltezo.jradio.entry.MediaTopic;
import com.teltezo.jradio.entry.MediaTopicCache;
import com.teltezo.jradio.entry.RspUserProfile;
import com.teltezo.jradio.model.JRadioCenter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 爆料列表适配器
 */
public class BreakListAdapter extends BaseAdapter{
	/**
	 * Shared by all instances. It formats the month without padding, a two-digit day and 24-hour
	 * time.
	 */
	private static SimpleDateFormat DATETIME_FMT = new SimpleDateFormat("M月dd日 HH:mm", KConst.LOCALE);
	private LayoutInflater mInflater;
	private List<BreakItem> mItems;
	/**
	 * Index of mItems by item id, used only to detect duplicates in addItems; clear empties both
	 * together.
	 */
	private SparseArray<BreakItem> mItemMap;
	private Handler mHandler;
	/**
	 * Profile read once at construction; its uid decides whether a row shows the recommend
	 * controls.
	 */
	private RspUserProfile mMySelf;
	private MediaTopicCache mTopicCache;
	
	public BreakListAdapter(LayoutInflater inflater, Handler handler) {
		mInflater = inflater;
		mHandler = handler;
		mItemMap = new SparseArray<BreakItem>();
		mItems = new ArrayList<BreakItem>();
		mMySelf = JRadioCenter.instance().getUserInfo();
		mTopicCache = JRadioCenter.instance().mBreakTopicCache;
	}
	
	/**
	 * 清空
	 */
	public void clear() {
		mItemMap.clear();
		mItems.clear();
	}
	
	/**
	 * 追加
	 */
	public void addItems(List<BreakItem> items) {
		for (BreakItem item : items) {
			// An id already held is skipped, so re-adding an overlapping page keeps the first copy
			// at its original position.
			if (mItemMap.get(item.id) == null) {
				mItemMap.put(item.id, item);
				mItems.add(item);
			}
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public BreakItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mItems.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.break_list_item, parent, false);
			
			BreakItemViewHolder holder = new BreakItemViewHolder();
			holder.content = (TextView)convertView.findViewById(R.id.break_list_item_text);
			holder.state = (ImageView)convertView.findViewById(R.id.break_list_item_state);
			holder.image_frame = convertView.findViewById(R.id.break_list_item_image_frame);
			holder.image = (ImageView)convertView.findViewById(R.id.break_list_item_image);
			holder.play = convertView.findViewById(R.id.break_list_item_play);
			holder.time = (TextView)convertView.findViewById(R.id.break_list_item_time);
			holder.topic = (TextView)convertView.findViewById(R.id.break_list_item_topic);
			holder.recommend = convertView.findViewById(R.id.break_list_item_recommend);
			holder.add = convertView.findViewById(R.id.break_list_item_add);
			holder.sub = convertView.findViewById(R.id.break_list_item_sub);
			holder.add_cnt = (TextView)convertView.findViewById(R.id.break_list_item_add_cnt);
			holder.sub_cnt = (TextView)convertView.findViewById(R.id.break_list_item_sub_cnt);
			
			// The holder listens for all four views, so a click reports whatever item was last
			// bound into holder.data for that recycled row.
			holder.image.setOnClickListener(holder);
			holder.play.setOnClickListener(holder);
			holder.add.setOnClickListener(holder);
			holder.sub.setOnClickListener(holder);
			
			convertView.setTag(holder);
		}
		BreakItem item = mItems.get(position);
		
		BreakItemViewHolder holder = (BreakItemViewHolder)convertView.getTag();
		holder.data = item;
		StringBuilder content = new StringBuilder();
		content.append("【").append(item.username).append("】");
		content.append(item.content);
		holder.content.setText(content.toString());
		holder.state.setImageLevel(item.state);
		// item.time is in seconds; multiplying by the long 1000L gives milliseconds in long range,
		// as Date expects.
		holder.time.setText(DATETIME_FMT.format(new Date(item.time * 1000L)));
		
		MediaTopic topic = mTopicCache.getByID(item.topic);
		// A topic id missing from the cache shows an empty label, so a recycled row never keeps
		// the previous topic name.
		holder.topic.setText(topic != null ? topic.name : "");
		
		// Cases 1 and 3 show a loading drawable and then request media_img lazily. Case 2 shows a
		// fixed drawable. Any other value hides the whole frame. Each branch sets the frame's
		// visibility, so recycled rows are reset.
		switch (item.media_type) {
			case 1:
				holder.image_frame.setVisibility(View.VISIBLE);
				holder.play.setVisibility(View.VISIBLE);
				holder.image.setImageResource(R.drawable.img_loading_selector);
				
				JRadioCenter.instance().setImageLazily(holder.image, item.media_img);
				break;
			case 2:
				holder.image_frame.setVisibility(View.VISIBLE);
				holder.play.setVisibility(View.VISIBLE);
				holder.image.setImageResource(R.drawable.break_mediatype_audio);
				break;
			case 3:
				holder.image_frame.setVisibility(View.VISIBLE);
				holder.play.setVisibility(View.GONE);
				holder.image.setImageResource(R.drawable.img_loading_selector);
				
				JRadioCenter.instance().setImageLazily(holder.image, item.media_img);
				break;
			default:
				holder.image_frame.setVisibility(View.GONE);
				break;
		}
		
		holder.add_cnt.setText("" + item.cnt_up);
		holder.sub_cnt.setText("" + item.cnt_down);
		// For other users' items, add and sub are enabled only while my_recommand is 0. For the
		// user's own items, the recommend area is hidden.
		if (item.uid != mMySelf.uid) {
			holder.add.setEnabled(item.my_recommand == 0);
			holder.sub.setEnabled(item.my_recommand == 0);
			holder.recommend.setVisibility(View.VISIBLE);
		}
		else {
			holder.recommend.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * 爆料项视图持有者
	 */
	private class BreakItemViewHolder implements View.OnClickListener{
		public TextView content;
		public ImageView state;
		public View image_frame;
		public ImageView image;
		public View play;
		public TextView time;
		public TextView topic;
		public View recommend;
		public View add;
		public View sub;
		public TextView add_cnt;
		public TextView sub_cnt;
		
		public BreakItem data;

		@Override
		public void onClick(View v) {
			// Every click uses the same message code; receivers tell the views apart by arg1, the
			// view id, and get the row's item from obj.
			Message msg = mHandler.obtainMessage(1374553512);
			msg.arg1 = v.getId();
			msg.obj = data;			
			mHandler.sendMessage(msg);
		}
	}
}
