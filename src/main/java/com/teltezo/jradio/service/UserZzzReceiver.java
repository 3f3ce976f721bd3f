/*
 * When the sleep timer fires, sends play command 0 with no detail through JRServiceCtrl, clears
 * the user's sleep-timer flag and time, then broadcasts com.teltezo.zzz to announce the change.
 */
package com.teltezo.jradio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltezo.comm.ULogger;
import com.teltezo.jradio.model.JRadioCenter;

public class UserZzzReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ULogger.i("*******UserZzzReceiver***********");
		JRServiceCtrl.play(context, 0, null);
		
		
		JRadioCenter.instance().userdata.zzzEnable = false;
    	JRadioCenter.instance().userdata.zzzTime = 0;
    	
    	Intent it = new Intent();
    	it.setAction("com.teltezo.zzz");
    	context.sendBroadcast(it);

	}

}
