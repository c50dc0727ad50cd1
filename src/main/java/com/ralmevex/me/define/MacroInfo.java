/*
 * Holds a macro's title, icons, trigger, notification settings and linked scene, with static
 * helpers that check a list for a title.
 */
package com.ralmevex.me.define;

import java.util.ArrayList;
import java.util.List;

public class MacroInfo {
	public String icon;
    public String title;
    public int    duration;
    public String iconName;
    public Trigger triggers;
    public int enabled;
    public int 	priority;
    public String user_notification_message;
    public ArrayList<String> enabled_notifications;
    public SceneInfo sceneInfo;
    public boolean isUsedScene;
    
    public static boolean isMacroExisted(List<MacroInfo> macros, MacroInfo macroInfo) {
    	return isMacroExisted(macros,macroInfo.title);
    }
    
	/**
	 * The title match is exact and case-sensitive, and the search stops at the first match.
	 */
	public static boolean isMacroExisted(List<MacroInfo> macros, String title) {
		for (MacroInfo info : macros) {
			if(info.title.equals(title))
				return true;
		}
		return false;
	}
    
	public MacroInfo()
	{
		this("","","");
	}

	public MacroInfo(String title) {
		this(title,"","");
	}

	/**
	 * Every constructor ends here, so triggers, sceneInfo and the notification list are never null
	 * on a new object; priority starts at 0 and isUsedScene at false.
	 */
	public MacroInfo(String title, String icon, String iconName) {
		super();
		this.triggers = new Trigger();
		this.title = title;
		this.icon = icon;
		this.iconName = iconName;
		priority = 0;
		user_notification_message = "";
		enabled_notifications = new ArrayList<String>();
		sceneInfo = new SceneInfo();
		isUsedScene = false;
	}


}
