package com.ralmevex.me.sensor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Empty sensor screen, for when there is no sensor to show. It has no title view, so the base
 * class adds no buttons and never reads the sensor.
 */
public class BlankSensorFragment extends BasicSensorFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No layout is inflated, so nothing here reads the sensor or the container.
		return new FrameLayout(getActivity());
	}
}
