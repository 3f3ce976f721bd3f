/*
 * Supplies a list of five fixed age-group labels; each row is inflated from user_profile_list_item
 * once and its TextView cached in a ViewHolder tag for reuse.
 */
package com.teltezo.jradio.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltezo.jradio.R;

public class ProfileAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	private String[] ages = new String[] { "60后", "70后", "80后", "90后", "00后" };

	public ProfileAdapter(Context context, LayoutInflater inflater)
	{
		mInflater = inflater;
	}

	@Override
	public int getCount()
	{
		return ages.length;
	}

	@Override
	public Object getItem(int position)
	{
		return ages[position];
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, as the labels are a fixed array.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// Only a new row looks up its TextView; a recycled row takes the holder from its tag.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.user_profile_list_item, parent,
					false);
			holder.txt = (TextView) convertView
					.findViewById(R.id.user_profile_item_txt_age);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.txt.setText(ages[position]);
		return convertView;
	}

	private class ViewHolder
	{
		private TextView txt;
	}
}
