/*
 * Single-choice list of radio channels in the fixed CHN_ORDER sequence, resolved once at
 * construction from JRadioCenter's channel map. The row whose chnid matches the given id starts
 * selected, and getSelectedURL returns that channel's live HLS address.
 */
package com.teltezo.jradio.control;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltezo.jradio.R;
import com.teltezo.jradio.entry.TvChannel;
import com.teltezo.jradio.model.JRadioCenter;

public class PickListRadioAdapter extends PickListAdapter {

    private LayoutInflater mInflater;
    private TvChannel[] chnList;
    

    public PickListRadioAdapter(LayoutInflater inflater, int chnid) {
    	mInflater = inflater;
    	// The array length equals CHN_ORDER, and each slot holds the channel looked up by the id
    	// at the same index.
    	chnList = new TvChannel[JRadioCenter.CHN_ORDER.length];
    	for (int i = 0; i<chnList.length; i++) {
    		chnList[i] = JRadioCenter.instance().mChnList.get(
    				JRadioCenter.CHN_ORDER[i]);
    		// If no channel matches, selpos stays -1 from the base constructor. If several match,
    		// the last one wins.
    		if (chnList[i].chnid == chnid) selpos = i;
    	}
	}

    @Override
	public String getSelectedURL() {
		// Returns "" when nothing is selected.
		return selpos > -1 && selpos < chnList.length ?
				chnList[selpos].live_hls : "";
	}

	@Override
	public int getCount() {
		return chnList.length;
	}

	@Override
	public Object getItem(int position) {
		return chnList[position];
	}

	@Override
	public long getItemId(int position) {
		return chnList[position].chnid;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.audio_pick_list_radio_item, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.text = (TextView)convertView.findViewById(R.id.audio_pick_item_txtname);
			holder.imgchk = (ImageView)convertView.findViewById(R.id.audio_pick_item_radio_chk);
			convertView.setTag(holder);
		} 
	    ViewHolder holder = (ViewHolder) convertView.getTag();
	    holder.text.setText(chnList[position].name);
	    holder.imgchk.setSelected(position == selpos);
		return convertView;
	}
	
	private class ViewHolder {
		TextView text;
		ImageView imgchk;
	}
}
