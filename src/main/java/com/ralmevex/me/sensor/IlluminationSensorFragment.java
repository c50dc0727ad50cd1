/*
 * Shows an illumination sensor's current status and its event log. onCreateView sets the status
 * text from the sensor view's current status. onActivityCreated then registers the list and the
 * status text with the sensor's EventLogger and loads the list from that logger. getSensor must
 * already return a sensor when the view is built.
 */
package com.ralmevex.me.sensor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmevex.me.define.EventLogger;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

public class IlluminationSensorFragment extends BasicSensorFragment{

	private LoggerListView listView;
	private TextView mStatusText;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_illumination, container, false);
		
		listView = (LoggerListView)view.findViewById(R.id.listView1);
		mStatusText = (TextView)view.findViewById(R.id.textView1);
		mStatusText.setText(getSensor().getSensorView().getStatus());
		
		return view;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registration waits for onActivityCreated, which runs after onCreateView, so listView and
		// mStatusText are never null here.
		EventLogger logger = getSensor().getLogger();
		logger.registerView(listView);
		logger.registerTitleView(mStatusText);
		listView.updateLogger(logger);
	}
	
}
