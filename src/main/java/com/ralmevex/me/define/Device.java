/*
 * Builds a device from JSON, reading battery, uid, code and last tamper time when present and
 * turning each element of the channel array into a Channel. An exception is printed and stops
 * parsing, and channels added before it stay in the list.
 */
package com.ralmevex.me.define;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Device
{
	public int uid;
	public int battery;
	public String lasttampertime;
	public String code;

	public LinkedList<Channel> channels = new LinkedList<Channel>();



	public Device()
	{

	}

	public Device(JSONObject jsonObject)
	{
		try
		{
			if(jsonObject.has("battery"))
				battery = jsonObject.getInt("battery");

			if(jsonObject.has("uid"))
				uid = jsonObject.getInt("uid");

			if(jsonObject.has("code"))
				code = jsonObject.getString("code");

			if(jsonObject.has("lasttampertime"))
				lasttampertime = jsonObject.getString("lasttampertime");

			if(jsonObject.has("channel"))
			{
				JSONArray channelArray = jsonObject.getJSONArray("channel");
				for(int i = 0; i < channelArray.length(); i ++)
				{
					channels.add(new Channel(channelArray.getJSONObject(i)));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the live list rather than a copy, so changes made by callers affect this device.
	 */
	public LinkedList<Channel> getChannels()
	{
		return channels;
	}
}
