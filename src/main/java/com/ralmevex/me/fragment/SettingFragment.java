/*
 * Builds a full-screen settings dialog for a home-automation gateway. It shows and edits the
 * user's registration fields, local display options and gateway-wide flags, and it runs gateway
 * administration through plain HTTP GET requests to network.cgi on NetworkManager.ip. onCreateView
 * binds the views and check boxes. onActivityCreated fills them from LocalStorageManager and the
 * registered-device record, then wires the language, NTP, firmware and Wi-Fi menus, and onPause
 * pushes the edited user fields back. Each gateway action runs in an AsyncTask inner class: its
 * background step sends one or more requests in a fixed order, and its post step updates views or
 * opens dialogs on the UI thread. The fields ntpServerName, syncTime, timezoneCode and tempSSID
 * carry values between those tasks and the dialogs that read them.
 */
package com.ralmevex.me.fragment;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmevex.me.define.NTP;
import com.ralmevex.me.define.RegisteredDevice;
import com.ralmevex.me.home.automation.pad.BaseActivity;
import com.ralmevex.me.home.automation.pad.GatewayManager;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.LoginActivity;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.home.automation.pad.WebActivity;
import com.belbezo.android.ProgressHUD;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Keeps view references bound in onCreateView and shares them with its inner task classes. Several
 * post-execute steps check isAdded() before using the activity, because a task can finish after
 * the dialog has gone.
 */
public class SettingFragment extends DialogFragment {

    /**
     * Bound in onCreateView. readDataFromLocalStorage, updateUserInfo and the tasks write into
     * these views, so they must run after the view exists, which onActivityCreated ensures.
     */
    private EditText nameEditText, emailEditText, passwordEditText, languageEditText, appVersionEditText, gatewayVersionEditText, gatewayTimeEditText, wifiModeEditText, uidInput;
    private TextView connectInfoTextView, debugDeviceId;
    private ImageView gatewayNTPTimeImg, checkFirmwareImg, securityImg;
    /**
     * ntpSettingDialog is kept so the OK handler in showGatewayTimeDialog can dismiss it.
     * uuidDialog is checked by setQRcodeResult before it writes into uidInput.
     */
    private AlertDialog ntpSettingDialog, gatewaySearchLanListDialog, uuidDialog;
    /**
     * This device's entry from MainActivity.sRegisteredDevices, matched by registration id. It is
     * null when nothing matches; then the user fields stay empty and onPause sends nothing.
     */
    private RegisteredDevice mRegisterDevice;
    /**
     * Display name of the gateway's NTP server. GetNTPSettingValueTask sets it through
     * NTP.getServerName, and so does the server picker. The OK handler maps it back to a server
     * value with NTP.getServer(); an empty or unknown name blocks the send.
     */
    private String ntpServerName = "";
    /**
     * When non-null, getDataWhenAppOnCreated shows this text directly instead of starting
     * GetUpdateTimeTask.
     */
    private String updateTime;
    /**
     * Sync time read from the gateway and shown in the NTP dialog. It stays 0 if every read fails,
     * and it is overwritten with the parsed user input when OK is pressed.
     */
    private int syncTime = 0;
    /**
     * Gateway timezone code, starting at 1. GetNTPSettingValueTask and the timezone picker set it,
     * NTP.getTimezoneName turns it into the shown label, and SettingNTPTask sends it as
     * settimezone.
     */
    private int timezoneCode = 1;
    /**
     * Last SSID submitted from the AP or STA dialog. The SSID callbacks show it when the gateway
     * reports that no SSID exists, so the label still names a network. It is empty until a dialog
     * is submitted.
     */
    private String tempSSID = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses a theme with no title bar that fills the screen, so the dialog fragment covers the
        // whole display instead of floating.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {
        // Inflated without a parent, so the layout root is not attached here; DialogFragment
        // places the returned view in its own window.
        View view = inflater.inflate(R.layout.fragment_setting, null);

        nameEditText = (EditText) view.findViewById(R.id.user_name_edit_text);
        emailEditText = (EditText) view.findViewById(R.id.email_edit_text);
        passwordEditText = (EditText) view.findViewById(R.id.password_edit_text);
        languageEditText = (EditText) view.findViewById(R.id.language_edit_text);
        appVersionEditText = (EditText) view.findViewById(R.id.app_ver_edit_text);
        gatewayVersionEditText = (EditText) view.findViewById(R.id.gateway_ver_edit_text);
        gatewayTimeEditText = (EditText) view.findViewById(R.id.gateway_time_edit_text);
        gatewayNTPTimeImg = (ImageView) view.findViewById(R.id.gateway_time_img);
        checkFirmwareImg = (ImageView) view.findViewById(R.id.check_firmware_img);
        wifiModeEditText = (EditText) view.findViewById(R.id.wifi_mode_edit_text);
        connectInfoTextView = (TextView) view.findViewById(R.id.connect_info_text_view);

