/*
 * Shows a door/window sensor's open or closed state alongside its event log. onCreateView inflates
 * the layout and keeps its three views, then onActivityCreated binds the sensor's logger to the
 * list and sets the first state from the "door_status" argument. While the fragment is resumed, a
 * local broadcast receiver on action "Event" switches the display when open or close codes arrive.
 * doorOpen and doorClosed each set the status text, its colour and the door image.
 */
package com.ralmevex.me.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmevex.me.define.Event;
import com.ralmevex.me.define.EventLogger;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

public class DoorWindowSensorFragment extends BasicSensorFragment {
	private LoggerListView listView;
	private TextView status;
	private ImageView doorImg;

	/**
	 * Intents without "event_code" fall back to -1, which matches neither case, so they are
	 * ignored.
	 */
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int code = intent.getIntExtra("event_code", -1);
			switch (code) {
			case Event.DoorWindowOpen:
				doorOpen();
				break;
			case Event.DoorWindowClose:
				doorClosed();
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause limits updates to the time the fragment is
		// in the foreground.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				eventReceiver, new IntentFilter("Event"));
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				eventReceiver);
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater
				.inflate(R.layout.fragment_doorwindow, null);
		listView = (LoggerListView) layout.findViewById(R.id.listView1);
		status = (TextView) layout.findViewById(R.id.textView1);
		doorImg = (ImageView) layout.findViewById(R.id.imageView1);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onCreateView has already run at this point, so listView is set before the logger is
		// bound to it.
		EventLogger logger = getSensor().getLogger();
		logger.registerView(listView);
		listView.updateLogger(logger);
		// Any positive value, such as 1, shows open; 0, a negative value or a missing key, where
		// getInt returns 0, shows closed.
		int doorStatus = getArguments().getInt("door_status");
		if (doorStatus > 0) {
			doorOpen();
		} else {
			doorClosed();
		}
	}

	/**
	 * Needs the views set in onCreateView and an attached activity for getResources.
	 */
	private void doorOpen() {
		status.setText(R.string.macro_status_open);
		status.setTextColor(Color.parseColor("#EE2C2C"));
		doorImg.setImageDrawable(getActivity().getResources().getDrawable(
				R.drawable.ic_door_open));
	}

	private void doorClosed() {
		status.setText(R.string.macro_status_close);
		status.setTextColor(Color.parseColor("#1874CD"));
		doorImg.setImageDrawable(getActivity().getResources().getDrawable(
				R.drawable.ic_door_close));
	}
}
