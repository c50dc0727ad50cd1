package com.ralmevex.me.sensor;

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
 * Shows a temperature sensor's current reading and its event log.
 */
public class TemperatureSensorFragment extends BasicSensorFragment {

	private LoggerListView listView;
	private TextView mValueText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_temperature, container, false);
		listView = (LoggerListView) view.findViewById(R.id.listView1);
		ImageView icon = (ImageView) view.findViewById(R.id.imageView1);
		icon.setImageResource(R.drawable.ic_temperature);
		mValueText = (TextView) view.findViewById(R.id.textView1);
		// The same text as the sensor's tile, for example "23.5 °C/ 74.3 °F".
		mValueText.setText(getSensor().getSensorView().getStatus());
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		EventLogger logger = getSensor().getLogger();
		logger.registerView(listView);
		logger.registerTitleView(mValueText);
		listView.updateLogger(logger);
	}
}