        // set button listener
        view.findViewById(R.id.btn_reboot).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ShowRebootMessage();
            }
        });

        view.findViewById(R.id.btn_back_settings).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ShowBackUpDialog();
            }
        });
        view.findViewById(R.id.btn_restore_settings).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ShowRestoreMessage();
            }
        });
        view.findViewById(R.id.btn_advance_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds the web fragment into the activity's container, with the gateway's address
                // as its page. It goes on the back stack under "web" so Back returns from it. This
                // dialog is then dismissed so it does not cover the page.
                getActivity().getFragmentManager().beginTransaction().addToBackStack("web").add(R.id.container, WebActivity.newInstance("http://" + NetworkManager.ip), "web").commit();
                dismiss();
            }
        });

        ((TextView) view.findViewById(R.id.gateway_name)).setText(GatewayManager.name);

        languageEditText.setFocusable(false);
        appVersionEditText.setFocusable(false);
        gatewayVersionEditText.setFocusable(false);
        wifiModeEditText.setFocusable(false);

        // getSsid reports ssid and mode through OnSSIDUpdate. The handler posts to the main looper
        // before touching the view, and isAdded() drops the update if the fragment has gone in the
        // meantime.
        NetworkManager.getSsid(new OnSSIDUpdate() {
            @Override
            public void onUpdate(final String ssid, final String mode) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        // The gateway sends this literal text when no SSID is set; the label then
                        // shows STA with tempSSID, which is empty on a fresh screen. Otherwise the
                        // mode is upper-cased and the SSID is blanked only for mode "off". For
                        // example, mode "sta" with ssid "Home" formats setting_mode with "STA" and
                        // "Home".
                        if (ssid.equals("get(null)ssid doesn't exist")) {
                            String text = getString(R.string.setting_mode, "STA", tempSSID);
                            wifiModeEditText.setText(text);
                        } else {
                            String text = getString(R.string.setting_mode, mode.toUpperCase(), mode.equalsIgnoreCase("off") ? "" : ssid);
                            wifiModeEditText.setText(text);
                        }
                    }
                });
            }
        });
        gatewayTimeEditText.setFocusable(false);

        // direct entry
        CheckBox checkBox_DirectEntry = (CheckBox) view.findViewById(R.id.directentry);
        // Direct entry is stored as an int, 1 for on and 0 for off. Any other stored value shows
        // as unchecked.
        if (LocalStorageManager.getDirectEntry(getActivity()) == 1) {
            checkBox_DirectEntry.setChecked(true);
        } else {
            checkBox_DirectEntry.setChecked(false);
        }
        // The listener is attached after the initial setChecked call, so restoring the stored
        // state does not write it straight back.
        checkBox_DirectEntry.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    LocalStorageManager.setDirectEntry(getActivity(), 1);
                } else {
                    LocalStorageManager.setDirectEntry(getActivity(), 0);
                }
            }
        });

        // setting check box for hide scene
        CheckBox checkBox_hidescenepic = (CheckBox) view.findViewById(R.id.hide_scene);
        if (LocalStorageManager.getHideScenePic(getActivity())) {
            checkBox_hidescenepic.setChecked(true);
        } else {
            checkBox_hidescenepic.setChecked(false);
        }
        checkBox_hidescenepic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When turned on, the shared camera strip in SceneFragment is hidden only if
                // MainActivity has no camera devices, and stays visible otherwise. Turning it off
                // always shows the strip. SceneFragment.cameraViewLayout must already exist
                // whenever the box is toggled.
                if (isChecked) {
                    LocalStorageManager.setHideScenePic(getActivity(), true);
                    if (MainActivity.sCameraDevices.size() == 0) {
                        SceneFragment.cameraViewLayout.setVisibility(View.GONE);
                    } else {
                        SceneFragment.cameraViewLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    LocalStorageManager.setHideScenePic(getActivity(), false);
                    SceneFragment.cameraViewLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // user lock
        CheckBox checkBox_userlock = (CheckBox) view.findViewById(R.id.userlock);
        // User lock and clear-all are held in MainActivity.gCheckBoxInfo, an object shared with
        // the rest of the app. Each user change to them is synced through NetworkManager.
        if (MainActivity.gCheckBoxInfo.getUser_lock() == 1) {
            checkBox_userlock.setChecked(true);
        } else {
            checkBox_userlock.setChecked(false);
        }
        checkBox_userlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed() limits syncing to changes made by the user's touch. Programmatic
                // setChecked calls change the box but send nothing over the network.
                if (buttonView.isPressed()) {
                    if (isChecked) {
                        MainActivity.gCheckBoxInfo.setUser_lock(1);

                    } else {
                        MainActivity.gCheckBoxInfo.setUser_lock(0);
                    }
                    // Comparing gCompareVer with verBlock picks one of two sync paths: SetCheckbox
                    // when it is at least verBlock, sendNewInfosToServer otherwise. The same split
                    // recurs for every shared setting in this class.
                    if (MainActivity.gCompareVer >= MainActivity.verBlock) {
                        NetworkManager.SetCheckbox(getActivity());
                    } else {
                        NetworkManager.sendNewInfosToServer(getActivity());
                    }
                }
            }
        });

        // clear all
        CheckBox checkBox_clear = (CheckBox) view.findViewById(R.id.clear_all_device);
        if (MainActivity.gCheckBoxInfo.getClear_all() == 1) {
            checkBox_clear.setChecked(true);
        } else {
            checkBox_clear.setChecked(false);
        }
        checkBox_clear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    if (isChecked) {
                        // Writes the field directly, while user lock uses a setter; both update
                        // the same shared object before the sync call.
                        MainActivity.gCheckBoxInfo.clear_all = 1;
                    } else {
                        MainActivity.gCheckBoxInfo.clear_all = 0;
                    }
                    if (MainActivity.gCompareVer >= MainActivity.verBlock) {
                        NetworkManager.SetCheckbox(getActivity());
                    } else {
                        NetworkManager.sendNewInfosToServer(getActivity());
                    }
                }
            }
        });

        // Clear-all is offered only when gGatewayver is 1. Otherwise the box is hidden, and if the
        // shared flag was still on it is reset to 0 and synced once, so no hidden setting stays
        // enabled.
        if (MainActivity.gGatewayver != 1) {
            checkBox_clear.setVisibility(View.GONE);
            if (MainActivity.gCheckBoxInfo.clear_all != 0) {
                MainActivity.gCheckBoxInfo.setClear_all(0);
                if (MainActivity.gCompareVer >= MainActivity.verBlock) {
                    NetworkManager.SetCheckbox(getActivity());
                } else {
                    NetworkManager.sendNewInfosToServer(getActivity());
                }
            }
        }

        // do scene mode
        CheckBox checkBox_Do_scene = (CheckBox) view.findViewById(R.id.do_scene_retry);
        // Do-scene mode is kept as an int in MainActivity.gDoSceneMode; 0 shows unchecked and any
        // other value shows checked.
        if (MainActivity.gDoSceneMode == 0) {
            checkBox_Do_scene.setChecked(false);
        } else {
            checkBox_Do_scene.setChecked(true);
        }
        // This listener has no isPressed() check. Every later change, by touch or in code, updates
        // gDoSceneMode and calls SetDoSceneMode with 1 or 0.
        checkBox_Do_scene.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    MainActivity.gDoSceneMode = 1;
                    NetworkManager.SetDoSceneMode(getActivity(), 1);
                } else {
                    MainActivity.gDoSceneMode = 0;
                    NetworkManager.SetDoSceneMode(getActivity(), 0);
                }
            }
        });

        // show siren
        CheckBox checkBox_siren = (CheckBox) view.findViewById(R.id.show_gateway_siren);
        if (MainActivity.gCheckBoxInfo.getShow_siren() == 1) {
            checkBox_siren.setChecked(true);
        } else {
            checkBox_siren.setChecked(false);
        }
        // Also has no isPressed() guard. Each change sets show_siren and then syncs through the
        // same version-based split.
        checkBox_siren.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    MainActivity.gCheckBoxInfo.setShow_siren(1);

                } else {
                    MainActivity.gCheckBoxInfo.setShow_siren(0);
                }
                if (MainActivity.gCompareVer >= MainActivity.verBlock) {
                    NetworkManager.SetCheckbox(getActivity());
                } else {
                    NetworkManager.sendNewInfosToServer(getActivity());
                }

            }
        });

        // The siren option is kept only for one platform code together with gGatewayver 1.
        // Otherwise the box is hidden and gCheckBoxInfo.siren is zeroed locally, with no sync
        // call.
        if (!MainActivity.gPlatform.equals("PSC03") || MainActivity.gGatewayver != 1) {
            checkBox_siren.setVisibility(View.GONE);
            MainActivity.gCheckBoxInfo.siren = 0;
        }


        // The device-id view is hidden here, although readDataFromLocalStorage still writes the id
        // into it.
        debugDeviceId = (TextView) view.findViewById(R.id.gcm_id);
        debugDeviceId.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        // Runs after onCreateView, so the bound views exist. Stored gateway data is shown first,
        // then the registered-device fields, then the timezone label, and only after that are the
        // listeners wired.
        super.onActivityCreated(bundle);

        readDataFromLocalStorage(getActivity());
        updateUserInfo();

        getDataWhenAppOnCreated();

        // logout
        getView().findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logout();
            }
        });

        // language choose dialog
        final String[] lan = {"繁體中文", "簡体中文", "English", "Japanese", "Spanish"};
        // The labels follow the switch below: index 0 traditional Chinese, 1 simplified Chinese, 2
        // English, 3 Japanese, 4 Spanish. getLocaleString returns these same strings, so the field
        // shows the entry that matches the current locale.
        languageEditText.setText(getLocaleString());
        languageEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_tittle_change_language);
                builder.setItems(lan, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        languageEditText.setText(lan[which]);
                        // Each choice maps to a language code and region for changeLocale, which
                        // restarts into LoginActivity. An empty region means the language alone.
                        switch (which) {
                            case 0:
                                changeLocale("zh", "TW");
                                break;
                            case 1:
                                changeLocale("zh", "CN");
                                break;
                            case 2:
                                changeLocale("en", "");
                                break;
                            case 3:
                                changeLocale("ja", "");
                                break;
                            case 4:
                                changeLocale("es", "");
                                break;
                        }

                    }
                });
                builder.setNegativeButton(R.string.dialog_cancel, null);
                builder.create().show();
            }
        });

        // NTP
        gatewayNTPTimeImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the current NTP values from the gateway first. The edit dialog opens only
                // from that task's onPostExecute, so it shows fresh values whenever the reads
                // succeed.
                new GetNTPSettingValueTask().execute();
            }
        });

        // check fw
        checkFirmwareImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // CheckTask shows a progress HUD, asks the gateway whether new firmware exists,
                // and offers the update if it does.
                new CheckTask().execute();
            }
        });

        wifiModeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three items are in the order AP, STA, off, which matches the AP_MODE,
                // STA_MODE and OFF constants 0, 1 and 2 used in the switch.
                final String[] items = new String[]{getString(R.string.dialog_list_item_wifi), getString(R.string.dialog_list_item_sta), getString(R.string.dialog_list_item_off)};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_tittle_wifi);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    final int AP_MODE = 0;
                    final int STA_MODE = 1;
                    final int OFF = 2;

                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case AP_MODE:
                                showAPModeDialog();
                                break;
                            case STA_MODE:
                                showSTAModeDialog();
                                break;
                            case OFF:
                                showWifiOffDialog();
                                break;
                        }
                    }
                });
                builder.create().show();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Starts a "normal" server data refresh each time the dialog leaves the foreground, before
        // the edited user fields are sent.
        NetworkManager.getServerData(getActivity(), "normal");
        // nameEditText is null if the view was never created, and mRegisterDevice is null when no
        // registration matched; either case skips the send. Otherwise the three text fields are
        // copied into the device record and pushed through the version split, with "onPause"
        // passed as the reason to sendRegisterDevice.
        if (nameEditText != null && mRegisterDevice != null) {
            mRegisterDevice.username = nameEditText.getText().toString();
            mRegisterDevice.email = emailEditText.getText().toString();
            mRegisterDevice.password = passwordEditText.getText().toString();
            if (MainActivity.gCompareVer >= MainActivity.verBlock) {
                NetworkManager.sendRegisterDevice(getActivity(), "onPause");
            } else {
                NetworkManager.sendNewInfosToServer(getActivity());
            }
        }
    }


    @Override
    public void onDestroy() {
        Log.e("dean", "onDestroy");
        super.onDestroy();

    }

    public void getDataWhenAppOnCreated() {
        // Starts GetUpdateTimeTask, which fills gatewayTimeEditText when it finishes, unless a
        // cached updateTime string already exists.
        if (updateTime == null) {
            new GetUpdateTimeTask().execute();
        } else {
            gatewayTimeEditText.setText(updateTime);
        }
    }

    /**
     * Receives a QR scan result. The text goes into uidInput only while uuidDialog is showing; at
     * any other time it is dropped.
     */
    public void setQRcodeResult(String result) {
        if (uuidDialog != null && uuidDialog.isShowing()) {
            uidInput.setText(result);
        }
    }


    public void readDataFromLocalStorage(Context context) {
        // The gateway version comes from LocalStorageManager, not from a live request.
        gatewayVersionEditText.setText(LocalStorageManager.getGatewayVersion(context));

        String uid = GatewayManager.UID;
        // The same GatewayManager.UID value is labelled as a UID for tunnel connections and as an
        // IP otherwise. For example, a tunnel uid "A1" shows "UID : A1".
        if (GatewayManager.isUsingTunnel(uid)) {
            connectInfoTextView.setText(String.format("UID : %s", uid));
        } else {
            connectInfoTextView.setText(String.format("IP : %s", uid));
        }

        // debug GCM id
        if (BaseActivity.registerID != null) {
            // Written only when a registration id exists; the view itself is hidden in
            // onCreateView.
            debugDeviceId.setText("Device ID for GCM: " + BaseActivity.registerID);
        }

    }

    public void updateUserInfo() {
        Log.e("dean", "updateUserInfo");
        // Finds this device's entry among MainActivity.sRegisteredDevices by the registration id
        // the host reports. The cast requires the host activity to be MainActivity.
        mRegisterDevice = RegisteredDevice.getRegisterDevice(((MainActivity) getActivity()).getRegistrationId(),
                MainActivity.sRegisteredDevices);
        if (mRegisterDevice != null) {
            nameEditText.setText(mRegisterDevice.username);
            // Each of the three fields saves when it loses focus. The typed text goes into
            // mRegisterDevice and is sent: through sendRegisterDevice tagged with the field name
            // on the newer path, or through sendNewInfosToServer on the older one.
            nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        mRegisterDevice.username = ((EditText) v).getText().toString();
                        if (MainActivity.gCompareVer >= MainActivity.verBlock) {
                            NetworkManager.sendRegisterDevice(getActivity(), "username");
                        } else {
                            NetworkManager.sendNewInfosToServer(getActivity());
                        }
                    }
                }
            });

            nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returning false leaves the editor action to the default handling, so done or
                    // next behave as usual and the focus listener performs the save.
                    return false;
                }
            });

            emailEditText.setText(mRegisterDevice.email);
            emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        mRegisterDevice.email = ((EditText) v).getText().toString();
                        if (MainActivity.gCompareVer >= MainActivity.verBlock) {
                            NetworkManager.sendRegisterDevice(getActivity(), "email");
                        } else {
                            NetworkManager.sendNewInfosToServer(getActivity());
                        }
                    }
                }
            });
            passwordEditText.setText(mRegisterDevice.password);
            passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        mRegisterDevice.password = ((EditText) v).getText().toString();
                        if (MainActivity.gCompareVer >= MainActivity.verBlock) {
                            NetworkManager.sendRegisterDevice(getActivity(), "password");
                        } else {
                            NetworkManager.sendNewInfosToServer(getActivity());
                        }
                    }
                }
            });
            String appVersion = LocalStorageManager.getAppVersion(getActivity());
            Log.e("dean", "appVersion: " + appVersion);
            appVersionEditText.setText(appVersion);
            // When the stored app version differs from the record, the record is updated. Only the
            // older path (gCompareVer below verBlock) sends it at this point.
            if (!mRegisterDevice.ver.equals(appVersion)) {
                mRegisterDevice.ver = appVersion;
                if (MainActivity.gCompareVer < MainActivity.verBlock) {
                    NetworkManager.sendNewInfosToServer(getActivity());
                }
            }
        }
    }

    private void changeLocale(String lang, String region) {
        // Stores the language under "lang" and the region under "region" in the private
        // "home.automation" preferences. Each put is applied on its own, and both values end up
        // stored.
        SharedPreferences settings = getActivity().getSharedPreferences("home.automation", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("lang", lang).apply();
        editor.putString("region", region).apply();

        // Changes the JVM default locale and this Resources configuration at once. A fresh
        // Configuration is passed, with only its locale field set.
        Locale locale = new Locale(lang, region);
        Configuration config = new Configuration();
        Locale.setDefault(locale);
        config.locale = locale;
        Resources resources = getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        // finish() only schedules the teardown, so the fragment can still start LoginActivity,
        // which builds its screens with the new locale.
        getActivity().finish();
        startActivity(new Intent(getActivity(), LoginActivity.class));

    }

    private void logout() {
        // Sets MainActivity's static activityFinishFlag and gFirstGetEvent, finishes the host,
        // resets its currentSeq to 0 and opens LoginActivity. Because finish() is asynchronous,
        // getActivity() is still valid for the cast and for startActivity.
        MainActivity.activityFinishFlag = true;
        MainActivity.gFirstGetEvent = true;
        getActivity().finish();

        ((MainActivity) getActivity()).currentSeq = 0;

        startActivity(new Intent(getActivity(), LoginActivity.class));

    }

    private String getLocaleString() {
        // Maps the current resource locale back to the language-menu labels. A Chinese locale with
        // any region other than TW gives the simplified label, and an unlisted language gives the
        // system_default string.
        String lang = getResources().getConfiguration().locale.getLanguage();
        String region = getResources().getConfiguration().locale.getCountry();
        String s;
        switch (lang) {
            case "zh":
                s = region.equals("TW") ? "繁體中文" : "簡体中文";
                break;
            case "en":
                s = "English";
                break;
            case "ja":
                s = "Japanese";
                break;
            case "es":
                s = "Spanish";
                break;
            default:
                s = getString(R.string.system_default);
                break;

        }
        return s;
    }

    private void showWifiOffDialog() {
        // Turning Wi-Fi off needs no input, so this starts SetWifiOffModeAsyncTask directly, with
        // no confirmation dialog.
        new SetWifiOffModeAsyncTask().execute();
    }

    /**
     * URLEncoder uses form encoding, which turns spaces into "+". A literal plus has already
     * become %2B at that point, so replacing "+" afterwards changes only encoded spaces. For
     * example, "My Net+1" becomes "My+Net%2B1" and then "My%20Net%2B1". UTF-8 is a required
     * charset on every Java platform, so the catch branch returns the raw value only in theory.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private void showAPModeDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_modify_apmode, null);
        final EditText ssidEdit = (EditText) view.findViewById(R.id.editText1);
        final EditText passwordEdit = (EditText) view.findViewById(R.id.editText2);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String ssid = ssidEdit.getText().toString();
                String password = passwordEdit.getText().toString();

                // Checks run in this order: SSID non-empty, SSID at most 32 characters, password
                // non-empty, password at least 8 characters. The first failure shows its toast and
                // sends nothing; for example, SSID "Home" with password "abc" fails the last
                // check. The OK button closes the dialog either way, so the user must reopen it to
                // retry.
                if (ssid.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.toast_error_please_input_ssid, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (ssid.length() > 32) {
                    Toast.makeText(getActivity(), R.string.toast_error_length, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (password.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.toast_error_please_input_password, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (password.length() < 8) {
                    Toast.makeText(getActivity(), R.string.toast_error_please_digit_password, Toast.LENGTH_SHORT).show();
                    return;
                }
                // tempSSID is set before the task starts, so the SSID callback that runs after the
                // change can fall back to it.
                tempSSID = ssid;
                new SetSSIDinAPModeTask().execute(ssid, password);
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.create().show();

    }

    private void showSTAModeDialog() {
        // Fetches the list of SSIDs the gateway can see. results starts as an empty array, so any
        // failure leaves it empty and onPostExecute reports a connection error instead of showing
        // an empty list.
        new AsyncTask<String, Void, String>() {
            ProgressDialog progress;
            HttpResponse response;
            String[] results = new String[0];

            @Override
            protected String doInBackground(String... params) {
                String url = "http://" + NetworkManager.ip + "/network.cgi?getssidlist";
                url = url.replace(" ", "%20");
                HttpClient client = NetworkManager.getDefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
                try {
                    response = client.execute(httpGet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (response != null) {
                    try {
                        String responseText = EntityUtils.toString(response.getEntity());
                        // Drops the last 16 characters of the reply and splits the rest on "<br>",
                        // one SSID per piece. A reply shorter than 16 characters throws here; the
                        // exception is caught and results stays empty.
                        results = responseText.substring(0, responseText.length() - 16).split("<br>");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("fuck1234", e.toString());
                    }
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                progress = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_msg_loading));
            }

            @Override
            public void onPostExecute(String result) {
                if (progress != null && progress.isShowing()) progress.dismiss();
                // The progress dialog is dismissed before the empty check, so it closes on both
                // the error path and the list path.
                if (results.length == 0) {
                    Toast.makeText(getActivity(), R.string.toast_error_connect_gateway, Toast.LENGTH_SHORT).show();
                    return;
                }
                showSTAModeListDialog(results);
            }
        }.execute();
    }

    /**
     * Shows the scanned SSIDs. Picking one toasts its name and opens the password dialog with that
     * SSID filled in, still editable.
     */
    private void showSTAModeListDialog(final String[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_tittle_choose_ssid);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getActivity(), items[which], Toast.LENGTH_SHORT).show();
                showSTAModeClientDialog(items[which]);
            }
        });
        builder.create().show();
    }

    private void showSTAModeClientDialog(String ssid) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_modify_stmmode, null);
        final EditText ssidEdit = (EditText) view.findViewById(R.id.editText1);
        final EditText passwordEdit = (EditText) view.findViewById(R.id.editText2);
        ssidEdit.setText(ssid);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String ssid = ssidEdit.getText().toString();
                String password = passwordEdit.getText().toString();


                // Same checks as the AP dialog, except that the password only has to be non-empty;
                // there is no 8-character minimum.
                if (ssid.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.toast_error_please_input_ssid, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (ssid.length() > 32) {
                    Toast.makeText(getActivity(), R.string.toast_error_length, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (password.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.toast_error_please_input_password, Toast.LENGTH_SHORT).show();
                    return;
                }
                tempSSID = ssid;
                new SetSSIDinSTAModeTask().execute(ssid, password);
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.create().show();

    }


    private void showGatewayTimeDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_gateway_time, null);
        // The server and timezone fields cannot take focus, so they change only through the server
        // list behind the icon and the timezone list. All three fields are prefilled from values
        // that GetNTPSettingValueTask stored.
        final EditText ntpServerEdit = (EditText) view.findViewById(R.id.editText1);
        // auto fill ui
        ntpServerEdit.setFocusable(false);
        ntpServerEdit.setText(ntpServerName);
        final EditText syncEdit = (EditText) view.findViewById(R.id.editText2);
        syncEdit.setText(String.valueOf(syncTime));
        final EditText timeZone = (EditText) view.findViewById(R.id.editText3);
        timeZone.setFocusable(false);
        timeZone.setText(NTP.getTimezoneName(timezoneCode));

        // choose server
        ImageView ntpIcon = (ImageView) view.findViewById(R.id.ic_ntp_ic_sever_choose);
        ntpIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // prepare the list of all records
                final LinkedList<String> serverList = new LinkedList<>();
                // Offers the keys of NTP.getServer(), which are display names. The chosen name
                // goes into ntpServerName and is later mapped back to the value sent to the
                // gateway.
                serverList.addAll(NTP.getServer().keySet());

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                builderSingle.setItems(serverList.toArray(new String[serverList.size()]), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // get the servername
                        ntpServerName = serverList.get(which);
                        ntpServerEdit.setText(ntpServerName);

                    }
                });
                builderSingle.create().show();
            }
        });

        // choose time zone
        timeZone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // prepare the list of all records
                final LinkedList<String> timezoneList = new LinkedList<>();
                timezoneList.addAll(NTP.getTimezones().keySet());

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                builderSingle.setItems(timezoneList.toArray(new String[timezoneList.size()]), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String timezoneName = timezoneList.get(which);
                        timeZone.setText(timezoneName);
                        // Stores the code mapped from the chosen name, which SettingNTPTask later
                        // sends. The list order follows the key set of NTP.getTimezones().
                        timezoneCode = NTP.getTimezones().get(timezoneName);
                    }
                });
                builderSingle.create().show();
            }
        });

        // ok dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Rejects a server name that is not a key of NTP.getServer(), such as the empty
                // string left when the read failed. A sync time that does not parse as an integer
                // is rejected next. In either case nothing is sent.
                if (NTP.getServer().get(ntpServerName) == null) {
                    Toast.makeText(getActivity(), R.string.toast_error_cant_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    syncTime = Integer.parseInt(syncEdit.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity(), R.string.toast_error_cant_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Passes the server value, sync time and timezone code as strings in that order,
                // matching params[0..2] in SettingNTPTask. It then closes the dialog and starts a
                // timezone-label refresh; SettingNTPTask posts another one when it finishes.
                new SettingNTPTask().execute(NTP.getServer().get(ntpServerName), String.valueOf(syncTime), String.valueOf(timezoneCode));
                ntpSettingDialog.dismiss();

                new GetUpdateTimeTask().execute();

            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        ntpSettingDialog = builder.create();
        ntpSettingDialog.show();
    }


    private void ShowBackUpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_msg_confirm_backup);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // The reply body is read and discarded. Errors are only printed, so
                        // onPostExecute shows the completed toast whether or not the gateway was
                        // reached, as long as the fragment is still attached.
                        String url = "http://" + NetworkManager.ip + "/network.cgi?backupappconfig";
                        try {
                            HttpClient client = NetworkManager.getDefaultHttpClient();
                            HttpGet httpGet = new HttpGet(url);
                            HttpResponse response = client.execute(httpGet);
                            EntityUtils.toString(response.getEntity());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        if (isAdded()) Toast.makeText(getActivity(), R.string.toast_completed, Toast.LENGTH_LONG).show();
                    }
                }.execute();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    private void ShowRestoreMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_msg_confirm_restore);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Same flow as the backup action, using the restoreappconfig command.
                        String url = "http://" + NetworkManager.ip + "/network.cgi?restoreappconfig";
                        try {
                            HttpClient client = NetworkManager.getDefaultHttpClient();
                            HttpGet httpGet = new HttpGet(url);
                            HttpResponse response = client.execute(httpGet);
                            EntityUtils.toString(response.getEntity());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        if (isAdded()) Toast.makeText(getActivity(), R.string.toast_completed, Toast.LENGTH_LONG).show();
                    }
                }.execute();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    public void ShowRebootMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_msg_confirm_reboot);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // The reboot reply is never read. After the request, whether or not it
                        // threw, a message dialog appears whose OK button calls logout.
                        String url = "http://" + NetworkManager.ip + "/network.cgi?reboot";
                        try {
                            HttpClient client = NetworkManager.getDefaultHttpClient();
                            HttpGet httpGet = new HttpGet(url);
                            client.execute(httpGet);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        if (!isAdded()) return;
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.dialog_msg_reoot);
                        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                logout();
                            }
                        });
                        builder.show();
                    }
                }.execute();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }


    /**
     * Applies NTP settings with four GET requests in a fixed order: server, sync time, timezone,
     * and ntpcommit last, after the three values have been sent. failed becomes true if any
     * request throws; the replies are only logged.
     */
    class SettingNTPTask extends AsyncTask<String, Void, String> {
        ProgressDialog progress;
        HttpResponse response;
        boolean failed;
        String serverValue, syncValue, timezoneValue;

        @Override
        protected void onPreExecute() {
            // ProgressDialog.show in onPreExecute runs on the UI thread before any request starts,
            // and onPostExecute dismisses it.
            progress = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_msg_loading));
        }

        @Override
        public void onPostExecute(String result) {
            // Shows a connection error if any of the four requests failed, and success otherwise.
            // The toast is skipped when the fragment is detached.
            if (progress != null && progress.isShowing()) progress.dismiss();
            if (isAdded()) Toast.makeText(getActivity(), failed ? R.string.toast_error_connect_gateway : R.string.success, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String doInBackground(String... params) {
            serverValue = params[0];
            syncValue = params[1];
            timezoneValue = params[2];
            // set ntp server
            Log.e("ice", serverValue + ", " + syncValue + ", " + timezoneValue);
            String url = "http://" + NetworkManager.ip + "/network.cgi?setntpserver=" + serverValue;
            url = url.replace(" ", "%20");
            HttpClient client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            try {
                response = client.execute(httpGet);

            } catch (ClientProtocolException e1) {
                failed = true;
                e1.printStackTrace();
            } catch (Exception e1) {
                failed = true;
                e1.printStackTrace();
            }
            if (response != null) {
                try {
                    String res = EntityUtils.toString(response.getEntity());
                    Log.e("momo", res);
                } catch (ParseException e1) {
                } catch (Exception e1) {
                }
            }

            // set ntpsync time
            url = "http://" + NetworkManager.ip + "/network.cgi?setntpsynctime=" + syncValue;
            url = url.replace(" ", "%20");
            client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet1 = new HttpGet(url);
            try {
                response = client.execute(httpGet1);

            } catch (ClientProtocolException e1) {
                failed = true;
                e1.printStackTrace();
            } catch (Exception e1) {
                failed = true;
                e1.printStackTrace();
            }
            if (response != null) {
                try {
                    String res = EntityUtils.toString(response.getEntity());
                    Log.e("momo", res);
                } catch (ParseException e1) {
                } catch (Exception e1) {
                }
            }


            // set timezone
            url = "http://" + NetworkManager.ip + "/network.cgi?settimezone=" + timezoneValue;
            url = url.replace(" ", "%20");
            client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet2 = new HttpGet(url);
            try {
                response = client.execute(httpGet2);

            } catch (ClientProtocolException e1) {
                failed = true;
                e1.printStackTrace();
            } catch (Exception e1) {
                failed = true;
                e1.printStackTrace();
            }
            if (response != null) {
                try {
                    String res = EntityUtils.toString(response.getEntity());
                    Log.e("momo", res);
                } catch (ParseException e1) {
                } catch (Exception e1) {
                }
            }


            // commit ntp
            url = "http://" + NetworkManager.ip + "/network.cgi?ntpcommit";
            url = url.replace(" ", "%20");
            client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet3 = new HttpGet(url);
            try {
                response = client.execute(httpGet3);

            } catch (ClientProtocolException e1) {
                failed = true;
                e1.printStackTrace();
            } catch (Exception e1) {
                failed = true;
                e1.printStackTrace();
            }
            if (response != null) {
                try {
                    String res = EntityUtils.toString(response.getEntity());
                    Log.e("momo", res);
                } catch (ParseException e1) {
                } catch (Exception e1) {
                }
            }
            // AsyncTask.execute must be called on the main thread, so the follow-up timezone
            // refresh is posted to the main looper from this background step.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    new GetUpdateTimeTask().execute();

                }
            });

            return null;
        }
    }


    /**
     * Reads the server, sync time and timezone with three GET requests, keeping the first
     * "<br>"-separated piece of each reply. The values go straight into the fragment fields, and
     * onPostExecute opens the dialog that reads them even when the reads failed. A failed or
     * unparsable read leaves that field's previous value.
     */
    class GetNTPSettingValueTask extends AsyncTask<String, Void, String> {
        ProgressDialog progress;
        HttpResponse response;

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_msg_loading));
        }

        @Override
        public void onPostExecute(String result) {
            if (progress != null && progress.isShowing()) progress.dismiss();
            showGatewayTimeDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            // prepare ntp server
            String url = "http://" + NetworkManager.ip + "/network.cgi?getntpserver";
            url = url.replace(" ", "%20");
            HttpClient client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            try {
                response = client.execute(httpGet);

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response != null) {
                try {
                    String res = EntityUtils.toString(response.getEntity());
                    String[] values = res.split("<br>");
                    // Translates the server value returned by the gateway into the display name
                    // that serves as a key of NTP.getServer().
                    ntpServerName = NTP.getServerName(values[0]);
                } catch (ParseException e) {
                } catch (Exception e) {
                }
            }

            // prepare ntpsync time
            url = "http://" + NetworkManager.ip + "/network.cgi?getntpsynctime";
            url = url.replace(" ", "%20");
            client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet1 = new HttpGet(url);
            try {
                response = client.execute(httpGet1);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (response != null) {
                try {
                    String res = EntityUtils.toString(response.getEntity());
                    String[] values = res.split("<br>");
                    // For example, a reply "60<br>" gives syncTime 60. A non-numeric first piece
                    // throws, the exception is ignored, and the old value stays.
                    syncTime = Integer.parseInt(values[0]);
                } catch (ParseException e1) {
                } catch (Exception e1) {
                }
            }


            // prepare timezone
            url = "http://" + NetworkManager.ip + "/network.cgi?gettimezone";
            url = url.replace(" ", "%20");
            client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet2 = new HttpGet(url);
            try {
                response = client.execute(httpGet2);

            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            if (response != null) {
                try {
                    String res = EntityUtils.toString(response.getEntity());
                    String[] values = res.split("<br>");
                    // Same parsing as the sync time; a reply "30<br>" sets timezoneCode to 30.
                    timezoneCode = Integer.parseInt(values[0]);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }


            return null;
        }
    }

    /**
     * Sends setapssid, setappwd, setwifimode=AP and wificommit, in that order. SSID and password
     * are percent-encoded by encodeQueryValue. A request that throws sets failed, but the
     * remaining requests still run.
     */
    class SetSSIDinAPModeTask extends AsyncTask<String, Void, String> {
        ProgressDialog progress;
        HttpResponse response;
        boolean failed;
        String ssid, password;
        String responseString = "Success";

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_msg_loading));
        }

        @Override
        public void onPostExecute(String result) {
            if (progress != null && progress.isShowing()) progress.dismiss();
            // On success, the one platform code checked here gets an information dialog whose only
            // button logs out. Other platforms read the SSID and mode again to refresh the label,
            // showing "AP" and tempSSID if the gateway says no SSID exists.
            if (failed) {
                Toast.makeText(getActivity(), R.string.toast_error_connect_gateway, Toast.LENGTH_SHORT).show();
                return;
            }

            Toast.makeText(getActivity(), R.string.success, Toast.LENGTH_SHORT).show();
            if (MainActivity.gPlatform.equals("PSC05")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_msg_information);
                builder.setMessage(R.string.dialog_msg_PSC05_wifimode);
                builder.setPositiveButton(R.string.ui_logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                });
                builder.create().show();
            } else {
                NetworkManager.getSsid(new OnSSIDUpdate() {
                    @Override
                    public void onUpdate(final String ssid, final String mode) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) return;
                                if (ssid.equals("get(null)ssid doesn't exist")) {
                                    String text = getString(R.string.setting_mode, "AP", tempSSID);
                                    wifiModeEditText.setText(text);
                                } else {
                                    String text = getString(R.string.setting_mode, mode.toUpperCase(), ssid);
                                    wifiModeEditText.setText(text);
                                }
                            }
                        });
                    }
                });
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // set ap ssid
            ssid = params[0];
            password = params[1];
            String url = "http://" + NetworkManager.ip + "/network.cgi?setapssid=" + encodeQueryValue(ssid);
            url = url.replace(" ", "%20");
            HttpClient client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            try {
                response = client.execute(httpGet);
            } catch (Exception e) {
                failed = true;
                e.printStackTrace();
            }
            if (response != null) {
                try {
                    String res = EntityUtils.toString(response.getEntity());
                    Log.e("momo", "" + res);
                } catch (Exception e) {
                }
            }

            // set ap password
            url = "http://" + NetworkManager.ip + "/network.cgi?setappwd=" + encodeQueryValue(password);
            url = url.replace(" ", "%20");
            client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet1 = new HttpGet(url);
            try {
                response = client.execute(httpGet1);
            } catch (Exception e) {
                failed = true;
                e.printStackTrace();
            }
            if (response != null) {
                try {
                    String res = EntityUtils.toString(response.getEntity());
                    Log.e("momo", "" + res);
                } catch (Exception e) {
                }
            }

            // set wifi mode
            url = "http://" + NetworkManager.ip + "/network.cgi?setwifimode=AP";
            url = url.replace(" ", "%20");
            Log.e("momo", "url " + url);
            client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet2 = new HttpGet(url);
            try {
                response = client.execute(httpGet2);

            } catch (Exception e1) {
                failed = true;
                e1.printStackTrace();
            }
            if (response != null) {
                try {
                    String res = EntityUtils.toString(response.getEntity());
                    Log.e("momo", "" + res);
                    // responseString keeps the body of the mode request; it starts as "Success".
                    responseString = res;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            // wifi commit
            url = "http://" + NetworkManager.ip + "/network.cgi?wificommit";
            url = url.replace(" ", "%20");
            client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet3 = new HttpGet(url);
            try {
                response = client.execute(httpGet3);
            } catch (Exception e1) {
                failed = true;
                e1.printStackTrace();
            }
            if (response != null) {
                try {
                    String res = EntityUtils.toString(response.getEntity());
                    Log.e("momo", "" + res);
                } catch (Exception e1) {
                }
            }

            return null;
        }
    }

    /**
     * Same four-step flow as the AP task, using setstassid, setstapwd and setwifimode=STA. On the
     * first two requests only IOException and its subclasses, including ClientProtocolException,
     * are caught.
     */
    class SetSSIDinSTAModeTask extends AsyncTask<String, Void, String> {
        ProgressDialog progress;
        HttpResponse response;
        boolean failed;
        String ssid, password;
        String responseString = "Success";

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_msg_loading));
        }

        @Override
        public void onPostExecute(String result) {
            if (progress != null && progress.isShowing()) progress.dismiss();
            if (failed) {
                Toast.makeText(getActivity(), R.string.toast_error_connect_gateway, Toast.LENGTH_SHORT).show();
                return;
            }

            Toast.makeText(getActivity(), R.string.success, Toast.LENGTH_SHORT).show();

            if (MainActivity.gPlatform.equals("PSC05")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_msg_information);
                builder.setMessage(R.string.dialog_msg_PSC05_wifimode);
                builder.setPositiveButton(R.string.ui_logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                });
                builder.create().show();
            } else {
                NetworkManager.getSsid(new OnSSIDUpdate() {
                    @Override
                    public void onUpdate(final String ssid, final String mode) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) return;
                                if (ssid.equals("get(null)ssid doesn't exist")) {
                                    String text = getString(R.string.setting_mode, "STA", tempSSID);
                                    wifiModeEditText.setText(text);
                                } else {
                                    String text = getString(R.string.setting_mode, mode.toUpperCase(), ssid);
                                    wifiModeEditText.setText(text);
                                }
                            }
                        });
                    }
                });
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // set sta ssid
            ssid = params[0];
            password = params[1];
            // The SSID is encoded before the URL is built; the space replacement afterwards only
            // affects text outside the encoded value.
            String url = "http://" + NetworkManager.ip + "/network.cgi?setstassid=" + encodeQueryValue(ssid);
            url = url.replace(" ", "%20");
            HttpClient client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            try {
                response = client.execute(httpGet);
            } catch (ClientProtocolException e) {
                failed = true;
                e.printStackTrace();
            } catch (IOException e) {
                failed = true;
                e.printStackTrace();
            }
            if (response != null) {
                try {
                    String res = EntityUtils.toString(response.getEntity());
                    Log.e("momo", "" + res);
                } catch (ParseException e) {
                } catch (IOException e) {
                }
            }

            // set sta password
            url = "http://" + NetworkManager.ip + "/network.cgi?setstapwd=" + encodeQueryValue(password);
            url = url.replace(" ", "%20");
            client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet1 = new HttpGet(url);
            try {
                response = client.execute(httpGet1);
            } catch (ClientProtocolException e) {
                failed = true;
                e.printStackTrace();
            } catch (IOException e) {
                failed = true;
                e.printStackTrace();
            }
            if (response != null) {
                try {
                    String res = EntityUtils.toString(response.getEntity());
                    Log.e("momo", "" + res);
                } catch (ParseException e) {
                } catch (IOException e) {
                }
            }

            // set wifi mode
            url = "http://" + NetworkManager.ip + "/network.cgi?setwifimode=STA";
            url = url.replace(" ", "%20");
            Log.e("momo", "url " + url);
            client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet2 = new HttpGet(url);
            try {
                response = client.execute(httpGet2);

            } catch (ClientProtocolException e1) {
                failed = true;
                e1.printStackTrace();
            } catch (Exception e1) {
                failed = true;
                e1.printStackTrace();
            }
            if (response != null) {
                try {
                    String res = EntityUtils.toString(response.getEntity());
                    Log.e("momo", "" + res);
                    responseString = res;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            // wifi commit
            url = "http://" + NetworkManager.ip + "/network.cgi?wificommit";
            url = url.replace(" ", "%20");
            client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet3 = new HttpGet(url);
            try {
                response = client.execute(httpGet3);
            } catch (Exception e1) {
                failed = true;
                e1.printStackTrace();
            }
            if (response != null) {
                try {
                    String res = EntityUtils.toString(response.getEntity());
                    Log.e("momo", "" + res);
                } catch (Exception e1) {
                }
            }

            return null;
        }
    }

    /**
     * Fetches the gateway's timezone code with one gettimezone request and shows the matching
     * label from timezones in gatewayTimeEditText.
     */
    public class GetUpdateTimeTask extends AsyncTask<String, Void, String> {
        HttpResponse response;

        /**
         * Labels are indexed by timezone code minus one: code 1 is index 0, "(GMT-11:00)", and
         * code 30 is index 29, "(GMT+08:00)". The table holds 52 entries, 40 GMT offsets followed
         * by 12 Indian Ocean zone names, so codes 1 to 52 have labels. Several codes share one
         * offset label.
         */
        private String[] timezones = new String[]{
                "(GMT-11:00)",
                "(GMT-10:00)",
                "(GMT-09:00)",
                "(GMT-08:00)",
                "(GMT-07:00)",
                "(GMT-07:00)",
                "(GMT-06:00)",
                "(GMT-06:00)",
                "(GMT-05:00)",
                "(GMT-05:00)",
                "(GMT-04:00)",
                "(GMT-04:00)",
                "(GMT-03:00)",
                "(GMT-03:00)",
                "(GMT-02:00)",
                "(GMT-01:00)",
                "(GMT)",
                "(GMT)",
                "(GMT+01:00)",
                "(GMT+01:00)",
                "(GMT+01:00)",
                "(GMT+02:00)",
                "(GMT+02:00)",
                "(GMT+03:00)",
                "(GMT+03:00)",
                "(GMT+04:00)",
                "(GMT+05:00)",
                "(GMT+06:00)",
                "(GMT+07:00)",
                "(GMT+08:00)",
                "(GMT+08:00)",
                "(GMT+08:00)",
                "(GMT+08:00)",
                "(GMT+09:00)",
                "(GMT+09:00)",
                "(GMT+10:00)",
                "(GMT+10:00)",
                "(GMT+11:00)",
                "(GMT+12:00)",
                "(GMT+12:00)",
                "Indian/Chagos",
                "Indian/Christmas",
                "Indian/Cocos",
                "Indian/Kerguelen",
                "Indian/Mahe",
                "Indian/Maldives",
                "Indian/Mauritius",
                "Indian/Reunion",
                "Indian/Antananarivo",
                "Indian/Comoro",
                "Indian/Mayotte",
                "Indian/Kolkata"
        };

        /**
         * null, from a failed request, gives an empty label; an empty reply gives the first entry.
         * Otherwise the code is parsed and shifted by one. A non-number, 0 (index -1), or 53 and
         * above (past the end) throws, and the catch falls back to the first entry.
         */
        private String getTimezoneText(String result) {
            String s;
            if (result == null) {
                s = "";
            } else if (result.isEmpty()) {
                s = timezones[0];
            } else {
                try {
                    s = timezones[Integer.parseInt(result) - 1];
                } catch (Exception e) {
                    s = timezones[0];
                }
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so it can write the view directly once the background read
            // returns.
            gatewayTimeEditText.setText(getTimezoneText(result));
        }

        @Override
        protected String doInBackground(String... params) {
            String time = null;
            // get timezone
            String url = "http://" + NetworkManager.ip + "/network.cgi?gettimezone";
            url = url.replace(" ", "%20");
            HttpClient client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet2 = new HttpGet(url);
            try {
                response = client.execute(httpGet2);

            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if (response != null) {
                try {
                    String res = EntityUtils.toString(response.getEntity());
                    // Keeps only the text before the first "<br>"; for example, "30<br>" yields
                    // "30".
                    time = res.split("<br>")[0];

                } catch (ParseException e1) {
                } catch (IOException e1) {
                }
            }
            return time;
        }

    }

    /**
     * Asks the gateway whether a firmware update exists and, if one does, offers to start it.
     */
    class CheckTask extends AsyncTask<String, Void, String> {
        private ProgressHUD progressHUD;

        private void showUpDateDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_title_new_firmware);
            builder.setMessage(R.string.dialog_msg_new_firmware);
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming hands the update off to NetworkManager.doFirmwareUpdate with the
                    // "update_firmware" tag.
                    NetworkManager.doFirmwareUpdate(getActivity(), "update_firmware");
                }
            });
            builder.setNegativeButton(R.string.dialog_cancel, null);
            builder.create().show();
        }

        private void showNoUpDateDialog() {
            Toast.makeText(getActivity(), R.string.toast_no_need_update_firmware, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            // The HUD is created with the checking message before the request starts, and
            // onPostExecute dismisses it whatever the outcome.
            progressHUD = ProgressHUD.show(getActivity(), getString(R.string.dialog_msg_checking), false, false, null);
            progressHUD.show();
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result means the request failed. A reply containing "1" anywhere counts as an
            // available update. Anything else, including an empty reply, means no update is
            // needed.
            progressHUD.dismiss();
            if (result == null) {
                Toast.makeText(getActivity(), R.string.toast_error_connect_gateway, Toast.LENGTH_SHORT).show();
            } else if (result.contains("1")) {
                showUpDateDialog();
            } else {
                showNoUpDateDialog();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String url = "http://" + NetworkManager.ip + "/network.cgi?checkupdate";
            String reply = "";
            try {
                HttpParams httpParameters = new BasicHttpParams();
                // The connection timeout is 20 seconds and the read timeout 30 seconds, set on
                // this request's params rather than on the client that NetworkManager provides.
                int timeoutConnection = 20000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                DefaultHttpClient httpclient = NetworkManager.getDefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
                httpGet.setParams(httpParameters);
                HttpResponse response = httpclient.execute(httpGet);
                Log.e("response", response.toString());
                reply = EntityUtils.toString(response.getEntity(), "UTF-8");
            } catch (ClientProtocolException e) {
                reply = null;
            } catch (IOException e) {
                reply = null;
            }
            return reply;
        }

    }

    public interface CallbackListener {
        void reconnectGateway();
    }

    /**
     * Turns the gateway's Wi-Fi off with a single setwifimode=OFF request and no commit request.
     * Success is judged only by receiving any response; the label then shows OFF with no SSID.
     */
    class SetWifiOffModeAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog progress;
        HttpResponse response;

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_msg_loading));
        }

        @Override
        public void onPostExecute(String result) {
            if (progress != null && progress.isShowing()) progress.dismiss();
            // A null response means the request threw, so a connection error is shown and the
            // label keeps its previous text.
            if (response == null) {
                Toast.makeText(getActivity(), R.string.toast_error_connect_gateway, Toast.LENGTH_SHORT).show();
                return;
            }
            String text = getString(R.string.setting_mode, "OFF", "");
            wifiModeEditText.setText(text);
            Toast.makeText(getActivity(), R.string.success, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String doInBackground(String... params) {
            // set wifi mode
            String url = "http://" + NetworkManager.ip + "/network.cgi?setwifimode=OFF";
            url = url.replace(" ", "%20");
            Log.e("momo", "url " + url);
            HttpClient client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            try {
                response = client.execute(httpGet);

            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if (response != null) {
                try {
                    String res = EntityUtils.toString(response.getEntity());
                    Log.e("momo", "" + res);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Implemented by callers of NetworkManager.getSsid. The implementations in this class post to
     * the main looper before touching views, so they do not rely on the callback arriving on the
     * UI thread.
     */
    public interface OnSSIDUpdate {

        void onUpdate(String ssid, String mode);
    }

}
