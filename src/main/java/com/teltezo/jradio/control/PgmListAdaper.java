/*
 * Feeds a list view with programme entries, one self-built TextView per row. Its text is an HTML
 * string with the name, broadcast time and, when present, the DJs and introduction. Callers
 * replace the data with resetData or extend it with append, then must refresh the list themselves,
 * because neither method calls notifyDataSetChanged.
 */
package com.teltezo.jradio.control;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltezo.comm.util.KUtil;
import com.teltezo.jradio.R;
import com.teltezo.jradio.entry.TvProgram;

import java.util.ArrayList;
import java.util.List;

public class PgmListAdaper extends BaseAdapter {

	private Context mContext;
	/**
	 * Owned by the adapter. The lists passed in are copied into it element by element, never kept
	 * by reference.
	 */
	private List<TvProgram> mPgmList;
	
	public PgmListAdaper(LayoutInflater inflater, Context context) {
		mContext = context;	
		mPgmList = new ArrayList<TvProgram>();
	}
	
	/**
	 * Clearing before appending means the result holds only the new items, in the order given.
	 */
	public void resetData(List<TvProgram> pgmList) {
		mPgmList.clear();
		append(pgmList);
	}
	
	public void append(List<TvProgram> pgmList) {
		mPgmList.addAll(pgmList);
	}
	
	/**
	 * Returns the pgmid of the last item in the list, not a scan for the maximum; an empty list
	 * yields 0.
	 */
	public int maxPgmID() {
		return mPgmList.isEmpty() ? 0 : mPgmList.get(mPgmList.size() - 1).pgmid;
	}
	
	@Override
	public int getCount() {
		return mPgmList.size();
	}

	@Override
	public Object getItem(int position) {
		return mPgmList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the programme's pgmid, so rows with equal pgmid share an id.
		return mPgmList.get(position).pgmid;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row view is built only when none is recycled. Reused views keep the padding, colour,
		// background and arrow set here.
		if (convertView == null) {
			TextView text = new TextView(mContext);
			text.setPadding(16, 8, 32, 8);
			text.setTextColor(Color.WHITE);
			text.setBackgroundResource(R.drawable.audio_pgm_bg_selector);
			text.setCompoundDrawablesWithIntrinsicBounds(
					0, 0, R.drawable.ic_pgm_arrow_right, 0);
			text.setGravity(Gravity.CENTER_VERTICAL);
			convertView = text;
		}
		
		TvProgram pgm = mPgmList.get(position);
		// Name in large bold, then the time line. The DJ and introduction lines are added only
		// when non-empty, so rows vary in height.
		StringBuilder sb = new StringBuilder();
		sb.append("<big><b>").append(pgm.name);
		sb.append("</b></big><br>  播出时间: ").append(pgm.playmode);
		if (!KUtil.isEmptyString(pgm.djs)) 
			sb.append("<br>节目主播: ").append(pgm.djs);
		if (!KUtil.isEmptyString(pgm.introduction))
			sb.append("<br>").append(pgm.introduction);
		((TextView)convertView).setText(Html.fromHtml(sb.toString()));
		return convertView;
	}
}
