/*
 * Drives a month calendar inside a dialog: 42 day cells plus previous and next month buttons.
 * resetDays rebuilds every cell from mMonthCal and enables only days for which JRadioCenter
 * reports a play. Tapping an enabled day posts message 220 to the handler with the day's ymd, or 0
 * for today, then dismisses the dialog. The constructor wires the dialog's views, so the dialog
 * must already contain those ids.
 */
package com.teltezo.jradio.control;

import android.app.Dialog;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltezo.jradio.R;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.player.APlayTime;

import java.util.Calendar;

public class PlayCalendarGridAdapter extends BaseAdapter 
	implements View.OnClickListener,  AdapterView.OnItemClickListener {
	
	private class DayItem {
		public String day;
		public boolean enable;
		public int ymd;
		
		public DayItem(String str) {
			day = str;
			// A cell is enabled only when it has day text. resetDays then overrides this with the
			// play check.
			enable = day.length() > 0;
			ymd = 0;
		}
	}

	/**
	 * Six rows of seven columns, enough for any month's layout.
	 */
	private static final int DAY_COUNT = 42;
	
	private TextView mTxtMonth;
	private LayoutInflater mInflater;
	private Dialog mDlg;
	private Handler mHandler;
	/**
	 * mYM is year*10000 + month*100, the base that a day number is added to.
	 */
	private int mYM, mYear, mMonth;
	private DayItem[] mDays;
	private APlayTime mAPTime;
	private Calendar mMonthCal;
	
	public PlayCalendarGridAdapter(LayoutInflater inflater, Dialog dlg,
			Handler handler) {
		mInflater = inflater;
		mDlg = dlg;
		mHandler = handler;
		
		mAPTime = JRadioCenter.instance().getAPlayTime();
		mTxtMonth = (TextView)mDlg.findViewById(R.id.audio_play_calendar_txt_month);
		mDlg.findViewById(R.id.btn_month_prev).setOnClickListener(this);
		mDlg.findViewById(R.id.btn_month_next).setOnClickListener(this);

		mMonthCal = Calendar.getInstance();
		mDays = new DayItem[DAY_COUNT];
		for (int i = 0; i < DAY_COUNT; i ++) 
		    mDays[i] = new DayItem("");
		// Must run after mTxtMonth and mDays are set, because it writes to both.
		resetDays();
	}
	
	/**
	 * month is 1-based. Asking for the month already shown jumps to the current date instead,
	 * which resetDays then moves to day 1.
	 */
	public void setYearMonth(int year, int month) {
		if (year == mYear && month == mMonth) 
			mMonthCal.setTimeInMillis(System.currentTimeMillis());
		else 
			mMonthCal.set(year, month - 1, 1);
		resetDays();
	}
	
	/**
	 * The calendar is first moved to day 1 so that DAY_OF_WEEK gives the column of the month's
	 * first day.
	 */
	private void resetDays() {
		mMonthCal.set(Calendar.DAY_OF_MONTH, 1);
		mYear = mMonthCal.get(Calendar.YEAR);
		mMonth = mMonthCal.get(Calendar.MONTH)+1;
		mYM = mYear *10000 + mMonth * 100;
		mTxtMonth.setText(mYear + "年" + mMonth + "月");
		
		// Sunday gives 0. For example, a 30-day month starting on Wednesday gives firstDay 3 and
		// lastDay 32, so cells 3 to 32 show days 1 to 30.
		int firstDay = mMonthCal.get(Calendar.DAY_OF_WEEK)-1;
		int lastDay = mMonthCal.getActualMaximum(Calendar.DAY_OF_MONTH) + firstDay - 1;
		
		for (int i=0; i<DAY_COUNT; i++) {
			if (i < firstDay || i > lastDay) {
				mDays[i].enable = false;
				mDays[i].day = "";
				mDays[i].ymd = 0;
			} else {
				int day = i-firstDay+1;
				// For month 3 of year Y, day 7 becomes Y*10000 + 307.
				mDays[i].ymd = mYM + day;
				mDays[i].day = String.valueOf(day);
				mDays[i].enable = JRadioCenter.instance().hasPlay(mDays[i].ymd);
			}
		}
		notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Blank cells have ymd 0. Play availability is checked again here rather than trusting the
		// enable flag.
		if (mDays[position].ymd > 0) {
			if (JRadioCenter.instance().hasPlay(mDays[position].ymd))
			{
				mHandler.sendMessage(mHandler.obtainMessage(220, 
						mAPTime.todayYMD == mDays[position].ymd ? 0 : mDays[position].ymd, 0));
				mDlg.dismiss();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if  (v.getId() == R.id.btn_month_next) {
			// The calendar always sits on day 1, so adding a month never overflows the day. A year
			// boundary rolls over by itself.
			mMonthCal.add(Calendar.MONTH, 1);
			resetDays();
		} else if (v.getId() == R.id.btn_month_prev) {
			mMonthCal.add(Calendar.MONTH, -1);
			resetDays();
		} 
	}
	
	@Override
	public int getCount() {
        return DAY_COUNT;
	}

	@Override
	public DayItem getItem(int position) {
		return mDays[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Makes blank and play-less days unclickable in the grid.
	 */
	@Override
	public boolean isEnabled(int position) {
		return mDays[position].enable;
	}
	
	private class ViewHolder {
		public TextView day;
		public ImageView mark;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.audio_play_calendar_grid_item, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.day = (TextView)convertView.findViewById(R.id.play_calendar_item_text);
			holder.mark = (ImageView)convertView.findViewById(R.id.play_calendar_item_mark);
			convertView.setTag(holder);
		} 
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.day.setText(mDays[position].day);
        holder.day.setEnabled(mDays[position].enable);
        // The mark appears only on the cell whose ymd equals today's.
        holder.mark.setVisibility(mDays[position].ymd == mAPTime.todayYMD 
        		? View.VISIBLE : View.GONE);
		return convertView;
	}
}
