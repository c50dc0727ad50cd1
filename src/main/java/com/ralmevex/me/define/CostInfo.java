/*
 * Holds five integer cost settings, each 0 until set, with a getter and setter per field; the
 * fields are also public, and the setters take lower-case parameter names for the capitalised
 * fields.
 */
package com.ralmevex.me.define;

public class CostInfo {

	public int getStartTime() {
		return StartTime;
	}

	public int getEndTime() {
		return EndTime;
	}

	public int getMonToFri() {
		return MonToFri;
	}

	public int getWeekend() {
		return Weekend;
	}

	public int getNormal() {
		return Normal;
	}

	public void setStartTime(int startTime) {
		this.StartTime = startTime;
	}

	public void setEndTime(int endTime) {
		this.EndTime = endTime;
	}

	public void setMonToFri(int monToFri) {
		this.MonToFri = monToFri;
	}

	public void setWeekend(int weekend) {
		this.Weekend = weekend;
	}

	public void setNormal(int normal) {
		this.Normal = normal;
	}

	public int StartTime = 0;
	public int EndTime=0;
	public int MonToFri=0;
	public int Weekend=0;
	public int Normal=0;

}
