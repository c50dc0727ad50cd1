package com.ralmevex.me.sensor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmevex.me.home.automation.pad.R;

/**
 * Shows a temperature sensor's current reading and its event log: the default screen with the
 * temperature icon and the tile's text, for example "23.5 °C/ 74.3 °F".
 */
public class TemperatureSensorFragment extends DefaultSensorFragment {

	public TemperatureSensorFragment() {
		changeIcon(R.drawable.ic_temperature);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The tile's current status becomes the value before the base screen is built; getSensor
		// must not be null.
		changeValue(getSensor().getSensorView().getStatus());
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
