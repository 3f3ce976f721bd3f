/*
 * Lists private messages as chat balloons; sent messages show one side view and their balloon
 * drawable, received ones the other. setList appends, addUserMsg adds one, cleanList empties; none
 * of them notify the list. Tapping a message of type 10, marked as a friend invitation, opens a
 * dialog. Either button starts a FriendTask with "agree" or "refuse" and the sender uid, then
 * removes the message and refreshes the list. FriendTask calls JRPortalUser.cmd_friend in the
 * background and shows the returned text in a toast.
 */
package com.teltezo.jradio.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.teltezo.comm.util.KUtil;
import com.teltezo.jradio.R;
import com.teltezo.jradio.entry.UserMsg;
import com.teltezo.jradio.model.JRPortalRsp;
import com.teltezo.jradio.model.JRPortalUser;

import java.util.ArrayList;
import java.util.List;

public class ChatListAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private List<UserMsg> mChatMsgs;
	/**
	 * MSG_TYPE, uid and index hold the type, sender uid and position of the message last bound or
	 * tapped; the dialog buttons read uid and index from here.
	 */
	private int MSG_TYPE = 0;
	private int uid;
	private int index;
	private Context context;
	/**
	 * Lets the inner dialog listeners call notifyDataSetChanged on this adapter.
	 */
	private ChatListAdapter adapter;
	public ChatListAdapter(Context context, LayoutInflater inflater) {
		mInflater = inflater;
		mChatMsgs = new ArrayList<UserMsg>();
		this.context = context;
		adapter = this;
	}
	
	public void setList(List<UserMsg> msgs) {
		// Adds to the current messages rather than replacing them, so call cleanList first to
		// replace.
		mChatMsgs.addAll(msgs);
	}
	public void addUserMsg(UserMsg msg) {
		mChatMsgs.add(msg);
	}
	public void cleanList() {
		mChatMsgs.clear();
	}
	@Override
	public int getCount() {
		return mChatMsgs.size();
	}

	@Override
	public UserMsg getItem(int position) {
		return mChatMsgs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift when a message is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.user_chat_item_list, parent, false);		
			ItemViewHolder holder = new ItemViewHolder();		
			holder.chatTxt = (TextView)convertView.findViewById(R.id.user_chat_item_txt);
			holder.oneview = convertView.findViewById(R.id.user_chat_view_one);
			holder.twoview = convertView.findViewById(R.id.user_chat_view_two);
			holder.timeTxt = (TextView) convertView.findViewById(R.id.user_chat_item_txt_time);
			convertView.setTag(holder);		
		}
		ItemViewHolder holder = (ItemViewHolder)convertView.getTag();
		if(mChatMsgs.get(position).issender){
			holder.oneview.setVisibility(View.VISIBLE);
			holder.twoview.setVisibility(View.GONE);
			holder.chatTxt.setBackgroundResource(R.drawable.user_chat_balloon_m);
			holder.chatTxt.setText(mChatMsgs.get(position).text);
		}else{
			holder.oneview.setVisibility(View.GONE);
			holder.twoview.setVisibility(View.VISIBLE);
			holder.chatTxt.setBackgroundResource(R.drawable.user_chat_balloon_f);
			holder.chatTxt.setText(mChatMsgs.get(position).text);
		}
		holder.timeTxt.setText(""+mChatMsgs.get(position).timestr);
		MSG_TYPE = mChatMsgs.get(position).type;
		uid = mChatMsgs.get(position).uid;
		index = position;
		// Captured per bind so the click reads the message at this row's position; each bind
		// replaces the recycled view's earlier listener.
		final int itemPosition = position;
		holder.chatTxt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// 使用被点击项的数据，而不是最后绑定的项
				MSG_TYPE = mChatMsgs.get(itemPosition).type;
				uid = mChatMsgs.get(itemPosition).uid;
				index = itemPosition;
				// Messages of other types ignore the tap, though the fields above are still
				// updated.
				if(MSG_TYPE == 10){
					//邀请好友
					AlertDialog.Builder dialog = new AlertDialog.Builder(context);
					dialog.setTitle("添加好友").setMessage("您是否需要加对方为好友？");
					dialog.setPositiveButton("同意", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							new FriendTask().execute("agree",""+uid);
							// The message is removed at once, without waiting for the task's
							// result.
							mChatMsgs.remove(index);
							adapter.notifyDataSetChanged();
						}
					});
					dialog.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new FriendTask().execute("refuse",""+uid);
							mChatMsgs.remove(index);
							adapter.notifyDataSetChanged();
						}
					});
					dialog.create().show();
				}	
			}
		});
		return convertView;
	}
	
	/**
	 * 私信项视图持有者
	 */
	private class ItemViewHolder {
		public TextView chatTxt;
		public View twoview;
		public View oneview;
		public TextView timeTxt;
	}
	
	/**
	 * 处理好友请求（同意或拒绝）
	 */
	private class FriendTask extends AsyncTask<String, Integer, String>{

		@Override
		protected String doInBackground(String... params) {
			// params[0] is the action and params[1] the uid as a decimal string, as built by the
			// dialog buttons.
			String friend = params[0];
			int uid = Integer.parseInt(params[1]);
			JRPortalRsp rsp = null;
			if(friend.equals("agree")){
				rsp = JRPortalUser.cmd_friend(uid, friend);
				if(rsp.error == 0){
					return "添加好友成功";
				}
			}else if(friend.equals("refuse")){
				rsp = JRPortalUser.cmd_friend(uid, friend);
				if(rsp.error == 0){
					return "拒绝好友成功";
				}
			}
			// A fixed success text is returned only when error is 0; otherwise the server's errmsg
			// is returned.
			return rsp.errmsg;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null or empty result shows no toast.
			if(!KUtil.isEmptyString(result)){
				Toast.makeText(context, ""+result, Toast.LENGTH_LONG).show();
				if(result.equals("添加好友成功")){
					
				}
			}
			
			super.onPostExecute(result);
		}	
	}
}
