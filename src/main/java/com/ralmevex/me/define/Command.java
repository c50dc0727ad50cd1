/*
 * String constants used as command names, gathered in one class so that callers share the exact
 * spellings.
 */
package com.ralmevex.me.define;

public class Command {
	public static final String include = "include";
	public static final String exclude = "exclude";
	public static final String abort = "abort";
	public static final String getdevice = "getdevice";
	public static final String updatedevice = "updatedevice";
	public static final String setmainscene = "setmainscene";
	public static final String settampernotify = "settampernotify";
	/**
	 * Several values differ from their constant names: setusercode is usercodeset, getusercode is
	 * usercodeget and getevent is jsongetevent. Match on the value, not the name.
	 */
	public static final String setusercode = "usercodeset";
	public static final String getusercode = "usercodeget";
	public static final String removeusercode = "usercoderemove";
	public static final String getevent = "jsongetevent";
	public static final String getAlarmData = "getAlarmData";
	public static final String getCheckBox = "getcheckbox";
	public static final String checkconsumption = "checkconsumption";
	/**
	 * getRemoteIRPort maps to getconfig and setRemotePanel to setconfig, so the names do not show
	 * the string that is sent.
	 */
	public static final String getRemoteIRPort = "getconfig";
	public static final String setRemotePanel = "setconfig";
	public static final String switchControl = "switch";
	public static final String getswitch = "getswitch";

	public static final String getinterface = "getinterface";
	/**
	 * security maps to zwnosecure, and removeDevice maps to removefailnode.
	 */
	public static final String security = "zwnosecure";
	public static final String removeDevice = "removefailnode";
	public static final String resethw = "resethw";
	/**
	 * These values use underscores, while most others are single lowercase words.
	 */
	public static final String getServerData = "get_server_data";
	public static final String getGatewayVersion = "get_gateway_version";
	public static final String checkFirmware = "check_firmware_update";
	public static final String updateFirmware = "update_firmware";
	public static final String getCheckFirmwareUpdateStatus = "check_firmware_update_status";



	public static final String simpleAVcontrol = "simpleAVcontrol";
	public static final String savedata = "savedata";
	public static final String setlowbattnotify = "setlowbattnotify";
}
