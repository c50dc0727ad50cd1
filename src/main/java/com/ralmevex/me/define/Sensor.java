/*
 * Models one channel of a home-automation device as an on-screen sensor tile and supplies the
 * text, unit, name, detail fragment and drag shadow for it. A Sensor holds references to an
 * Interface, a Device and a Channel and reads the Channel's functype, basicvalue, sensorvalue and
 * sensorunit whenever it renders. The constructor builds a SensorView, picks a renderer by
 * functype, resolves the display name and, for normal sensors, registers with
 * MainActivity.sSensorObservable. Later, updateSensorListAndRoomDeviceInfo copies fresh gateway
 * values into matching sensors' channels and re-runs the same renderers. getEvent and the logger
 * overloads handle incoming events by flashing the tile, setting the status and recording the
 * event.
 */
package com.ralmevex.me.define;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.sensor.BasicSensorFragment;
import com.ralmevex.me.sensor.BlankSensorFragment;
import com.ralmevex.me.sensor.CurrtainSensorFragment;
import com.ralmevex.me.sensor.DefaultSensorFragment;
import com.ralmevex.me.sensor.DimmerSensorFragment;
import com.ralmevex.me.sensor.DoorLockSensorFragment;
import com.ralmevex.me.sensor.DoorWindowSensorFragment;
import com.ralmevex.me.sensor.IlluminationSensorFragment;
import com.ralmevex.me.sensor.MeterSensorFragment;
import com.ralmevex.me.sensor.PIRSensorFragment;
import com.ralmevex.me.sensor.RemoteControlFragment;
import com.ralmevex.me.sensor.RemoteSensorFragment;
import com.ralmevex.me.sensor.SirenSensorFragment;
import com.ralmevex.me.sensor.SmokeFragment;
import com.ralmevex.me.sensor.TemperatureSensorFragment;
import com.ralmevex.me.sensor.ThermostatFragment;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class Sensor implements Observer {
	// Device type
	public static final int CameraSensor = -1;

	// basic function type
	public static final int Unknown = 0;
	public static final int InnerSiren = 1;
	
	// sensor data unit
    public static final int Celsius = 1;
    public static final int Fahrenheit = 2;
    public static final int Percentage = 3;
    public static final int Lux = 4;
    public static final int Watt = 5;
    public static final int Voltage = 6;
    public static final int Current = 7;
    public static final int Power = 8;
    public static final int Kilowatt = 9;
    public static final int Ppbv = 10;

	// sensor function type
    public static final int Temperature = 11;
    public static final int Illumination = 12;
    public static final int DoorWindow = 13;
    public static final int PIR = 14;
    public static final int Humidity = 15;
    public static final int GPIO = 16;
    public static final int Smoke = 17;
    public static final int CO = 18;
    public static final int CO2 = 19;
    public static final int Flood = 20;
    public static final int Glass = 21;
    public static final int Meter = 22;
    public static final int Switch = 23;
    public static final int Dimmer = 24;
    public static final int Siren = 25;
    public static final int Currtain = 26;
    public static final int Remote = 27;
    public static final int SmartButton = 28;
    public static final int Meter2 = 29;
    public static final int DoorLock = 31;
    public static final int ThermostatFan = 32;
    public static final int ThermostatMode = 33;
    public static final int ThermostatTemperature = 34;
    public static final int RemoteControl = 35;
    public static final int ValveSwitch = 36;
    public static final int VOC = 37;

	/**
	 * Used for resources, the logger, the network call and every view renderer; it is also passed
	 * to copies made by createSensorView.
	 */
	protected Context ctx;
	
	/**
	 * Shared by reference: the copy constructors and createSensorView pass the same Channel,
	 * Device and Interface objects, so a value written through one Sensor is seen by all of them.
	 */
	protected Channel channel;
	protected Interface currentInterface;
	protected Device device;
	
	protected EventLogger logger;
	/**
	 * Null only for CameraSensor channels; renderers that dereference it without a check must not
	 * run for that functype.
	 */
	protected SensorView sensorView;
	/**
	 * Toggle state for the PIR animation in startAnimator; each tick flips it to alternate between
	 * the two PIR icons.
	 */
	boolean isRunning;
	protected BasicSensorFragment detailFragment;

    /**
     * Copy constructors reuse the source sensor's Interface, Channel and Device objects, so they
     * rebuild a new view and logger but share channel data with the original.
     */
    public Sensor(Context ctx, Sensor sensor, boolean isNormalSensor) {
        this(ctx, sensor.getInterface(), sensor.getChannel(), sensor.getDevice(), isNormalSensor);
    }
    
    public Sensor(Context ctx, Sensor sensor){
    	this(ctx, sensor.getInterface(), sensor.getChannel(), sensor.getDevice(), true);
    }
    
    /**
     * Builds a placeholder sensor with fresh Interface and Device objects and a Channel of the
     * given functype; composeSensor relies on this and fills in the values afterwards.
     */
    public Sensor(Context ctx, int functype){
    	this(ctx, new Interface(), new Channel(functype), new Device(), true);
    }
    
    public Sensor(Context ctx, Interface currentInterface, Channel channel, Device device) {
		this(ctx, currentInterface, channel, device, true);
	}
    
	/**
	 * Main constructor: stores the model objects, builds the view unless the channel is a camera,
	 * creates a logger, renders by functype, resolves the name, and optionally subscribes to
	 * sensor notifications. Rendering happens here with whatever values the Channel holds at that
	 * moment.
	 */
	@SuppressWarnings("deprecation")
	public Sensor(Context ctx, Interface currentInterface, Channel channel, Device device, boolean isNormalSensor) {
		super();
		this.ctx = ctx;
		this.channel = channel;
		this.device = device;
		this.currentInterface = currentInterface;
		
		// Camera channels get no SensorView; the default branch below reaches setUnknownView,
		// which checks for null, so a camera sensor passes through the constructor without
		// touching a view.
		if(channel.functype != CameraSensor){
			sensorView = new SensorView(ctx);
		}

		// The logger key joins device uid and channel id with an underscore, e.g. device 5,
		// channel 2 gives "5_2", so each channel of a device gets its own log.
		logger = new EventLogger(ctx, this.device.uid + "_" + this.channel.chid);
		switch (channel.functype) {
		case Temperature:
			setTemperatureView(ctx);
			// When the device's battery field equals 238 the low-battery icon is shown; this same
			// check follows each renderer below except ValveSwitch and the default branch.
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case Humidity:
			setHumidityView(ctx);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case Illumination:
			setIlluminationView(ctx);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case DoorWindow:
			setDoorStatusView(ctx);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case PIR:
			// For PIR channels a "getconfig" request with data "3" is sent before rendering, but
			// only when the device has a non-zero uid, so placeholder sensors built without a real
			// device send nothing.
			String data = "3";
			if(device.uid != 0){
				NetworkManager.SendConfigToDevice(ctx, device, data, 0,"Change PIR Value", "getconfig");
			}
			setPIRView(ctx);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case Switch:
			setSwitchView(ctx);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case Dimmer:
			setDimmerView(ctx);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case InnerSiren:
			setInnerSirenView(ctx);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case Meter:
			setMeterSensorView(ctx);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case Meter2:
			setMeterView(ctx);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case Siren:
			setSirenView(ctx);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case Currtain:
			setCurtainView(ctx);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case Smoke:
			setSmokeView(ctx);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case ThermostatFan:
			setThermostatFanView(ctx);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case ThermostatMode:
			setThermostatModeView(ctx);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case ThermostatTemperature:
			setThermostatTemperatureView(ctx, channel.sensorvalue, channel.sensorunit);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case RemoteControl:
			setRemoteControlView(ctx);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case Remote:
			setRemoteView(ctx);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case GPIO:
			setGPIOView(ctx);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case Flood:
			setFloodView(ctx);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case CO2:
			setCO2View(ctx);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case VOC:
			setVOCView(ctx);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case CO:
			setCOView(ctx);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case ValveSwitch:
			setValveSwitchView(ctx);
			break;
		case Glass:
			setGlassView(ctx);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
			
		case SmartButton:
			setSmartButton(ctx);
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		case DoorLock:
			setDoorLock();
			if(getDevice().battery == 238)
				sensorView.lowbattery.setVisibility(View.VISIBLE);
			break;
		default:
			setUnknownView();
			break;
		}
		// Runs after the renderer so that the title set here replaces any fixed title a renderer
		// wrote, e.g. setTemperatureView's.
		changeSensorName();
		// Copies made only for display pass false so they do not receive sensor notifications
		// alongside the original.
		if(isNormalSensor){
			MainActivity.sSensorObservable.addObserver(this);
		}
	}

	/**
	 * Receives notifications from the observable the constructor registers with; the body takes no
	 * action on them.
	 */
	public void update(Observable arg0, Object eventType) {

	}
	

	/**
	 * Formats the channel's current reading as display text, choosing basicvalue or sensorvalue by
	 * functype; units are appended separately through getUnit where callers need them.
	 */
	public static String getValue(Sensor sensor) {
		String result = "";
		switch (sensor.channel.functype) {
		case Switch:
			if(sensor.channel.basicvalue == 0)
				result = "OFF";
			else
				result = "ON";
			break;
		case Temperature:
			// sensorvalue holds tenths of a degree in the reported unit and both scales are shown.
			// Example: Celsius 235 gives 23.5 °C and 23.5*9/5+32 = 74.3 °F; Fahrenheit 770 gives
			// 77.0 °F and (77-32)*5/9 = 25.0 °C.
			if (sensor.channel.sensorunit == Fahrenheit) {
				float fah = (float) sensor.channel.sensorvalue / 10;
				float tem = (fah - 32) * 5 / 9;
				result = String.format("%.1f °C/ %.1f °F", tem, fah);
			} else {
				float tem = (float) sensor.channel.sensorvalue / 10;
				float fah = tem * 9 / 5 + 32;
				result = String.format("%.1f °C/ %.1f °F", tem, fah);
			}
			break;
		case Smoke:
			switch ( sensor.channel.basicvalue) {
				// 255 is the only basicvalue treated as alarm on; every other value, including 0,
				// shows alarm off.
				case 255:
					result = sensor.ctx.getString( R.string.sensor_status_alarm_on);
					break;
				default:
					result = sensor.ctx.getString( R.string.sensor_status_alarm_off);
					break;
			}
			break;
		case Flood:{
			switch ( sensor.channel.basicvalue) {
			case 255:
				result = sensor.ctx.getString( R.string.sensor_status_alarm_on);
				break;
			default:
				result = sensor.ctx.getString( R.string.sensor_status_alarm_off);
				break;
		}
			break;
		}
		case Currtain:
		case SmartButton:{
			// Values of 100 and above, such as 255, are shown as 99, so the text never exceeds two
			// digits.
			if(sensor.channel.basicvalue >= 100)
				result = String.valueOf(99);
			else
				result = String.valueOf(sensor.channel.basicvalue);
			break;
		}
		case Meter:
		case Meter2:{
			// sensorvalue is in tenths: 1234 becomes "123.4", which getUnit pairs with "W" for
			// meter types.
			result = String.valueOf((float) sensor.channel.sensorvalue / 10.0f);
			break;
		}
		case DoorLock:{
			if(sensor.channel.basicvalue >= 100){
				result = String.valueOf(99);
			}else{
				result = String.valueOf(sensor.channel.basicvalue);
			}
			break;
		}
		// Neither inner switch ends the outer case with a break, so ThermostatFan and
		// ThermostatMode continue into the ThermostatTemperature formatting below.
		case ThermostatFan:
			switch (sensor.channel.sensorvalue) {
			case 1:
				break;
			}
		case ThermostatMode:
			switch (sensor.channel.sensorvalue) {
			case 1:
				break;
			}
		case ThermostatTemperature:{
			// raw value unless a temperature unit is reported
			result = String.valueOf(sensor.channel.sensorvalue);
			// A sensorunit of 0 leaves the raw integer; any other unit is treated as tenths of a
			// degree, Fahrenheit if it equals that code and Celsius otherwise.
			if (sensor.channel.sensorunit != 0) {
				if (sensor.channel.sensorunit == Fahrenheit) {
					float fah = (float) sensor.channel.sensorvalue / 10;
					float tem = (fah - 32) * 5 / 9;
					result = String.format("%.1f °C/ %.1f °F", tem, fah);
				} else {
					float tem = (float) sensor.channel.sensorvalue / 10;
					float fah = tem * 9 / 5 + 32;
					result = String.format("%.1f °C/ %.1f °F", tem, fah);
				}
			}
			break;
		}
		default:
			// Every functype without its own case, including Humidity, Illumination, CO2 and VOC,
			// shows the raw sensorvalue.
			result =	String.valueOf(sensor.channel.sensorvalue);
		}
		return result;
	}

	/**
	 * Resolves a unit suffix in two passes: first from sensorunit, then an override by functype,
	 * so the functype wins where both apply. Example: a Meter channel reporting Kilowatt returns
	 * "W", not "kWh".
	 */
	public static String getUnit(Sensor sensor) {
		String result = "";
		switch (sensor.channel.sensorunit) {
		// Temperature units map to an empty suffix because getValue already embeds °C and °F in
		// its text.
		case Celsius:
			result = "";
			break;
		case Fahrenheit:
			result = "";
			break;
		case Percentage:
			result = "%";
			break;
		case Lux:
			result = "lx";
			break;
		case Watt:
			result = "W";
			break;
		case Voltage:
			result = "V";
			break;
		case Current:
			result = "mA";
			break;
		case Power:
			result = "%";
			break;
		case Kilowatt:
			result = "kWh";
			break;
		case Ppbv:
			result = "ppbv";
			break;
		default:
			break;
		}
		// 特殊功能類型單位重新surface
		switch (sensor.channel.functype) {
		case Meter:
		case Meter2:
			result = "W";
			break;
		case CO2:
			result = "ppm";
			break;
		case Currtain:
			result = "%";
			break;
		case VOC:
			result = "ppbv";
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Creates a new detail fragment chosen by functype, seeds the few that need start values
	 * through arguments or setter calls, and always finishes with setSensor; the default branch
	 * guarantees f is never null there.
	 */
	public static BasicSensorFragment getSensorFragment(Sensor sensor) {
		BasicSensorFragment f = null;
		Bundle b = new Bundle();
		switch (sensor.getChannel().functype) {
		case Temperature:
			f = new TemperatureSensorFragment();
			break;
        case DoorWindow:
            f = new DoorWindowSensorFragment();
            // DoorWindowSensorFragment receives the current basicvalue under "door_status" as its
            // initial state.
            b.putInt("door_status", sensor.getChannel().basicvalue);
			f.setArguments(b);
            break;
		case Illumination:
			f = new IlluminationSensorFragment();
			break;
		case PIR:
			f = new PIRSensorFragment();
			f.setArguments(b);
			break;
		case Switch:
			f = new MeterSensorFragment();
			break;
		case Meter:
			f = new MeterSensorFragment();
			break;
		case Meter2:
			f = new MeterSensorFragment();
			break;
		case Dimmer:
				f = new DimmerSensorFragment();
            // The dimmer fragment reads its level under the same "currtain_value" key the curtain
            // fragment uses.
            Bundle dimmerArgs = new Bundle();
            dimmerArgs.putInt("currtain_value", sensor.getChannel().basicvalue);
            f.setArguments(dimmerArgs);
				break;
		case Humidity:
			f = new DefaultSensorFragment();
			((DefaultSensorFragment)f).changeIcon(R.drawable.ic_humidity);
			((DefaultSensorFragment) f).changeValue(sensor.getChannel().sensorvalue + getUnit(sensor));
			break;
		case CO:
			f = new DefaultSensorFragment();
			((DefaultSensorFragment)f).changeIcon(R.drawable.ic_co);
			((DefaultSensorFragment) f).changeValue(getValue(sensor));
			break;
		case GPIO:
			f = new DefaultSensorFragment();
			((DefaultSensorFragment)f).changeIcon(R.drawable.ic_gpio);
			((DefaultSensorFragment) f).changeValue(getValue(sensor));
			break;
		case Flood:
			f = new DefaultSensorFragment();
			((DefaultSensorFragment)f).changeIcon(R.drawable.ic_flood);
			((DefaultSensorFragment) f).changeValue(getValue(sensor));
			break;
		case Glass:
			f = new DefaultSensorFragment();
			((DefaultSensorFragment)f).changeIcon(R.drawable.ic_glassbreak);
			((DefaultSensorFragment) f).changeValue(getValue(sensor));
			break;
		case Currtain:
			f = new CurrtainSensorFragment();
			Bundle curtainArgs = new Bundle();
			curtainArgs.putInt("currtain_value", sensor.getChannel().basicvalue);
			f.setArguments(curtainArgs);
			break;
		case Siren:
			f = new SirenSensorFragment();
			break;
		case InnerSiren:
			f = new SirenSensorFragment();
			break;
		case Remote:
			f = new RemoteSensorFragment();
			break;
		case Smoke:
			f = new SmokeFragment();
			((DefaultSensorFragment) f).changeValue(getValue(sensor));
			break;
		case VOC:
			f = new DefaultSensorFragment();
			((DefaultSensorFragment)f).changeIcon(R.drawable.smoke_voc144);
			((DefaultSensorFragment) f).changeValue(sensor.getChannel().sensorvalue + getUnit(sensor));
			break;
		case CO2:
			f = new DefaultSensorFragment();
			((DefaultSensorFragment)f).changeIcon(R.drawable.ic_co2);
			((DefaultSensorFragment) f).changeValue(sensor.getChannel().sensorvalue + getUnit(sensor));
			break;
		case SmartButton:
			f = new DefaultSensorFragment();
			((DefaultSensorFragment)f).changeIcon(R.drawable.ic_smartbutton);
			((DefaultSensorFragment) f).changeValue(String.valueOf( sensor.getChannel().basicvalue));
			break;
		case DoorLock:
			f = new DoorLockSensorFragment();
			break;
		case ThermostatTemperature:
			f = new ThermostatFragment();
			break;
		case ThermostatFan:
			f = new ThermostatFragment();
			break;
		case ThermostatMode:
			f = new ThermostatFragment();
			break;
		case RemoteControl:
			f = new RemoteControlFragment();
			break;
		case ValveSwitch:
			f = new MeterSensorFragment();
			break;
		default:
			f = new MeterSensorFragment();
		}
		f.setSensor(sensor);
		return f;
	}

	/**
	 * Returns a new BlankSensorFragment on every call; nothing is cached.
	 */
	public static BasicSensorFragment getBlankFragment() {
		BasicSensorFragment f = new BlankSensorFragment();
		return f;
	}
	public Channel getChannel() {
		return channel;
	}
	public Device getDevice() {
		return device;
	}

	public Interface getInterface() {
		return currentInterface;
	}

	public EventLogger getLogger() {
		return logger;
	}

	public SensorView getSensorView() {
		return sensorView;
	}

	/**
	 * Builds a second Sensor over the same channel objects so a separate tile can show this
	 * sensor, then takes that copy off SensorObservable's observer list and hands back only its
	 * view.
	 */
	public SensorView createSensorView() {
		Sensor s = new Sensor(ctx, this);
		SensorObservable.sSensorObservable.removeObserver(s);
		return s.getSensorView();
	}

	/**
	 * Two sensors are the same when interface uid, device uid and channel id all match; functype
	 * and values are not compared.
	 */
	public boolean isTheSameSensor(Sensor sensor){
		return (sensor.getInterface().uid == currentInterface.uid)
				&& (sensor.getDevice().uid == device.uid)
				&& (sensor.getChannel().chid == channel.chid);
	}

	/**
	 * Reacts to an incoming event by flashing the tile red, writing the status text and colour,
	 * and starting the PIR animation where it applies. DoorWindow channels are also re-rendered,
	 * and since that renderer writes its own status and colour it replaces the ones set here.
	 */
	public void getEvent(Event event, String status, int color) {
		alertBG();
		setStatus(status, color);
		startAnimator();
		if(getChannel().functype == Sensor.DoorWindow)
			setDoorStatusView(ctx);
	}

	/**
	 * The three overloads pass straight through to the logger, differing only in whether an Event
	 * or a timestamp and an explicit sensor are recorded.
	 */
	public void receiveEventAndRecordToLogger(Event event, String status){
			logger.writeToLogsAndStorageToFile(event,status);
	}
	public void receiveEventAndRecordToLogger(Event event, String status, Sensor s){
		logger.writeToLogsAndStorageToFile(event,status,s);
	}
	public void receiveEventAndRecordToLogger(long time,String status, Sensor s){
		logger.writeToLogsAndStorageToFile(time,status,s);
	}
	@SuppressWarnings("deprecation")
	private void setStatus(String status, int color) {
		if (sensorView != null) {
			sensorView.status.setText(status);
			sensorView.status.setTextColor(color);
		}
	}
	/**
	 * Shows the red background for one second, then switches to the dark grey one; the timer's
	 * single tick does nothing and only onFinish acts.
	 */
	@SuppressWarnings("deprecation")
	private void alertBG() {
		if (sensorView != null) {
			sensorView.background.setBackgroundResource(R.drawable.bg_sensor_red);
		new CountDownTimer(1000, 1000) {
			public void onTick(long millisUntilFinished) {
			}
			public void onFinish() {
				sensorView.background.setBackgroundResource(R.drawable.button_grey_dark);
			}
		}.start();
		}
	}

	private void startAnimator() {
		// Runs only for PIR channels and only once MainActivity.gFirstGetEvent is false. It then
		// alternates two icons every 500 ms for 10 s, about 20 ticks, and finally restores the
		// idle icon and clears the tag and status text.
		if (MainActivity.gFirstGetEvent == false && channel.functype == Sensor.PIR) {
			if(sensorView != null){
				new CountDownTimer(10000, 500) {

					public void onTick(long millisUntilFinished) {
						if (isRunning)
							sensorView.icon.setImageResource(R.drawable.ic_pir_run);
						else
							sensorView.icon.setImageResource(R.drawable.ic_pir_01);
						isRunning = !isRunning;
					}

					public void onFinish() {
						sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(
								R.drawable.ic_pir_01));
						sensorView.icon.setTag(null);
						sensorView.status.setText("");
					}
				}.start();
			}
		}
	}

	/**
	 * Builds a throwaway sensor and then overwrites its state, value and unit. The constructor has
	 * already rendered before these assignments, so the view shows the Channel defaults until a
	 * renderer runs again. The sensor is also registered as an observer, because the constructor
	 * it uses passes true.
	 */
	public static Sensor composeSensor(Context ctx, int chstate, int chvalue, int chvunit, int funcType) {
		Sensor s = new Sensor(ctx, funcType);
		s.getChannel().sensorunit = chvunit;
		s.getChannel().sensorvalue = chvalue;
		s.getChannel().basicvalue = chstate;
		return s;

	}

	/**
	 * Starts a drag of v whose clip data carries the view id as text, both label and content, with
	 * a scaled, half-transparent snapshot as the shadow.
	 */
	public static void showShadow(final View v) {
		final View.DragShadowBuilder myShadow = new SensorDragShadowBuilder(v);
		final ClipData dragData = ClipData.newPlainText(String.valueOf(v.getId()), String.valueOf(v.getId()));

		Log.d("kk", String.valueOf(ViewCompat.isAttachedToWindow(v)));
		v.startDrag(dragData, myShadow, null, 0);
	}

	/**
	 * Refreshes existing sensors from a gateway's channel list by comparing every channel with
	 * every sensor. A match needs equal device uid, channel id and functype, and more than one
	 * sensor may match the same channel. The five value fields are copied and the functype's
	 * renderer runs again. Sensors with no matching channel keep their old values.
	 */
	public static void updateSensorListAndRoomDeviceInfo(Context ctx, Device gatewayDevice, List<Sensor> oldSensors) {
		for (Channel ch : gatewayDevice.channels) {
			for (Sensor sensor : oldSensors) {
				if (gatewayDevice.uid == sensor.getDevice().uid
						&& ch.chid == sensor.getChannel().chid
						&& ch.functype == sensor.getChannel().functype) {
					// The values are written into the shared Channel object, so copies created
					// through createSensorView see them too, although their own views are not
					// redrawn here.
					sensor.getChannel().basicvalue = ch.basicvalue;
					sensor.getChannel().lastbeattime = ch.lastbeattime;
					sensor.getChannel().sensorstate = ch.sensorstate;
					sensor.getChannel().sensorvalue = ch.sensorvalue;
					sensor.getChannel().sensorunit = ch.sensorunit;
					Log.e("ice", "" + ch.functype);
					switch (ch.functype) {
					case Illumination:
						sensor.setIlluminationView(ctx);
						break;
					case Dimmer:
						sensor.setDimmerView(ctx);
						break;
					case Switch:
						sensor.setSwitchView(ctx);
						break;
					case Humidity:
						sensor.setHumidityView(ctx);
						break;
					case Temperature:
						sensor.setTemperatureView(ctx);
						break;
					case DoorWindow:
						sensor.setDoorStatusView(ctx);
						break;
					case PIR:
						sensor.setPIRView(ctx);
						break;
					case Siren:
						sensor.setSirenView(ctx);
						break;
					case Currtain:
						sensor.setCurtainView(ctx);
						break;
					case Glass:
						sensor.setGlassView(ctx);
						break;
					case Meter:
						sensor.setMeterSensorView(ctx);
						// Meter updates also send a local "Event" broadcast with code 0x1019 and
						// the new basicvalue, for receivers registered with LocalBroadcastManager.
						Intent meterIntent = new Intent("Event");
						meterIntent.putExtra("event_code", 0x1019);
						meterIntent.putExtra("value",sensor.channel.basicvalue);
						LocalBroadcastManager.getInstance(ctx).sendBroadcast(meterIntent);
						break;
					case Meter2:
						sensor.setMeterView(ctx);
						Intent meter2Intent = new Intent("Event");
						meter2Intent.putExtra("event_code", 0x1019);
						meter2Intent.putExtra("value",sensor.channel.basicvalue);
						LocalBroadcastManager.getInstance(ctx).sendBroadcast(meter2Intent);
						break;
					case CO2:
						sensor.setCO2View(ctx);
						break;
					case Smoke:
						sensor.setSmokeView(ctx);
						break;
					case CO:
						sensor.setCOView(ctx);
						break;
					case GPIO:
						sensor.setGPIOView(ctx);
						break;
					case Flood:
						sensor.setFloodView(ctx);
						break;
					case SmartButton:
						sensor.setSmartButton(ctx);
						break;
					// The thermostat setters used here change only status text (and the title for
					// temperature), keeping the icon the constructor set.
					case ThermostatFan:
						sensor.setThermostatFan();
						break;
					case ThermostatMode:
						sensor.setThermostatMode();
						break;
					case ThermostatTemperature:
						sensor.setThermostatTemperature();
						break;
					case RemoteControl:
						sensor.setRemoteControlView(ctx);
						break;
                        case ValveSwitch:
                            sensor.setValveSwitchView(ctx);
                            break;
					case VOC:
						sensor.setVOCView(ctx);
						break;
					case DoorLock:
						sensor.setDoorLock();
						break;
					case Remote:
						sensor.setRemoteView(ctx);
						break;
					case InnerSiren:
						sensor.setInnerSirenView(ctx);
						// InnerSiren gets its name refreshed because setInnerSirenView writes a
						// fixed title that would otherwise stay.
						sensor.changeSensorName();
						break;
					default:
						sensor.setUnknownView();
						break;

					}
				}
			}

		}
	}

	/**
	 * Glass and CO share one pattern: 255 shows the trigger text and every other value shows the
	 * close text.
	 */
	private void setGlassView(Context ctx) {
		sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(
				R.drawable.ic_glassbreak));
		switch (channel.basicvalue) {
			case 255:
				sensorView.status.setText(R.string.macro_status_trigger);
				break;
			default:
				sensorView.status.setText(R.string.macro_status_close);
				break;
		}
	}
	private void setCOView(Context ctx) {
		sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(
				R.drawable.ic_co));
		switch (channel.basicvalue) {
			case 255:
				sensorView.status.setText(R.string.macro_status_trigger);
				break;
			default:
				sensorView.status.setText(R.string.macro_status_close);
				break;
		}
	}
	private void setCO2View(Context ctx) {
		sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(
				R.drawable.ic_co2));
		// Shown as raw sensorvalue plus unit with no space, e.g. 800 becomes "800ppm" because
		// getUnit maps CO2 to "ppm".
		sensorView.status.setText(getChannel().sensorvalue + getUnit(this));
	}
	private void setVOCView(Context ctx) {
		sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(
				R.drawable.smoke_voc144));
		sensorView.status.setText(getChannel().sensorvalue + getUnit(this));
	}
	/**
	 * 255 shows on and every other value off; setUnknownView reuses this renderer for unrecognised
	 * functypes.
	 */
	private void setGPIOView(Context ctx) {
		sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(
				R.drawable.ic_gpio));
		switch (channel.basicvalue) {
			case 255:
				sensorView.status.setText(R.string.sensor_status_on);
				break;
			default:
				sensorView.status.setText(R.string.sensor_status_off);
				break;
		}
	}
	private void setFloodView(Context ctx) {
		sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(
				R.drawable.ic_flood));
		switch (channel.basicvalue) {
			case 255:
				sensorView.status.setText(R.string.sensor_status_alarm_on);
				break;
			default:
				sensorView.status.setText(R.string.sensor_status_alarm_off);
				break;
		}
	}
	private void setSmartButton(Context ctx) {
		sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(
				R.drawable.ic_smartbutton));
		// Shows the raw basicvalue, unlike getValue, which caps SmartButton at 99.
		sensorView.status.setText( String.valueOf(channel.basicvalue));
	}
	/**
	 * Public so updates can re-render it; 255 shows the locked icon and text, and any other value
	 * unlocked.
	 */
	public void setDoorLock() {
		if (channel.basicvalue == 255) {
			sensorView.icon.setImageResource(R.drawable.ic_doorlock_on);
			sensorView.status.setText(R.string.macro_status_doorlock_lock);
		} else {
			sensorView.icon.setImageResource(R.drawable.ic_doorlock_off);
			sensorView.status.setText(R.string.macro_status_doorlock_unlock);
		}
	}
	/**
	 * Formats through getValue, so sensorunit decides whether the text is raw or converted from
	 * tenths of a degree.
	 */
	public void setThermostatTemperature() {
			sensorView.icon.setImageResource(R.drawable.ic_thermostat);
			sensorView.status.setText(getValue(this));
			sensorView.title.setText(R.string.sensor_name_thermostattemperature);
	}
	// shows the thermostat fan state
		public void setThermostatFan() {
				// sensorvalue codes 0 to 4 map to fan text; any other code leaves the previous
				// status text in place.
				switch (channel.sensorvalue) {
					case 0:
						sensorView.status.setText("OFF");
						break;
					case 1:
						sensorView.status.setText("Auto/Auto Low");
						break;
					case 2:
						sensorView.status.setText("Low");
						break;
					case 3:
						sensorView.status.setText("Auto High");
						break;
					case 4:
						sensorView.status.setText("High");
						break;
					default:
						break;
				}
		}
	public void setThermostatMode() {
			// Codes 0 to 3 map to mode text; any other code leaves the status unchanged.
			switch (channel.sensorvalue) {
				case 0:
					sensorView.status.setText("OFF");
					break;
				case 1:
					sensorView.status.setText("Heat");
					break;
				case 2:
					sensorView.status.setText("Cool");
					break;
				case 3:
					sensorView.status.setText("Auto");
					break;
				default:
					break;
			}
	}
	private void setRemoteView(Context ctx) {
		sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_binary));
		// Shows the last reported button number from sensorvalue, e.g. 2 gives "Button 2".
		sensorView.status.setText("Button " + channel.sensorvalue);
		sensorView.status.setTextColor(Color.parseColor("#1874CD"));
	}
	private void setSmokeView(Context ctx) {
		sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(
				R.drawable.ic_smoke));
		switch (channel.basicvalue) {
			case 255:
				sensorView.status.setText(R.string.sensor_status_alarm_on);
				break;
			default:
				sensorView.status.setText(R.string.sensor_status_alarm_off);
				break;
		}
	}
	/**
	 * Any positive basicvalue selects the "on" plug icon, not just 255. The text combines getValue
	 * and getUnit, so a Switch channel reads "ON" or "OFF".
	 */
	public void setPlugStatusView(Context ctx) {
		if (channel.basicvalue > 0) {
			sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(
					R.drawable.ic_plug_01));
		}else{
			sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(
					R.drawable.ic_plug_02));
		}
		sensorView.status.setText(String.format("%s%s", getValue(this), getUnit(this)));
	}
	/**
	 * The name is resolved first, then the text is written once and repeated in both branches;
	 * only the icon depends on basicvalue, with 255 selecting the on icon.
	 */
	public void setMeterSensorView(Context ctx) {
		changeSensorName();
		sensorView.icon.setImageResource(R.drawable.meter_switch_off_90);
		String value = String.format("%s%s", getValue(this), getUnit(this));
		sensorView.status.setText(value);

		if (channel.basicvalue == 255) {
			sensorView.icon.setImageResource(R.drawable.meter_switch_on_90);
			sensorView.status.setText(value);
		}else{
			sensorView.icon.setImageResource(R.drawable.meter_switch_off_90);
			sensorView.status.setText(value);
		}
	}

	/**
	 * Same text as the meter switch view but with a fixed meter icon and no on/off state.
	 */
	public void setMeterView(Context ctx) {
		changeSensorName();

		sensorView.icon.setImageResource(R.drawable.ic_meter);
		sensorView.status.setText(String.format("%s%s", getValue(this), getUnit(this)));

	}

	/**
	 * Writes the closed look first and replaces it only when basicvalue is 255, so any other
	 * value, including unexpected ones, shows as closed.
	 */
	public void setDoorStatusView(Context ctx) {
	sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(
		R.drawable.ic_door_close));
		sensorView.status.setText(R.string.macro_status_close);
		sensorView.status.setTextColor(Color.parseColor("#1874CD"));
	if (channel.basicvalue == 255) {
		sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(
				R.drawable.ic_door_open));
		sensorView.status.setText(R.string.macro_status_open);
		sensorView.status.setTextColor(Color.parseColor("#EE2C2C"));
	}
	}
