/*
 * Adapts a PlayListData to a list in which the selected row uses the extended PlayItemViewHolderEx
 * layout and every other row the basic one. Selection and live position are kept in the
 * PlayListData, so setPLData swaps both at once. setSelectionPos is the single place that
 * validates and applies a new selection. updateLivingSelection lets the selection follow the live
 * program unless the user moved it, and sends message 230 to the handler when it does.
 */
package com.teltezo.jradio.control;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.jradio.R;
import com.teltezo.jradio.entry.TvPlay;
import com.teltezo.jradio.entry.UserPlayAction;

//-- 播放单、日期列表项适配器



public class PlayListAdapter extends BaseAdapter
{
	private Context mContext;
	private Handler mHandler;
	private LayoutInflater mInflater;
	
	private PlayListData mPLData; //数据集...
	
	
	public PlayListAdapter(Context ctx1, Handler hdr1, LayoutInflater layin1)
	{
		super();
		mHandler = hdr1;
		mInflater = layin1;
		mContext = ctx1;		
		mPLData = new PlayListData();
	}
	
	//-- 是否为今天的播放单
	public boolean isToday()
	{
		return mPLData.mIsToday;
	}
	
	//-- 设置数据集
	public TvPlay setPLData(PlayListData data1)
	{
		mPLData = data1;
		// Returns the play at the new data's selection, or null when mSelPos is out of range such
		// as -1.
		return mPLData.getPlay(mPLData.mSelPos);
	}
	
	//-- 获取数据集
	public PlayListData getPLData()
	{
		return mPLData;
	}	

	//-- 更新正在播放标识，供外部调用 !
	//-- 返回当前直播项，没有则为null
	public TvPlay updateLivingSelection()
	{
		int newpos = mPLData.getLivingPos();		
		// No live item, or an unchanged one: returns that item, which is null for -1.
		if(newpos == -1 || newpos == mPLData.mLivePos)
			return getItem(newpos);
			
		int oldLivePos = mPLData.mLivePos;
		mPLData.mLivePos = newpos; //保存		
		
		//---- 非手动选择，则更新选择条目
		if(oldLivePos == mPLData.mSelPos)
		{
			if(setSelectionPos(mPLData.mLivePos))
				mHandler.sendEmptyMessage(230);
		}
		
		return getItem(newpos);
	}
	
	//-- 相对当前项偏移选择，合法性由 setSelectionPos 检查
	public void offsetSelection(int offset)
	{
		setSelectionPos(mPLData.mSelPos + offset);
	}
	
	//-- 设置当前项 --合法性检查 --
	public boolean setSelectionPos(int pos)
	{
		// Rejects the current position, out-of-range positions and, on today's list, any program
		// after the live one; if today has no live item (-1), every position is rejected.
		if(mPLData.mSelPos != pos && pos >= 0 && pos < mPLData.mPlays.size()
				&& !(mPLData.mIsToday && pos > mPLData.mLivePos))
		{
			mPLData.mSelPos = pos; //save
			
			notifyDataSetChanged();
			return true;
		}
		
		return false;
	}
	
	public int getSelectionPos()
	{
		return mPLData.mSelPos;
	}
	
	
	@Override
	public int getCount()
	{
		return mPLData.mPlays.size();
	}

	@Override
	public TvPlay getItem(int position)
	{
		return mPLData.getPlay(position);
	}

	@Override
	public long getItemId(int position)
	{
		return mPLData.getPlay(position).pgmid;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// The two view types keep recycled views apart, so only the selected row gets the extended
		// layout.
		return (mPLData.mSelPos == position) ? 1 : 0; 
	}
	
	@Override
	public int getViewTypeCount()
	{			
		return 2;	
	}	
	
			

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TvPlay play = getItem(position);
		boolean baseitm = true;
		
		// A holder is created only when a row is inflated; recycled rows keep theirs in the tag.
		if(convertView == null)
		{
			baseitm = (getItemViewType(position) == 0);		
			if(baseitm)
			{
				//-- 基本项视图
				convertView = mInflater.inflate(R.layout.audio_play_playlist_item, parent, false);
				(new PlayItemViewHolder()).attach(convertView);
			}
			else 
			{
				//-- 扩展项视图 ---- 当前选择项
				convertView = mInflater.inflate(R.layout.audio_play_playlist_item_ex, parent, false);
				(new PlayItemViewHolderEx()).attach(convertView, (KBaseActivity)mContext, mHandler);
			}
		}

		//节目是否可播属性...
		boolean living = false;
		boolean enpsition = true; //可选
		
		// Upper bound for the Next button; on the live row of today's list it is the live
		// position, so Next is disabled there.
		int mxpos = getCount() - 1;
		if(mPLData.mIsToday) 
		{
			//今天
			if(position == mPLData.mLivePos) 
			{
				living = true; //living
				mxpos = mPLData.mLivePos;
			}
			else 
			{
				// On today's list, rows after the live program have not started and are shown
				// disabled.
				enpsition = (position <= mPLData.mLivePos);
			}
			
		}
		else 
		{
			// Lists for other dates are enabled only when the date is not after today.
			enpsition = (mPLData.mYMD <= mPLData.mAPTime.todayYMD);
		}

		UserPlayAction act1 = mPLData.mActions.get(play.pgmid);
		PlayItemViewHolder holder = (PlayItemViewHolder) convertView.getTag();
		holder.setPlayData(play, act1, mPLData.mYMD, living);
		holder.mName.setEnabled(enpsition);
		holder.mName.setSelected(living);
		holder.mTime.setSelected(living);
		
		if(holder instanceof PlayItemViewHolderEx)
		{
			PlayItemViewHolderEx holderex = (PlayItemViewHolderEx)holder;
			holderex.mPlayNext.setEnabled(position < mxpos);
			holderex.mPlayPrev.setEnabled((position > 0));
		}
		
		return convertView;
	}

	
}
