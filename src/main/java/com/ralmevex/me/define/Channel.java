/*
 * Builds a channel record from a JSON object, setting each field only when its key is present, so
 * absent keys leave 0 or null. All reads sit in one try block. A value of the wrong type throws,
 * the exception is printed, and every field read after it keeps its default, so the order of the
 * checks decides what survives partial input. The int constructor sets only functype.
 */
package com.ralmevex.me.define;

import org.json.JSONObject;

public class Channel
{
	public int chid;
	public int functype;
	public String name;
	public String astbeattime;
	public int basicvalue;
	public int sensorvalue;
	public int sensorunit;
	public int sensorstate;
	public String lastbeattime;

	public Meter meter;
	public int mainscene;
	public int lowbattnotify;
	public int tampernotify;

	public int ctrltype;

	public Channel(int functype)
	{
		this.functype = functype;
	}

	public Channel(JSONObject jsonObject)
	{
		try
		{
			if(jsonObject.has("mainscene"))
				mainscene = jsonObject.getInt("mainscene");

			if(jsonObject.has("lowbattnotify"))
				lowbattnotify = jsonObject.getInt("lowbattnotify");

			if(jsonObject.has("tampernotify"))
				tampernotify = jsonObject.getInt("tampernotify");

			// Parsed by Meter from the nested object; meter stays null without the key.
			if(jsonObject.has("meter"))
				meter = new Meter(jsonObject.getJSONObject("meter"));

			if(jsonObject.has("chid"))
				chid = jsonObject.getInt("chid");

			if(jsonObject.has("name"))
				name = jsonObject.getString("name");

			if(jsonObject.has("astbeattime"))
				astbeattime = jsonObject.getString("astbeattime");

			if(jsonObject.has("basicvalue"))
				basicvalue = jsonObject.getInt("basicvalue");

			// A functype in the JSON is read here; the JSON constructor does not set it otherwise.
			if(jsonObject.has("functype"))
				functype = jsonObject.getInt("functype");

			if(jsonObject.has("sensorvalue"))
				sensorvalue = jsonObject.getInt("sensorvalue");

			if(jsonObject.has("sensorunit"))
				sensorunit = jsonObject.getInt("sensorunit");

			if(jsonObject.has("sensorstate"))
				sensorstate = jsonObject.getInt("sensorstate");

			if(jsonObject.has("lastbeattime"))
				lastbeattime = jsonObject.getString("lastbeattime");

			if(jsonObject.has("ctrltype"))
				ctrltype = jsonObject.getInt("ctrltype");

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
