/*
 * Shows one sensor channel in a dialog and drives all of its settings: renaming, clearing the log
 * list, reading and writing gateway configuration, notification and security flags, door-lock user
 * codes, and device removal after a password check. The Sensor given to setSensor must be set
 * before the view is created, because nearly every method reads the channel's function type, ids
 * and flags from it. ShowSettingChoseNew picks the dialog builders below according to function
 * type and gateway state. Checkbox listeners write flags straight into the shared channel objects
 * and OK sends them through NetworkManager; configuration goes out as HTTP GET requests with
 * URL-encoded JSON on background tasks.
 */
package com.ralmevex.me.sensor;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

import java.util.ArrayList;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog fragment tied to one Sensor. Its view must hold a LoggerListView with id listView1 and
 * may hold a title view, and an extra settings button is added to its parent view.
 */
public class BasicSensorFragment extends DialogFragment {


    /**
     * Set through setSensor before the fragment is shown. A null value makes the first
     * getSensor().getChannel() call throw a NullPointerException.
     */
    private Sensor sensor;
    protected TextView titleText;
    /**
     * Set to true only after a correct password has led to the remove request. Nothing in this
     * class sets it back to false.
     */
    public static boolean gRemoveDeviceFlag = false;
    /**
     * Keypad progress for userCode. Values below 2 send digits to the user id first, and values of
     * 2 or more send them to the code. Tapping the id field sets 0 and tapping the code field sets
     * 2. Each digit press adds one after Countnum has read the old value.
     */
    private int inputStage;
    /**
     * Shows the selected door-lock user id. The Remove, Get and Set buttons parse its text with
     * Integer.parseInt.
     */
    private Button useridtext;
    /**
     * Shows a code of up to four digits. Because the field is static, it refers to the button of
     * the most recently opened keypad dialog.
     */
    public static Button usercodetext;
    /**
     * False while the first user-code query of a Get press is sent and true for the repeated query
     * three seconds later, so its value tells which of the two was sent last.
     */
    public static boolean gShowtext = false;
    /**
     * Parent of the fragment's root view, filled in by onActivityCreated. The settings button is
     * added to it.
     */
    public ViewGroup parent;

    public Sensor getSensor() {
        return sensor;
    }

    public void setSensor(Sensor sensor) {
        this.sensor = sensor;
    }

