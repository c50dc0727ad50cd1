/*
 * Reuses the meter fragment's screen for a door lock. It sets the door-lock title, hides the value
 * text and supplies lock-specific on and off icons through the two overridden getters. Broadcasts
 * with action "Event", received only between onResume and onPause, pass their int "value" extra to
 * changeSwitchAndIconImage; a missing extra arrives as -1.
 */
package com.ralmevex.me.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.ralmevex.me.home.automation.pad.R;

public class DoorLockSensorFragment extends MeterSensorFragment {
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		titleText.setText(R.string.sensor_name_doorlock);
		mValueTv.setVisibility(View.GONE);
		
	}
	@Override
	protected int getOffImageIcon() {
		return R.drawable.ic_doorlock_off;
	}
	@Override
	protected int getOnImageIcon() {
		return R.drawable.ic_doorlock_on;
	}
	
	/**
	 * Registered after super.onResume and removed before super.onPause.
	 */
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			int value = intent.getIntExtra("value", -1);
			changeSwitchAndIconImage(value);
		}
	};
	@Override
	public void onResume() {
		super.onResume();
		//register
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, new IntentFilter("Event"));
	}
	
	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
		super.onPause();
	}
}