public void setIlluminationView(Context ctx) {
		sensorView.icon.setImageResource(R.drawable.ic_illumination);
		// Raw sensorvalue with a space before the unit, e.g. 350 with Lux gives "350 lx".
		int value = channel.sensorvalue;
		String unit = getUnit(this);
		sensorView.status.setText(String.valueOf(value) + " " + unit);

	}

	public void setTemperatureView(Context ctx) {
		sensorView.icon.setImageResource(R.drawable.ic_temperature);
		sensorView.status.setText(getValue(this));
		sensorView.title.setText(R.string.sensor_name_temperature);
	}

	/**
	 * basicvalue is shown as a percentage without clamping, so 255 would show "255%".
	 */
	public void setDimmerView(Context ctx) {
        sensorView.icon.setImageResource(R.drawable.ic_dimmer);
		int value = channel.basicvalue;
        sensorView.status.setText(String.valueOf(value) + "%");
	}

	public void setCurtainView(Context ctx) {
        sensorView.icon.setImageResource(R.drawable.ic_roller_shotter);
		int value = channel.basicvalue;
		// Caps the shown level at 100%, while getValue caps the same channel at 99.
		if(value > 100)
			value = 100;
        sensorView.status.setText(String.valueOf(value) + "%");
	}

	/**
	 * Only sets the idle icon; PIR activity is shown by startAnimator when events arrive.
	 */
	public void setPIRView(Context ctx) {
		sensorView.icon.setImageResource(R.drawable.ic_pir_01);
	}

	public void setSwitchView(Context ctx) {
        sensorView.icon.setImageDrawable(ctx.getResources()
                .getDrawable(R.drawable.ic_plug_02));
        // Off is written first and replaced only for exactly 255, so partial values show as off
        // here, unlike setPlugStatusView.
        int value = channel.basicvalue;
        sensorView.status.setText(R.string.sensor_status_off);
        if (value == 255) {
            sensorView.icon.setImageDrawable(ctx.getResources()
                    .getDrawable(R.drawable.ic_plug_01));
            sensorView.status.setText(R.string.sensor_status_on);

        }

	}

	public void setHumidityView(Context ctx) {
		sensorView.icon.setImageResource(R.drawable.ic_humidity);
		int value = channel.sensorvalue;
		String unit = getUnit(this);
		sensorView.status.setText(String.valueOf(value) + " " + unit);
	}

	/**
	 * Only the icon changes; neither branch of the switch writes status text.
	 */
	public void setSirenView(Context ctx) {
		sensorView.icon.setImageResource(R.drawable.ic_siren);
		int value = channel.basicvalue;
		switch (value) {
		case 0:
			break;
		case 255:
			break;
		}
	}
	// shows the thermostat fan state
	public void setThermostatFanView(Context ctx) {
		// Same code-to-text table as setThermostatFan, with the thermostat icon set first, for use
		// when the view is first built.
		sensorView.icon.setImageResource(R.drawable.ic_thermostat);
		switch (channel.sensorvalue) {
		case 0:
			sensorView.status.setText("OFF");
			break;
		case 1:
			sensorView.status.setText("Auto/Auto Low");
			break;
		case 2:
			sensorView.status.setText("Low");
			break;
		case 3:
			sensorView.status.setText("Auto High");
			break;
		case 4:
			sensorView.status.setText("High");
			break;
			default:
				break;
		}
	}
	public void setThermostatModeView(Context ctx) {
		sensorView.icon.setImageResource(R.drawable.ic_thermostat);
		switch (channel.sensorvalue) {
			case 0:
				sensorView.status.setText("OFF");
				break;
			case 1:
				sensorView.status.setText("Heat");
				break;
			case 2:
				sensorView.status.setText("Cool");
				break;
			case 3:
				sensorView.status.setText("Auto");
				break;
			default:
				break;
		}
	}
	/**
	 * value is tenths of a degree in the given unit. Example: Celsius 215 gives 21.5 °C and
	 * 21.5*9/5+32 = 70.7 °F; any unit other than Fahrenheit is taken as Celsius.
	 */
	public void setThermostatTemperatureView(Context ctx, float value, int sensorunit) {
		sensorView.icon.setImageResource(R.drawable.ic_thermostat);
		float fah = 0;
		float tem = 0;
		String result = "";
		if(sensorunit == Fahrenheit){
			fah = value / 10;
			tem = ((fah - 32) * 5 / 9);
		}else{
			tem = value / 10;
			fah = (tem * 9 / 5) + 32;
		}

		result = String.format("%.1f °C/ %.1f °F", tem, fah);
		sensorView.status.setText(result);
		sensorView.title.setText(R.string.sensor_name_thermostattemperature);
	}
	public void setRemoteControlView(Context ctx) {
		sensorView.icon.setImageResource(R.drawable.remotecontrol);
		sensorView.status.setText("");
		sensorView.title.setText(R.string.sensor_name_remotecontrol);
	}

	/**
	 * 255 selects the on icon and text and every other value the off look; the fixed title is
	 * later replaced by changeSensorName in the constructor.
	 */
	public void setValveSwitchView(Context ctx) {
		if (channel.basicvalue == 255) {
			sensorView.icon.setImageResource(R.drawable.valveswitch_on);
			sensorView.status.setText("ON");
		} else {
			sensorView.icon.setImageResource(R.drawable.valveswitch_off);
			sensorView.status.setText("OFF");
		}
		sensorView.title.setText(R.string.sensor_name_valveswitch);
	}

	public void setUnknownView() {
		// The null check covers camera sensors, which have no view; GPIO rendering supplies the
		// status text and the icon is then replaced.
		if (sensorView != null){
			setGPIOView(ctx);
			sensorView.icon.setImageResource(R.drawable.ic_binary_2);
		}
	}
    public void setInnerSirenView(Context ctx) {
        sensorView.icon.setImageResource(R.drawable.ic_siren);
        // Sets a literal title, not a string resource; changeSensorName replaces it with the
        // resolved name when called afterwards.
        sensorView.title.setText("inner_siren");
    }

	/**
	 * Drag shadow that draws a snapshot of the dragged view, 1.2 times its size, half transparent,
	 * and held at its centre.
	 */
	private static class SensorDragShadowBuilder extends View.DragShadowBuilder {

		private static Drawable shadow;

		private int width, height;

		public SensorDragShadowBuilder(View v) {
			super(v);
			// The grey colour drawable is replaced a few lines later by the bitmap snapshot, which
			// is what gets drawn.
			shadow = new ColorDrawable(Color.LTGRAY);

			// Uses a snapshot of the view as the drag image.
			v.buildDrawingCache();
			shadow = new BitmapDrawable(v.getContext().getResources(),
					v.getDrawingCache());
			// The base size is read at construction and scaled when the system asks for metrics,
			// e.g. 100x80 becomes 120x96.
			width = getView().getWidth();
			height = getView().getHeight();
		}

		@Override
		public void onProvideShadowMetrics(@NonNull Point shadowSize,
										   @NonNull Point shadowTouchPoint) {
			// Scales the shadow width to 1.2 times the original View
			width = (int) (width * 1.2);

			// Scales the shadow height to 1.2 times the original View
			height = (int) (height * 1.2);

			// Sizes the shadow drawable to the scaled dimensions.
			shadow.setBounds(0, 0, width, height);

			// Sets the size parameter's width and height values. These get back
			// to
			// the system through the size parameter.
			shadowSize.set(width, height);

			// Sets the alpha
			shadow.setAlpha(127);

			// Sets the touch point's position to be in the middle of the drag
			// shadow
			shadowTouchPoint.set(shadowSize.x / 2, shadowSize.y / 2);
		}

		/**
		 * The drawing cache built in the constructor is released after the shadow is drawn.
		 */
		@Override
		public void onDrawShadow(@NonNull Canvas canvas) {
			// Draws the shadow drawable in the Canvas passed in from the system.
			shadow.draw(canvas);

			getView().destroyDrawingCache();
		}
	}

	/**
	 * Tile view inflated from item_sensor. Renderers in Sensor write its icon, title and status
	 * fields directly, so those references must be set before any renderer runs.
	 */
	public class SensorView extends FrameLayout {
		RelativeLayout background;
		ImageView icon;
		TextView title;
		TextView status;
		TextView unknownText;
		ImageView roomIcon;
		ImageView lowbattery;
		boolean unknownDevice;
		public SensorView(Context context) {
			super(context);
			initView(context);
		}

		public SensorView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView(context);
		}

		public SensorView(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			initView(context);
		}

		/**
		 * The layout is inflated without attaching and then added as the single child, so the
		 * fields point into this tile's own copy of the layout. The low-battery icon, room icon
		 * and unknown label start hidden.
		 */
		private void initView(Context ctx) {
			View v = LayoutInflater.from(ctx).inflate(R.layout.item_sensor, this, false);
			background = (RelativeLayout) v.findViewById(R.id.relativeLayout1);
			icon = (ImageView) v.findViewById(R.id.imageView1);
			title = (TextView) v.findViewById(R.id.textView1);
			status = (TextView) v.findViewById(R.id.textView2);
			unknownText = (TextView) v.findViewById(R.id.textView3);
			roomIcon = (ImageView) v.findViewById(R.id.imageView2);
			lowbattery = (ImageView) v.findViewById(R.id.image_lowbattery);
			lowbattery.setVisibility(View.INVISIBLE);
			roomIcon.setVisibility(View.INVISIBLE);
			unknownText.setVisibility(View.INVISIBLE);
			addView(v);
		}

		public void showRoomIcon(){
			roomIcon.setVisibility(View.VISIBLE);
		}

		public void hideRoomIcon(){
			roomIcon.setVisibility(View.INVISIBLE);
		}
		/**
		 * Replaces the normal tile content with the unknown label and records the state for
		 * isUnknownDevice. No method shown here reverses it.
		 */
		public void setUnknownDevice(){
			icon.setVisibility(View.INVISIBLE);
			title.setVisibility(View.INVISIBLE);
			status.setVisibility(View.INVISIBLE);
			roomIcon.setVisibility(View.INVISIBLE);
			unknownText.setVisibility(View.VISIBLE);
			unknownDevice=true;
		}
		public void setTitle(String t){
			title.setText(t);
		}
		public String getStatus() {
			return status.getText().toString();
		}
		public void setStatusText(String text) {
			status.setText(text);
		}
		@SuppressWarnings("deprecation")
		public void setStatusColor(int color) {
			status.setTextColor(color);
		}
		@SuppressWarnings("deprecation")
		public void setImageToBackground(int resId) {
			background.setBackgroundResource(resId);
		}
		public boolean isUnknownDevice(){
			return unknownDevice;
		}
	}

	/**
	 * Sets the channel name from the functype's string resource; RemoteControl appends the channel
	 * id, e.g. chid 3 adds "(3)". A custom name in MainActivity.targetNames overrides it when its
	 * key matches this sensor.
	 */
	public void changeSensorName() {
		if(getChannel().functype == Sensor.RemoteControl){
			channel.name =ctx.getString(getNameResId())+"("+getChannel().chid+")";
		}else {
			channel.name =ctx.getString(getNameResId());
		}

		Set<String> keys = MainActivity.targetNames.keySet();
		for (String key : keys) {
			// Keys must split on dots into at least three integer parts,
			// "interfaceUid.deviceUid.chid" such as "1.12.3"; a shorter key or non-numeric part
			// throws during the comparison. If several keys match, the last one iterated wins.
			String[] keyString = key.split("\\.");
			// use the custom name stored for this interface/device/channel
			if (
					(getInterface().uid == Integer.valueOf(keyString[0]))&&
							(getDevice().uid == Integer.valueOf(keyString[1]))&&
			(getChannel().chid == Integer.valueOf(keyString[2]))) {
				channel.name = MainActivity.targetNames.get(key);
		}
		}
		// Camera sensors have no view, so only the name is stored.
		if (sensorView != null) {
		sensorView.setTitle(channel.name);
	}
	}

	/**
	 * Maps functype to a name resource, falling back to sensor_unknown for codes not listed, such
	 * as CameraSensor and Unknown.
	 */
	public int getNameResId() {
		int result = R.string.sensor_unknown;
		switch (channel.functype) {
			case InnerSiren:
				result = R.string.inner_siren;
				break;
			case Temperature:
				result = R.string.sensor_name_temperature;
				break;
			case Illumination:
				result = R.string.sensor_name_illumination;
				break;
			case DoorWindow:
				result = R.string.sensor_name_door;
				break;
			case PIR:
				result = R.string.sensor_name_pir;
				break;
			case Switch:
				result = R.string.sensor_name_switch;
				break;
			case Meter:
				result = R.string.sensor_name_meter;
				break;
			case Meter2:
				result = R.string.sensor_name_meter;
				break;
			case Dimmer:
				result = R.string.sensor_name_dimmer;
				break;
			case Currtain:
				result = R.string.sensor_name_curtain;
				break;
			case Siren:
				result = R.string.sensor_name_siren;
				break;
			case Remote:
				result = R.string.sensor_name_remote;
				break;
			case Smoke:
				result = R.string.sensor_name_smoke;
				break;
			case CO2:
				result = R.string.sensor_name_co2;
				break;
			case VOC:
				result = R.string.sensor_name_voc;
				break;
			case CO:
				result = R.string.sensor_name_co;
				break;
			case Humidity:
				result = R.string.sensor_name_humidity;
				break;
			case Flood:
				result = R.string.sensor_name_flood;
				break;
			case GPIO:
				result = R.string.sensor_name_gpio;
				break;
			case Glass:
				result = R.string.sensor_name_glassbreak;
				break;
			case SmartButton:
				result = R.string.sensor_name_smartbutton;
				break;
			case DoorLock:
				result = R.string.sensor_name_doorlock;
				break;
			case ThermostatFan:
				result = R.string.sensor_name_thermostatfan;
				break;
			case ThermostatMode:
				result = R.string.sensor_name_thermostatmode;
				break;
			case ThermostatTemperature:
				result = R.string.sensor_name_thermostattemperature;
				break;
			case RemoteControl:
				result = R.string.sensor_name_remotecontrol;
				break;
			case ValveSwitch:
				result = R.string.sensor_name_valveswitch;
				break;
		}
		return result;
	}
}
