/*
 * Describes one push-registered phone for a gateway, filled from the token, the app version and
 * GatewayManager.name, and keeps a list of such registrations up to date.
 */
package com.ralmevex.me.define;

import android.content.Context;

import com.ralmevex.me.home.automation.pad.GatewayManager;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class RegisteredDevice {
    public String app_id;
    public String email;
    public String ver;
    public String gateway_name;
    public String platform;
    public String token;
    public long update_ts;
    public String username;
    public String password;
    
	public RegisteredDevice(String token,Context context) {
		super();
		this.token = token;
		this.platform = "android";
		Date date = new Date();
		// update_ts is in whole seconds since the epoch, not milliseconds.
		this.update_ts = date.getTime()/1000;
		this.ver = LocalStorageManager.getAppVersion(context);
		this.app_id = "com.philio.homeMate";
		this.gateway_name = GatewayManager.name;
	}
	
	/**
	 * Returns false and leaves the list as is when an entry with the same token and gateway name
	 * exists and the list has 10 or fewer entries. Otherwise it removes every entry with this
	 * token, whatever its gateway, appends newDevice and returns true; an 11-entry list holding a
	 * match is therefore rewritten.
	 */
	public static boolean updateRegisterDevice(List<RegisteredDevice> list, RegisteredDevice newDevice){
		boolean done = true;
		
		for(RegisteredDevice device : list){
			if(newDevice.token.equals(device.token) && newDevice.gateway_name.equals(device.gateway_name) 
					&& list.size() < 11) {
				done = false;
				return done;
			}
		}
		Iterator<RegisteredDevice> iterator  = list.iterator();

		while(iterator.hasNext()){
			RegisteredDevice device = iterator.next();
			if(newDevice.token.equals(device.token))
				iterator.remove();
		}
		
		list.add(newDevice);
		
		return done;
	}
	
	/**
	 * Returns the first entry whose token matches, or null.
	 */
	public static RegisteredDevice getRegisterDevice(String token, List<RegisteredDevice> list) {
		for(RegisteredDevice device : list){
			if(device.token.equals(token)) 
				return device;		
		}
	
		return null;
	}
}
