/*
 * Holds a scene's title, icons and its list of sensor-value pairs, with static helpers that test a
 * list for a title.
 */
package com.ralmevex.me.define;

import java.util.ArrayList;
import java.util.List;

public class SceneInfo {

	public String icon;
    public String title;	
    public String iconName;
    public List<SensorComps> sensorComps;
    
    public static boolean isSceneExisted(List<SceneInfo> scenes, SceneInfo sceneInfo) {
    	
    	return isSceneExisted(scenes,sceneInfo.title);
    }
    
	/**
	 * Exact, case-sensitive title match; it returns true at the first hit.
	 */
	public static boolean isSceneExisted(List<SceneInfo> scenes, String title) {
		for (SceneInfo info : scenes) {
			if(info.title.equals(title))
				return true;
		}
		return false;
	}

    public SceneInfo() {
		this("","","");
	}

	public SceneInfo(String title) {
		this(title,"","");
	}

	/**
	 * All constructors end here, so sensorComps always starts as an empty list.
	 */
	public SceneInfo(String title, String icon, String iconName) {
		super();
		sensorComps = new ArrayList<SensorComps>();
		this.title = title;
		this.icon = icon;
		this.iconName = iconName;

	}


}
