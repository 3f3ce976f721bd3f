/*
 * Shows one of three user lists, picked by the launching intent's "tag" extra: the top-user
 * ranking, the friend list, or the listeners list. onCreate binds the views, sets the title and
 * mode, then starts QueryUserTask. That task loads 12 users per page on a background thread and
 * hands them to UserListAdapter. A "More" footer and two tab buttons drive later loads. Page
 * counters and the cached listener lists are fields shared between the click handlers and the
 * task. In top-user mode, GetScoreRule separately fills the score-rule text.
 */
package com.teltezo.jradio.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.comm.ULogger;
import com.teltezo.jradio.R;
import com.teltezo.jradio.control.HeaderBarViewHolder;
import com.teltezo.jradio.control.UserListAdapter;
import com.teltezo.jradio.entry.RspQueryList;
import com.teltezo.jradio.entry.RspUserProfile;
import com.teltezo.jradio.model.JRPortalRsp;
import com.teltezo.jradio.model.JRPortalUser;
import com.teltezo.jradio.model.JRadioCenter;

import java.util.List;

public class UserListActivity extends KBaseActivity implements View.OnClickListener {
	
	private HeaderBarViewHolder mHeaderViewHolder;
	
	private ListView mUserList;
	
	private TextView mTextMore; 
	
	private UserListAdapter mUserListAdapter;
	
	/**
	 * Holds the intent that started the most recent instance; onCreate reads its "pgmid" and "tag"
	 * extras.
	 */
	public static Intent intent;
	private Button darenrankBtn,userintegralBtn;
	private LinearLayout relative , relativeTitle;
	private ImageView userphotoImg;
	private TextView nameTxt;
	private TextView scoreTxt;
	private TextView lvTxt;
	private TextView scorepresentTxt;
	/**
	 * mPageIndex is the next page for ranking and friend queries, and it is also used for the
	 * first listener load. allPageIndex and thisPageIndex are the next pages for all-listener and
	 * current-programme paging.
	 */
	private int mPageIndex;
	private int allPageIndex;
	private int thisPageIndex;
	private int mPgmID;
	private List<RspUserProfile> thisListenerList;
	private List<RspUserProfile> allListenerList;
	
	public static final int QUERY_TOP_USER = 1;
	public static final int QUERY_FRIEND = 2;
	public static final int QUERY_LISTENER = 3;
	
