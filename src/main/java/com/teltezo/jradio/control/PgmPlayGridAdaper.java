/*
 * Backs a grid of play dates for one programme and marks the cell that matches what the shared
 * player is playing. Pages are added with appendPL, which keeps an optional "more" sentinel cell
 * at the end. updatePlayingPos recomputes the marked index from JRadioCenter's player info.
 * getView picks an image level for each cell: playing, plain or sentinel.
 */
package com.teltezo.jradio.control;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltezo.jradio.R;
import com.teltezo.jradio.entry.TvPlay;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.player.APlayerInfo;

import java.util.ArrayList;
import java.util.List;

public class PgmPlayGridAdaper extends BaseAdapter {
	
	private LayoutInflater mInflater;
	
	private List<TvPlay> mPlayList;
	private int mPlayingPos;
	/**
	 * Sentinel cell with all ids 0, shown as the last item while more pages can be fetched.
	 * getView compares it by identity.
	 */
	private TvPlay mMorePlay;
	
	private class PlayItemViewHolder {
		TextView txtpdate;
		ImageView btnplay;
	}
	
	public PgmPlayGridAdaper(LayoutInflater inflater) {
		mInflater = inflater;
		mMorePlay = new TvPlay();
		mMorePlay.chnid = 0;
		mMorePlay.pgmid = 0;
		mMorePlay.playid = 0;
		mMorePlay.datestr = "查询更多"; 
		// -1 means no cell is marked as playing.
		mPlayingPos = -1;
		mPlayList = new ArrayList<TvPlay>();
	}
	
	/**
	 * Removing the sentinel before adding the page keeps it at the tail. It is re-added only when
	 * more is true, so the last page leaves no sentinel.
	 */
	public void appendPL(List<TvPlay> pl, boolean more) {
		mPlayList.remove(mMorePlay);
		mPlayList.addAll(pl);
		if (more) mPlayList.add(mMorePlay);
	}
	
	public boolean isPlayingPos(int position) {
		return mPlayingPos == position;
	}
	
	/**
	 * Clears the mark first, then searches only when a channel is playing and the player source is
	 * 18. The first cell matching channel, day and programme wins.
	 */
	public void updatePlayingPos(boolean notifyChanged) {
		mPlayingPos = -1;
		APlayerInfo mpi = JRadioCenter.instance().getPlayerInfo();
		int chnid = mpi.getPlayingCHN();
		
		if (chnid > 0 && mpi.src == 18) {
			for (int i = 0; i < mPlayList.size(); i++) {
				TvPlay play = mPlayList.get(i);
				if (play.chnid == mpi.chn_id && play.ymd == mpi.ymd
						&& play.pgmid == mpi.pgm_id && mPlayingPos != i) {
					mPlayingPos = i;
					break;
				}
			}
		} 
		// The view is refreshed only when a match was found. If the mark is cleared to -1, the
		// grid is not redrawn here.
		if (mPlayingPos != -1 && notifyChanged) {	
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Also drops the sentinel. mPlayingPos is left as is until the next updatePlayingPos.
	 */
	public void clear() {
		mPlayList.clear();
	}
	
	@Override
	public int getCount() {
		return mPlayList.size();
	}

	@Override
	public TvPlay getItem(int position) {
		return mPlayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The sentinel's id is 0.
		return mPlayList.get(position).playid;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.audio_pgm_play_grid_item, parent, false);
			PlayItemViewHolder holder = new PlayItemViewHolder();
			holder.txtpdate = (TextView)convertView.findViewById(R.id.audio_pgm_playitem_pdate);
			holder.btnplay = (ImageView)convertView.findViewById(R.id.audio_pgm_playitem_play);
			convertView.setTag(holder);
		}
		PlayItemViewHolder holder = (PlayItemViewHolder) convertView.getTag();
		holder.txtpdate.setText(mPlayList.get(position).datestr);
		// The playing check comes first. Other cells get level 0, except the sentinel, which gets
		// level 5.
		if (position == mPlayingPos) {
			holder.btnplay.setImageLevel(2);
		} else if (getItem(position) != mMorePlay) {
			holder.btnplay.setImageLevel(0);
		} else {
			holder.btnplay.setImageLevel(5);
		}
		return convertView;
	}
}
