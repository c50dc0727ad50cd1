/*
 * Defines numeric event codes grouped into ranges, an event record, and a formatter for its
 * timestamp. The record keeps time, device and channel ids, code, message, sequence, data unit,
 * the related Sensor and an optional Meter. Only meter is public and can be reassigned; the other
 * fields are set once in the constructor and read through getters.
 */
package com.ralmevex.me.define;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Event
{
	public static final String TAG = "Event";

	/**
	 * Codes in the 4001 to 4123 range; 4004 to 4100 and 4117 to 4119 have no constant here.
	 */
	public static final int TamperTrigger = 4001;
	public static final int LowBattery = 4002;
	public static final int BatteryChange = 4003;
	public static final int PIRTrigger = 4101;
	public static final int DoorWindowOpen = 4102;
	public static final int DoorWindowClose = 4103;
	public static final int SmokeTrigger = 4104;
	public static final int COTrigger = 4105;
	public static final int CO2Trigger = 4106;
	public static final int FloodTrigger = 4107;
	public static final int GlassBreak = 4108;
	public static final int GPIOON = 4109;
	public static final int GPIOOFF = 4110;
	public static final int TemperatureOver = 4111;
	public static final int TemperatureBelow = 4112;
	public static final int IlluminationOver = 4113;
	public static final int IlluminationBelow = 4114;
	public static final int HumidityOver = 4115;
	public static final int HumidityBelow = 4116;
	public static final int PowerOverload = 4120;
	public static final int MeterChanged = 4121;
	public static final int PanicTrigger = 4122;
	public static final int SonicTrigger = 4123;

	public static final int RemoteTrigger = 4403;

	/**
	 * Report codes take 4801 to 4806, apart from the over and below codes above.
	 */
	public static final int TemperatureReport = 4801;
	public static final int IlluminationReport = 4802;
	public static final int HumidityReport = 4803;
	public static final int MeterReport = 4804;
	public static final int CO2Report = 4805;
	public static final int VOCReport = 4806;


	public static final int ThermostatFan = 4901;
	public static final int ThermostatMode = 4902;
	public static final int ThermostatTemperature = 4903;


	/**
	 * Network and system state codes sit in the 1000s, and control and status codes in the 5000s.
	 */
	public static final int FoundOneDevice = 1001;
	public static final int IncludedIntoNetwork = 1002;
	public static final int RemovedFromNetwork = 1003;
	public static final int SystemDisarm = 1009;
	public static final int SystemArm = 1010;
	public static final int SystemPartialArm1 = 1011;
	public static final int SystemPartialArm2 = 1012;
	public static final int SystemPartialArm3 = 1013;
	public static final int SystemPartialArm4 = 1014;
	public static final int SystemPartialArm5 = 1015;
	public static final int SystemReset = 1020;

	public static final int GotControl = 5001;
	public static final int StatusUpdate = 5002;

	private long time;
	private int uid;
	private int chid;
	private int code;
	private String msg;
	private int seq;
	private int dataUnit;
	public Meter meter;
	private Sensor mSensor;


	/**
	 * Stores its arguments as given, with no checks.
	 */
	public Event(long time, int uid, int chid, int code, String msg, int seq, int dataUnit, Sensor mSensor, Meter meter)
	{
		this.time = time;
		this.uid = uid;
		this.chid = chid;
		this.code = code;
		this.msg = msg;
		this.seq = seq;
		this.dataUnit = dataUnit;
		this.meter = meter;
		this.mSensor = mSensor;
	}
	/**
	 * Takes time in seconds and multiplies it by 1000 for Date, then formats it in the default
	 * time zone; for example, 0 gives 1970/01/01 00:00:00 when that zone is UTC. A new
	 * SimpleDateFormat on each call keeps instances unshared, since that class is not thread-safe.
	 */
	public static String getDate(long time)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return sdf.format(new Date(time * 1000));
	}

	public int getDataUnit()
	{
		return dataUnit;
	}

	public long getTime()
	{
		return time;
	}

	public int getUid()
	{
		return uid;
	}

	public int getChid()
	{
		return chid;
	}

	public int getCode()
	{
		return code;
	}

	public String getMsg()
	{
		return msg;
	}

	public int getSeq()
	{
		return seq;
	}

	public Sensor getSensor()
	{
		return mSensor;
	}
}