	/**
	 * Stays 0 unless the intent sets it to one of the QUERY_ constants; with any other value no
	 * query task is started.
	 */
	private int mQueryTag = 0;
	/**
	 * True while the all-listener tab is selected; it decides which listener list the "More"
	 * footer extends.
	 */
	private boolean isAllpage = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_list);
		
		// 设置导航条
		mHeaderViewHolder = new HeaderBarViewHolder();
		mHeaderViewHolder.attach(findViewById(R.id.header_bar), new HeaderBarViewHolder.OnHdrClickListener(){
			@Override
			public void onBackClick(){
				UserListActivity.this.onBackPressed();								
			}
		});
		mHeaderViewHolder.setTitleText(getString(R.string.title_sys_elife));
				
		// initLayout adds the footer view before setAdapter runs below; on older platform versions
		// addFooterView must come before setAdapter.
		this.initLayout();
		
		intent = getIntent();
		
		mUserListAdapter = new UserListAdapter(getLayoutInflater());
		
		mUserList.setAdapter(mUserListAdapter);		
		
		if(intent != null)
		{
			mPageIndex = 0;
			allPageIndex = 0;
			thisPageIndex = 0;
			mPgmID = intent.getIntExtra("pgmid", 0);
		    mQueryTag = intent.getIntExtra("tag", 0);
			
			if(mQueryTag == QUERY_TOP_USER)
			{	
				mHeaderViewHolder.setTitleText("达人榜");
				relativeTitle.setVisibility(View.VISIBLE);
				darenrankBtn.setSelected(false);
				userintegralBtn.setSelected(true);
				new GetScoreRule().execute(0);
				scorepresentTxt.setMovementMethod(ScrollingMovementMethod.getInstance());
				RspUserProfile userinfo = JRadioCenter.instance().getUserInfo();
				// A uid of 0 is treated as no signed-in user, so the name, score and title fields
				// are left as laid out.
				if(userinfo.uid != 0) {
					nameTxt.setText(userinfo.nickname);
					scoreTxt.setText(userinfo.score+"");
					lvTxt.setText(userinfo.title);
					JRadioCenter.instance().setImageLazily(userphotoImg,
						"http://127.0.0.1/tvstm/img/user/avatar/" + userinfo.uid + ".png");
				}
				JRadioCenter.instance().setImageLazily(userphotoImg, "http://127.0.0.1/tvstm/img/user/avatar/" + userinfo.uid + ".png", true);
				new QueryUserTask().execute();
			}
			else if(mQueryTag == QUERY_FRIEND)
			{
				mHeaderViewHolder.setTitleText("我的好友");
				relativeTitle.setVisibility(View.GONE);
				new QueryUserTask().execute();
			}
			else if(mQueryTag == QUERY_LISTENER)
			{
				mHeaderViewHolder.setTitleText("听友列表");
				darenrankBtn.setSelected(false);
				userintegralBtn.setSelected(true);
				darenrankBtn.setText("收听当前节目的");
				userintegralBtn.setText("全部在线听友");
				// Passing 0 makes the task fetch the first page of both listener lists in one run;
				// a run with no argument is a "More" page.
				new QueryUserTask().execute(0);
			}
		}			
		
		mUserList.setOnItemClickListener(new AdapterView.OnItemClickListener (){
			
			@Override  
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				RspUserProfile user = (RspUserProfile)parent.getItemAtPosition(position);
				
				// Tapping opens a chat only in friend or listener mode and only for an online
				// user; ranking entries do nothing.
				if(mQueryTag != QUERY_TOP_USER &&  user.is_online)
				{		
					RspUserProfile frind_info = (RspUserProfile) parent.getAdapter().getItem(position);
					Intent intent = new Intent();
					intent.setClass(UserListActivity.this, UserChatActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// The uid is passed as a String, not as an int.
					intent.putExtra("uid", frind_info.uid+"");
					intent.putExtra("is_friend", user.is_friend);
					startActivity(intent);
				}			
			}  
	    }); 
		
	}
	private void initLayout(){
		
		relativeTitle = (LinearLayout)findViewById(R.id.user_list_layout2);
		mUserList = (ListView)findViewById(R.id.user_list_list_top);
		darenrankBtn = (Button)findViewById(R.id.user_list_btn_top);
		userintegralBtn = (Button)findViewById(R.id.user_list_btn_integral);
		relative = (LinearLayout)findViewById(R.id.user_list_relative_myintegral);
		userphotoImg = (ImageView)findViewById(R.id.user_list_img_user_photo);
		nameTxt = (TextView)findViewById(R.id.user_list_txt_user_name);
		scoreTxt = (TextView)findViewById(R.id.user_list_txt_score);
		lvTxt = (TextView)findViewById(R.id.user_list_txt_user_lv);
		scorepresentTxt = (TextView)findViewById(R.id.user_list_txt_score_present);
		
		
		mTextMore = new TextView(this);
		mTextMore.setText("更多");
		mTextMore.setGravity(Gravity.CENTER);
		// Eight zero hex digits give an ARGB colour with zero alpha, so the footer background is
		// fully transparent.
		mTextMore.setBackgroundColor(Color.parseColor("#00000000"));
		mUserList.addFooterView(mTextMore);
		// Kept hidden until onPostExecute finds a full page and shows it.
		mTextMore.setVisibility(View.GONE);
		mTextMore.setOnClickListener(this);
	
		
		darenrankBtn.setOnClickListener(this);
		userintegralBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		 
		if(v == mTextMore){
			// With no argument, in listener mode this takes the paging branch of doInBackground.
			new QueryUserTask().execute();
		}
		else{
			switch (v.getId()) {
			// In listener mode this button shows the current programme's listeners. In other modes the list
			// and score panel end up reset by the lines after the if/else, so the list is what
			// remains visible.
			case R.id.user_list_btn_top:
				darenrankBtn.setSelected(false);
				userintegralBtn.setSelected(true);
				isAllpage = darenrankBtn.isSelected();
				if(mQueryTag == QUERY_LISTENER) {
					// Swaps the adapter to the cached current-programme list with no network call.
					mUserListAdapter.setUserList(null);
					mUserListAdapter.setUserList(thisListenerList);
					mUserListAdapter.notifyDataSetChanged();
				}
				else {
					mUserList.setVisibility(View.GONE);
					relative.setVisibility(View.VISIBLE);
				}
				mUserList.setVisibility(View.VISIBLE);
				relative.setVisibility(View.GONE);
				break;
			case R.id.user_list_btn_integral:
				// This tab selects darenrankBtn, so isAllpage becomes true and later "More" clicks
				// page through all listeners.
				darenrankBtn.setSelected(true);
				userintegralBtn.setSelected(false);
				isAllpage = darenrankBtn.isSelected();
				if(mQueryTag == QUERY_LISTENER){                                                 
					mUserListAdapter.setUserList(null);
					mUserListAdapter.setUserList(allListenerList);
					mUserListAdapter.notifyDataSetChanged();
				}
				else {
					// Outside listener mode this tab hides the list and shows the score panel.
					mUserList.setVisibility(View.GONE);
					relative.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	}
	
	private class QueryUserTask extends AsyncTask<Integer,Integer,List<RspUserProfile>>{
		
		private String errmsg = "";
		
		@Override
		protected List<RspUserProfile> doInBackground(Integer... params) {
			 
			errmsg = "";
			if(mQueryTag == QUERY_TOP_USER)
			{
				// Requests page mPageIndex with 12 entries; the index only advances on success, so
				// a failed page is asked for again next time.
				JRPortalRsp rsp = JRPortalUser.cmd_get_ranklist(mPageIndex,12);
				
				errmsg = rsp.errmsg;
				
				if(rsp.error == 0)
				{
					mPageIndex++;
					
					RspQueryList<RspUserProfile> data = (RspQueryList<RspUserProfile>)rsp.getData();
					
					return data.dataList;
				}				
			}
			else if(mQueryTag == QUERY_FRIEND)
			{
				JRPortalRsp rsp = JRPortalUser.cmd_get_friendlist(mPageIndex,12);
				
				errmsg = rsp.errmsg;
				 
				if(rsp.error == 0)
				{
					mPageIndex++;
					
					RspQueryList<RspUserProfile> data = (RspQueryList<RspUserProfile>)rsp.getData();					 
					return data.dataList;
				}
			}
			else if(mQueryTag == QUERY_LISTENER)
			{
				// 无参数时为 “更多” 翻页
				if(params.length > 0 && params[0] == 0)
				{
					// The programme's listeners (mPgmID) and, with programme id 0, all listeners
					// are fetched for the same page.
					JRPortalRsp rsp = JRPortalUser.cmd_get_listenerlist(mPgmID,mPageIndex,12);
					JRPortalRsp rsps = JRPortalUser.cmd_get_listenerlist(0,mPageIndex,12);
					
					// errmsg is set only when exactly one of the two responses carries a message;
					// if both do, it stays empty.
					if(rsp.errmsg.equals("") && !rsps.errmsg.equals(""))
						errmsg = rsps.errmsg;
					else if("".equals(rsps.errmsg) && !"".equals(rsp.errmsg))
						errmsg = rsp.errmsg;					

					if(rsp.error == 0 && rsps.error == 0)
					{
						// Both paging counters move to 1 after the first load, so "More" on either
						// tab goes on from page 1.
						allPageIndex++;
						thisPageIndex++;
						RspQueryList<RspUserProfile> data = (RspQueryList<RspUserProfile>)rsp.getData();
						RspQueryList<RspUserProfile> datas = (RspQueryList<RspUserProfile>)rsps.getData();
						thisListenerList = data.dataList;
						allListenerList = datas.dataList;						 
						
						// The current-programme list is shown first, which matches the tab
						// selection made in onCreate.
						return data.dataList;
					}
				}
				else
				{
					// "More" paging follows the selected tab: isAllpage is true while the
					// all-listener tab (user_list_btn_integral) is shown.
					if(isAllpage)
					{
						JRPortalRsp rsp = JRPortalUser.cmd_get_listenerlist(0,allPageIndex,12);
						
						errmsg = rsp.errmsg;
						
						if(rsp.error == 0)
						{
							allPageIndex++;
							
							RspQueryList<RspUserProfile> data = (RspQueryList<RspUserProfile>)rsp.getData();
							
			
							// Appends the new page to the cached list, so switching back to this
							// tab later gives the adapter every page fetched so far.
							allListenerList.addAll(data.dataList);
							
							return data.dataList;
						}
					}
					else
					{
						JRPortalRsp rsp = JRPortalUser.cmd_get_listenerlist(mPgmID,thisPageIndex,12);
						
						errmsg = rsp.errmsg;
						
						if(rsp.error == 0)
						{
							thisPageIndex++;
							
							RspQueryList<RspUserProfile> data = (RspQueryList<RspUserProfile>)rsp.getData();
							
			
							thisListenerList.addAll(data.dataList);
							
							return data.dataList;
						}
					}
				}
			}
			// Null means the request failed or the mode is unknown; onPostExecute shows the
			// network alert for it.
			return null;
		}
		@Override  
        protected void onPreExecute() {  
			if(mQueryTag == QUERY_TOP_USER)
				showProgressDlg(true, "请稍后", "正在获取达人排行...");
			else if(mQueryTag == QUERY_FRIEND)
				showProgressDlg(true, "请稍后", "正在获取好友列表...");
			else if(mQueryTag == QUERY_LISTENER)
				showProgressDlg(true, "请稍后", "正在获取听友列表...");
	        super.onPreExecute();		             
		}	 
		@Override
		protected void onPostExecute(List<RspUserProfile> userList) {
			// Closes the dialog opened in onPreExecute whether or not the load worked.
			showProgressDlg(false, null, null);
			
			if(userList != null)
			{
				mUserListAdapter.setUserList(userList);
				
				// Empty result: friend mode turns the footer into a hint that leads to the live
				// programmes, and listener mode drops the footer.
				if(mUserListAdapter.getCount() == 0)
				{
					if(mQueryTag == QUERY_FRIEND) {
						mTextMore.setText("还未添加好友，您可以通过直播节目寻找在线听友");
						mTextMore.setVisibility(View.VISIBLE);
						// Replaces the activity's own click handler on the footer, so tapping the
						// hint no longer loads another page.
						mTextMore.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(UserListActivity.this,
										AudioMainActivity.class);
								intent.putExtra("tag", 0);
								// CLEAR_TOP brings back an existing AudioMainActivity, closing the
								// activities above it, instead of stacking a new one.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						});
					} else if (mQueryTag == QUERY_LISTENER) {
						mUserList.removeFooterView(mTextMore);
					}
				}
				else
				{
					// A short page means there is no next page. For example, 7 users removes the
					// footer for good, while exactly 12 keeps "More" visible, even if the next
					// page turns out empty.
					if((userList.size() < 12) && (userList.size() > 0))
						// 数量少于一页, 不显示 “更多” 
						mUserList.removeFooterView(mTextMore);
					else
					{
						mTextMore.setText("更多");
						mTextMore.setVisibility(View.VISIBLE);
					}
				}
				mUserListAdapter.notifyDataSetChanged();
			}
			else
			{				
				new AlertDialog.Builder(UserListActivity.this).setMessage("当前网络不给力，请稍后再试...").show();
				ULogger.i("*****用户列表*******"+errmsg);
			}

			super.onPostExecute(userList);
		}
		
	}

	private  class GetScoreRule extends AsyncTask<Integer,Integer,String>{
		@Override
		protected String doInBackground(Integer... params) {
			String scorerule = JRPortalUser.get_scorerule();
			// A null or empty rule becomes null, so onPostExecute leaves the text view unchanged.
			if(scorerule==null||scorerule.equals(""))
			{
				scorerule = null;
			}
			else
			{
				scorerule = scorerule.replaceAll("\r", "");
				// Carriage returns are dropped and newlines become <br>, because Html.fromHtml
				// would otherwise collapse them. For example, "a\r\nb" becomes "a<br>b" and shows
				// as two lines.
				scorerule = scorerule.replaceAll("\n", "<br>");
			}
			return scorerule;
		}
		@Override
		protected void onPostExecute(String result) {
			if(result != null)
			{
				scorepresentTxt.setText(Html.fromHtml(result));
			}
			
			super.onPostExecute(result);
		}

	}
}
