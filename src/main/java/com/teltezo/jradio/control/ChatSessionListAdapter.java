/*
 * Keeps every chat message and shows one row per uid, holding the latest message put for that uid
 * and an unread count. putUserMsg appends to the full list, replaces the uid's session entry and,
 * when unread, bumps its counter. Rows follow the SparseArray's ascending uid keys, not message
 * time. getMsgList filters the full list for one uid, or returns the live list when uid is 0 or
 * less.
 */
package com.teltezo.jradio.control;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltezo.jradio.R;
import com.teltezo.jradio.entry.UserMsg;

import java.util.ArrayList;
import java.util.List;

public class ChatSessionListAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private List<UserMsg> mMsgList;
	private SparseArray<UserMsg> mSessions;
	private SparseArray<Integer> mUnreadCnt;		//每个uid的未读消息 
	
	
	public ChatSessionListAdapter(LayoutInflater inflater) {
		mInflater = inflater;
		mMsgList = new ArrayList<UserMsg>(); 	//保用户的私信和发给用户的私信
		mSessions = new SparseArray<UserMsg>();	//保存一个 uid 和下面最后一条消息
		mUnreadCnt = new SparseArray<Integer>(); 	//保存一个 uid 下未读消息条数
	}
	
	/**
	 * Returns the live map, so changes by the caller alter the rows shown.
	 */
	public SparseArray<UserMsg> GetSessionsList(){
		return mSessions;
	}
	
	public void putUserMsg(UserMsg msg, boolean isUnread) {
		mMsgList.add(msg);
		// A later put overwrites the entry for the same uid, so the session holds the last message
		// put, whatever its time.
		mSessions.put(msg.uid, msg);
		
		if(isUnread){
			// The first unread message starts the count at 1; e.g. three unread puts for uid 5
			// give a count of 3.
			if(mUnreadCnt.get(msg.uid) == null){
				mUnreadCnt.put(msg.uid, 1);
			}else{
				int cnt = mUnreadCnt.get(msg.uid);
				mUnreadCnt.put(msg.uid, ++cnt);
			}
		}
	}
	
	/**
	 * 获取与某个用户的对话
	 * @param uid 用户ID 小于等于0时返回所有消息
	 * @return 对话列表
	 */
	public List<UserMsg> getMsgList(int uid) {
		if (uid > 0) {
			List<UserMsg> list = new ArrayList<UserMsg>();
			for (UserMsg msg : mMsgList) {
				if (msg.uid == uid) {
					list.add(msg);
				}
			}
			return list;
		}
		else {
			// The adapter's own list is returned, not a copy.
			return mMsgList;
		}
	}

	@Override
	public int getCount() {
		return mSessions.size();
	}

	@Override
	public UserMsg getItem(int position) {
		// Position indexes the ascending-uid order of mSessions.
		return mSessions.valueAt(position);
	}

	@Override
	public long getItemId(int position) {
		// The value stored under a key is a message with that uid, so this returns the key itself.
		int key = mSessions.keyAt(position);
		return mSessions.get(key).uid;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.user_chat_item_all_list, parent, false);
			
			ItemViewHolder holder = new ItemViewHolder();
			//XXX 显示用户头像
			holder.userImg = (ImageView)convertView.findViewById(R.id.user_chat_item_all_img_photo);
			holder.nameTxt = (TextView)convertView.findViewById(R.id.user_chat_item_all_txt_user_name);
			holder.contentTxt = (TextView)convertView.findViewById(R.id.user_chat_item_all_txt_content);
			holder.timeTxt= (TextView)convertView.findViewById(R.id.user_chat_item_all_txt_time);
			holder.unreadTxt = (TextView)convertView.findViewById(R.id.user_chat_item_all_txt_unread);
			
			convertView.setTag(holder);
		}
		UserMsg msg = getItem(position);
		
		ItemViewHolder holder = (ItemViewHolder)convertView.getTag();
		//XXX 显示用户头像
		holder.userImg.setBackgroundResource(R.drawable.user_main_user_imag);
		holder.nameTxt.setText(msg.nickname);
		holder.contentTxt.setText(msg.text);
		holder.timeTxt.setText(msg.timestr);
		// A uid with no count gets 1 stored and shown, so every row displays at least 1.
		if(mUnreadCnt.get(msg.uid) == null){
			mUnreadCnt.put(msg.uid, 1);
		}
		holder.unreadTxt.setText(""+String.valueOf(mUnreadCnt.get(msg.uid)));
		
		return convertView;
	}
	
	/**
	 * 私信项视图持有者
	 */
	private class ItemViewHolder {
		//XXX 显示用户头像
		public ImageView userImg;
		public TextView nameTxt;
		public TextView contentTxt;
		public TextView timeTxt;
		public TextView unreadTxt;
	}

	
}
