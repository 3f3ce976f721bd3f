/*
 * Single-choice list of music items that exposes the media URL of the chosen row through the
 * shared selection index. Callers load items with resetMusicList and must call
 * notifyDataSetChanged themselves.
 */
package com.teltezo.jradio.control;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltezo.jradio.R;
import com.teltezo.jradio.entry.VodItem;

import java.util.ArrayList;
import java.util.List;

public class PickListMusicAdapter extends PickListAdapter {

    private LayoutInflater mInflater;
    private List<VodItem> musicList;
    
    public PickListMusicAdapter(LayoutInflater inflater, int chnid) {
    	mInflater = inflater;
    	musicList = new ArrayList<VodItem>();
	}
    
    /**
     * The selection index is not reset here, so it now points at whatever item sits at that
     * position in the new list.
     */
    public void resetMusicList(List<VodItem> vodList) {
    	musicList.clear();
    	musicList.addAll(vodList);
    }

	@Override
	public String getSelectedURL() {
		// The bounds check covers a stale index. For example, selpos 3 after the list shrinks to 2
		// items returns "" instead of throwing.
		return selpos > -1 && selpos < musicList.size() ?
				musicList.get(selpos).url_media : "";
	}
	
	@Override
	public int getCount() {
		return musicList.size();
	}

	@Override
	public Object getItem(int position) {
		return musicList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the item's id, which setSelectedID matches against.
		return musicList.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.audio_pick_list_music_item, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.text = (TextView)convertView.findViewById(R.id.audio_pick_item_txtname);
			holder.imgchk = (ImageView)convertView.findViewById(R.id.audio_pick_item_music_chk);
			convertView.setTag(holder);
		} 
	    ViewHolder holder = (ViewHolder) convertView.getTag();
	    VodItem music = musicList.get(position);
	    holder.text.setText(music.name);
	    // The check image's selected state shows which row is chosen; every other row is cleared
	    // on redraw.
	    holder.imgchk.setSelected(position == selpos);
		return convertView;
	}
	
	private class ViewHolder {
		TextView text;
		ImageView imgchk;
	}
}
