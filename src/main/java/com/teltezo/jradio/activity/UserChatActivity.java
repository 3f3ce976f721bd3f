/*
 * Shows a two-page chat screen: a ViewFlipper whose child 0 lists conversation sessions and whose
 * child 1 shows one conversation with a send box. onResume registers a broadcast receiver for
 * incoming user messages, loads unread messages into the session adapter, and may open a
 * conversation at once from the launching intent's "uid" extra. onPause unregisters the receiver.
 * switchPage copies the session adapter's messages for mChattingUID into the chat adapter and, for
 * a nonzero uid, starts a task that fetches the peer's profile. Sending and friend requests run in
 * ChatAndFriendTask off the UI thread, and received messages go either to the open chat or to the
 * session list.
 */
package com.teltezo.jradio.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.comm.ULogger;
import com.teltezo.comm.util.KUtil;
import com.teltezo.jradio.R;
import com.teltezo.jradio.control.ChatListAdapter;
import com.teltezo.jradio.control.ChatSessionListAdapter;
import com.teltezo.jradio.control.HeaderBarViewHolder;
import com.teltezo.jradio.entry.RspUserProfile;
import com.teltezo.jradio.entry.UserMsg;
import com.teltezo.jradio.model.JRPortalRsp;
import com.teltezo.jradio.model.JRPortalUser;
import com.teltezo.jradio.model.JRadioCenter;

import java.util.List;

/**
 * 用户聊天Activity
 */
public class UserChatActivity extends KBaseActivity implements View.OnClickListener {
	/**
	 * Child 0 is the session list and child 1 is the chat page; onBackPressed, switchPage and the
	 * receiver all branch on getDisplayedChild.
	 */
	private ViewFlipper mflipper; // 会话列表页与聊天页的切换
	private ListView mSessionList; // 会话列表
	private ImageView photoImg; // 用户头像
	private TextView nameTxt, scoreTxt; // 用户昵称和积分
	private Button clearBtn, addfrindBtn; // 清空,加好友
	private Button sendmsgBtn; // 发送消息
	private EditText msgEdt; // 聊天框
	private ListView mChatList; // 聊天列表
	private HeaderBarViewHolder mHeaderViewHolder;
	private LinearLayout sendLayout;// 聊天框
	/**
	 * Set in onResume from getIntent(); onBackPressed chooses its back behaviour by whether this
	 * is null.
	 */
	private Intent getintent;// 获取跳转传过来的uid
	private boolean is_friend = false;// 是否好友

	private ChatSessionListAdapter mSessionAadapter;
	/**
	 * Public and static, so it is reachable from other classes and is replaced on every onCreate.
	 */
	public static ChatListAdapter mChatAdapter;