    /**
     * Entry point of the settings button. Gateway version 2 goes straight to setConfig. For other
     * versions the menu holds config and notification, plus security for DoorWindow, PIR and
     * Remote or user code for DoorLock. The twelve types tested in the long conditions get config
     * only. When clear_all is 0 those twelve skip the menu and open setConfig directly. When
     * clear_all is not 0, a remove entry is appended to every list.
     */
    public void ShowSettingChoseNew() {

        if (MainActivity.gGatewayver != 2) {
            // With clear_all at 0 the menu is built without a remove entry.
            if (MainActivity.gCheckBoxInfo.clear_all == 0) {
                if (getSensor().getChannel().functype == Sensor.GPIO || getSensor().getChannel().functype == Sensor.CO
                        || getSensor().getChannel().functype == Sensor.Glass || getSensor().getChannel().functype == Sensor.Meter
                        || getSensor().getChannel().functype == Sensor.Switch || getSensor().getChannel().functype == Sensor.Dimmer
                        || getSensor().getChannel().functype == Sensor.Currtain || getSensor().getChannel().functype == Sensor.Meter2
                        || getSensor().getChannel().functype == Sensor.ThermostatFan || getSensor().getChannel().functype == Sensor.ThermostatMode
                        || getSensor().getChannel().functype == Sensor.ThermostatTemperature || getSensor().getChannel().functype == Sensor.ValveSwitch) {
                    setConfig();
                } else {
                    // Final so the click listener can map the chosen row back to its label. The
                    // rows vary by type, so dispatch compares label text rather than row index.
                    // Example: for a DoorLock the rows are config, notification and user code, so
                    // row 2 resolves to userCode.
                    final ArrayList<String> array = new ArrayList<String>();
                    // Config and notification are offered to every type that reaches this list.
                    array.add(getResources().getString(R.string.dialog_msg_set_config));
                    array.add(getResources().getString(R.string.dialog_msg_set_notification));
                    if (getSensor().getChannel().functype == Sensor.DoorWindow || getSensor().getChannel().functype == Sensor.PIR
                            || getSensor().getChannel().functype == Sensor.Remote) {
                        array.add(getResources().getString(R.string.dialog_msg_set_security));
                    }
                    // DoorLock is not one of the DoorWindow, PIR and Remote types, so a lock is
                    // offered user code but never security.
                    if (getSensor().getChannel().functype == Sensor.DoorLock) {
                        array.add(getResources().getString(R.string.dialog_msg_set_usercode));
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.dialog_msg_select_command);
                    String[] items = new String[array.size()];
                    items = array.toArray(items);
                    // Labels and handlers both come from the same string resources, so the
                    // matching holds in any locale.
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (array.get(which).equals(getResources().getString(R.string.dialog_msg_set_config))) {
                                setConfig();
                            } else if (array.get(which).equals(getResources().getString(R.string.dialog_msg_remove_device))) {
                                ShowRemoveDeviceCheck();
                            } else if (array.get(which).equals(getResources().getString(R.string.dialog_msg_set_notification))) {
                                setNotification();
                            } else if (array.get(which).equals(getResources().getString(R.string.dialog_msg_set_security))) {
                                setSecurity();
                            } else if (array.get(which).equals(getResources().getString(R.string.dialog_msg_set_usercode))) {
                                userCode();
                            }
                        }
                    });
                    builder.show();
                }
            } else {
                // The same list as above, built for every type, with the remove entry appended
                // last. Example: a PIR gets config, notification, security and remove, and a
                // Switch gets config and remove.
                final ArrayList<String> array = new ArrayList<String>();
                if (getSensor().getChannel().functype == Sensor.GPIO || getSensor().getChannel().functype == Sensor.CO
                        || getSensor().getChannel().functype == Sensor.Glass || getSensor().getChannel().functype == Sensor.Meter
                        || getSensor().getChannel().functype == Sensor.Switch || getSensor().getChannel().functype == Sensor.Dimmer
                        || getSensor().getChannel().functype == Sensor.Currtain || getSensor().getChannel().functype == Sensor.Meter2
                        || getSensor().getChannel().functype == Sensor.ThermostatFan || getSensor().getChannel().functype == Sensor.ThermostatMode
                        || getSensor().getChannel().functype == Sensor.ThermostatTemperature || getSensor().getChannel().functype == Sensor.ValveSwitch) {
                    array.add(getResources().getString(R.string.dialog_msg_set_config));
                } else {
                    array.add(getResources().getString(R.string.dialog_msg_set_config));
                    array.add(getResources().getString(R.string.dialog_msg_set_notification));
                    if (getSensor().getChannel().functype == Sensor.DoorWindow || getSensor().getChannel().functype == Sensor.PIR
                            || getSensor().getChannel().functype == Sensor.Remote) {
                        array.add(getResources().getString(R.string.dialog_msg_set_security));
                    }
                    if (getSensor().getChannel().functype == Sensor.DoorLock) {
                        array.add(getResources().getString(R.string.dialog_msg_set_usercode));
                    }
                }
                // Added unconditionally in this branch, so this menu always has at least two rows.
                array.add(getResources().getString(R.string.dialog_msg_remove_device));

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Set the dialog title
                builder.setTitle(R.string.dialog_msg_select_command);
                String[] items = new String[array.size()];
                items = array.toArray(items);
                // Same label-based dispatch as the clear_all 0 menu, now also reaching the remove
                // entry.
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (array.get(which).equals(getResources().getString(R.string.dialog_msg_set_config))) {
                            setConfig();
                        } else if (array.get(which).equals(getResources().getString(R.string.dialog_msg_remove_device))) {
                            ShowRemoveDeviceCheck();
                        } else if (array.get(which).equals(getResources().getString(R.string.dialog_msg_set_notification))) {
                            setNotification();
                        } else if (array.get(which).equals(getResources().getString(R.string.dialog_msg_set_security))) {
                            setSecurity();
                        } else if (array.get(which).equals(getResources().getString(R.string.dialog_msg_set_usercode))) {
                            userCode();
                        }
                    }
                });
                builder.show();
            }
        } else {
            // Gateway version 2 gets no menu; configuration is the only action offered.
            setConfig();
        }
    }

    /**
     * Older button-based settings dialog: the negative button opens config, the positive button
     * opens notification, and the neutral button opens security or user code. The twelve direct
     * types open setConfig for any gateway version. For other types, nothing is shown when the
     * gateway version is 2.
     */
    public void ShowSettingChose() {
        if (getSensor().getChannel().functype == Sensor.GPIO || getSensor().getChannel().functype == Sensor.CO
                || getSensor().getChannel().functype == Sensor.Glass || getSensor().getChannel().functype == Sensor.Meter
                || getSensor().getChannel().functype == Sensor.Switch || getSensor().getChannel().functype == Sensor.Dimmer
                || getSensor().getChannel().functype == Sensor.Currtain || getSensor().getChannel().functype == Sensor.Meter2
                || getSensor().getChannel().functype == Sensor.ThermostatFan || getSensor().getChannel().functype == Sensor.ThermostatMode
                || getSensor().getChannel().functype == Sensor.ThermostatTemperature || getSensor().getChannel().functype == Sensor.ValveSwitch) {
            setConfig();
        } else {
            if (MainActivity.gGatewayver != 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.action_settings);
                builder.setMessage(R.string.dialog_msg_select_command);
                builder.setNegativeButton(R.string.dialog_msg_set_config, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setConfig();
                    }
                });
                // These two labels are literals, so they do not follow the string resources used
                // by the other menu.
                builder.setPositiveButton("Set Notification", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setNotification();
                    }
                });
                // The DoorWindow, PIR and Remote types never overlap with DoorLock, so at most one
                // neutral button is set.
                if (getSensor().getChannel().functype == Sensor.DoorWindow || getSensor().getChannel().functype == Sensor.PIR
                        || getSensor().getChannel().functype == Sensor.Remote) {
                    builder.setNeutralButton("Set Security", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setSecurity();
                        }
                    });
                }
                if (getSensor().getChannel().functype == Sensor.DoorLock) {
                    builder.setNeutralButton("Set User Code", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            userCode();
                        }
                    });
                }
                builder.create().show();
            }
        }
    }

    /**
     * Security toggle for this channel. mainscene is inverted against the checkbox: 0 shows as
     * checked and 1 as unchecked. Any other value shows as unchecked and is only replaced once the
     * box is toggled.
     */
    private void setSecurity() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_msg_info);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_sensor_setting_setsecurity, null);
        CheckBox set_security = (CheckBox) view.findViewById(R.id.set_security);
        // PIR and DoorWindow reuse the same checkbox with the alarm-trigger wording. Remote keeps
        // the label from the layout.
        if (getSensor().getChannel().functype == Sensor.PIR || getSensor().getChannel().functype == Sensor.DoorWindow) {
            set_security.setText(R.string.dialog_msg_trigger_security_alarm);
        }
        // The initial check state is set before the listener is attached below, so opening the
        // dialog does not write mainscene itself.
        if (sensor.getChannel().mainscene == 0) {
            set_security.setChecked(true);
        }
        builder.setView(view);
        // Snapshot taken before any toggle, so the Cancel handler can copy it back into the shared
        // channel object.
        final int mainscene = sensor.getChannel().mainscene;
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Undoes every toggle the listener has already written during this dialog.
                sensor.getChannel().mainscene = mainscene;
            }
        });
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Sends whatever mainscene holds when OK is pressed. The checkbox listener has
                // already written into the shared channel object; Cancel puts the old value back.
                NetworkManager.SetMainScene(getActivity(), getSensor().getDevice().uid,
                        sensor.getChannel().mainscene, getSensor().getChannel().chid);

            }

        });

        builder.create().show();

        // Registered last so that only user toggles change mainscene. Example: a channel with
        // mainscene 1 opens unchecked; checking the box sets 0, and OK then sends 0 for this
        // device uid and chid.
        set_security.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Checked stores 0 and unchecked stores 1, the inverse of a boolean flag.
                    sensor.getChannel().mainscene = 0;
                } else {
                    sensor.getChannel().mainscene = 1;
                }
            }
        });

    }

    /**
     * Notification dialog for low-battery and tamper alerts. Both flags live on the device's first
     * channel, channels.get(0), whatever channel this fragment shows. They use an inverted
     * encoding: 1 means off and shows unchecked, while 0 means on and shows checked.
     */
    private void setNotification() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_msg_info);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_sensor_setting_setnotification, null);
        CheckBox set_lowba = (CheckBox) view.findViewById(R.id.set_lowba);
        CheckBox set_tamper = (CheckBox) view.findViewById(R.id.set_tamper);
        // Any value other than 1 shows as checked.
        if (getSensor().getDevice().channels.get(0).lowbattnotify == 1) {
            set_lowba.setChecked(false);
        } else {
            set_lowba.setChecked(true);
        }
        if (getSensor().getDevice().channels.get(0).tampernotify == 1) {
            set_tamper.setChecked(false);
        } else {
            set_tamper.setChecked(true);
        }
        // Siren channels have no visible low-battery box, but the stored value is still sent on
        // OK.
        if (getSensor().getChannel().functype == Sensor.Siren) {
            set_lowba.setVisibility(View.GONE);
        }
        // These three types hide the tamper box, but OK still sends the stored tamper flag.
        if (getSensor().getChannel().functype == Sensor.Remote || getSensor().getChannel().functype == Sensor.SmartButton
                || getSensor().getChannel().functype == Sensor.DoorLock) {
            set_tamper.setVisibility(View.GONE);
        }
        // Create and set the view to the AlertDialog.
        builder.setView(view);
        // Add the buttons
        builder.setNegativeButton(R.string.dialog_cancel, null);
        // OK sends both flags, each with channel 0, including flags whose boxes are hidden. Cancel
        // sends nothing, but toggles already written by the listeners stay in the channel object.
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NetworkManager.SetLowBattnotify(getActivity(), getSensor().getDevice().uid,
                        getSensor().getDevice().channels.get(0).lowbattnotify, 0);
                NetworkManager.SetTampernotify(getActivity(), getSensor().getDevice().uid,
                        getSensor().getDevice().channels.get(0).tampernotify, 0);
            }
        });

        builder.create().show();

        // Listeners are attached after the initial setChecked calls so that opening the dialog
        // writes nothing. Example: lowbattnotify 1 opens unchecked, and checking the box sets it
        // to 0.
        set_lowba.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    getSensor().getDevice().channels.get(0).lowbattnotify = 0;
                } else {
                    getSensor().getDevice().channels.get(0).lowbattnotify = 1;
                }
            }
        });
        set_tamper.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    getSensor().getDevice().channels.get(0).tampernotify = 0;
                } else {
                    getSensor().getDevice().channels.get(0).tampernotify = 1;
                }
            }
        });

    }

    /**
     * Door-lock user-code keypad. The id field and the code field are buttons whose text the digit
     * keys fill through Countnum. Remove, Get and Set send requests for the id shown, tagged
     * "usercoderemove", "usercodeget" and "usercodeset". Every key dims its background to alpha
     * 100, and a 100 ms timer restores 255 as press feedback.
     */
    public void userCode() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog
        // layout
        final View view = inflater.inflate(R.layout.doorlock_user_code, null);
        builder.setView(view);
        // Created before the listeners are attached and shown only at the end, once every key is
        // wired.
        final AlertDialog alertDialog = builder.create();
        useridtext = (Button) view.findViewById(R.id.useridtext);
        // Each opening of the keypad starts in the user-id stage.
        inputStage = 0;
        useridtext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the id returns input to the id stage. The code text is left unchanged.
                useridtext.setText(null);
                inputStage = 0;
                // mutate gives this view its own drawable state, so the alpha change does not
                // reach other views built from the same background resource.
                useridtext.getBackground().mutate().setAlpha(100);
                // With the interval equal to the length, onTick has nothing to do and onFinish
                // fires once after about 100 ms.
                new CountDownTimer(100, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        useridtext.getBackground().mutate().setAlpha(255);
                    }
                }.start();
            }
        });
        usercodetext = (Button) view.findViewById(R.id.usercodetext);
        usercodetext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the code and setting stage 2 sends later digits to the code, as long as
                // an id is present.
                usercodetext.setText(null);
                inputStage = 2;
                usercodetext.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        usercodetext.getBackground().mutate().setAlpha(255);
                    }
                }.start();
            }

        });
        // Digit keys 1 to 9 share one pattern: feedback, then Countnum, then a stage increment.
        // Only the 0 key guards its increment.
        final Button num1 = (Button) view.findViewById(R.id.num1);
        num1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                num1.getBackground().mutate().setAlpha(100);
                Log.e("num1", "1");
                new CountDownTimer(100, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        num1.getBackground().setAlpha(255);
                    }
                }.start();
                // Countnum sees the stage before this increment. Example: after tapping the id
                // field (stage 0), pressing 1 gives id "1" and stage 1; pressing 5 then gives id
                // "15" and stage 2, so later digits fill the code.
                Countnum(view, "1");
                inputStage++;
            }
        });
        final Button num2 = (Button) view.findViewById(R.id.num2);
        num2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                num2.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        num2.getBackground().setAlpha(255);
                    }
                }.start();
                Countnum(view, "2");
                inputStage++;
            }
        });
        final Button num3 = (Button) view.findViewById(R.id.num3);
        num3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                num3.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        num3.getBackground().setAlpha(255);
                    }
                }.start();
                Countnum(view, "3");
                inputStage++;
            }
        });
        final Button num4 = (Button) view.findViewById(R.id.num4);
        num4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                num4.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        num4.getBackground().setAlpha(255);
                    }
                }.start();
                Countnum(view, "4");
                inputStage++;
            }
        });
        final Button num5 = (Button) view.findViewById(R.id.num5);
        num5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                num5.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        num5.getBackground().setAlpha(255);
                    }
                }.start();
                Countnum(view, "5");
                inputStage++;
            }
        });
        final Button num6 = (Button) view.findViewById(R.id.num6);
        num6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                num6.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        num6.getBackground().setAlpha(255);
                    }
                }.start();
                Countnum(view, "6");
                inputStage++;
            }
        });
        final Button num7 = (Button) view.findViewById(R.id.num7);
        num7.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                num7.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        num7.getBackground().setAlpha(255);
                    }
                }.start();
                Countnum(view, "7");
                inputStage++;
            }
        });
        final Button num8 = (Button) view.findViewById(R.id.num8);
        num8.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                num8.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        num8.getBackground().setAlpha(255);
                    }
                }.start();
                Countnum(view, "8");
                inputStage++;
            }
        });
        final Button num9 = (Button) view.findViewById(R.id.num9);
        num9.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                num9.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        num9.getBackground().setAlpha(255);
                    }
                }.start();
                Countnum(view, "9");
                inputStage++;
            }
        });
        final Button num0 = (Button) view.findViewById(R.id.num0);
        num0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                num0.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        num0.getBackground().setAlpha(255);
                    }
                }.start();
                Countnum(view, "0");
                // A zero only counts as a step once an id exists. Countnum ignores a zero typed
                // into an empty id field, and the stage must not move when that zero is dropped.
                if (useridtext.getText().toString().length() != 0) {
                    inputStage++;
                }
            }
        });
        // Remove, Get and Set all act on the id field's current text. When that field is empty,
        // they give only visual feedback.
        final Button remove = (Button) view.findViewById(R.id.removebtn);
        remove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                remove.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        remove.getBackground().setAlpha(255);
                    }
                }.start();
                // Requires an id. In this class the field only ever holds keypad digits, so
                // parseInt receives one or two digits.
                if (useridtext.getText().toString().length() != 0) {
                    NetworkManager.RemoveUserCode(getActivity(), "usercoderemove",
                            getSensor().getDevice().uid, Integer.parseInt(useridtext.getText().toString()));
                }
            }
        });
        final Button get = (Button) view.findViewById(R.id.getbtn);
        get.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                get.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        get.getBackground().setAlpha(255);
                    }
                }.start();
                if (useridtext.getText().toString().length() != 0) {
                    usercodetext.setText(null);
                    gShowtext = false;
                    // Parsed once and captured by the timer below, so the second query asks for
                    // the same id even if the field changes in between.
                    final int userid = Integer.parseInt(useridtext.getText().toString());
                    NetworkManager.GetUserCode(getActivity(), "usercodeget",
                            getSensor().getDevice().uid, userid);
                    // Query the same id again after a delay and show the result this time
                    new CountDownTimer(3000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        // Runs once, about three seconds after the first query. gShowtext turns
                        // true before the second request is sent.
                        public void onFinish() {
                            gShowtext = true;
                            NetworkManager.GetUserCode(getActivity(), "usercodeget",
                                    getSensor().getDevice().uid, userid);
                        }
                    }.start();
                }
            }
        });
        // Sends nothing unless an id exists and the code field holds a real code.
        final Button set = (Button) view.findViewById(R.id.setbtn);
        set.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                set.getBackground().mutate().setAlpha(100);
                new CountDownTimer(100, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        set.getBackground().setAlpha(255);
                    }
                }.start();
                if (useridtext.getText().toString().length() != 0) {
                    // The code must differ from the placeholder text and have at least four
                    // characters. Only the first four characters are sent, with length 4, each as
                    // its character code. Example: "1234" goes out as 49, 50, 51, 52.
                    if (!usercodetext.getText().toString().equals("- - - -")) {
                        if (usercodetext.getText().toString().length() >= 4) {

                            // The char widens to its UTF-16 code unit value.
                            int ascii1 = usercodetext.getText().toString().charAt(0);
                            int ascii2 = usercodetext.getText().toString().charAt(1);
                            int ascii3 = usercodetext.getText().toString().charAt(2);
                            int ascii4 = usercodetext.getText().toString().charAt(3);

                            NetworkManager.SetUserCode(getActivity(), "usercodeset", getSensor().getDevice().uid,
                                    Integer.parseInt(useridtext.getText().toString()), 4, ascii1, ascii2, ascii3, ascii4);
                        }
                    }
                }
            }
        });
        alertDialog.show();

    }

    /**
     * Hint shown before configuration reads and writes for the ten types listed in setConfig.
     * Checking "do not show" stores true, after which those buttons skip this dialog. Unchecking
     * the box does not store false again.
     */
    public void setConfigInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_msg_info);
        builder.setMessage(R.string.dialog_msg_wakeup_device);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_sensor_setting_info, null);
        CheckBox do_not_show = (CheckBox) view.findViewById(R.id.do_not_show);
        builder.setView(view);
        builder.setNegativeButton(R.string.dialog_ok, null);
        builder.create().show();

        do_not_show.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    LocalStorageManager.setSensorSettingInfo(getActivity(), true);
                }
            }
        });
    }

    /**
     * Parameter dialog. Read sends getconfig for the key and shows the returned val. Write sends
     * setconfig with key and value and reports the outcome. Done dismisses the dialog. Both
     * requests target the gateway at NetworkManager.ip and run on AsyncTasks, so results arrive
     * after the click handler has returned.
     */
    public void setConfig() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog
        // layout
        View dialogView = inflater.inflate(R.layout.dialog_sensor_setting, null);
        // Shared by Read and Write: Read fills the value field from the gateway, and Write sends
        // both fields.
        final EditText param = (EditText) dialogView.findViewById(R.id.param);
        final EditText value = (EditText) dialogView.findViewById(R.id.value);
        builder.setView(dialogView);
        // The buttons belong to the custom layout rather than being AlertDialog buttons, so
        // tapping them does not close the dialog; only Done dismisses it.
        final AlertDialog alertDialog = builder.create();

        dialogView.findViewById(R.id.btn_done).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.btn_read).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // For these ten types the wake-up hint appears unless it has been suppressed. The
                // request below is still sent in the same tap, without waiting for the hint to
                // close.
                if (getSensor().getChannel().functype == Sensor.Temperature || getSensor().getChannel().functype == Sensor.Illumination
                        || getSensor().getChannel().functype == Sensor.DoorWindow || getSensor().getChannel().functype == Sensor.PIR
                        || getSensor().getChannel().functype == Sensor.Humidity || getSensor().getChannel().functype == Sensor.Smoke
                        || getSensor().getChannel().functype == Sensor.Flood || getSensor().getChannel().functype == Sensor.Remote
                        || getSensor().getChannel().functype == Sensor.SmartButton || getSensor().getChannel().functype == Sensor.DoorLock) {
                    if (!LocalStorageManager.getSensorSettingInfo(getActivity())) {
                        setConfigInfo();
                    }
                }

                // A blank or whitespace-only key sends nothing. A key with surrounding spaces is
                // sent as typed, without trimming.
                if (TextUtils.getTrimmedLength(param.getText()) != 0) {

                    final String server = "http://" + NetworkManager.ip + "/sdk.cgi";
                    // Request shape:
                    // {"control":{"cmd":"getconfig","uid":...,"chid":...,"datas":[{"key":...}]}}.
                    JSONObject rootObj = new JSONObject();

                    try {
                        JSONObject conObj = new JSONObject();
                        conObj.put("cmd", "getconfig");
                        conObj.put("uid", getSensor().getDevice().uid);
                        conObj.put("chid", getSensor().getChannel().chid);

                        JSONObject datObj = new JSONObject();
                        datObj.put("key", param.getText().toString());
                        JSONArray datAry = new JSONArray().put(datObj);
                        conObj.put("datas", datAry);
                        rootObj.put("control", conObj);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Uri.encode percent-encodes the whole JSON text so that braces, quotes and
                    // commas travel as one query parameter. The rand parameter makes each URL
                    // differ from the previous one.
                    String encodeStr = Uri.encode(rootObj.toString());
                    final String url = server + "?json=" + encodeStr + "&rand=" + Math.abs(new Random().nextInt());

                    // doInBackground runs off the UI thread. onPostExecute runs on the UI thread,
                    // where the value field and toasts are touched.
                    new AsyncTask<Void, Void, String>() {

                        @Override
                        protected String doInBackground(Void... params) {

                            String val = null;
                            try {
                                HttpClient mHttpClient = NetworkManager.getDefaultHttpClient();
                                HttpGet mHttpGet = new HttpGet(url);
                                HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);

                                // Convert HttpResponse to String format
                                String responseStr = EntityUtils.toString(mHttpResponse.getEntity());
                                // The raw response is logged at error level before it is parsed.
                                Log.e("response_sabonis", responseStr);

                                JSONObject obj = new JSONObject(responseStr);
                                // Reads the first entry of control.datas. Any network or parsing
                                // failure leaves the value null, so the field is left unchanged
                                // and an error is shown.
                                val = obj.getJSONObject("control").getJSONArray("datas").getJSONObject(0).getString("val");

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return val;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);

                            if (result == null) {
                                Toast.makeText(getActivity(), R.string.toast_error_connect_gateway, Toast.LENGTH_LONG).show();
                            } else {
                                // Only the first datas entry's val is shown; the reply's key is
                                // not compared with the key field.
                                value.setText(result);
                            }

                        }

                    }.execute();

                }
            }
        });

        // Write needs both key and value to be non-blank, and sends the same request shape as Read
        // with "setconfig" and a "val" string next to "key".
        dialogView.findViewById(R.id.btn_write).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getSensor().getChannel().functype == Sensor.Temperature || getSensor().getChannel().functype == Sensor.Illumination
                        || getSensor().getChannel().functype == Sensor.DoorWindow || getSensor().getChannel().functype == Sensor.PIR
                        || getSensor().getChannel().functype == Sensor.Humidity || getSensor().getChannel().functype == Sensor.Smoke
                        || getSensor().getChannel().functype == Sensor.Flood || getSensor().getChannel().functype == Sensor.Remote
                        || getSensor().getChannel().functype == Sensor.SmartButton || getSensor().getChannel().functype == Sensor.DoorLock) {
                    if (!LocalStorageManager.getSensorSettingInfo(getActivity())) {
                        setConfigInfo();
                    }
                }

                if (TextUtils.getTrimmedLength(param.getText()) != 0 && TextUtils.getTrimmedLength(value.getText()) != 0) {

                    final String server = "http://" + NetworkManager.ip + "/sdk.cgi";

                    JSONObject rootObj = new JSONObject();
                    try {
                        JSONObject conObj = new JSONObject();
                        conObj.put("cmd", "setconfig");
                        conObj.put("uid", getSensor().getDevice().uid);
                        conObj.put("chid", getSensor().getChannel().chid);

                        JSONObject datObj = new JSONObject();
                        datObj.put("key", param.getText().toString());
                        datObj.put("val", value.getText().toString());

                        JSONArray datAry = new JSONArray().put(datObj);
                        conObj.put("datas", datAry);
                        rootObj.put("control", conObj);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String encodeStr = Uri.encode(rootObj.toString());
                    final String url = server + "?json=" + encodeStr + "&rand=" + Math.abs(new Random().nextInt());

                    new AsyncTask<Void, Void, String>() {

                        @Override
                        protected String doInBackground(Void... params) {

                            String val = null;
                            try {
                                HttpClient mHttpClient = NetworkManager.getDefaultHttpClient();
                                HttpGet mHttpGet = new HttpGet(url);
                                HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);

                                // Convert HttpResponse to String format
                                String responseStr = EntityUtils.toString(mHttpResponse.getEntity());
                                Log.e("response_sabonis", responseStr);
                                // The body is returned without parsing, so onPostExecute can only
                                // tell a reply from no reply.
                                val = responseStr;

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return val;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);

                            // A failed request has no response and shows the gateway error
                            // instead of the completed toast.
                            Toast.makeText(getActivity(), result == null ? R.string.toast_error_connect_gateway
                                    : R.string.toast_completed, Toast.LENGTH_LONG).show();

                        }

                    }.execute();

                }
            }
        });

        alertDialog.show();

    }

    /**
     * The no-title feature is requested before super.onActivityCreated because DialogFragment sets
     * the dialog's content view there, and a window feature must be requested before content is
     * added. Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog undimmed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        super.onActivityCreated(savedInstanceState);

        // Everything below depends on this title view. Without it, no clear or settings button is
        // built.
        titleText = (TextView) getView().findViewById(android.support.design.R.id.title);
        if (titleText != null) {
            // Shows the channel name. Tapping it opens the rename dialog, which writes the new
            // name back into this same view.
            titleText.setText(getSensor().getChannel().name);
            titleText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeTitleName(titleText);
                }
            });

            // The clear button is inserted at the list's index, so it sits directly before the
            // list and pushes it down.
            final LoggerListView listView = (LoggerListView) getView().findViewById(R.id.listView1);
            final ImageView btnClear = getClearButton();
            ViewGroup viewGroup = (ViewGroup) (getView());
            viewGroup.addView(btnClear, viewGroup.indexOfChild(listView));
            btnClear.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list is cleared first, then updateLogger redraws it empty.
                    listView.clear();
                    listView.updateLogger();
                }
            });

            // The settings button goes into the root view's parent with FrameLayout params, so it
            // overlays the top-right corner of that container.
            parent = (ViewGroup) (viewGroup.getParent());
            final ImageView settingButton = getSettingButton();
            settingButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowSettingChoseNew();
                }
            });
            parent.addView(settingButton);

            final ImageView btnRemove = getRemoveButton();
            btnRemove.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowRemoveDeviceCheck();
                }
            });
            if (MainActivity.gGatewayver != 2 && MainActivity.gCheckBoxInfo.clear_all == 1) {
            }
        }
    }

    public ImageView getClearButton() {
        ImageView btnClear = new ImageView(getActivity());
        btnClear.setImageResource(R.drawable.ic_clear);
        final Resources r = getResources();
        // Example: at a density of 2.0, 45 dp becomes 90 px and 20 dp becomes 40 px. The int cast
        // drops any fraction.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, r.getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px, px);
        params.setMargins(0, 0, margin, 0);
        params.gravity = Gravity.END;
        btnClear.setLayoutParams(params);
        // The fixed id lets the button be found again with findViewById.
        btnClear.setId(R.id.clearbutton);
        // Dimmer channels keep the button in the view tree, but hidden and taking no space.
        if (getSensor().getChannel().functype == Sensor.Dimmer) {
            btnClear.setVisibility(View.GONE);
        }
        return btnClear;
    }

    /**
     * Same 45 dp size as the clear button, placed at the end with 20 dp top and right margins.
     */
    public ImageView getSettingButton() {
        ImageView btnSetting = new ImageView(getActivity());
        btnSetting.setImageResource(R.drawable.ic_setting_white);
        Resources r = getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, r.getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(px, px);
        params.setMargins(0, margin, margin, 0);
        params.gravity = Gravity.END;
        btnSetting.setLayoutParams(params);
        btnSetting.setId(R.id.settingbutton);

        return btnSetting;
    }

    /**
     * Mirror of the settings button: 20 dp left and top margins, with left gravity.
     */
    public ImageView getRemoveButton() {
        ImageView btnRemove = new ImageView(getActivity());
        btnRemove.setImageResource(R.drawable.ic_close);
        Resources r = getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, r.getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(px, px);
        params.setMargins(margin, margin, 0, 0);
        params.gravity = Gravity.LEFT;
        btnRemove.setLayoutParams(params);
        btnRemove.setId(R.id.removebutton);

        return btnRemove;
    }

    /**
     * Rename dialog prefilled with the current title. On OK, a non-empty name replaces the title
     * text and is stored in MainActivity.targetNames. All sensor names are then refreshed and the
     * names are sent to the server.
     */
    public void changeTitleName(TextView titleText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog
        // layout
        View dialogView = inflater.inflate(R.layout.dialog_sensor_change_name, null);
        final EditText titleEdit = (EditText) dialogView.findViewById(R.id.editText1);
        // The current title text, not the stored name, seeds the edit field.
        final CharSequence cs = titleText.getText();
        titleEdit.setText(cs);
        // Place the cursor at the end of the text
        titleEdit.setSelection(cs.length());
        builder.setView(dialogView);

        //keyboard
        titleEdit.requestFocus();
        // The keyboard request is posted 100 ms later, after the dialog created below has been
        // shown. At this point the edit text is not yet in a window.
        final InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        titleEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                titleEdit.requestFocus();
                imgr.showSoftInput(titleEdit, 0);
            }
        }, 100);

        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // An empty name shows a toast and leaves the title unchanged. The dialog still
                // closes, because AlertDialog buttons dismiss it.
                String value = titleEdit.getText().toString();
                if (value.equals("")) {
                    Toast.makeText(getActivity(), R.string.toast_error_cant_empty, Toast.LENGTH_SHORT).show();
                } else {
                    titleText.setText(value);
                    // The key combines interface uid, device uid and chid, so two channels on one
                    // device keep separate names.
                    MainActivity.targetNames.put(
                            NetworkManager.composeTargetName(sensor.getInterface().uid, sensor.getDevice().uid,
                                    sensor.getChannel().chid),
                            value);
                    // Make sure the list name can be changed immediately
                    MainActivity.sSensorObservable.changeAllSensorName();
                    // Newer servers take the "set all target names" command
                    if (MainActivity.gCompareVer >= MainActivity.verBlock) {
                        NetworkManager.sendTargetNameSetAll(getActivity());
                    } else {
                        NetworkManager.sendNewInfosToServer(getActivity());
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.create().show();
    }

    /**
     * Two confirmations come before removal: a yes/no dialog, then a password dialog. On a match,
     * the remove request goes out for this device uid and the sensor dialog itself closes. On a
     * mismatch, only a toast is shown.
     */
    public void ShowRemoveDeviceCheck() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_msg_remove);
        builder.setMessage(R.string.dialog_msg_remove_device);
        // Add action buttons
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // add confirm password
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // A second dialog asks for the password held in NetworkManager.
                builder.setTitle(R.string.toast_error_please_input_password);

                // Set up the input
                final EditText input = new EditText(getActivity());
                // Specify the type of input expected;
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                builder.setView(input);

                // Set up the buttons
                builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String m_Text = input.getText().toString();
                        // Compared with equals, so letter case and surrounding spaces matter.
                        if (!m_Text.equals(NetworkManager.password)) {
                            Toast.makeText(getActivity(), R.string.toast_error_password_not_correct, Toast.LENGTH_LONG)
                                    .show();
                        } else {

                            // Set before the request is sent, so the flag is already true when
                            // RemoveDevice runs.
                            gRemoveDeviceFlag = true;
                            Toast.makeText(getActivity(), R.string.dialog_msg_device_removing, Toast.LENGTH_LONG).show();
                            NetworkManager.RemoveDevice(getActivity(), getSensor().getDevice().uid);
                            // Qualified with the fragment because the dialog parameter here is the
                            // password dialog, not the fragment's own dialog.
                            BasicSensorFragment.this.getDialog().dismiss();
                        }
                    }
                });

                builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the password dialog; the confirmation dialog has already closed
                        // after its OK.
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });
        // Empty handler: Cancel only closes the confirmation dialog.
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().show();
    }

    /**
     * Sends one keypad digit to the id field or the code field according to inputStage, before the
     * caller increments it. In the id stage, an empty id takes any digit except 0. An id of "1"
     * takes a second digit (10 to 19), and an id of "2" becomes "20" whatever the digit. Other
     * single-digit ids and any two-digit id pass the digit on to the code. The code never grows
     * past four characters.
     */
    public void Countnum(View view, String digit) {
        // Example: from stage 0 with an empty id, pressing 3 then 4 gives id "3", then code "4",
        // because 3 cannot start a two-digit id.
        if (inputStage < 2) {
            if (useridtext.getText().toString().length() == 0) {
                if (digit != "0") {
                    useridtext.setText(digit);
                }
            } else if (useridtext.getText().toString().length() < 2) {
                // User ids run from 1 to 20: a leading 1 takes a second digit, a leading 2 gives 20.
                if (useridtext.getText().toString().equals("1")) {
                    useridtext.setText(useridtext.getText().toString() + digit);
                    // Reaching a two-digit id clears a partial code but keeps a code that already
                    // has four characters.
                    if (usercodetext.getText().toString().length() < 4) {
                        usercodetext.setText(null);
                    }
                } else if (useridtext.getText().toString().equals("2")) {
                    // The pressed digit is discarded here. Example: "2" followed by 7 gives id
                    // "20" and stage 2.
                    useridtext.setText("20");
                    if (usercodetext.getText().toString().length() < 4) {
                        usercodetext.setText(null);
                    }
                } else {
                    if (usercodetext.getText().toString().length() < 4) {
                        usercodetext.setText(usercodetext.getText().toString() + digit);
                    }
                }
            } else {
                if (usercodetext.getText().toString().length() < 4) {
                    usercodetext.setText(usercodetext.getText().toString() + digit);
                }
            }
        } else {
            // In the code stage an empty id is handled first. The stage drops to 0, and the digit,
            // unless it is 0, starts a new id; the caller's increment then leaves the stage at 1.
            // Example: tap the code field, then press 5; the id becomes "5" with stage 1, so the
            // next digit goes to the code.
            if (useridtext.getText().toString().length() == 0) {
                inputStage = 0;
                if (digit != "0") {
                    useridtext.setText(digit);
                    if (usercodetext.getText().toString().length() < 4) {
                        usercodetext.setText(null);
                    }
                }
            } else {
                // With an id present, digits fill the code up to four characters. Further presses
                // are dropped, while the caller's increment keeps raising the stage.
                if (usercodetext.getText().toString().length() < 4) {
                    usercodetext.setText(usercodetext.getText().toString() + digit);
                }

            }
        }

    }
}
