/*
 * Holds one gateway interface parsed from JSON and its list of devices, and finds a channel by
 * interface, device and channel id so it can be wrapped in a Sensor.
 */
package com.ralmevex.me.define;

import android.content.Context;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class Interface{
	public int 		  uid;
	public int 		  protocol;
	public LinkedList<Device> devices  = new LinkedList<Device>();
	public String     version;
	public String     panid;
	
	public Interface() {
		super();
	}
	/**
	 * Missing keys leave the defaults (0 or null); a JSONException stops parsing, so the keys
	 * after the bad one also keep their defaults.
	 */
	public Interface(JSONObject obj) {
		super();
		try {
			if (obj.has("protocol")) protocol = obj.getInt("protocol");
			if (obj.has("uid"))      uid = obj.getInt("uid");
			if (obj.has("version"))  version= obj.getString("version");
			if (obj.has("panid"))    panid= obj.getString("panid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a new Sensor for the first matching channel on each call, or null if the interface
	 * uid differs or no device and channel match.
	 */
	public Sensor getSensor(Context context, int interfaceUid, int deviceUid, int channelId){
		if(uid==interfaceUid){
			for(Device device : devices){
				if(device.uid==deviceUid){
					for(Channel channel: device.channels){
						if(channel.chid== channelId){
							return new Sensor(context, this, channel, device);
						}
					}
				}
			}
		}
			
		return null;
	}
}
