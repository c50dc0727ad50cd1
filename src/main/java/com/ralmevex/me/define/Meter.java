/*
 * Holds power-meter readings parsed from JSON, with zero defaults and a short watt label.
 */
package com.ralmevex.me.define;

import org.json.JSONException;
import org.json.JSONObject;

public class Meter {
	public int kwh;
	public int current;
	public int pf;
	public int voltage;
	public int watt;
	
	public Meter(JSONObject obj) {
		super();
		try {
			if(obj.has("kwh"))  kwh= obj.getInt("kwh");
			if(obj.has("current"))  current= obj.getInt("current");
			if(obj.has("pf")) pf= obj.getInt("pf");
			if(obj.has("voltage"))    voltage= obj.getInt("voltage");
			if(obj.has("watt"))   watt= obj.getInt("watt");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public Meter()
	{
		this.kwh=0;
		this.current=0;
		this.pf=0;
		this.voltage=0;
		this.watt=0;
	}
	public String getMeter()
	{
		// watt is divided by 10 with integer division, so 1234 shows as "Watt: 123 w".
		return String.format("Watt: %d w", this.watt / 10);
	}
}
