/*
 * Routes device events and value changes to the Sensor entries held in the static observers list,
 * which every instance shares. Each public method walks that list and picks the entries whose
 * device uid and channel chid match; for some event codes it matches on uid alone. For each match
 * it updates the channel's basicvalue or sensorvalue, redraws the sensor's view, writes a log
 * entry, and sends local broadcasts that fragments receive. handleSensorEvent dispatches on the
 * event code, and status, thermostat and unlisted codes continue in handleEventWithUpdateSensor,
 * which branches again on the channel's functype. previousBasicValue, the curtain timer and its
 * flag carry state from one event to the next.
 */
package com.ralmevex.me.define;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.sensor.CurrtainSensorFragment;
import com.ralmevex.me.sensor.MeterSensorFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class SensorObservable extends Observable {

    /**
     * Static, so every SensorObservable instance and any caller that reads
     * SensorObservable.observers sees the same list. Nothing checks for duplicates, so a sensor
     * that is added twice is matched and updated twice for each event.
     */
    public static List<Sensor> observers = new ArrayList<Sensor>();
    public static SensorObservable sSensorObservable;
    /**
     * Five-second timer started by a curtain StatusUpdate. Before a new one is created, any
     * earlier timer is cancelled, so at most one is pending.
     */
    private CountDownTimer currtainTimer;
    private CallbackListener listener;
    /**
     * Context given at construction. The handlers use it for every string and color lookup and
     * every LocalBroadcastManager send, including handleSensorEvent, which ignores the Context
     * argument its caller passes.
     */
    private Context ctx;
    /**
     * Holds the channel's basicvalue from just before a StatusUpdate overwrites it, and the
     * curtain branch compares it with the incoming value. It is one public field shared by all
     * sensors, so it only reflects the sensor handled most recently.
     */
    public int previousBasicValue = 0;
    /**
     * Set to true when the curtain timer starts and set back to false further down the same
     * branch, so it reads false between calls.
     */
    private boolean CurrtainGetswitchflag = false;
    private int lastsize = 0;

    /**
     * Callback for a device joining the network and for removal together with all its sensors;
     * setListener holds one implementation at a time.
     */
    public interface CallbackListener {
        void includedIntoNetwork();

        void removedFromNetworkAndRemoveAllSensor();
    }

    /**
     * This takes a Sensor rather than an Observer, so it overloads Observable.addObserver. The
     * sensor goes into the static list, not Observable's own observer set.
     */
    public void addObserver(Sensor sensor) {
        observers.add(sensor);
    }

    /**
     * List.remove(Object) drops only the first equal entry. A sensor that was never added leaves
     * the list unchanged.
     */
    public void removeObserver(Sensor sensor) {
        observers.remove(sensor);
    }

    /**
     * The context is kept for the object's lifetime. All resource lookups and broadcasts below go
     * through it.
     */
    public SensorObservable(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * For each sensor whose uid and chid both match, this stores the new value as basicvalue and
     * redraws the curtain view. It then logs the localized change-to text plus the view's status,
     * and broadcasts "curtain_event" with the value. A broadcast goes out once per matching entry,
     * so duplicate list entries produce duplicate broadcasts.
     */
    public void changeCurrtainerValue(int UID, int CHID,
                                      int newCurrtainerValue) {
        Sensor sensor = null;
        for (int i = 0; i < observers.size(); i++) {
            sensor = observers.get(i);
            if (UID != sensor.getDevice().uid || CHID != sensor.getChannel().chid)
                continue;
            sensor.channel.basicvalue = newCurrtainerValue;
            sensor.setCurtainView(ctx);
            String changeTo = ctx.getString(R.string.event_change_to) + " ";
            // The timestamp is in whole seconds: integer division turns 1700000000123 ms into
            // 1700000000.
            sensor.receiveEventAndRecordToLogger(System.currentTimeMillis() / 1000,
                    changeTo + sensor.getSensorView().getStatus(), sensor);
            Intent intent = new Intent("curtain_event");
            intent.putExtra("value", newCurrtainerValue);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        }
    }

    /**
     * Only redraws the matching dimmer views. newDimmerValue is never stored here, so the view
     * shows whatever the channel already holds.
     */
    public void changeDimmerValue(int UID, int CHID, int newDimmerValue) {
        Sensor sensor = null;
        for (int i = 0; i < observers.size(); i++) {
            sensor = observers.get(i);
            if (UID != sensor.getDevice().uid || CHID != sensor.getChannel().chid)
                continue;
            sensor.setDimmerView(ctx);
        }

    }

    /**
     * Follows the same uid/chid match as the curtain path, but only stores val as basicvalue and
     * redraws the siren view. It writes no log entry and sends no broadcast.
     */
    public void changeSirenValue(int UID, int CHID, int val) {

        Sensor sensor = null;
        for (int i = 0; i < observers.size(); i++) {
            sensor = observers.get(i);
            if (UID != sensor.getDevice().uid || CHID != sensor.getChannel().chid)
                continue;
            sensor.channel.basicvalue = val;
            sensor.setSirenView(ctx);
        }

    }

    /**
     * Sends an event to every matching sensor. Code 4001 matches on UID alone, so every channel of
     * the device reacts to it; 4002 and 4003 match on UID and also bypass handleSensorEvent.
     */
    public void showEventOnSensorFragmentAndWriteEventToLogger(Context cxt,
                                                               Event event, int currentSeq) {

        int eventUID = event.getUid();
        int eventCHID = event.getChid();
        Sensor sensor = null;
        for (int i = 0; i < observers.size(); i++) {
            sensor = observers.get(i);
            // One event can run several blocks here: a 4001 match goes to handleSensorEvent, and
            // 4002/4003 matched by UID and CHID reach handleSensorEvent's default path as well as
            // the battery blocks below.
            if ((eventUID == sensor.getDevice().uid && eventCHID == sensor
                    .getChannel().chid)
                    || (event.getCode() == Event.TamperTrigger && (eventUID == sensor
                    .getDevice().uid))) {
                // This runs for an exact uid/chid match, or for TamperTrigger on a uid match
                // alone. A tamper event is therefore handled once for every list entry belonging
                // to that device, whatever its channel.
                handleSensorEvent(sensor, event);
            }

            // LowBattery and BatteryChange are matched on uid alone, so every channel entry of the
            // device updates its icon and writes its own log line. While
            // MainActivity.gFirstGetEvent is true the icon is left as it is, but the log entry is
            // still written.
            if (event.getCode() == Event.LowBattery
                    && (eventUID == sensor.getDevice().uid)) {
                if (!MainActivity.gFirstGetEvent) {
                    sensor.sensorView.lowbattery.setVisibility(View.VISIBLE);
                }
                sensor.receiveEventAndRecordToLogger(event, "Low Battery");
            }
            // BatteryChange hides the icon that LowBattery shows, under the same first-event
            // guard.
            if (event.getCode() == Event.BatteryChange
                    && (eventUID == sensor.getDevice().uid)) {
                if (!MainActivity.gFirstGetEvent) {
                    sensor.sensorView.lowbattery.setVisibility(View.INVISIBLE);
                }
                sensor.receiveEventAndRecordToLogger(event, "Battery Change");
            }

        }
    }

    /**
     * Handles one event for one sensor the caller has already matched. System and network codes do
     * nothing or refresh the alarm state. Trigger codes color the sensor's event display and log
     * it, and the PIR and door/window codes also broadcast. Thermostat codes, StatusUpdate and any
     * other code outside 44xx continue in handleEventWithUpdateSensor.
     */
    public void handleSensorEvent(Sensor sensor, Event event) {
        String changeTo = ctx.getString(R.string.event_change_to) + " ";
        String triggerText = ctx.getString(R.string.macro_status_trigger);
        // The text is formatted from the event's own Sensor, not the registered one. The Smoke,
        // Flood and 4119 branches display and log it.
        String mSensorValue = Sensor.getValue(event.getSensor());

        // The "Event" intent is created for every call, but only the PIR and door/window branches
        // add event_code and send it.
        Intent intent = new Intent("Event");

        switch (event.getCode()) {
            // These system and network codes leave the sensor's view, values and log untouched.
            case Event.FoundOneDevice:
            case Event.IncludedIntoNetwork:
            case Event.RemovedFromNetwork:
            case Event.SystemPartialArm1:
            case Event.SystemPartialArm2:
            case Event.SystemPartialArm3:
            case Event.SystemPartialArm4:
            case Event.SystemPartialArm5:
            case Event.SystemReset:

                break;
            // Disarm and Arm only ask NetworkManager to refresh the alarm state. They change no
            // sensor view and write no log entry.
            case Event.SystemDisarm:
                NetworkManager.getAlarmUpdate(ctx);
                break;
            case Event.SystemArm:
                NetworkManager.getAlarmUpdate(ctx);
                break;
            // Shown in red and logged with the localized tampered text; basicvalue is not changed.
            case Event.TamperTrigger:
                String systemTamper = ctx.getString(R.string.event_tampered);
                sensor.getEvent(event, systemTamper,
                        Color.parseColor("#EE2C2C"));
                sensor.receiveEventAndRecordToLogger(event, systemTamper);


                break;
            // PIR leaves basicvalue as it is, and its broadcast carries only the event code.
            case Event.PIRTrigger:
                sensor.getEvent(event, triggerText, ctx
                        .getResources().getColor(R.color.red_alert));
                sensor.receiveEventAndRecordToLogger(event, triggerText);
                intent.putExtra("event_code", event.getCode());
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                        intent);

                break;
            // Open stores 255 as basicvalue and Close stores 0, so the channel holds one of two
            // values after either event. Each shows its text, logs change-to plus the text, and
            // broadcasts the code.
            case Event.DoorWindowOpen:

                String open = ctx.getString(R.string.macro_status_open);
                sensor.channel.basicvalue = 255;
                sensor.getEvent(event, open, Color.parseColor("#EE2C2C"));
                sensor.receiveEventAndRecordToLogger(event, changeTo + open);
                intent.putExtra("event_code", event.getCode());
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                        intent);
                break;
            case Event.DoorWindowClose:

                String close = ctx.getString(R.string.macro_status_close);
                sensor.channel.basicvalue = 0;
                sensor.getEvent(event, close, Color.parseColor("#1874CD"));
                sensor.receiveEventAndRecordToLogger(event, changeTo + close);
                intent.putExtra("event_code", event.getCode());
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                        intent);

                break;
            // Copies basicvalue from the event's Sensor and writes the formatted value straight
            // into the status TextView. It passes the event's Sensor as the last logging argument,
            // so the log entry is tied to the incoming reading.
            case Event.SmokeTrigger:
                sensor.channel.basicvalue = event.getSensor().channel.basicvalue;
                sensor.sensorView.status.setText(mSensorValue);
                sensor.getEvent(event, mSensorValue,
                        Color.parseColor("#EE2C2C"));
                sensor.receiveEventAndRecordToLogger(event, changeTo
                        + mSensorValue, event.getSensor());
                break;
            // CO and CO2 show the status text already on screen instead of a value from the event,
            // and leave basicvalue unchanged. They differ only in their log text.
            case Event.COTrigger:
                sensor.getEvent(event, sensor.sensorView.status.getText().toString(),
                        Color.parseColor("#EE2C2C"));
                sensor.receiveEventAndRecordToLogger(event, changeTo + triggerText);
                break;
            case Event.CO2Trigger:
                sensor.getEvent(event, sensor.sensorView.status.getText().toString(),
                        Color.parseColor("#EE2C2C"));
                sensor.receiveEventAndRecordToLogger(event, "CO2 Alarm");
                break;

            // Flood follows the Smoke path but formats the value from the event's Sensor again for
            // the status text and the display.
            case Event.FloodTrigger:
                sensor.channel.basicvalue = event.getSensor().channel.basicvalue;
                sensor.sensorView.status.setText(Sensor.getValue(event.getSensor()));
                sensor.getEvent(event, Sensor.getValue(event.getSensor()), Color.parseColor("#EE2C2C"));
                sensor.receiveEventAndRecordToLogger(event, changeTo
                        + mSensorValue, event.getSensor());
                break;
            // GlassBreak copies the new basicvalue but shows the status text that was on screen
            // before this event.
            case Event.GlassBreak:
                sensor.channel.basicvalue = event.getSensor().channel.basicvalue;
                sensor.getEvent(event, sensor.sensorView.status.getText().toString(),
                        Color.parseColor("#EE2C2C"));
                sensor.receiveEventAndRecordToLogger(event, changeTo + triggerText);
                break;

            // Handled like Smoke, with the event's basicvalue, value text and Sensor, except that
            // it passes -1 instead of a parsed color.
            case 4119:
                sensor.channel.basicvalue = event.getSensor().channel.basicvalue;
                sensor.sensorView.status.setText(mSensorValue);
                sensor.getEvent(event, mSensorValue,
                        -1);
                sensor.receiveEventAndRecordToLogger(event, changeTo
                        + mSensorValue, event.getSensor());
                break;
            // The display uses the current status text. The log uses the registered sensor's own
            // sensorvalue and unit, not those carried by the event.
            case Event.PanicTrigger:
                sensor.channel.basicvalue = event.getSensor().channel.basicvalue;
                sensor.getEvent(event, sensor.sensorView.status.getText().toString(),
                        Color.parseColor("#EE2C2C"));
                sensor.receiveEventAndRecordToLogger(event, changeTo + sensor.channel.sensorvalue + " " + Sensor.getUnit(sensor));
                break;
            // Sonic copies the event's basicvalue, then logs Sensor.getValue on the registered
            // sensor followed by its unit.
            case Event.SonicTrigger:
                sensor.channel.basicvalue = event.getSensor().channel.basicvalue;
                sensor.getEvent(event, sensor.sensorView.status.getText().toString(),
                        Color.parseColor("#EE2C2C"));
                sensor.receiveEventAndRecordToLogger(event, changeTo
                        + Sensor.getValue(sensor) + " " + Sensor.getUnit(sensor));
                break;


            // These four codes first call getEvent with an empty string and -1. The second
            // dispatcher then updates values and views and sends a broadcast for each code.
            case Event.ThermostatFan:
            case Event.ThermostatMode:
            case Event.ThermostatTemperature:
            case Event.StatusUpdate: {
                sensor.getEvent(event, "",
                        -1);
                handleEventWithUpdateSensor(ctx, event, sensor, changeTo, triggerText);
                break;
            }
            default:
                // remote button events are numbered 44xx
                if ((event.getCode() / 100) == 44) {
                    // The button number is the code minus 4400: 4412 gives the button label
                    // followed by 12, and 4400 gives 0. Any code from 4400 to 4499 passes the
                    // division test.
                    String button = ctx.getString(R.string.sensor_remote_button) + (event.getCode() % 4400);
                    sensor.receiveEventAndRecordToLogger(event, button);
                    sensor.getEvent(event, button, Color.parseColor("#1874CD"));
                    // This break leaves the switch, so 44xx codes never reach
                    // handleEventWithUpdateSensor.
                    break;
                }
                // Any other code outside 44xx continues here. The callee copies sensorvalue before
                // its own switch, so even a code it does not list changes the channel.
                handleEventWithUpdateSensor(ctx, event, sensor, changeTo, triggerText);
        }

    }

    /**
     * Matches with isTheSameSensor instead of comparing uid and chid, and shows the room icon on
     * every matching entry. hideRoomIcon below mirrors this.
     */
    public void showRoomIcon(Context cxt, Sensor sensor) {
        Sensor ns = null;
        for (int i = 0; i < observers.size(); i++) {
            ns = observers.get(i);
            if (ns.isTheSameSensor(sensor)) {
                ns.getSensorView().showRoomIcon();
            }
        }
    }

    public void hideRoomIcon(Context cxt, Sensor sensor) {
        Sensor ns = null;
        for (int i = 0; i < observers.size(); i++) {
            ns = observers.get(i);
            if (ns.isTheSameSensor(sensor)) {
                ns.getSensorView().hideRoomIcon();
            }
        }
    }

    /**
     * Asks every registered sensor to refresh its name; with an empty list it does nothing.
     */
    public void changeAllSensorName() {
        Sensor ns = null;
        for (int i = 0; i < observers.size(); i++) {
            ns = observers.get(i);
            ns.changeSensorName();
        }
    }

    /**
     * Replaces any earlier listener, and null is stored as given.
     */
    public void setListener(CallbackListener listener) {
        this.listener = listener;
    }

    public interface OnSensorUpdated {
        void onUpdate(Sensor sensor);
    }

    /**
     * Second-stage dispatch, reached from the thermostat/StatusUpdate cases and from
     * handleSensorEvent's default. The event's own Sensor is the source of fresh values, and its
     * sensorvalue is copied into the registered channel before the switch, so every code, listed
     * or not, updates the channel.
     */
    private void handleEventWithUpdateSensor(Context ctx, Event event, Sensor sensor, String changeTo, String triggerText) {
        Intent intent;
        Sensor eventSensor = event.getSensor();
        sensor.channel.sensorvalue = eventSensor.channel.sensorvalue;

        switch (event.getCode()) {
            // Each of the three thermostat codes broadcasts "Event" with the code and the new
            // sensorvalue, then refreshes its own view. The temperature case also passes the value
            // and the event's data unit.
            case Event.ThermostatFan:
                intent = new Intent("Event");
                intent.putExtra("event_code", event.getCode());

                intent.putExtra("value", eventSensor.channel.sensorvalue);

                LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                        intent);
                sensor.setThermostatFanView(ctx);
                break;
            case Event.ThermostatMode:
                intent = new Intent("Event");
                intent.putExtra("event_code", event.getCode());

                intent.putExtra("value", eventSensor.channel.sensorvalue);

                LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                        intent);
                sensor.setThermostatModeView(ctx);
                break;
            case Event.ThermostatTemperature:
                intent = new Intent("Event");
                intent.putExtra("event_code", event.getCode());

                intent.putExtra("value", eventSensor.channel.sensorvalue);

                LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                        intent);
                sensor.setThermostatTemperatureView(ctx, eventSensor.channel.sensorvalue, event.getDataUnit());
                break;

            // GPIO on and off display the value and unit with -1, but log the generic trigger text
            // instead of the value.
            case Event.GPIOON:
                sensor.getEvent(event, Sensor.getValue(eventSensor) + " " + sensor.getUnit(eventSensor),
                        -1);
                sensor.receiveEventAndRecordToLogger(event, changeTo
                        + triggerText);
                break;
            case Event.GPIOOFF:
                sensor.getEvent(event, Sensor.getValue(eventSensor) + " " + sensor.getUnit(eventSensor),
                        -1);
                sensor.receiveEventAndRecordToLogger(event, changeTo
                        + triggerText);
                break;
            // Logs the status text read back from the view after getEvent has updated the display.
            case Event.TemperatureBelow:
                sensor.getEvent(event, Sensor.getValue(eventSensor) + " " + sensor.getUnit(eventSensor),
                        -1);
                sensor.receiveEventAndRecordToLogger(event, changeTo
                        + sensor.getSensorView().getStatus());
                break;
            // The illumination, humidity and overload branches log the same value-and-unit string
            // they display.
            case Event.IlluminationOver:
                sensor.getEvent(event, Sensor.getValue(eventSensor) + " " + sensor.getUnit(eventSensor),
                        -1);
                sensor.receiveEventAndRecordToLogger(event, changeTo
                        + Sensor.getValue(eventSensor) + " " + sensor.getUnit(eventSensor));
                break;
            case Event.IlluminationBelow:
                sensor.getEvent(event, Sensor.getValue(eventSensor) + " " + sensor.getUnit(eventSensor),
                        -1);
                sensor.receiveEventAndRecordToLogger(event, changeTo
                        + Sensor.getValue(eventSensor) + " " + sensor.getUnit(eventSensor));
                break;
            case Event.HumidityOver:
                sensor.getEvent(event, Sensor.getValue(eventSensor) + " " + sensor.getUnit(eventSensor),
                        -1);
                sensor.receiveEventAndRecordToLogger(event, changeTo
                        + Sensor.getValue(eventSensor) + " " + sensor.getUnit(eventSensor));
                break;
            case Event.HumidityBelow:
                sensor.getEvent(event, Sensor.getValue(eventSensor) + " "
                                + sensor.getUnit(eventSensor),
                        -1);
                sensor.receiveEventAndRecordToLogger(event, changeTo
                        + Sensor.getValue(eventSensor) + " " + sensor.getUnit(eventSensor));
                break;
            case Event.PowerOverload:
                sensor.getEvent(event, Sensor.getValue(eventSensor) + " " + sensor.getUnit(eventSensor),
                        -1);
                sensor.receiveEventAndRecordToLogger(event, changeTo
                        + Sensor.getValue(eventSensor) + " " + sensor.getUnit(eventSensor));
                break;
            // The display puts a space between value and unit, but the log does not: a value of 12
            // with unit W shows "12 W" and logs "12W".
            case Event.MeterChanged:
                sensor.getEvent(event, Sensor.getValue(eventSensor) + " "
                                + sensor.getUnit(eventSensor),
                        -1);
                sensor.receiveEventAndRecordToLogger(event, changeTo
                        + Sensor.getValue(eventSensor) + sensor.getUnit(eventSensor));
                break;

            // Displays the value without a unit and logs the view's status text, tied to the
            // event's Sensor.
            case Event.TemperatureReport:
                sensor.getEvent(event, Sensor.getValue(eventSensor),
                        -1);
                sensor.receiveEventAndRecordToLogger(event, changeTo
                        + sensor.getSensorView().getStatus(), eventSensor);

                break;
            // Value and unit are joined without a space, both on screen and in the log.
            case Event.IlluminationReport:
                sensor.getEvent(event, Sensor.getValue(eventSensor) + sensor.getUnit(eventSensor),
                        -1);
                sensor.receiveEventAndRecordToLogger(event, changeTo
                        + Sensor.getValue(eventSensor) + sensor.getUnit(eventSensor), eventSensor);
                break;

            case Event.HumidityReport:
                sensor.getEvent(event, Sensor.getValue(eventSensor) + " " + sensor.getUnit(eventSensor),
                        -1);
                sensor.receiveEventAndRecordToLogger(event, changeTo
                        + Sensor.getValue(eventSensor) + " " + sensor.getUnit(eventSensor), eventSensor);
                break;
            // Refreshes the meter view chosen by functype: Meter2 and Meter each get their own
            // view, and any other functype gets no view refresh.
            case Event.MeterReport:
                sensor.channel.sensorvalue = eventSensor.channel.sensorvalue;

                if (sensor.getChannel().functype == Sensor.Meter2) {
                    sensor.setMeterView(ctx);
                } else if (sensor.getChannel().functype == Sensor.Meter) {
                    sensor.setMeterSensorView(ctx);
                }
                String meterType;
                String meterSensor;

                // For a kilowatt data unit, the text is event.meter.kwh divided by 100, so 1234
                // becomes "12.34" with unit "KWH". This path skips getEvent, so the event display
                // is not updated.
                if (event.getDataUnit() == Sensor.Kilowatt) {
                    meterType = "KWH";
                    float kwh = event.meter.kwh;
                    meterSensor = String.valueOf(kwh / (float) 100);
                } else {
                    meterType = sensor.getUnit(eventSensor);
                    meterSensor = sensor.getValue(eventSensor);
                    sensor.getEvent(event, meterSensor + " " + meterType,
                            -1);
                }

                // Sends the raw basicvalue, sensorvalue, code, chid and uid on
                // MeterSensorFragment.RECEIVE_TAG, so a receiver can compare them with its own
                // channel.
                Intent meterReportIntent = new Intent(
                        MeterSensorFragment.RECEIVE_TAG);
                meterReportIntent.putExtra("basicvalue", eventSensor.channel.basicvalue);
                meterReportIntent.putExtra("sensorvalue", eventSensor.channel.sensorvalue);
                meterReportIntent.putExtra("eventcode", event.getCode());
                meterReportIntent.putExtra("chid", event.getChid());
                meterReportIntent.putExtra("uid", event.getUid());

                LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                        meterReportIntent);
                // Curtain channels write no log entry here. The log text has no space, e.g.
                // "12.34" and "KWH" give "12.34KWH".
                if (sensor.getChannel().functype != Sensor.Currtain)
                    sensor.receiveEventAndRecordToLogger(event, changeTo
                            + meterSensor + meterType);
                break;
            // CO2 and VOC reports display value and unit with no space but log them with one.
            case Event.CO2Report:
                sensor.getEvent(event, Sensor.getValue(eventSensor) + sensor.getUnit(eventSensor),
                        -1);
                sensor.receiveEventAndRecordToLogger(event, changeTo + Sensor.getValue(eventSensor) + " " + sensor.getUnit(eventSensor), eventSensor);
                break;
            case Event.VOCReport:
                sensor.getEvent(event, Sensor.getValue(eventSensor) + sensor.getUnit(eventSensor),
                        -1);
                sensor.receiveEventAndRecordToLogger(event, changeTo + Sensor.getValue(eventSensor) + " " + sensor.getUnit(eventSensor), eventSensor);
                break;

            // GotControl displays and logs the event's value and unit, separated by a space.
            case Event.GotControl: {
                sensor.getEvent(event, Sensor.getValue(eventSensor) + " "
                                + sensor.getUnit(eventSensor),
                        -1);
                sensor.receiveEventAndRecordToLogger(event, changeTo
                        + Sensor.getValue(eventSensor) + " " + sensor.getUnit(eventSensor));

                break;
            }


            case Event.StatusUpdate: {
                // keep the previous value to detect a change
                previousBasicValue = sensor.channel.basicvalue;
                // After this the branch depends on the registered channel's functype, not on the
                // event's.
                sensor.channel.basicvalue = eventSensor.channel.basicvalue;
                {

                    // Meter2, Meter and Switch channels refresh their view and broadcast the raw
                    // values on RECEIVE_TAG before any check for a functype change.
                    if (sensor.getChannel().functype == Sensor.Meter2
                            || sensor.getChannel().functype == Sensor.Meter
                            || sensor.getChannel().functype == Sensor.Switch) {
                        if (sensor.getChannel().functype == Sensor.Meter2) {
                            sensor.setMeterView(ctx);
                        } else if (sensor.getChannel().functype == Sensor.Meter) {
                            sensor.setMeterSensorView(ctx);
                        } else
                            sensor.setPlugStatusView(ctx);

                        Intent meterIntent = new Intent(
                                MeterSensorFragment.RECEIVE_TAG);
                        meterIntent.putExtra("basicvalue", eventSensor.channel.basicvalue);
                        meterIntent.putExtra("sensorvalue", eventSensor.channel.sensorvalue);
                        meterIntent.putExtra("eventcode", event.getCode());
                        meterIntent.putExtra("chid", event.getChid());
                        meterIntent.putExtra("uid", event.getUid());

                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                                meterIntent);
                        // A Switch channel whose event reports another functype adopts it, moves
                        // to the meter view and leaves the switch without logging. For example, a
                        // Switch channel that receives a Meter2 status becomes Meter2 and writes
                        // no log line for this event.
                        if (sensor.getChannel().functype == Sensor.Switch
                                && sensor.getChannel().functype != eventSensor.channel.functype) {
                            sensor.getChannel().functype = eventSensor.channel.functype;
                            sensor.setMeterView(ctx);
                            break;
                        }
                        // Any non-zero basicvalue counts as ON, but only Switch channels log it;
                        // Meter and Meter2 write no log entry here.
                        String sign = "OFF";
                        if (eventSensor.channel.basicvalue != 0) {
                            sign = "ON";
                        }
                        if (sensor.getChannel().functype == Sensor.Switch) {
                            sensor.receiveEventAndRecordToLogger(event, changeTo
                                    + sign, eventSensor);
                        }
                    } else if (sensor.getChannel().functype == Sensor.Currtain) {
                        // Starts a 5000 ms timer, whose 200 ms ticks do nothing, only when four
                        // conditions hold: CurrtainSensorFragment.getswitchFlag is set, the value
                        // has changed, the first event has passed, and the flag is clear. When the
                        // timer finishes it calls NetworkManager.GetSwitch for the device uid and
                        // clears getswitchFlag.
                        if (CurrtainSensorFragment.getswitchFlag && previousBasicValue != eventSensor.channel.basicvalue && MainActivity.gFirstGetEvent == false && !CurrtainGetswitchflag)
                        {
                            if (currtainTimer != null) {
                                currtainTimer.cancel();
                            }
                            CurrtainGetswitchflag = true;
                            currtainTimer = new CountDownTimer(5000, 200) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {
                                    NetworkManager.GetSwitch(sensor.getDevice().uid);
                                    CurrtainSensorFragment.getswitchFlag = false;
                                }
                            }.start();
                        }

                        // The display, the "curtain_event" broadcast carrying the event's
                        // basicvalue, and the log entry run for every curtain status, whether or
                        // not the timer started.
                        sensor.getEvent(event, Sensor.getValue(eventSensor)
                                        + " " + sensor.getUnit(eventSensor),
                                -1);
                        CurrtainGetswitchflag = false;
                        Intent curtainIntent = new Intent("curtain_event");
                        curtainIntent.putExtra("value", eventSensor.channel.basicvalue);
                        LocalBroadcastManager.getInstance(ctx)
                                .sendBroadcast(
                                        curtainIntent);

                        sensor.receiveEventAndRecordToLogger(event, changeTo
                                + Sensor.getValue(eventSensor) + " " + sensor.getUnit(eventSensor), eventSensor);
                    } else if (sensor.getChannel().functype == Sensor.DoorLock) {
                        // Only 255 counts as LOCK; every other value, including 0, logs UNLOCK.
                        // This log text has no change-to prefix.
                        String lockState = "LOCK";
                        if (eventSensor.channel.basicvalue != 255) {
                            lockState = "UNLOCK";
                        }
                        sensor.setDoorLock();

                        sensor.receiveEventAndRecordToLogger(event, lockState, eventSensor);
                        Intent lockIntent = new Intent(
                                MeterSensorFragment.RECEIVE_TAG);
                        lockIntent.putExtra("basicvalue", eventSensor.channel.basicvalue);
                        lockIntent.putExtra("sensorvalue", eventSensor.channel.sensorvalue);
                        lockIntent.putExtra("eventcode", event.getCode());
                        lockIntent.putExtra("chid", event.getChid());
                        lockIntent.putExtra("uid", event.getUid());

                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                                lockIntent);
                    } else if (sensor.getChannel().functype == Sensor.Dimmer) {
                        sensor.setDimmerView(ctx);
                        Intent dimmerIntent = new Intent("DimmerSensorFragment_event");
                        dimmerIntent.putExtra("event_code", event.getCode());
                        dimmerIntent.putExtra("value", eventSensor.channel.basicvalue);
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                                dimmerIntent);
                        sensor.receiveEventAndRecordToLogger(event, changeTo
                                + sensor.getSensorView().getStatus());

                    } else if (sensor.getChannel().functype == Sensor.ValveSwitch) {
                        // Any non-zero basicvalue is ON. The branch shows and logs it, broadcasts
                        // on RECEIVE_TAG, and refreshes the valve view last.
                        String valveState = "OFF";
                        if (eventSensor.channel.basicvalue != 0) {
                            valveState = "ON";
                        }
                        sensor.getEvent(event, valveState, -1);
                        sensor.receiveEventAndRecordToLogger(event, changeTo
                                + valveState, eventSensor);
                        Intent valveIntent = new Intent(MeterSensorFragment.RECEIVE_TAG);
                        valveIntent.putExtra("basicvalue", eventSensor.channel.basicvalue);
                        valveIntent.putExtra("sensorvalue", eventSensor.channel.sensorvalue);
                        valveIntent.putExtra("eventcode", event.getCode());
                        valveIntent.putExtra("chid", event.getChid());
                        valveIntent.putExtra("uid", event.getUid());

                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(valveIntent);
                        sensor.setValveSwitchView(ctx);
                    } else {
                        sensor.getEvent(event, Sensor.getValue(eventSensor)
                                        + " " + sensor.getUnit(eventSensor),
                                -1);
                        sensor.receiveEventAndRecordToLogger(event, changeTo
                                + Sensor.getValue(eventSensor) + " " + sensor.getUnit(eventSensor), eventSensor);
                    }
                }
                break;
            }
            // Codes with no case here keep only the sensorvalue copied before the switch.
            default:
                break;
        }
    }

    /**
     * Splits bindKey on dots and parses fields 1 and 2 as uid and chid, ignoring field 0: "x.12.3"
     * gives uid 12 and chid 3. Fewer than three fields throws ArrayIndexOutOfBoundsException, and
     * a non-numeric field throws NumberFormatException. Every matching entry gets the new title
     * and channel name.
     */
    public void ChangeSensorName(String bindKey, String newSensorName) {

        int uid = Integer.parseInt(bindKey.split("\\.")[1]);
        int chid = Integer.parseInt(bindKey.split("\\.")[2]);

        Sensor ns = null;
        for (int i = 0; i < observers.size(); i++) {
            ns = observers.get(i);
            int mUid = ns.device.uid;
            int mChid = ns.channel.chid;
            if (mUid == uid && mChid == chid) {
                ns.getSensorView().setTitle(newSensorName);
                ns.channel.name = newSensorName;
            }
        }
    }

}
