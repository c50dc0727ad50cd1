/*
 * Builds a thermostat control screen for the sensor's device and sends it fan, mode and set-point
 * commands through NetworkManager. onCreateView reads the device's current fan, mode and
 * temperature from its channels into three NumberPickers and restores a saved per-device choice
 * between the picker panel and a panel of preset buttons. onActivityCreated wires the picker
 * panel's three send buttons, and InitialScrollView wires the Learn button and 22 preset buttons.
 * Each temperature preset sends a mode command and, 500 ms later through a CountDownTimer, a
 * whole-Celsius set point, unless learn mode is armed; then it sends one learn config instead and
 * disarms. Shared state is the learn flag and the last picker values read at send time, plus two
 * LocalStorageManager preferences: the panel choice, keyed by device uid, and a Celsius/Fahrenheit
 * label choice, which is not keyed by device.
 */
package com.ralmevex.me.sensor;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.ThermostatKey;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Every handler calls getSensor().getDevice() when it runs rather than caching the device, so
 * commands go to whatever device the sensor holds at click time.
 */
public class ThermostatFragment extends BasicSensorFragment {
    /**
     * Fan picker with positions 0..4, labelled by fanValues; fanchange sends the raw position, not
     * the label.
     */
    private NumberPicker fan;
    /**
     * Mode picker with positions 0..3 labelled OFF, Heat, Cool, Auto; the preset buttons use the
     * same numbering, sending 1 for the heat row and 2 for the cool row.
     */
    private NumberPicker mode;
    /**
     * Temperature picker with 16 positions, 0..15, standing for 15..30 °C; the position plus 15 is
     * the Celsius value sent.
     */
    private NumberPicker temperature;
    /**
     * Clicking this icon spins it and calls NetworkManager.GetSwitch for the device uid.
     */
    private ImageView getswitch;
    /**
     * Checked means the preset button panel is shown; every toggle after setup is saved per device
     * uid as the string "true" or "false".
     */
    private CheckBox panelCheckBox;
    /**
     * Checked means the preset buttons carry Fahrenheit labels; it is shown only while the button
     * panel is shown, and the commands stay in Celsius either way.
     */
    private CheckBox unitCheckBox;
    /**
     * Every code path that changes panels sets pickerPanel and buttonPanel together, so one is
     * VISIBLE and the other GONE.
     */
    private LinearLayout pickerPanel;
    private LinearLayout buttonPanel;
    /**
     * Learn mode flag: the Learn button toggles it, and any of the 22 preset buttons sends one
     * learn config while it is set, then clears it.
     */
    private boolean gLearnFlag = false;
    /**
     * Assigned in onCreateView and handed out by getListView; it stays null until the view has
     * been created.
     */
    private LoggerListView listView;
    private Button back;
    private Button fanchange;
    private Button modechange;
    private Button tempchange;
    /**
     * gDeviceFan, gDeviceMode, gDeviceUnit and gDeviceTemp come from the device channels in
     * onCreateView and stay 0 when no channel of that type exists; gDeviceTemp first holds the raw
     * tenths reading and is then rewritten to whole Celsius.
     */
    private int gDeviceFan;
    private int gDeviceMode;
    private int gDeviceTemp;
    private int gDeviceUnit;
    private  String ThermostatFan;
    private  String ThermostatMode;
    private int ThermostatTemperature;
    /**
     * Values read from the pickers when a send button is pressed; temperaturestatus is read again
     * later by a timer, so it holds whatever the most recent press stored.
     */
    private int fanstatus;
    private int modestatus;
    private int temperaturestatus;
    private TextView status;
    /**
     * Static and built once for the class, so all instances share it; LinkedHashMap keeps
     * insertion order, which makes keySet position i the entry for 15 + i °C, matching the
     * temperature picker positions.
     */
    private static Map<String, Integer> items = new LinkedHashMap<String, Integer>();

    static {
        // Runs from 15 to 30 inclusive, giving 16 entries for the picker's 16 positions 0..15.
        for (int celsius = 15; celsius <= 30; celsius++) {
            // Integer arithmetic truncates: 23 gives 207 / 5 = 41, plus 32 is 73; 16 gives 144 / 5
            // = 28, so it shows 60 °F rather than 60.8; the ends are 15 → 59 and 30 → 86.
            int fah = celsius*9/5+32;
            // The key is the picker label, for example "23℃/73°F", and the value is the Celsius
            // number 23; keys cannot collide because each Celsius value is different.
            items.put(String.format("%d℃"+"/"+"%d°F", celsius, fah), celsius);

        }

    }

