/*
 * Describes a room with its title, icons, sensors and an optional camera, and stores a thumbnail
 * URI under the room title in the activity's private preferences.
 */
package com.ralmevex.me.define;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;

public class RoomInfo {
    public String title;
    public String icon;
    public String iconName;
    public String targets;
    public LinkedList<Sensor> sensors;
    public CameraDevice cameraDevice;
    
	public RoomInfo()
	{
		// Goes through the four-argument constructor, so targets stays null.
		this("","","",null);
	}
	public RoomInfo(String title) {
		this(title,"","",null);		
	}
	public RoomInfo(String title, String icon, String iconName, String targets, CameraDevice cameraDevice) {
		super();
		this.title = title;
		this.icon = icon;
		this.iconName = iconName;
		this.targets = targets;
		this.cameraDevice = cameraDevice;
		this.sensors = new LinkedList<Sensor>();
	}



	public RoomInfo(String title, String icon, String iconName, CameraDevice cameraDevice) {
		super();
		this.title = title;
		this.icon = icon;
		this.iconName = iconName;
		this.cameraDevice = cameraDevice;
		this.sensors = new LinkedList<Sensor>();
	}
	
	/**
	 * The key is the title, so rooms with the same title share one thumbnail, and renaming a room
	 * loses its stored URI; commit writes synchronously.
	 */
	public void saveThumbnailUri(String uri, Activity activity) {
		SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE );
		SharedPreferences.Editor mEditor = sharedPref.edit();
		mEditor.putString(title, uri).commit();
	}

	/**
	 * getPreferences is scoped to the given activity, so the value must be read through the same
	 * activity that saved it; it returns "" if nothing is stored.
	 */
	public String getThumbnailUri(Activity activity) {
		SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE );
		return  sharedPref.getString(title, "");
	}
	
}
