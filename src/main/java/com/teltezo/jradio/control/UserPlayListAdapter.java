/*
 * Shows the user's channel-per-hour playlist as rows that start at 04:00, taking the channel IDs
 * from JRadioCenter's user data at construction. Position p shows hour (p + 4) % 24, and
 * updateCurrentHour converts the other way so the row for the current hour is highlighted. Callers
 * fill row labels through setItemText, with each label starting empty.
 */
package com.teltezo.jradio.control;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltezo.jradio.R;
import com.teltezo.jradio.model.JRadioCenter;

/**
 * 用户订制电台列表适配器
 */
public class UserPlayListAdapter extends BaseAdapter {
    private int[] mPlayChnIDs;
    private CharSequence[] mItemTexts;
    private LayoutInflater mInflater;
    /**
     * -1 until updateCurrentHour is first called, so no row is highlighted before then.
     */
    private int mCurHourPos;

    public UserPlayListAdapter(LayoutInflater inflater) {
        mPlayChnIDs = JRadioCenter.instance().userdata.playlist;
        mItemTexts = new CharSequence[mPlayChnIDs.length];
        for (int i=0; i<mItemTexts.length; i++)
            mItemTexts[i] = "";
        mInflater = inflater;
        mCurHourPos = -1;
    }

    public void setItemText(int position, CharSequence text) {
        mItemTexts[position] = text;
    }

    /**
     * Maps a 0-23 hour back to a row, e.g. hour 2 gives 22 and hour 10 gives 6, redraws only when
     * that row changes, and returns it.
     */
    public int updateCurrentHour(int hour) {
        int pos;
        if (hour < 4)
            pos = hour + 20;
        else
            pos = hour - 4;

        if (mCurHourPos != pos) {
            mCurHourPos = pos;
            notifyDataSetChanged();
        }
        return mCurHourPos;
    }

    @Override
    public int getCount() {
        return mPlayChnIDs.length;
    }

    @Override
    public CharSequence getItem(int position) {
        return mItemTexts[position];
    }

    @Override
    public long getItemId(int position) {
        // The channel ID serves as the row ID.
        return mPlayChnIDs[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.user_playlist_item, parent, false);
            ItemViewHolder itemHolder = new ItemViewHolder();
            itemHolder.txtTime = (TextView)view.findViewById(R.id.user_playlist_item_text_time);
            itemHolder.txtRadio = (TextView)view.findViewById(R.id.user_playlist_item_text_radio);
            itemHolder.imageView = (ImageView)view.findViewById(R.id.user_playlist_item_img);
            view.setTag(itemHolder);
        }
        ItemViewHolder holder = (ItemViewHolder)view.getTag();
        // Row 0 is 04:00 and row 20 wraps to 00:00.
        int time = (position + 4) % 24 ;
        holder.txtTime.setText(String.format("%02d:00", time));
        holder.txtRadio.setText(mItemTexts[position]);
        // The image is shown only for slots whose channel ID is 0 or less.
        holder.imageView.setVisibility(mPlayChnIDs[position] > 0 ? View.GONE : View.VISIBLE);
        int color = Color.WHITE;
        // The current-hour row gets the living-item color; every other row is reset to white so
        // recycled views lose an old highlight.
        if (position == mCurHourPos)
            color = holder.txtTime.getResources().getColor(R.color.play_item_text_living);

        holder.txtTime.setTextColor(color);
        holder.txtRadio.setTextColor(color);
        return view;
    }

    private class ItemViewHolder {
        public TextView txtTime;
        public TextView txtRadio;
        public ImageView imageView;
    };
}
