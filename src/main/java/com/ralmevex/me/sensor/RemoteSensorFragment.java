package com.ralmevex.me.sensor;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmevex.me.home.automation.pad.R;

/**
 * Shows a binary remote's last pressed button and its event log: the default screen with the
 * remote's icon and the tile's text and colour, for example "Button 2".
 */
public class RemoteSensorFragment extends DefaultSensorFragment {

	public RemoteSensorFragment() {
		// Set at construction, before any view is built.
		changeIcon(R.drawable.ic_binary);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set from the tile's current status before the base view is built; getSensor must not be
		// null.
		changeValue(getSensor().getSensorView().getStatus());
		View view = super.onCreateView(inflater, container, savedInstanceState);
		((TextView) view.findViewById(R.id.textView1)).setTextColor(Color.parseColor("#1874CD"));
		return view;
	}
}
