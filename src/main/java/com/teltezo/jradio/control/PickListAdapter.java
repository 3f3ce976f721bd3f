/*
 * Base for single-choice list adapters: it stores the chosen row index and resolves it to an id,
 * while subclasses supply the URL for that row.
 */
package com.teltezo.jradio.control;

import android.widget.BaseAdapter;

public abstract class PickListAdapter extends BaseAdapter {
	
    protected int selpos;
    public PickListAdapter() {
    	selpos = -1;
	}
	abstract public String getSelectedURL();
    public long getSelectedID() {
    	// Returns 0 when nothing is selected.
    	return selpos != -1 ? getItemId(selpos) : 0;
    }
    public void setSelected(int position) {
    	selpos = position;
    }
    public void setSelectedID(long id) {
    	// Only the first row with that id is selected. If no row matches, the old selection stays.
    	for (int i = 0; i < getCount(); i++) {
    		if (getItemId(i) == id) {
    			selpos = i; break;
    		}
    	}
    }
}