    /**
     * Builds the view, sets which panel shows, reads device state into the pickers and wires the
     * listeners that only need local views; the send buttons are wired later in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState){
        // Inflated with no parent, so the root's XML layout parameters are not applied by a parent
        // here; v is final because the back listener hides it.
        final View v = inflater.inflate(R.layout.fragment_thermostat, null);
        getswitch=(ImageView) v.findViewById(R.id.get_switch);
        fanchange=(Button) v.findViewById(R.id.fanchange);
        modechange=(Button) v.findViewById(R.id.modechange);
        tempchange=(Button) v.findViewById(R.id.tempchange);
        listView = (LoggerListView)v.findViewById(R.id.listView1);
        back=(Button) v.findViewById(R.id.button3);
        panelCheckBox = (CheckBox)v.findViewById(R.id.show_zxt120);
        unitCheckBox = (CheckBox)v.findViewById(R.id.CtoF);
        // The unit checkbox starts hidden and unchecked; InitialScrollView then sets its checked
        // state from the stored preference, and the panel logic below sets its visibility.
        unitCheckBox.setVisibility(View.GONE);
        unitCheckBox.setChecked(false);
        pickerPanel = (LinearLayout)v.findViewById(R.id.scroll);
        buttonPanel = (LinearLayout)v.findViewById(R.id.scroll2);
        // Picker panel is the default until the device code and the saved preference are checked
        // below.
        pickerPanel.setVisibility(View.VISIBLE);
        buttonPanel.setVisibility(View.GONE);

        // The back button starts hidden and nothing in this class shows it again.
        back.setVisibility(View.GONE);
        // InitialScrollView must run after unitCheckBox is assigned, because it reads and sets that
        // checkbox.
        InitialScrollView(v);

        // Hides the fragment's entire inflated root view v, not just the button; the click
        // parameter is named v1 so the captured root stays reachable.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                v.setVisibility(View.GONE);

            }
        });

        // Pivots at the icon's centre through 0.5 of its own width and height; 2000 ms with one
        // repeat plays twice, about 4 s in all, and the same Animation object is reused on each
        // click.
        final Animation am=new RotateAnimation(0,360,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        am.setDuration(2000);
        am.setRepeatCount(1);
        getswitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                // Starting the animation again while it runs restarts it from 0 degrees.
                getswitch.startAnimation(am);
                // The uid is read at click time, so the request goes to the device the sensor
                // holds then.
                int deviceId = getSensor().getDevice().uid;
                NetworkManager.GetSwitch(deviceId);
            }
        });

        // A device whose code string equals this literal starts on the button panel; code must be
        // non-null here, because equals is called on it.
        if (getSensor().getDevice().code.equals("52548377")) {
            // The checkbox listener is attached further down, so setChecked here does not write
            // the preference.
            panelCheckBox.setChecked(true);
            pickerPanel.setVisibility(View.GONE);
            buttonPanel.setVisibility(View.VISIBLE);
            unitCheckBox.setVisibility(View.VISIBLE);
        }else {
            panelCheckBox.setChecked(false);
            pickerPanel.setVisibility(View.VISIBLE);
            buttonPanel.setVisibility(View.GONE);
            unitCheckBox.setVisibility(View.GONE);
        }
        // The saved per-device choice is applied next and sets the same four views in both
        // branches, so it decides what shows when the view first appears; any stored string other
        // than "true" gives the picker panel, and the value read must be non-null.
        if (LocalStorageManager.getZxt120Panel(getActivity(),Integer.toString(getSensor().getDevice().uid)).equals("true")) {
            panelCheckBox.setChecked(true);
            pickerPanel.setVisibility(View.GONE);
            buttonPanel.setVisibility(View.VISIBLE);
            unitCheckBox.setVisibility(View.VISIBLE);
        }else {
            panelCheckBox.setChecked(false);
            pickerPanel.setVisibility(View.VISIBLE);
            buttonPanel.setVisibility(View.GONE);
            unitCheckBox.setVisibility(View.GONE);
        }


        // Attached only after the initial setChecked calls, so only later taps by the user persist
        // the panel choice under the device uid.
        panelCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pickerPanel.setVisibility(View.GONE);
                    buttonPanel.setVisibility(View.VISIBLE);
                    unitCheckBox.setVisibility(View.VISIBLE);
                    // Stored as the string "true", the same text the startup check compares with.
                    LocalStorageManager.setZxt120Panel(getActivity(), "true",  Integer.toString(getSensor().getDevice().uid));
                }else {
                    pickerPanel.setVisibility(View.VISIBLE);
                    buttonPanel.setVisibility(View.GONE);
                    unitCheckBox.setVisibility(View.GONE);
                    LocalStorageManager.setZxt120Panel(getActivity(), "false",  Integer.toString(getSensor().getDevice().uid));
                }
            }
        });
        // Index 0 is skipped, so only channels from 1 onward are scanned; if two channels share a
        // functype, the later one overwrites the earlier value.
        for (int i = 0; i < getSensor().getDevice().channels.size(); i++) {
            if (i != 0) {
                if (getSensor().getDevice().channels.get(i).functype == Sensor.ThermostatFan)
                {
                    gDeviceFan = getSensor().getDevice().channels.get(i).sensorvalue;
                }
                else if (getSensor().getDevice().channels.get(i).functype == Sensor.ThermostatMode)
                {
                    gDeviceMode = getSensor().getDevice().channels.get(i).sensorvalue;
                }
                else if (getSensor().getDevice().channels.get(i).functype == Sensor.ThermostatTemperature)
                {
                    // Unit and value both come from the temperature channel; the unit decides
                    // below whether the value is converted from Fahrenheit.
                    gDeviceUnit =getSensor().getDevice().channels.get(i).sensorunit;
                    gDeviceTemp =getSensor().getDevice().channels.get(i).sensorvalue;
                }
            }
        }
        // Fan picker set up for five positions; setDisplayedValues needs exactly max - min + 1 = 5
        // labels, which fanValues supplies.
        fan=(NumberPicker) v.findViewById(R.id.fan);
        fan.setMinValue(0);
        fan.setMaxValue(4);
        fan.setWrapSelectorWheel(false);
        // The device's raw fan value is used directly as the picker position, so device value 2
        // shows "Low".
        fan.setValue(this.gDeviceFan);
        String[] fanValues = { "OFF", "Auto/Auto Low", "Low", "Auto High", "High" };
        fan.setDisplayedValues(fanValues);
        // The listener only records the label text of the chosen position; the value sent is read
        // from fan.getValue() in fanchange.
        fan.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                switch (newVal)
                {
                    case 0:
                        ThermostatFan="OFF";
                        break;
                    case 1:
                        ThermostatFan="Auto/Auto Low";
                        break;
                    case 2:
                        ThermostatFan="Low";
                        break;
                    case 3:
                        ThermostatFan="Auto High";
                        break;
                    case 4:
                        ThermostatFan="High";
                        break;
                    default:
                        break;
                }

            }});

        // Mode picker with four positions, matching the four entries of modeValues.
        mode=(NumberPicker) v.findViewById(R.id.mode);
        mode.setMinValue(0);
        mode.setMaxValue(3);
        // The device's raw mode value is used as the position, for example 2 shows "Cool".
        mode.setValue(this.gDeviceMode);
        mode.setWrapSelectorWheel(false);
        String[] modeValues = { "OFF", "Heat","Cool", "Auto" };
        mode.setDisplayedValues(modeValues);
        // Records only the label of the new position; modechange and tempchange read
        // mode.getValue() directly.
        mode.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                switch (newVal)
                {
                    case 0:
                        ThermostatMode="OFF";
                        break;
                    case 1:
                        ThermostatMode="Heat";
                        break;
                    case 2:
                        ThermostatMode="Cool";
                        break;
                    case 3:
                        ThermostatMode="Auto";
                        break;
                    default:
                        break;
                }

            }});

        // Sixteen positions, 0..15, matching the 16 entries in items.
        temperature=(NumberPicker) v.findViewById(R.id.temperature);
        temperature.setMinValue(0);
        temperature.setMaxValue(15);
        temperature.setWrapSelectorWheel(false);
        // A unit of 2 is treated as Fahrenheit in tenths: 734 becomes 73, then (73 - 32) * 5 / 9 =
        // 205 / 9 = 22 °C with truncation.
        if (gDeviceUnit==2){
            gDeviceTemp=(gDeviceTemp/10-32)*5/9;
        }else{
            // Any other unit is treated as Celsius in tenths, so 235 becomes 23, with the fraction
            // dropped.
            gDeviceTemp=gDeviceTemp/10;
        }

        // Maps Celsius to a picker position, so 23 °C becomes position 8; with no temperature
        // channel gDeviceTemp stays 0, which gives -15, below the picker's minimum of 0.
        temperature.setValue(gDeviceTemp - 15);
        // The keys come out in insertion order, so itemArray[i] is the label for 15 + i °C; the
        // array is final so the listener below can index it.
        Set<String> keys = items.keySet();
        final String[] itemArray = keys.toArray(new String[keys.size()]);
        temperature.setDisplayedValues(itemArray);
        temperature.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Looks up the Celsius value for the chosen label, for example position 8 →
                // "23℃/73°F" → 23, which always equals newVal + 15.
                ThermostatTemperature=items.get(itemArray[newVal]);

            }});
        return v;
    }
    /**
     * Wires the three send buttons of the picker panel; fan, mode, temperature and the buttons
     * were assigned in onCreateView, which the Fragment lifecycle runs before this method.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        fanchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the picker position itself: choosing "Low" sends 2, and "High" sends 4.
                fanstatus=fan.getValue();
                // 0x20 goes with fan commands, 0x21 with mode commands and 0x22 with set-point
                // commands throughout this class.
                NetworkManager.ThermostatsendCommandToDevice("thermostatfan", fanstatus, getSensor().getDevice(), 0x20);
            }
        });
        modechange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode position is sent as-is, so "Heat" sends 1 and "Cool" sends 2, the same
                // numbers the preset rows use.
                modestatus=mode.getValue();
                NetworkManager.ThermostatsendCommandToDevice("thermostatmode", modestatus, getSensor().getDevice(), 0x21);
             }
        });
        tempchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The temperature button resends the current mode before the set point, using the
                // same mode-then-temperature order as the preset buttons.
                modestatus=mode.getValue();
                // Position plus 15 gives Celsius: position 8 sends 23.
                temperaturestatus=temperature.getValue()+15;
                NetworkManager.ThermostatsendCommandToDevice("thermostatmode", modestatus, getSensor().getDevice(), 0x21);
                // send the set point shortly after the mode command
                new CountDownTimer(500, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                    @Override
                    public void onFinish() {
                        // temperaturestatus is read when the timer fires, not when the button was
                        // pressed, so two presses within 500 ms make both timers send the later
                        // value.
                        NetworkManager.ThermostatsendCommandToDevice("thermostattemp", temperaturestatus, getSensor().getDevice(), 0x22);
                    }
                }.start();
            }
        });



    }

    /**
     * Returns a new ImageView on each call, set to GONE and not attached to this fragment's
     * layout.
     */
    @Override
    public ImageView getClearButton() {
        ImageView btnClear=new ImageView(getActivity());
        btnClear.setVisibility(View.GONE);
        return btnClear;
    }

