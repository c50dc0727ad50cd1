/*
 * Plain holder of four public integer alarm settings, each zero until set.
 */
package com.ralmevex.me.define;

public class AlarmInfo {

	public int siren_type;
	public int enabled;
	public int duration;
	public int trigger_duration;

}
