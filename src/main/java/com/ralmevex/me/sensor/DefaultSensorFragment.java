/*
 * Shows a sensor's current reading as text and an icon above its event log, using values passed in
 * through changeValue and changeIcon. Those two methods only store the values and onCreateView
 * reads them, so they must be called before the view is built for the values to appear.
 * onActivityCreated then hooks the list and the text view to the sensor's logger and fills the
 * list.
 */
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

public class DefaultSensorFragment extends BasicSensorFragment {
	
	private LoggerListView listView;
	private String mValue;
	private TextView mTextView;
	/**
	 * Boxed, so null means no icon was chosen and the layout's own image is kept.
	 */
	private Integer mIcon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
    public View onCreateView(LayoutInflater inflater,
    		ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_temperature, container, false);
		listView = (LoggerListView) view.findViewById(R.id.listView1);

		if(mValue!=null){
			mTextView = (TextView) view.findViewById(R.id.textView1);
			mTextView.setText(mValue);
		}
		if(mIcon!=null){
			ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
			imageView.setImageResource(mIcon);
		}
		return view;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		EventLogger logger = getSensor().getLogger();
		logger.registerView(listView);
		logger.registerTitleView(mTextView);
		listView.updateLogger(logger);
	}


	public void changeValue(String value){
		mValue = value;
	}
	
	public void changeIcon(int resId){
		mIcon = resId;
	}
}
