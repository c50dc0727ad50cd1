package com.ralmevex.me.sensor;

import com.ralmevex.me.home.automation.pad.R;

/**
 * Smoke detector screen: the default screen with the smoke icon. Sensor.getSensorFragment sets
 * its alarm text through changeValue.
 */
public class SmokeFragment extends DefaultSensorFragment {

	public SmokeFragment() {
		// Only the icon is set here; the alarm text is not.
		changeIcon(R.drawable.ic_smoke);
	}
}