	/**
	 * Peer uid of the open chat. 0 selects the system-message layout in switchPage, -1 is set when
	 * the intent has no "uid" extra and keeps the session list showing, and other values are
	 * users.
	 */
	private int mChattingUID = 0; // 正在聊天的uid
	private UserMsgReceiver mUserMsgReceiver;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_chat);
		// 保持键盘的隐藏
		this.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		mHeaderViewHolder = new HeaderBarViewHolder();
		mHeaderViewHolder.attach(findViewById(R.id.header_bar),
				new HeaderBarViewHolder.OnHdrClickListener() {
					public void onBackClick() {
						UserChatActivity.this.onBackPressed();
					}
				});
		mHeaderViewHolder.setTitleText(getString(R.string.title_user_chat));

		iniLayout();
		ULogger.i("当前会话的对象uid------------>" + mChattingUID);

		// 会话列表函数
		mSessionAadapter = new ChatSessionListAdapter(getLayoutInflater());
		mSessionList.setAdapter(mSessionAadapter);
		mSessionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's item id is taken as the peer uid, narrowed to int.
				mChattingUID = (int) id; // 会话中获取用户uid
				switchPage(false);

				// 获取会话的Map,并删除子会话消息
				int key = mSessionAadapter.GetSessionsList().keyAt(position);
				// The session is deleted only after switchPage has already copied its messages
				// through getMsgList(mChattingUID), so the order of these steps matters.
				mSessionAadapter.GetSessionsList().delete(key);

				mSessionAadapter.notifyDataSetChanged();
			}
		});

		// 聊天列表函数
		mChatAdapter = new ChatListAdapter(this, getLayoutInflater());
		mChatList.setAdapter(mChatAdapter);

		// 注册消息系统
		mUserMsgReceiver = new UserMsgReceiver();
	}

	@Override
	protected void onResume() {
		// 注册广播
		IntentFilter it__intent = new IntentFilter(
				"jradio.action.user.msg");
		// A high priority lets this receiver see the ordered broadcast early, so its
		// abortBroadcast call can stop delivery to lower-priority receivers.
		it__intent.setPriority(999);
		// Registered on the application context; onPause unregisters on that same context.
		getApplicationContext().registerReceiver(mUserMsgReceiver, it__intent);

		// 获取所有消息列表，并逐个设置
		List<UserMsg> msgs = JRadioCenter.instance().getUnreadUserMsgs();
		for (UserMsg msg : msgs) {
			// Stored messages are passed with false here, while the receiver passes true for
			// messages that arrive live.
			mSessionAadapter.putUserMsg(msg, false);
		}

		// 获取跳转传过来的uid
		getintent = getIntent(); // 获取原有intent对象
		if (getintent != null) {
			String uid = getintent.getStringExtra("uid");
			// 这里获取跳转后的uid,并判断是否是一个用户
			if (uid == null) {
				// -1 fails the >= 0 check below, so the session page stays in front.
				mChattingUID = -1;
			} else {
				mChattingUID = KUtil.parseInt(uid);
			}
			is_friend = getintent.getBooleanExtra("is_friend", false);
			if (is_friend) {
				// 若为好友,则设置按钮不可见
				addfrindBtn.setVisibility(View.GONE);
			} else {
				// 若mChattingUID不为0的时候,添加好友按钮应该为可见状态
				if (mChattingUID != 0) {
					addfrindBtn.setVisibility(View.VISIBLE);
				}

			}
			// Example: extra "uid"="15" gives 15 and opens the chat page; with no extra the value
			// is -1 and nothing switches. switchPage acts only from child 0, so resuming while
			// already on the chat page does not reload it.
			if (mChattingUID >= 0) {
				switchPage(false);
			}
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// 取消注册
		getApplicationContext().unregisterReceiver(mUserMsgReceiver);
		super.onPause();
	}

	// 初始化
	private void iniLayout() {
		mflipper = (ViewFlipper) findViewById(R.id.user_chat_flipper);
		mSessionList = (ListView) findViewById(R.id.user_chat_session_list);
		photoImg = (ImageView) findViewById(R.id.user_chat_img_photo);
		nameTxt = (TextView) findViewById(R.id.user_chat_txt_username);
		scoreTxt = (TextView) findViewById(R.id.user_chat_txt_score);
		clearBtn = (Button) findViewById(R.id.user_chat_btn_clear);
		addfrindBtn = (Button) findViewById(R.id.user_chat_btn_add_frinds);
		sendmsgBtn = (Button) findViewById(R.id.user_chat_btn_sendmsg);
		msgEdt = (EditText) findViewById(R.id.user_chat_edit_msg);
		mChatList = (ListView) findViewById(R.id.user_chat_list_chatlist);
		sendLayout = (LinearLayout) findViewById(R.id.user_chat_layout_send);

		clearBtn.setOnClickListener(this);
		addfrindBtn.setOnClickListener(this);
		sendmsgBtn.setOnClickListener(this);

		mChatList
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						return false;
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_chat_btn_clear:
			// Empties only the chat adapter's list for the page on screen.
			mChatAdapter.cleanList();
			mChatAdapter.notifyDataSetChanged();
			break;
		case R.id.user_chat_btn_add_frinds:
			// The arguments are the uid as a string, a payload and a mode tag; ChatAndFriendTask
			// dispatches on the third.
			new ChatAndFriendTask().execute(mChattingUID + "", "add", "frind");
			break;
		case R.id.user_chat_btn_sendmsg:
			// 发送消息后要隐藏键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden and the box is cleared before validation, so an empty attempt
			// still clears the input.
			imm.hideSoftInputFromWindow(msgEdt.getWindowToken(), 0);
			String mymsg = msgEdt.getText().toString();
			msgEdt.setText("");
			if (KUtil.isEmptyString(mymsg)) {
				Toast.makeText(this, "请输入聊天内容...", Toast.LENGTH_SHORT).show();
				return;
			}

			UserMsg msg = new UserMsg();
			msg.text = mymsg;
			msg.issender = true;
			// The outgoing message is shown locally, with issender true, before the server call;
			// the result of cmd_chat is not read.
			mChatAdapter.addUserMsg(msg);
			mChatAdapter.notifyDataSetChanged();
			new ChatAndFriendTask().execute(mChattingUID + "", mymsg, "chat");
			break;

		}

	}

	@Override
	public void onBackPressed() {
		// 若直接点聊天中,则返回会话,否则退出Activity
		if (getintent == null) {
			// Without a launching intent, back from the chat page returns to the sessions and back
			// from the sessions leaves.
			if (mflipper.getDisplayedChild() == 1) {
				switchPage(true);
			} else {
				super.onBackPressed();
			}
			// 若从用户信息页点击聊天按钮,直接跳转该会话
		} else if (mSessionAadapter.GetSessionsList().size() > 0) {
			// 若距离会话列表的会话大于0,则会话上一级为会话列表,否则退出Activity
			if (mflipper.getDisplayedChild() == 1) {
				// Goes back to the session list with right-in/left-out animations, unlike
				// switchPage(true).
				mflipper.setInAnimation(this, R.anim.kslide_in_right);
				mflipper.setOutAnimation(this, R.anim.kslide_out_left);
				mflipper.showPrevious();
			} else {
				super.onBackPressed();
			}

		} else {
			// With no stored sessions there is nothing to go back to, so the activity is left.
			super.onBackPressed();
		}

	}

	/**
	 * true returns to child 0 unless it is already showing; false opens the chat only from child
	 * 0, so repeated calls with the same argument do nothing.
	 */
	private void switchPage(boolean pageSession) {
		int childIndex = mflipper.getDisplayedChild();

		if (pageSession && childIndex != 0) {
			mflipper.setInAnimation(this, R.anim.kslide_in_left);
			mflipper.setOutAnimation(this, R.anim.kslide_out_right);
			mflipper.showPrevious();

		} else if (!pageSession && childIndex == 0) {
			mChatAdapter.cleanList();
			// The chat page is rebuilt from the session adapter's messages for the current uid
			// after being emptied.
			mChatAdapter.setList(mSessionAadapter.getMsgList(mChattingUID));
			mChatAdapter.notifyDataSetChanged();

			mflipper.setInAnimation(this, R.anim.kslide_in_right);
			mflipper.setOutAnimation(this, R.anim.kslide_out_left);
			mflipper.showNext();
			// A nonzero uid shows the send box, loads the peer profile and sets the avatar lazily
			// by uid; uid 0 gets a fixed system header with input disabled.
			if (mChattingUID != 0) {
				mHeaderViewHolder.setTitleText("聊天");
				sendLayout.setVisibility(View.VISIBLE);

				photoImg.setImageResource(R.drawable.user_main_user_imag);
				new LoadUserInfoTask().execute();
				String uavat = "http://127.0.0.1/tvstm/img/user/avatar/" + mChattingUID + ".png";
				JRadioCenter.instance().setImageLazily(photoImg, uavat, true);
			} else {
				photoImg.setImageResource(R.drawable.ic_launcher);
				mHeaderViewHolder.setTitleText("系统消息");
				sendLayout.setVisibility(View.GONE);
				addfrindBtn.setVisibility(View.GONE);
				msgEdt.setEnabled(false);
				sendmsgBtn.setEnabled(false);
				nameTxt.setText("系统");
				scoreTxt.setText("JRadio天津劲听");
			}
		}
	}

	/**
	 * Reads mChattingUID when it runs, not when it is executed, and ignores its parameters. A
	 * progress dialog is shown before the fetch and hidden afterwards.
	 */
	private class LoadUserInfoTask extends
			AsyncTask<Integer, Integer, RspUserProfile> {

		@Override
		protected RspUserProfile doInBackground(Integer... params) {
			RspUserProfile userinfo = null;
			JRPortalRsp rsp = JRPortalUser.cmd_get_userinfo(mChattingUID);

			// error 0 means success; otherwise null is returned and only the dialog is dismissed.
			if (rsp.error == 0) {
				userinfo = (RspUserProfile) rsp.data;
			}

			return userinfo;
		}

		@Override
		protected void onPostExecute(RspUserProfile result) {
			showProgressDlg(false, null, null);
			if (result != null) {
				// 消息页面的用户信息
				nameTxt.setText(result.nickname + "");
				// Title and signature are joined by an HTML line break, so they appear on two
				// lines.
				scoreTxt.setText(Html.fromHtml(result.title + "<br/>"
						+ result.signmsg));
				if (result.is_friend) {
					addfrindBtn.setVisibility(View.GONE);
				} else// 结果为非好友,显示addfriend button
					addfrindBtn.setVisibility(View.VISIBLE);
				// A profile with uid 0 keeps input disabled; any other uid enables it.
				if (result.uid == 0) {
					msgEdt.setEnabled(false);
					sendmsgBtn.setEnabled(false);
				} else {
					msgEdt.setEnabled(true);
					sendmsgBtn.setEnabled(true);
				}

			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// 查询用户签名信息
			showProgressDlg(true, "请稍后", "正在查询对方信息...");
			super.onPreExecute();
		}

	}

	/**
	 * The parameters are [uid, payload, mode]. Mode "chat" sends text and returns null, so no
	 * toast appears; mode "frind" sends a friend request and returns the server's errmsg.
	 */
	private class ChatAndFriendTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			JRPortalRsp rsp;
			String uid = "";
			String msg = "";

			if (params.length > 0) {
				if (params[2].equals("chat")) {
					uid = params[0];
					msg = params[1];
					JRPortalUser.cmd_chat(Integer.parseInt(uid), msg);
				} else if (params[2].equals("frind")) {
					uid = params[0];
					msg = params[1];
					// Here the payload is the "add" string passed from onClick.
					rsp = JRPortalUser.cmd_friend(Integer.parseInt(uid), msg);
					return rsp.errmsg;
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			// Only a non-empty result, in practice the friend request's errmsg, is shown as a long
			// toast.
			if (!KUtil.isEmptyString(result)) {
				Toast.makeText(UserChatActivity.this, result + "",
						Toast.LENGTH_LONG).show();
			}

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	private class UserMsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("jradio.action.user.msg".equals(intent.getAction())) {
				// 添加消息到列表
				UserMsg msg = intent
						.getParcelableExtra("jradio.extra.usrmsg");

				boolean isUnread = true;

				// A message from the peer in the open chat is appended and the broadcast is
				// aborted; any other message is stored in the session adapter as unread.
				if (mflipper.getDisplayedChild() == 1) { // 处于聊天界面
					if (msg.uid == mChattingUID) {
						mChatAdapter.addUserMsg(msg);
						mChatAdapter.notifyDataSetChanged();

						// 中断广播消息的传递
						this.abortBroadcast();
					} else {
						// 保存消息到会话列表
						mSessionAadapter.putUserMsg(msg, isUnread);
					}
				} else {
					mSessionAadapter.putUserMsg(msg, isUnread);
					mSessionAadapter.notifyDataSetChanged();
				}

				// Runs in every branch, so the session list refreshes even when only the chat list
				// changed.
				mSessionAadapter.notifyDataSetChanged();
			}
		}
	}

}
