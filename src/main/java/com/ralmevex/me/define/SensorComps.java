/*
 * Pairs a Sensor with an int value for use in a scene.
 */
package com.ralmevex.me.define;

import android.content.Context;

public class SensorComps {

    public Sensor sensor;
    public int value;



	public SensorComps(Context ctx, Sensor data, int value) {
		super();
		// A null sensor is replaced by Sensor(ctx, 0); otherwise a new Sensor is built from data
		// with the flag false.
		if(data ==null) {
			this.sensor = new Sensor(ctx, 0);
		} else this.sensor = new Sensor(ctx, data, false);
		this.value = value;
	}
}
