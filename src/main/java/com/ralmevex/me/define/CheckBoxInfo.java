/*
 * Holds eight integer flags, all starting at 0, behind getter and setter pairs whose names do not
 * always match the fields. getDay_light and setDay_light use daylight, and getShow_siren and
 * setShow_siren use siren. The fields are also public, so direct writes bypass the setters.
 */
package com.ralmevex.me.define;

public class CheckBoxInfo {

	public int getUser_lock() {
		return user_lock;
	}

	public int getDay_light() {
		return daylight;
	}

	public int getPro_scene() {
		return pro_scene;
	}

	public int getPro_macro() {
		return pro_macro;
	}

	public int getPro_room() {
		return pro_room;
	}

	public int getPro_schedule() {
		return pro_schedule;
	}

	public int getClear_all() {
		return clear_all;
	}

	public int getShow_siren() {
		return siren;
	}

	public void setUser_lock(int user_lock) {
		this.user_lock = user_lock;
	}

	public void setDay_light(int daylight) {
		this.daylight = daylight;
	}

	public void setPro_scene(int pro_scene) {
		this.pro_scene = pro_scene;
	}

	public void setPro_macro(int pro_macro) {
		this.pro_macro = pro_macro;
	}

	public void setPro_room(int pro_room) {
		this.pro_room = pro_room;
	}

	public void setClear_all(int clear_all) {
		this.clear_all = clear_all;
	}

	public void setPro_schedule(int pro_schedule) {
		this.pro_schedule = pro_schedule;
	}

	public void setShow_siren(int show_siren) {
		this.siren = show_siren;
	}

	/**
	 * Each flag is 0 until set; this class gives no meaning to other values.
	 */
	public int pro_macro=0;
	public int siren=0;
	public int clear_all=0;
	public int pro_schedule=0;
	public int pro_room=0;
	public int user_lock=0;
	public int pro_scene=0;
	public int daylight=0;

}