    /**
     * Returns the logger list found in onCreateView, or null if the view has not been created yet.
     */
    public LoggerListView getListView() {
        return listView;
    }

    /**
     * Finds the Learn, ON and OFF buttons and two rows of ten presets in v, labels the presets in
     * the stored unit, and attaches the unit checkbox and button listeners; onCreateView calls it
     * after unitCheckBox is assigned and before the panel checks.
     */
    public void InitialScrollView(View v){
        final Button Learn = (Button)v.findViewById(R.id.learn);
        // Starts the Learn background fully opaque; 255 is the top of the 0..255 alpha range.
        Learn.getBackground().setAlpha(255);

        final Button ON = (Button)v.findViewById(R.id.btnon);
        final Button OFF = (Button)v.findViewById(R.id.btnoff);

        // Cool row: each button sends mode 2 and then its own set point, 19 through 28.
        final Button C19 = (Button)v.findViewById(R.id.cool19);
        final Button C20 = (Button)v.findViewById(R.id.cool20);
        final Button C21 = (Button)v.findViewById(R.id.cool21);
        final Button C22 = (Button)v.findViewById(R.id.cool22);
        final Button C23 = (Button)v.findViewById(R.id.cool23);
        final Button C24 = (Button)v.findViewById(R.id.cool24);
        final Button C25 = (Button)v.findViewById(R.id.cool25);
        final Button C26 = (Button)v.findViewById(R.id.cool26);
        final Button C27 = (Button)v.findViewById(R.id.cool27);
        final Button C28 = (Button)v.findViewById(R.id.cool28);

        // Heat row: each button sends mode 1 and then its own set point, 19 through 28.
        final Button H19 = (Button)v.findViewById(R.id.heat19);
        final Button H20 = (Button)v.findViewById(R.id.heat20);
        final Button H21 = (Button)v.findViewById(R.id.heat21);
        final Button H22 = (Button)v.findViewById(R.id.heat22);
        final Button H23 = (Button)v.findViewById(R.id.heat23);
        final Button H24 = (Button)v.findViewById(R.id.heat24);
        final Button H25 = (Button)v.findViewById(R.id.heat25);
        final Button H26 = (Button)v.findViewById(R.id.heat26);
        final Button H27 = (Button)v.findViewById(R.id.heat27);
        final Button H28 = (Button)v.findViewById(R.id.heat28);

        // A stored true selects Fahrenheit labels; the value of this preference is shared by all
        // devices, since no uid is passed.
        if (LocalStorageManager.getTemperatureUnit(getActivity())) {
            // Changing unitCheckBox here, before its listener is attached, does not write the
            // preference back.
            unitCheckBox.setChecked(true);

            // Each label is the Celsius value times 1.8 plus 32, kept to one decimal: 19 → 34.2 +
            // 32 = 66.2, and 28 → 50.4 + 32 = 82.4; these are exact, unlike the picker's truncated
            // whole numbers.
            C19.setText("66.2°F");
            C20.setText("68.0°F");
            C21.setText("69.8°F");
            C22.setText("71.6°F");
            C23.setText("73.4°F");
            C24.setText("75.2°F");
            C25.setText("77.0°F");
            C26.setText("78.8°F");
            C27.setText("80.6°F");
            C28.setText("82.4°F");

            // The heat row shows the same ten labels as the cool row; only the mode each row sends
            // differs.
            H19.setText("66.2°F");
            H20.setText("68.0°F");
            H21.setText("69.8°F");
            H22.setText("71.6°F");
            H23.setText("73.4°F");
            H24.setText("75.2°F");
            H25.setText("77.0°F");
            H26.setText("78.8°F");
            H27.setText("80.6°F");
            H28.setText("82.4°F");
        }else {
            // Explicitly unchecked so the box matches the Celsius labels set below.
            unitCheckBox.setChecked(false);

            // Celsius labels are the whole numbers each button sends as its set point.
            C19.setText("19°C");
            C20.setText("20°C");
            C21.setText("21°C");
            C22.setText("22°C");
            C23.setText("23°C");
            C24.setText("24°C");
            C25.setText("25°C");
            C26.setText("26°C");
            C27.setText("27°C");
            C28.setText("28°C");

            H19.setText("19°C");
            H20.setText("20°C");
            H21.setText("21°C");
            H22.setText("22°C");
            H23.setText("23°C");
            H24.setText("24°C");
            H25.setText("25°C");
            H26.setText("26°C");
            H27.setText("27°C");
            H28.setText("28°C");
        }


        // Saves the unit preference and relabels both rows on every toggle; only the text changes,
        // and the set points sent stay 19..28 °C.
        unitCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    LocalStorageManager.setTemperatureUnit(getActivity(), true);

                    C19.setText("66.2°F");
                    C20.setText("68.0°F");
                    C21.setText("69.8°F");
                    C22.setText("71.6°F");
                    C23.setText("73.4°F");
                    C24.setText("75.2°F");
                    C25.setText("77.0°F");
                    C26.setText("78.8°F");
                    C27.setText("80.6°F");
                    C28.setText("82.4°F");

                    H19.setText("66.2°F");
                    H20.setText("68.0°F");
                    H21.setText("69.8°F");
                    H22.setText("71.6°F");
                    H23.setText("73.4°F");
                    H24.setText("75.2°F");
                    H25.setText("77.0°F");
                    H26.setText("78.8°F");
                    H27.setText("80.6°F");
                    H28.setText("82.4°F");
                }else {
                    LocalStorageManager.setTemperatureUnit(getActivity(), false);

                    C19.setText("19°C");
                    C20.setText("20°C");
                    C21.setText("21°C");
                    C22.setText("22°C");
                    C23.setText("23°C");
                    C24.setText("24°C");
                    C25.setText("25°C");
                    C26.setText("26°C");
                    C27.setText("27°C");
                    C28.setText("28°C");

                    H19.setText("19°C");
                    H20.setText("20°C");
                    H21.setText("21°C");
                    H22.setText("22°C");
                    H23.setText("23°C");
                    H24.setText("24°C");
                    H25.setText("25°C");
                    H26.setText("26°C");
                    H27.setText("27°C");
                    H28.setText("28°C");
                }
            }
        });

        // Toggles learn mode; red text means armed, white means off.
        Learn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mutate() first so the alpha change applies to this button's own background
                // drawable only.
                Learn.getBackground().mutate().setAlpha(255);
                // A second tap before any preset is pressed disarms learn mode without sending
                // anything.
                if(gLearnFlag) {
                    // -1 is the colour int for opaque white, the same value as Color.WHITE.
                    Learn.setTextColor(-1);
                    gLearnFlag = false;
                } else{
                    // -65536 is 0xFFFF0000, opaque red, the same value as Color.RED.
                    Learn.setTextColor(-65536);
                    gLearnFlag = true;
                }
            }
        });

        // ON sends a single mode command with no set point, or its learn config when learn mode is
        // armed.
        ON.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Alpha 100 of 255 dims the button to about 39% as press feedback.
                ON.getBackground().mutate().setAlpha(100);
                // One 100 ms interval, so onTick does nothing useful and only onFinish matters: it
                // restores full opacity.
                new CountDownTimer(100, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        ON.getBackground().setAlpha(255);
                    }
                }.start();

                // In learn mode the button sends its ThermostatKey code paired with LEARN_KEY
                // instead of a command, then resets the Learn text to white and disarms, so each
                // arming covers one button.
                if(gLearnFlag) {
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), ThermostatKey.LEARN_KEY, ThermostatKey.ON, "Learn mode", "setconfig");
                    Learn.setTextColor(-1);
                    gLearnFlag = false;
                } else {
                    // Mode 5 lies outside the mode picker's 0..3 labels; this is the only place
                    // that value is sent.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode", 5, getSensor().getDevice(),0x21);
                }
            }
        });

        OFF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mutate() first, so the dim stays on this button and not on other views that
                // share the drawable.
                OFF.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        OFF.getBackground().mutate().setAlpha(255);
                    }
                }.start();
                // Same learn-or-command split as ON, but with the OFF key.
                if(gLearnFlag) {
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), ThermostatKey.LEARN_KEY, ThermostatKey.OFF, "Learn mode", "setconfig");
                    Learn.setTextColor(-1);
                    gLearnFlag = false;
                } else {
                    // Mode 0 matches the picker's "OFF" position, and no set point follows.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode", 0, getSensor().getDevice(),0x21);
                }
            }
        });

        // Cool 19: press feedback, then either a learn config or a mode-then-set-point pair.
        C19.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                C19.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        C19.getBackground().mutate().setAlpha(255);
                    }
                }.start();
                // Every preset checks the flag at click time, so arming Learn affects only the
                // next preset pressed.
                if(gLearnFlag) {
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), ThermostatKey.LEARN_KEY, ThermostatKey.C19, "Learn mode", "setconfig");
                    Learn.setTextColor(-1);
                    gLearnFlag = false;
                } else {
                    // Mode 2 is the "Cool" position of the mode picker.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode", 2, getSensor().getDevice(),0x21);
                    // The set point goes out about 500 ms after the mode command, on the UI thread
                    // that created the timer, so the device gets the mode first.
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish() {
                            // The set point is sent as whole Celsius, 19, even when the label
                            // reads 66.2°F.
                            NetworkManager.ThermostatsendCommandToDevice("thermostattemp", 19, getSensor().getDevice(),0x22);
                        }
                    }.start();
                }

            }
        });

        // Cool 20, labelled 68.0°F in Fahrenheit since 20 × 1.8 + 32 = 68.0.
        C20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                C20.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        C20.getBackground().mutate().setAlpha(255);
                    }
                }.start();
                if(gLearnFlag) {
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), ThermostatKey.LEARN_KEY, ThermostatKey.C20, "Learn mode", "setconfig");
                    Learn.setTextColor(-1);
                    gLearnFlag = false;
                } else {
                    // Cool mode first, then 20 °C after the 500 ms delay.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode", 2, getSensor().getDevice(),0x21);
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish() {
                            NetworkManager.ThermostatsendCommandToDevice("thermostattemp", 20, getSensor().getDevice(),0x22);
                        }
                    }.start();
                }
            }
        });

        // Cool 21, labelled 69.8°F, which is 37.8 + 32.
        C21.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                C21.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        C21.getBackground().mutate().setAlpha(255);
                    }
                }.start();
                if(gLearnFlag) {
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), ThermostatKey.LEARN_KEY, ThermostatKey.C21, "Learn mode", "setconfig");
                    Learn.setTextColor(-1);
                    gLearnFlag = false;
                } else {
                    // Mode 2, then set point 21 after 500 ms.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode", 2, getSensor().getDevice(),0x21);
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish() {
                            NetworkManager.ThermostatsendCommandToDevice("thermostattemp", 21, getSensor().getDevice(),0x22);
                        }
                    }.start();
                }
            }
        });

        // Cool 22, labelled 71.6°F, which is 39.6 + 32.
        C22.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                C22.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        C22.getBackground().mutate().setAlpha(255);
                    }
                }.start();
                if(gLearnFlag) {
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), ThermostatKey.LEARN_KEY, ThermostatKey.C22, "Learn mode", "setconfig");
                    Learn.setTextColor(-1);
                    gLearnFlag = false;
                } else {
                    // Mode 2, then set point 22 after 500 ms.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode", 2, getSensor().getDevice(),0x21);
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish() {
                            NetworkManager.ThermostatsendCommandToDevice("thermostattemp", 22, getSensor().getDevice(),0x22);
                        }
                    }.start();
                }
            }
        });

        // Cool 23, labelled 73.4°F; the picker labels the same temperature as 73°F because its
        // integer division truncates.
        C23.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                C23.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        C23.getBackground().mutate().setAlpha(255);
                    }
                }.start();
                if(gLearnFlag) {
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), ThermostatKey.LEARN_KEY, ThermostatKey.C23, "Learn mode", "setconfig");
                    Learn.setTextColor(-1);
                    gLearnFlag = false;
                } else {
                    // Mode 2, then set point 23 after 500 ms.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode", 2, getSensor().getDevice(),0x21);
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish() {
                            NetworkManager.ThermostatsendCommandToDevice("thermostattemp", 23, getSensor().getDevice(),0x22);
                        }
                    }.start();
                }
            }
        });

        // Cool 24, labelled 75.2°F, which is 43.2 + 32.
        C24.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                C24.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        C24.getBackground().mutate().setAlpha(255);
                    }
                }.start();
                if(gLearnFlag) {
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), ThermostatKey.LEARN_KEY, ThermostatKey.C24, "Learn mode", "setconfig");
                    Learn.setTextColor(-1);
                    gLearnFlag = false;
                } else {
                    // Mode 2, then set point 24 after 500 ms.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode", 2, getSensor().getDevice(),0x21);
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish() {
                            NetworkManager.ThermostatsendCommandToDevice("thermostattemp", 24, getSensor().getDevice(),0x22);
                        }
                    }.start();
                }
            }
        });

        // Cool 25, labelled 77.0°F, which is 45.0 + 32.
        C25.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                C25.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        C25.getBackground().mutate().setAlpha(255);
                    }
                }.start();
                if(gLearnFlag) {
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), ThermostatKey.LEARN_KEY, ThermostatKey.C25, "Learn mode", "setconfig");
                    Learn.setTextColor(-1);
                    gLearnFlag = false;
                } else {
                    // Mode 2, then set point 25 after 500 ms.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode", 2, getSensor().getDevice(),0x21);
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish() {
                            NetworkManager.ThermostatsendCommandToDevice("thermostattemp", 25, getSensor().getDevice(),0x22);
                        }
                    }.start();
                }
            }
        });

        // Cool 26, labelled 78.8°F, which is 46.8 + 32.
        C26.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                C26.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        C26.getBackground().mutate().setAlpha(255);
                    }
                }.start();
                if(gLearnFlag) {
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), ThermostatKey.LEARN_KEY, ThermostatKey.C26, "Learn mode", "setconfig");
                    Learn.setTextColor(-1);
                    gLearnFlag = false;
                } else {
                    // Mode 2, then set point 26 after 500 ms.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode", 2, getSensor().getDevice(),0x21);
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish() {
                            NetworkManager.ThermostatsendCommandToDevice("thermostattemp", 26, getSensor().getDevice(),0x22);
                        }
                    }.start();
                }
            }
        });

        // Cool 27, labelled 80.6°F, which is 48.6 + 32.
        C27.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                C27.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        C27.getBackground().mutate().setAlpha(255);
                    }
                }.start();
                if(gLearnFlag) {
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), ThermostatKey.LEARN_KEY, ThermostatKey.C27, "Learn mode", "setconfig");
                    Learn.setTextColor(-1);
                    gLearnFlag = false;
                } else {
                    // Mode 2, then set point 27 after 500 ms.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode", 2, getSensor().getDevice(),0x21);
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish() {
                            NetworkManager.ThermostatsendCommandToDevice("thermostattemp", 27, getSensor().getDevice(),0x22);
                        }
                    }.start();
                }
            }
        });

        // Cool 28, the top of the cool row, labelled 82.4°F.
        C28.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                C28.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        C28.getBackground().mutate().setAlpha(255);
                    }
                }.start();
                if(gLearnFlag) {
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), ThermostatKey.LEARN_KEY, ThermostatKey.C28, "Learn mode", "setconfig");
                    Learn.setTextColor(-1);
                    gLearnFlag = false;
                } else {
                    // Mode 2, then set point 28 after 500 ms.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode", 2, getSensor().getDevice(),0x21);
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish() {
                            NetworkManager.ThermostatsendCommandToDevice("thermostattemp", 28, getSensor().getDevice(),0x22);
                        }
                    }.start();
                }
            }
        });
        // Heat 19: the same flow as the cool buttons, but the mode sent is 1.
        H19.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                H19.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        H19.getBackground().mutate().setAlpha(255);
                    }
                }.start();
                if(gLearnFlag) {
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), ThermostatKey.LEARN_KEY, ThermostatKey.H19, "Learn mode", "setconfig");
                    Learn.setTextColor(-1);
                    gLearnFlag = false;
                } else {
                    // Mode 1 is the "Heat" position of the mode picker.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode", 1, getSensor().getDevice(),0x21);
                    // The set point follows the heat mode command after about 500 ms.
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish() {
                            // Sends 19 °C; a heat button and a cool button with the same number
                            // send the same set point.
                            NetworkManager.ThermostatsendCommandToDevice("thermostattemp", 19, getSensor().getDevice(),0x22);
                        }
                    }.start();
                }
            }
        });

        // Heat 20, labelled 68.0°F in Fahrenheit.
        H20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                H20.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        H20.getBackground().mutate().setAlpha(255);
                    }
                }.start();
                if(gLearnFlag) {
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), ThermostatKey.LEARN_KEY, ThermostatKey.H20, "Learn mode", "setconfig");
                    Learn.setTextColor(-1);
                    gLearnFlag = false;
                } else {
                    // Mode 1, then set point 20 after 500 ms.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode", 1, getSensor().getDevice(),0x21);
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish() {
                            NetworkManager.ThermostatsendCommandToDevice("thermostattemp", 20, getSensor().getDevice(),0x22);
                        }
                    }.start();
                }
            }
        });

        // Heat 21, labelled 69.8°F in Fahrenheit.
        H21.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                H21.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        H21.getBackground().mutate().setAlpha(255);
                    }
                }.start();
                if(gLearnFlag) {
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), ThermostatKey.LEARN_KEY, ThermostatKey.H21, "Learn mode", "setconfig");
                    Learn.setTextColor(-1);
                    gLearnFlag = false;
                } else {
                    // Mode 1, then set point 21 after 500 ms.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode", 1, getSensor().getDevice(),0x21);
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish() {
                            NetworkManager.ThermostatsendCommandToDevice("thermostattemp", 21, getSensor().getDevice(),0x22);
                        }
                    }.start();
                }
            }
        });

        // Heat 22, labelled 71.6°F in Fahrenheit.
        H22.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                H22.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        H22.getBackground().mutate().setAlpha(255);
                    }
                }.start();
                if(gLearnFlag) {
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), ThermostatKey.LEARN_KEY, ThermostatKey.H22, "Learn mode", "setconfig");
                    Learn.setTextColor(-1);
                    gLearnFlag = false;
                } else {
                    // Mode 1, then set point 22 after 500 ms.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode", 1, getSensor().getDevice(),0x21);
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish() {
                            NetworkManager.ThermostatsendCommandToDevice("thermostattemp", 22, getSensor().getDevice(),0x22);
                        }
                    }.start();
                }
            }
        });

        // Heat 23, labelled 73.4°F in Fahrenheit.
        H23.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                H23.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        H23.getBackground().mutate().setAlpha(255);
                    }
                }.start();
                if(gLearnFlag) {
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), ThermostatKey.LEARN_KEY, ThermostatKey.H23, "Learn mode", "setconfig");
                    Learn.setTextColor(-1);
                    gLearnFlag = false;
                } else {
                    // Mode 1, then set point 23 after 500 ms.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode", 1, getSensor().getDevice(),0x21);
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish() {
                            NetworkManager.ThermostatsendCommandToDevice("thermostattemp", 23, getSensor().getDevice(),0x22);
                        }
                    }.start();
                }
            }
        });

        // Heat 24, labelled 75.2°F in Fahrenheit.
        H24.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                H24.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        H24.getBackground().mutate().setAlpha(255);
                    }
                }.start();
                if(gLearnFlag) {
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), ThermostatKey.LEARN_KEY, ThermostatKey.H24, "Learn mode", "setconfig");
                    Learn.setTextColor(-1);
                    gLearnFlag = false;
                } else {
                    // Mode 1, then set point 24 after 500 ms.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode", 1, getSensor().getDevice(),0x21);
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish() {
                            NetworkManager.ThermostatsendCommandToDevice("thermostattemp", 24, getSensor().getDevice(),0x22);
                        }
                    }.start();
                }
            }
        });

        // Heat 25, labelled 77.0°F in Fahrenheit.
        H25.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                H25.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        H25.getBackground().mutate().setAlpha(255);
                    }
                }.start();
                if(gLearnFlag) {
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), ThermostatKey.LEARN_KEY, ThermostatKey.H25, "Learn mode", "setconfig");
                    Learn.setTextColor(-1);
                    gLearnFlag = false;
                } else {
                    // Mode 1, then set point 25 after 500 ms.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode", 1, getSensor().getDevice(),0x21);
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish() {
                            NetworkManager.ThermostatsendCommandToDevice("thermostattemp", 25, getSensor().getDevice(),0x22);
                        }
                    }.start();
                }
            }
        });

        // Heat 26, labelled 78.8°F in Fahrenheit.
        H26.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                H26.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        H26.getBackground().mutate().setAlpha(255);
                    }
                }.start();
                if(gLearnFlag) {
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), ThermostatKey.LEARN_KEY, ThermostatKey.H26, "Learn mode", "setconfig");
                    Learn.setTextColor(-1);
                    gLearnFlag = false;
                } else {
                    // Mode 1, then set point 26 after 500 ms.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode", 1, getSensor().getDevice(),0x21);
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish() {
                            NetworkManager.ThermostatsendCommandToDevice("thermostattemp", 26, getSensor().getDevice(),0x22);
                        }
                    }.start();
                }
            }
        });

        // Heat 27, labelled 80.6°F in Fahrenheit.
        H27.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                H27.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        H27.getBackground().mutate().setAlpha(255);
                    }
                }.start();
                if(gLearnFlag) {
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), ThermostatKey.LEARN_KEY, ThermostatKey.H27, "Learn mode", "setconfig");
                    Learn.setTextColor(-1);
                    gLearnFlag = false;
                } else {
                    // Mode 1, then set point 27 after 500 ms.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode", 1, getSensor().getDevice(),0x21);
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish() {
                            NetworkManager.ThermostatsendCommandToDevice("thermostattemp", 27, getSensor().getDevice(),0x22);
                        }
                    }.start();
                }
            }
        });

        // Heat 28, the top of the heat row, labelled 82.4°F.
        H28.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                H28.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        H28.getBackground().mutate().setAlpha(255);
                    }
                }.start();
                // The last learnable key; like every preset, it disarms learn mode after its one
                // config is sent.
                if(gLearnFlag) {
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), ThermostatKey.LEARN_KEY, ThermostatKey.H28, "Learn mode", "setconfig");
                    Learn.setTextColor(-1);
                    gLearnFlag = false;
                } else {
                    // Mode 1, then set point 28 after 500 ms; a press here and a press on C28
                    // differ only in the mode sent.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode", 1, getSensor().getDevice(),0x21);
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish() {
                            NetworkManager.ThermostatsendCommandToDevice("thermostattemp", 28, getSensor().getDevice(),0x22);
                        }
                    }.start();
                }
            }
        });
    }
}
