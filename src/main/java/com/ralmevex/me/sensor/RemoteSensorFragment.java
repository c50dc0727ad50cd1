package com.ralmevex.me.sensor;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmevex.me.define.EventLogger;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

/**
 * Shows a binary remote's last pressed button and its event log.
 */
public class RemoteSensorFragment extends BasicSensorFragment {

	private LoggerListView listView;
	private TextView mStatusText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_temperature, container, false);
		listView = (LoggerListView) view.findViewById(R.id.listView1);
		ImageView icon = (ImageView) view.findViewById(R.id.imageView1);
		icon.setImageResource(R.drawable.ic_binary);
		mStatusText = (TextView) view.findViewById(R.id.textView1);
		// The same text and colour as the sensor's tile, for example "Button 2".
		mStatusText.setText(getSensor().getSensorView().getStatus());
		mStatusText.setTextColor(Color.parseColor("#1874CD"));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		EventLogger logger = getSensor().getLogger();
		logger.registerView(listView);
		logger.registerTitleView(mStatusText);
		listView.updateLogger(logger);
	}
}
