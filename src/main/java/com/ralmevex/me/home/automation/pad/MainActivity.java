/*
 * Runs the main screen that talks to one gateway, either through an IOTCTunnel or directly by
 * address. Every gateway reply reaches sensorReceiver as a local broadcast, and the receiver picks
 * a branch by the reply's cmd extra. Many branches send the next request themselves, often from a
 * CountDownTimer, so the event poll, the device poll and the startup chain depend on each reply
 * arriving. Startup goes getinterface, then getdevice for each interface, then the first getEvent
 * and get_server_data; the first fully handled server data reply builds the five paged tabs and
 * sets mIsInitialized. Public static fields hold state that the fragments read (interfaces,
 * devices, cameras, check-box and cost info, gateway version numbers). The activity implements the
 * fragments' callback interfaces for dragging sensors into rooms, scenes, macros and schedules.
 */
package com.ralmevex.me.home.automation.pad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ralmevex.me.define.AlarmInfo;
import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.define.CameraDeviceDTO;
import com.ralmevex.me.define.Channel;
import com.ralmevex.me.define.CheckBoxInfo;
import com.ralmevex.me.define.CostInfo;
import com.ralmevex.me.define.Device;
import com.ralmevex.me.define.Event;
import com.ralmevex.me.define.Interface;
import com.ralmevex.me.define.MacroInfo;
import com.ralmevex.me.define.Meter;
import com.ralmevex.me.define.RegisteredDevice;
import com.ralmevex.me.define.RoomInfo;
import com.ralmevex.me.define.SceneInfo;
import com.ralmevex.me.define.ScheduleInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.SensorComps;
import com.ralmevex.me.define.SensorObservable;
import com.ralmevex.me.define.Trigger;
import com.ralmevex.me.fragment.BaseFragment;
import com.ralmevex.me.fragment.MacroFragment;
import com.ralmevex.me.fragment.RoomFragment;
import com.ralmevex.me.fragment.SceneFragment;
import com.ralmevex.me.fragment.ScheduleFragment;
import com.ralmevex.me.fragment.SensorFragment;
import com.ralmevex.me.fragment.SettingFragment;
import com.ralmevex.me.sensor.BasicSensorFragment;
import com.ralmevex.me.sensor.IPCamSensorFragment;
import com.ralmevex.me.sensor.RemoteControlFragment;
import com.ralmevex.me.util.IOTCTunnel;
import com.ralmevex.me.view.BreathView;
import com.ralmevex.me.view.SensorListView;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.st_LanSearchInfo;
import com.tutk.P2PCam264.AppConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements SensorListView.CallbackListener,
        SensorFragment.CallbackListener, IPCamSensorFragment.CallbackListener,
        SettingFragment.CallbackListener, RoomFragment.CallbackListener,
        IOTCTunnel.CallbackListener, ScheduleFragment.CallbackListener, MacroFragment.CallbackListener {

    /**
     * Replaced by a new SettingFragment each time the setting page is opened through the
     * toSettingFlag path. get_gateway_version and onActivityResult use whichever instance the
     * field holds at that moment.
     */
    static SettingFragment settingFragment;
    /**
     * Uid passed to getInterface and GetSwitch for requests to the whole gateway. Requests for one
     * interface use interfaces.get(currentIface).uid instead.
     */
    public static final int DEFAULT_UID = 256;
    /**
     * Action of the local broadcasts that registerBroadcast filters for. showAddCameraDialog also
     * uses it as the title of the QR scanner.
     */
    public static final String RECEIVE_TAG = "MainActivity";
    /**
     * Maps keys of the form "interfaceUid.deviceUid.channelId" (the format built in the orphan
     * check of get_server_data) to names. Entries come from server data, and entries with no
     * matching sensor in the sensor list are dropped.
     */
    public static Map<String, String> targetNames = new HashMap<String, String>();
    /**
     * Rebuilt from each getinterface reply and emptied by reconnectGateway. Many handlers call
     * interfaces.get(currentIface), which throws while the list is empty.
     */
    public static LinkedList<Interface> interfaces = new LinkedList<Interface>();
    /**
     * Replaced as a whole by Gson parsing whenever server data carries a registeredDevices array.
     */
    public static List<RegisteredDevice> sRegisteredDevices = new LinkedList<RegisteredDevice>();

    /**
     * Replaced by composeAndStartCamera and appended to by the add-camera dialog, which stops
     * adding at four entries. onPause stops every camera in it and onResume restarts them.
     */
    public static LinkedList<CameraDevice> sCameraDevices = new LinkedList<CameraDevice>();
    /**
     * Created in onCreate. Event display, sensor renaming, room icons, dimmer values and siren
     * visibility all go through the Sensor observers it holds.
     */
    public static SensorObservable sSensorObservable;
    /**
     * Cleared and refilled on each full getdevice reply, so it holds only the devices of the
     * interface named in the latest such reply. It shares Device objects with that interface's own
     * list.
     */
    public static LinkedList<Device> devices = new LinkedList<Device>();
    public static CheckBoxInfo gCheckBoxInfo = new CheckBoxInfo();
    public static CostInfo gCostInfo = new CostInfo();
    /**
     * Index into interfaces of the interface used for polling and menu actions. Each successful
     * getinterface reply sets it back to 0.
     */
    public static int currentIface = 0;
    /**
     * Set in onCreate to the gateway uid followed by the gateway username.
     */
    public static String mUID;
    /**
     * Display size in pixels, filled once by getDeviceSize during onCreate.
     */
    public static int deviceWidth, deviceHeight;
    /**
     * Set to false when a checkconsumption reply reports the search unavailable; the consumption
     * view on the scene page is hidden at that point.
     */
    public static Boolean gCheckConsumption = true;
    /**
     * gSceneDoFlag and gSceneSuccessFlag are copied from each event reply. gSceneDoLastFlag keeps
     * the previous gSceneDoFlag, so the scene result toast fires once per change instead of on
     * every poll.
     */
    public static int gSceneDoFlag = 0, gSceneSuccessFlag = 0, gSceneDoLastFlag = 0;
    /**
     * Cleared after the first jsongetevent reply, whatever that reply contains.
     */
    public static boolean gFirstGetEvent = true;
    /**
     * Compared with "PSC03" when deciding whether inner siren views are shown. Until something
     * else sets it, the comparison fails, so siren is forced to 0 and those views are hidden.
     */
    public static String gPlatform = "";
    public static int gDoSceneMode = 0;
    /**
     * Number parsed from the get_gateway_version reply, taken from the text before the first
     * "<br>". Many branches compare it with verBlock to choose between per-section requests and a
     * full upload. It starts at 0.0, so until a version reply arrives the below-verBlock path is
     * taken everywhere.
     */
    public static Double gCompareVer = 0.0;
    /**
     * Integer part of the version reply, before its first ".". When it equals 2, the setting menu
     * has no Notification item, getDoSceneMode is skipped and the scene and restart fields of
     * event replies are not read.
     */
    public static int gGatewayver = 0;
    /**
     * Countdowns of the include and exclude dialogs. The dialogs' Abort buttons and the
     * countdowns' own onFinish cancel them through these fields.
     */
    public static CountDownTimer gExcludeDismissTimer, gIncludeDismissTimer;
    /**
     * While true, RefreshData sends a JsonDelete to the server for each reference it removes.
     * Every successful get_server_data pass sets it back to false near its end.
     */
    public static boolean gExcludeFlag = false;
    /**
     * When true, the next onPause stops the cameras and then kills the app's process.
     */
    public static Boolean activityFinishFlag = false;
    /**
     * ICON_ID and ICON_RES_P run parallel to the ViewPagerAdapter positions 0 to 4. icons[j] is
     * the tab of page j and ICON_RES_P[j] is its selected background.
     */
    private final int[] ICON_ID = new int[]{R.id.sensor, R.id.room, R.id.scene, R.id.macro, R.id.schedule};
    private final int[] ICON_RES_P = new int[]{R.drawable.button_fuction_blue, R.drawable.button_fuction_blue, R.drawable.button_fuction_pink,R.drawable.button_fuction_green,R.drawable.button_fuction_orange};

    /**
     * Threshold for gCompareVer. At or above it, per-section requests are used (GetCheckbox,
     * FillBlankStep1, sendCameraInfo, JsonDelete). Below it, the code uses sendNewInfosToServer
     * and reads the checkbox from inside the server data.
     */
    public static Double verBlock = 1.72;
    /**
     * When true, the next get_server_data or getcheckbox reply clears it and opens the setting
     * page, behind the security login if user_lock is 1.
     */
    public static Boolean toSettingFlag = false;
    /**
     * Picks which fragment's image chooser gets a picked image in onActivityResult: the scene page
     * when true (the flag is then cleared), the room page when false.
     */
    public static Boolean gChangeIPCamImage = false;
    /**
     * Stopped when an event reply is exactly "200" and started by any other event reply, so it
     * shows whether event data is still flowing.
     */
    public BreathView mBreathIndicator;
    public RoomFragment roomFragment;
    public SceneFragment sceneFragment;
    EditText doorPhone1,doorPhone2,doorPhone3,doorPhone4;
    /**
     * Set to false while the QR scanner is open and back to true in onActivityResult.
     */
    public boolean mShouldFinish = true;
    /**
     * The UID field of the most recently opened add-camera dialog, kept so onActivityResult can
     * write a scanned QR code into it.
     */
    private EditText uidInput;
    /**
     * Gateway data timestamp ("send.dat_ts") from the latest parsed event reply. doesUiNeedUpdate
     * compares it with uiUpdateTimeStamp.
     */
    private long dataUpdateTimeStamp;
    private MacroFragment macroFragment;
    private ScheduleFragment scheduleFragment;
    private SensorFragment sensorFragment;
    /**
     * Raw cameras JSON that sCameraDevices was last built from. A later server data reply rebuilds
     * the cameras only when its cameras text differs from this.
     */
    private String mCameraRawCache = "";
    private ViewPager viewPager;
    private ImageView[] icons = new ImageView[ICON_ID.length];
    /**
     * Set to dataUpdateTimeStamp at the start of each get_server_data reply, marking which gateway
     * data the screens were built from.
     */
    private long uiUpdateTimeStamp;
    /**
     * While true, each full getdevice reply schedules another getdevice one second later.
     * startGetDevice sets it and stopGetDevice clears it.
     */
    private boolean repeatGetDevice = false;
    /**
     * True from onPause until the end of the next onResume, so onResume can tell a return to the
     * screen from the first start.
     */
    private boolean wasPaused = false;
    /**
     * Set by the first event reply that is not "200" and cleared by reconnectGateway in direct
     * mode. While it is false, full getdevice replies start an event poll from sequence 0.
     */
    private boolean mIsGetDeviceLoopStart = false;
    /**
     * Scene progress counts from event replies, shown in toasts as "success/total".
     */
    public int gTotalDevice = 0, gSuccessDevice = 0;
    /**
     * One Toast reused for scene progress, scene results and device removal messages, so each new
     * text replaces the old one on screen instead of queuing another toast.
     */
    private Toast successdevicetoast = null;
    /**
     * Counts event replies received while a device removal is pending. Reaching 30 reports the
     * removal as failed and resets the count.
     */
    public int gRemoveCount = 0;
    /**
     * Copied from gateway_app_star in each event reply; any nonzero value sets currentSeq back to
     * 0.
     */
    private int gAppRestart= 0;
    /**
     * Set by reconnectGateway on its loopback path when no tunnel use is stored. The next
     * successful server data reply clears it, restarts event polling and restarts every camera.
     */
    private Boolean TUTKreconnectFlag = false;
    public SensorListView sensorListView;
    /**
     * Gateway username and password copied from LoginActivity in onCreate; showSecurityLoginDialog
     * compares the typed values with these.
     */
    public  String gID, gPassword;
    /**
     * The dialog currently open from the setting menu (include, exclude or notifications). The
     * event branch of sensorReceiver dismisses it when a device is found or removed.
     */
    private AlertDialog mAlertDialog;
    /**
     * Dialog with the 120-second configuring countdown that opens after a device is found. It
     * closes when inclusion is reported or when the countdown ends.
     */
    private AlertDialog mLearningDialog;
    /**
     * Created in onCreate in tunnel mode and replaced by reconnectGateway. onDestroy stops it when
     * NetworkManager.ip contains the loopback address.
     */
    public IOTCTunnel p2pTunnel;
    /**
     * Set at the end of the first fully handled server data reply. It decides whether tabs are
     * built, how cameras are rebuilt, whether registerGCM runs, and whether the setting button
     * reacts at all.
     */
    private boolean mIsInitialized;
    /**
     * True between onPause and onResume. The poll timers check it before sending, so no new
     * requests start while the screen is paused.
     */
    private boolean isPaused;
    private int mCurrentPage;
    /**
     * Handler given to cameras restarted in onResume or after a reconnect; composeAndStartCamera
     * passes null instead.
     */
    private Handler liveHandler = new Handler();
    /**
     * Sequence number of the last event taken in. Each poll asks for currentSeq + 1.
     */
    public int currentSeq;
    /**
     * Scene icon saved while a failed scene's icon is blanked, and put back three seconds later.
     */
    public Bitmap gTempIcon;


    /**
     * Handles every NetworkManager reply. Each broadcast carries cmd, response and uid extras, and
     * a few commands add more, such as seq, action, val and chid. No reply is handled while the
     * receiver is unregistered between onPause and onResume.
     */
    public BroadcastReceiver sensorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            int uid;
            String response = bundle.getString("response");
            String cmd = bundle.getString("cmd");
            uid = bundle.getInt("uid");
            // Event polling. Each reply schedules the next getEvent one second later. A response
            // of exactly "200" is not parsed for events; it stops the indicator and lets
            // reconnectCount choose between a retry and reconnectGateway(). Any other text is
            // parsed as an event log.
            if (cmd.equals("jsongetevent")) {
                if (response.equals(String.valueOf(200))) {
                    mBreathIndicator.stopBreathDevice();
                    // The retry waits one second, so a gateway that keeps answering "200" is asked
                    // at most about once a second.
                    new CountDownTimer(1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            if (!isPaused) {
                                // Up to five empty replies in a row are retried. The sixth resets
                                // the counter and rebuilds the gateway connection through
                                // reconnectGateway(). A non-empty reply clears the counter too.
                                if (reconnectCount < 5) {
                                    reconnectCount += 1;
                                    NetworkManager.getEvent(MainActivity.this, interfaces.get(currentIface).uid, currentSeq + 1);
                                } else {
                                    reconnectCount = 0;
                                    reconnectGateway();
                                }

                            }
                        }
                    }.start();
                } else {
                    // Any other reply marks the event loop as running and resets the miss counter,
                    // so the next run of "200" replies again gets five retries before a reconnect.
                    mIsGetDeviceLoopStart = true;
                    reconnectCount = 0;
                    mBreathIndicator.startBreathDevice();
                    // fromResponseGetEvents catches its own errors and returns what it parsed so
                    // far, possibly nothing. The loop below and the next poll therefore still run
                    // after a malformed reply.
                    LinkedList<Event> events = fromResponseGetEvents(response);
                    for (final Event event : events) {
                        final int seq = event.getSeq();
                        // currentSeq is not changed inside this loop, so every event of one reply
                        // is compared with the value from before the reply. Example: currentSeq 40
                        // and a reply with sequences 41 and 42 shows both events, and currentSeq
                        // becomes 42 after the loop. On the first poll currentSeq is 0, which also
                        // switches off the removal and inclusion actions below for that whole
                        // batch.
                        if (seq > currentSeq) {
                            sSensorObservable.showEventOnSensorFragmentAndWriteEventToLogger(MainActivity.this, event, currentSeq);
                            // 安全模式 -> 設備新增(包含自願與非自願)
                            if (event.getCode() == Event.FoundOneDevice && mAlertDialog != null) {
                                // A found device while a menu dialog is open ends include mode.
                                // The dialog closes, the gateway is sent abort and save, and a
                                // configuring dialog with a countdown takes its place. If no
                                // mAlertDialog is open, the event is only displayed.
                                mAlertDialog.dismiss();
                                mAlertDialog = null;
                                NetworkManager.doAbort(context, uid);
                                NetworkManager.doSave(context, uid);
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.loading_indicator, null);
                                builder.setMessage(R.string.dialog_msg_configuring);
                                final TextView countdownText = (TextView) view.findViewById(R.id.countdown_text);
                                builder.setView(view);
                                mLearningDialog = builder.show();
                                // Shows whole seconds left; for example 119000 ms left shows
                                // "119". The IncludedIntoNetwork branch closes the dialog sooner
                                // if that event arrives.
                                new CountDownTimer(120000, 1000) {
                                    @Override
                                    public void onFinish() {
                                        if (mLearningDialog != null && mLearningDialog.isShowing()) {
                                            mLearningDialog.dismiss();
                                        }
                                    }

                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        countdownText.setText(String.valueOf(millisUntilFinished / 1000));
                                    }
                                }.start();
                            }
                            //安全模式 -> 設備自願移除
                            else if (currentSeq != 0 && event.getCode() == Event.RemovedFromNetwork) {
                                // Clearing gRemoveDeviceFlag stops the "removing" toasts that
                                // fromResponseGetEvents shows on each poll.
                                BasicSensorFragment.gRemoveDeviceFlag = false;
                                Toast.makeText(MainActivity.this, getString(R.string.sensor_exclude), Toast.LENGTH_LONG).show();
                                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                                    mAlertDialog.dismiss();
                                    mAlertDialog = null;
                                }
                                NetworkManager.doAbort(context, uid);
                                NetworkManager.doSave(context, uid);
                                // Reading the device list again makes the removed device disappear
                                // from the sensor list.
                                NetworkManager.getDevice(MainActivity.this, interfaces.get(currentIface).uid);
                            }
                            else if (currentSeq != 0 && event.getCode() == Event.IncludedIntoNetwork) {
                                // Two seconds after inclusion is reported, the learning dialog
                                // closes, a toast appears and the device list is read again so the
                                // new device shows.
                                new CountDownTimer(2000, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {

                                    }

                                    @Override
                                    public void onFinish() {
                                        if (mLearningDialog != null && mLearningDialog.isShowing()) {
                                            mLearningDialog.dismiss();
                                        }
                                        Toast.makeText(MainActivity.this, getString(R.string.sensor_include), Toast.LENGTH_LONG).show();
                                        NetworkManager.getDevice(MainActivity.this, interfaces.get(currentIface).uid);
                                    }
                                }.start();
                            }
                        }
                    }
                    // The last event's sequence becomes the new mark, so the next request starts
                    // after it. An empty list leaves currentSeq unchanged, and the same sequence
                    // is asked for again.
                    if (!events.isEmpty()) {
                        currentSeq = events.getLast().getSeq();
                    }
                    // Schedules the next poll. The timer skips it while paused, and onResume
                    // starts polling again.
                    new CountDownTimer(1000, 1000) {
                        @Override
                        public void onFinish() {
                            if (!isPaused) {
                                NetworkManager.getEvent(MainActivity.this, interfaces.get(currentIface).uid, currentSeq + 1);
                            }
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                    }.start();
                }
                gFirstGetEvent = false;

            } else if (cmd.equals("getdevice")) {
                // A seq of -1000 marks a reply that only refreshes values in the existing sensor
                // entries (else branch). Any other value rebuilds the interface's device list and
                // the flat devices list.
                int seq = bundle.getInt("seq");
                if (seq != -1000) {
                    // currentInterface stays null if the reply's uid matches no known interface.
                    // The clear() below then throws, the catch only prints it, and no event poll
                    // starts.
                    Interface currentInterface = null;
                    for (Interface child : interfaces) {
                        if (child.uid == uid) {
                            currentInterface = child;
                            break;
                        }
                    }
                    try {
                        JSONObject obj = new JSONObject(response);
                        Log.e("debug", response);
                        JSONArray device = obj.getJSONArray("device");
                        int size = device.length();
                        // Both lists are cleared and then filled with the same Device objects, so
                        // the interface list and the flat list share instances.
                        currentInterface.devices.clear();
                        devices.clear();
                        Log.e("debug", "cur" + currentInterface);
                        for (int i = 0; i < size; i++) {
                            Device newDevice = new Device(device.getJSONObject(i));
                            currentInterface.devices.add(newDevice);
                            devices.add(newDevice);
                        }
                        // The sensor list is rebuilt from all interfaces, not only the one in this
                        // reply.
                        sensorListView.updateSensors(MainActivity.this, interfaces);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Starts the event loop from sequence 0. After that, the jsongetevent branch
                    // keeps it going.
                    if (!mIsGetDeviceLoopStart && currentInterface != null) {
                        NetworkManager.getEvent(MainActivity.this, currentInterface.uid, 0);
                    }
                    // Every full device reply also asks for server data, so rooms, scenes, macros
                    // and schedules are rebuilt against the new devices.
                    NetworkManager.getServerData(MainActivity.this, "normal");
                    // While startGetDevice is in effect, the device list is read again each
                    // second. stopGetDevice ends the loop at the next timer.
                    new CountDownTimer(1000, 1000) {
                        @Override
                        public void onFinish() {
                            if (!isPaused && repeatGetDevice) {
                                NetworkManager.getDevice(MainActivity.this, interfaces.get(currentIface).uid);
                            }
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                    }.start();
                } else {
                    try {
                        JSONObject obj = new JSONObject(response);
                        JSONArray device = obj.getJSONArray("device");
                        int size = device.length();
                        for (int i = 0; i < size; i++) {
                            Device newDevice = new Device(device.getJSONObject(i));
                            // Each refreshed device is applied to the sensor list and then to each
                            // room's sensors. Rooms hold their own Sensor objects (addSensorItem
                            // adds new Sensor(this, dragSen)), so updating the list alone would
                            // leave rooms stale.
                            Sensor.updateSensorListAndRoomDeviceInfo(MainActivity.this, newDevice, sensorListView.getSensors());
                            for (RoomInfo roomInfo : RoomFragment.getRoomInfos()) {
                                Sensor.updateSensorListAndRoomDeviceInfo(MainActivity.this, newDevice, roomInfo.sensors);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (cmd.equals("abort")) {
                Log.e("debug", response);
                try {
                    JSONObject object = new JSONObject(response);
                    JSONObject controlObject = object.getJSONObject("control");
                    int code = controlObject.getInt("respcode");
                    switch (code) {
                        case 100:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (cmd.equals("switch")) {
                // Only a successful PIR change or dimmer change updates local state. The other
                // listed actions need nothing more on success.
                String action = bundle.getString("action");
                try {
                    JSONObject object = new JSONObject(response);
                    JSONObject controlObject = object.getJSONObject("control");
                    int code = controlObject.getInt("respcode");
                    switch (code) {
                        case 100:
                            if (action.equalsIgnoreCase("Change PIR Value")) {
                                int value = bundle.getInt("val");
                                sensorListView.setPirValue(value);
                            } else if (action.equalsIgnoreCase("Plug on")) {
                            } else if (action.equalsIgnoreCase("Plug off")) {
                            } else if (action.equalsIgnoreCase("Change Currtain Value")) {
                            } else if (action.equalsIgnoreCase("Change Dimmer Value")) {
                                sSensorObservable.changeDimmerValue(bundle.getInt("uid"), bundle.getInt("chid"), bundle.getInt("val"));
                            }
                            break;
                        default:
                            // Any respcode other than 100 shows the gateway's respmsg text.
                            Toast.makeText(MainActivity.this, controlObject.getString("respmsg"), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (cmd.equals("getconfig")) {
                // Only the first data entry is read. Key "3" stores its value as the PIR value for
                // the config's uid. Key "26" with value "1" stops the remote-control learning
                // timer and animation and restores the learn button backgrounds.
                try {
                    JSONObject object = new JSONObject(response);
                    JSONObject controlObject = object.getJSONObject("control");
                    JSONArray dataObject = controlObject.getJSONArray("datas");
                    JSONObject dataValues = dataObject.getJSONObject(0);
                    int configuid = controlObject.getInt("uid");
                    String key = dataValues.getString("key");
                    String val = dataValues.getString("val");
                    if (key.equals("3")) {
                        LocalStorageManager.setPIRValue(MainActivity.this, Integer.parseInt(val), configuid);
                    }
                    if (val.equals("1") && key.equals("26")) {
                        RemoteControlFragment.time.cancel();
                        RemoteControlFragment.ClearAllAnimation();
                        Drawable shadowTop = MainActivity.this.getResources().getDrawable(R.drawable.remote_control_button_bg_learn);
                        Drawable shadowBottom = MainActivity.this.getResources().getDrawable(R.drawable.remote_control_button_bg);
                        RemoteControlFragment.ChangeBlueIcon(shadowTop, shadowBottom);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (cmd.equals("include")) {
                Log.e("debug", response);
                try {
                    JSONObject object = new JSONObject(response);
                    JSONObject controlObject = object.getJSONObject("control");
                    int code = controlObject.getInt("respcode");
                    switch (code) {
                        // On respcode 104 the include is sent again after an abort; other codes
                        // need no action.
                        case 104:
                            NetworkManager.doAbort(context, uid);
                            NetworkManager.doInclude(context, uid);
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (cmd.equals("exclude")) {
                Log.e("debug", response);
                try {
                    JSONObject object = new JSONObject(response);
                    JSONObject controlObject = object.getJSONObject("control");
                    int code = controlObject.getInt("respcode");
                    switch (code) {
                        // Same as the include branch: respcode 104 aborts and sends the exclude
                        // again.
                        case 104:
                            NetworkManager.doAbort(context, uid);
                            NetworkManager.doExclude(context, uid);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (cmd.equals("getinterface")) {
                // The list is cleared before parsing, so a failed or non-100 reply leaves it empty
                // until the next getinterface.
                interfaces.clear();
                try {
                    JSONObject object = new JSONObject(response);
                    JSONObject controlObject = object.getJSONObject("control");
                    JSONArray ifaceObject = object.getJSONArray("iface");
                    int code = controlObject.getInt("respcode");
                    switch (code) {
                        case 100:
                            if (ifaceObject.length() > 0) {
                                for (int i = 0; i < ifaceObject.length(); i++) {
                                    // Each interface has its device list requested two seconds
                                    // later from its own timer, and GetPlatform is sent once per
                                    // interface. currentIface then points back at the first
                                    // interface.
                                    final Interface newInterface = new Interface(ifaceObject.getJSONObject(i));
                                    interfaces.add(newInterface);
                                    NetworkManager.GetPlatform();
                                    new CountDownTimer(2000, 1000) {
                                        @Override
                                        public void onTick(long millisUntilFinished) {
                                        }

                                        @Override
                                        public void onFinish() {
                                            NetworkManager.getDevice(MainActivity.this, newInterface.uid);
                                        }
                                    }.start();
                                }
                                currentIface = 0;
                            }
                            break;
                        default:
                            Toast.makeText(MainActivity.this, controlObject.getString("respmsg"), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (Exception e) {
                    // A reply that cannot be parsed ends this screen and returns to login. Direct
                    // entry is turned off and a connection error toast is shown.
                    e.printStackTrace();
                    MainActivity.this.finish();
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    LocalStorageManager.setDirectEntry(MainActivity.this, 0);
                    Toast.makeText(MainActivity.this, R.string.toast_error_connect_gateway, Toast.LENGTH_LONG).show();
                }

            } else if (cmd.equals("get_gateway_version")) {
                // Example: a reply of "1.80<br>..." gives gCompareVer 1.80 and gGatewayver 1, the
                // text before the first ".". An attached setting page then reloads its values.
                gCompareVer = Double.parseDouble(response.split("<br>")[0]);
                gGatewayver = Integer.parseInt(response.split("\\.")[0]);
                if (settingFragment.isAdded()) {
                    settingFragment.readDataFromLocalStorage(MainActivity.this);
                }

            } else if (cmd.equals("getAlarmData")) {
                try {
                    JSONObject object = new JSONObject(response);
                    // The alarm section replaces SceneFragment.alarmInfo. enabled == 1 turns the
                    // home-mode UI on, but only once the tabs exist.
                    if (object.has("alarm")) {
                        SceneFragment.alarmInfo = new Gson().fromJson(object.getJSONObject("alarm").toString(), AlarmInfo.class);
                        if (mIsInitialized) {
                            boolean homeAtMode = SceneFragment.alarmInfo.enabled == 1;
                            sceneFragment.updateAlarmUI(homeAtMode);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (cmd.equals("get_server_data")) {
                try {
                    // A reply of the literal text "null" calls registerGCM() and is then treated
                    // as an empty object, so every section below takes its missing-data path.
                    if("null".equals(response)){
                        registerGCM();
                        response = "{}";
                    }

                    Log.e("debug", "Get Data Start");
                    // Marks the screens as built from the latest event data. doesUiNeedUpdate
                    // stays false until an event reply brings a different dataUpdateTimeStamp.
                    uiUpdateTimeStamp = dataUpdateTimeStamp;

                    JSONObject object = new JSONObject(response);
                    if (object.has("registeredDevices")) {
                        sRegisteredDevices = new Gson().fromJson(object.getJSONArray("registeredDevices").toString(), new TypeToken<LinkedList<RegisteredDevice>>() {
                        }.getType());
                    } else {
                        Log.e("trace", "No registeredDevices");
                        // From gateway version verBlock (1.72) upward, a missing section is
                        // handled by asking the gateway to fill defaults, through registerGCM or
                        // FillBlankStep1.
                        if (gCompareVer >= verBlock) {
                            registerGCM();
                        }
                    }

                    if (object.has("alarm")) {
                        SceneFragment.alarmInfo = new Gson().fromJson(object.getJSONObject("alarm").toString(), AlarmInfo.class);
                        // a reply delivered after the screen closed finds the scene page gone
                        if (mIsInitialized && sceneFragment.getView() != null) {
                            sceneFragment.updateSceneFragment();
                        }
                    } else {
                        Log.e("trace", "No alarm");
                        if (gCompareVer >= verBlock) {
                            NetworkManager.FillBlankStep1(MainActivity.this);
                        }
                    }

                    // The tabs are built on the first reply, before cameras, rooms, scenes, macros
                    // and schedules are handed to their fragments below.
                    if (!mIsInitialized) {
                        initMainFragmentAndTabs();
                    }

                    // Cameras are built on the first reply. Later replies rebuild them only when
                    // the cameras text changed, after stopping every running camera with
                    // stopP2PCameraInThread(false).
                    if (object.has("cameras")) {
                        Log.e("debug", "Cameras Start");
                        String cameraJson = object.getString("cameras");
                        if (!mIsInitialized) {
                            composeAndStartCamera(cameraJson);
                        } else if (!mCameraRawCache.equals(cameraJson)) {
                            for (CameraDevice child : sCameraDevices) {
                                child.stopP2PCameraInThread(false);
                            }
                            composeAndStartCamera(cameraJson);
                        }
                        Log.e("debug", "Cameras End");
                    } else {
                        Log.e("trace", "No cameras");
                        if (gCompareVer >= verBlock) {
                            NetworkManager.FillBlankStep1(MainActivity.this);
                        }
                    }

                    // Names in this reply are merged into targetNames and applied to matching
                    // sensors; existing keys are overwritten. Keys missing from the reply stay
                    // until the orphan pass below drops them.
                    if (object.has("targetNames")) {
                        Log.e("debug", "Target Names Start");
                        try {
                            JSONObject names = object.getJSONObject("targetNames");
                            Iterator<?> iterator = names.keys();
                            while (iterator.hasNext()) {
                                try {
                                    String key = iterator.next().toString();
                                    String value = names.getString(key);
                                    targetNames.put(key, value);
                                    sSensorObservable.ChangeSensorName(key, value);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Remove names whose sensor no longer exists
                            Iterator<Map.Entry<String, String>> it = targetNames.entrySet().iterator();
                            while (it.hasNext()) {
                                boolean orphaned = true;
                                Map.Entry<String, String> entry = it.next();
                                String name = entry.getValue();
                                for (Sensor child : sensorListView.getSensors()) {
                                    // Example: interface 1, device 5, channel 2 gives the key
                                    // "1.5.2". A stored key with no sensor of that combination in
                                    // the sensor list counts as orphaned.
                                    String check = child.getInterface().uid + "." + child.getDevice().uid + "." + child.getChannel().chid;
                                    if (check.equals(entry.getKey())) {
                                        orphaned = false;
                                        break;
                                    }
                                }
                                if (orphaned) {
                                    // Send delete name command to server
                                    if (gCompareVer >= verBlock) {
                                        JSONObject delete = new JSONObject();
                                        JSONObject json = new JSONObject();
                                        json.put(entry.getKey().toString(), name);
                                        delete.put("targetNames", json);
                                        NetworkManager.JsonDelete(delete);
                                    }
                                    // The entry is removed through the iterator so the loop can go
                                    // on safely. It is dropped locally whatever the gateway
                                    // version; only the server delete depends on the version.
                                    it.remove();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.e("debug", "Target Names End");
                    } else {
                        Log.e("trace", "No Target Names");
                        if (gCompareVer >= verBlock) {
                            NetworkManager.FillBlankStep1(MainActivity.this);
                        }
                    }

                    // Rooms are rebuilt from the server JSON, and each sensor placed in a room
                    // gets its room icon shown in the sensor list.
                    if (object.has("rooms")) {
                        Log.e("debug", "Rooms Start");
                        LinkedList<RoomInfo> roomInfos = NetworkManager.targetStringToRoomInfos(MainActivity.this, object.getJSONArray("rooms"));
                        roomFragment.updateRoomInfos(roomInfos);
                        for (RoomInfo roomInfo : roomInfos) {
                            for (Sensor sensor : roomInfo.sensors) {
                                sSensorObservable.showRoomIcon(MainActivity.this, sensor);
                            }
                        }
                        Log.e("debug", "Rooms End");
                    } else {
                        Log.e("trace", "No rooms");
                        if (gCompareVer >= verBlock) {
                            NetworkManager.FillBlankStep1(MainActivity.this);
                        }
                    }

                    if (object.has("scenes")) {
                        Log.e("debug", "Scene Start");
                        LinkedList<SceneInfo> sceneInfos = NetworkManager.targetStringToSceneInfos(MainActivity.this, object.getJSONArray("scenes"));
                        sceneFragment.updateSceneInfos(sceneInfos);
                        Log.e("debug", "Scene End");
                    } else {
                        Log.e("trace", "No scenes");
                        if (gCompareVer >= verBlock) {
                            NetworkManager.FillBlankStep1(MainActivity.this);
                        }
                    }

                    // macroInfos starts empty so schedules can still be parsed without a macros
                    // section. Schedules are parsed after macros because targetStringToSchedules
                    // receives the macro list.
                    LinkedList<MacroInfo> macroInfos = new LinkedList<MacroInfo>();
                    if (object.has("macros")) {
                        Log.e("debug", "Macros Start");
                        macroInfos = NetworkManager.targetStringToMacroInfos(MainActivity.this, object.getJSONArray("macros"));
                        macroFragment.updateMacroInfos(macroInfos);
                        Log.e("debug", "Macros End");
                    } else {
                        Log.e("trace", "No macros");
                        if (gCompareVer >= verBlock) {
                            NetworkManager.FillBlankStep1(MainActivity.this);
                        }
                    }

                    if (object.has("schedules")) {
                        Log.e("debug", "Schedules Start");
                        LinkedList<ScheduleInfo> scheduleInfos = NetworkManager.targetStringToSchedules(MainActivity.this, object.getJSONArray("schedules"), macroInfos);
                        scheduleFragment.updateScheduleInfos(scheduleInfos);
                        Log.e("debug", "Schedules End");
                    } else {
                        Log.e("trace", "No schedules");
                        if (gCompareVer >= verBlock) {
                            NetworkManager.FillBlankStep1(MainActivity.this);
                        }
                    }

                    // Gateways below verBlock send the checkbox inside the server data. Newer ones
                    // are asked with GetCheckbox further down, and the getcheckbox branch handles
                    // the answer. Inner siren views show only when gPlatform is "PSC03" and siren
                    // is 1; otherwise siren is forced to 0 and those views are made invisible.
                    if(!(gCompareVer >= verBlock)){
                        if (object.has("checkbox")) {
                            Gson gson = new Gson();
                            gCheckBoxInfo = gson.fromJson(object.get("checkbox").toString(), CheckBoxInfo.class);
                            if (gPlatform.equals("PSC03")) {
                                if (gCheckBoxInfo.siren == 1) {
                                    for (int i = 0; i < sSensorObservable.observers.size(); i++) {
                                        Sensor tempSensor = sSensorObservable.observers.get(i);
                                        if (tempSensor.getChannel().functype == Sensor.InnerSiren) {
                                            tempSensor.getSensorView().setVisibility(View.VISIBLE);
                                        }
                                    }
                                } else {
                                    gCheckBoxInfo.siren = 0;
                                    for (int i = 0; i < sSensorObservable.observers.size(); i++) {
                                        Sensor tempSensor = sSensorObservable.observers.get(i);
                                        if (tempSensor.getChannel().functype == Sensor.InnerSiren) {
                                            tempSensor.getSensorView().setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }
                            } else {
                                gCheckBoxInfo.siren = 0;
                                for (int i = 0; i < sSensorObservable.observers.size(); i++) {
                                    Sensor tempSensor = sSensorObservable.observers.get(i);
                                    if (tempSensor.getChannel().functype == Sensor.InnerSiren) {
                                        tempSensor.getSensorView().setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                            sensorListView.updateSensors(MainActivity.this, interfaces);
                        }
                    }

                    // The cost section replaces gCostInfo whenever it is present; with no section,
                    // the previous values stay.
                    if (object.has("cost")) {
                        Gson gson = new Gson();
                        gCostInfo = gson.fromJson(object.get("cost").toString(), CostInfo.class);
                    }

                    // First pass only: calls registerGCM() and sets mIsInitialized, which moves
                    // later replies onto the update paths above.
                    if (!mIsInitialized) {
                        registerGCM();
                        mIsInitialized = true;
                    }

                    Log.e("debug", "Get Data End");
                    // Each completed pass ends exclude mode for RefreshData, so later removals are
                    // no longer sent to the server as deletes.
                    gExcludeFlag = false;
                    if(gGatewayver != 2)
                        NetworkManager.getDoSceneMode(MainActivity.this);
                    if(gCompareVer >= verBlock) {
                        Log.e("trace","GetCheckbox");
                        NetworkManager.GetCheckbox(MainActivity.this,"");
                    }
                    // After a loopback reconnect, polling and cameras stay stopped until this
                    // point. Once data is back, the event loop resumes at currentSeq + 1 and each
                    // camera is restarted with liveHandler.
                    if(TUTKreconnectFlag) {
                        TUTKreconnectFlag = false;
                        Log.e("trace", "getevent again!!!!");
                        NetworkManager.getEvent(MainActivity.this, interfaces.get(currentIface).uid, currentSeq+1);
                        if(sCameraDevices!=null) {
                            for (CameraDevice child : sCameraDevices) {
                                Log.e("trace","CameraReconnect");
                                child.setHandler(liveHandler);
                                child.registerP2PCamera();
                                child.startP2PCameraInThread();
                            }
                        }
                    }
                    /* call sendNewInfosToServer for updating gateway. */
                    if(NetworkManager.gTriggerUpdate) {
                        Log.e("debug", "Trigger Update");
                        NetworkManager.gTriggerUpdate = false;
                        // Only gateways below verBlock get the whole data set uploaded again. On
                        // newer ones the flag is just cleared.
                        if(!(gCompareVer >= verBlock)) {
                            Log.e("trace", "gTriggerUpdate");
                            NetworkManager.sendNewInfosToServer(MainActivity.this);
                        }
                    }
                    //show or hide the camera part of the Scene layout
                    SceneVisibility(MainActivity.this);

                    //Show setting Fragment
                    if(toSettingFlag){
                        toSettingFlag = false;
                        // user_lock 1 puts the security login in front of the setting page;
                        // otherwise a new SettingFragment is shown directly.
                        if(gCheckBoxInfo.getUser_lock() == 1){
                            showSecurityLoginDialog();
                        }else{
                            settingFragment = new SettingFragment();
                            settingFragment.show(getFragmentManager(), null);
                        }
                    }
                    } catch (JSONException e) {
                        // A malformed reply asks for the data again with GetJSONData. Sections
                        // after the one that failed are not applied for this reply.
                        NetworkManager.GetJSONData(MainActivity.this);
                        Log.e("check", "JSONException : " + e.getMessage());
                    }
            } else if (cmd.equals("getcheckbox")) {
                // Same siren rules as in the server data branch. Any failure, including a missing
                // platform value, writes default checkbox values through SetDefaultCheckbox.
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.has("checkbox")) {
                        Gson gson = new Gson();
                        gCheckBoxInfo = gson.fromJson(object.get("checkbox").toString(), CheckBoxInfo.class);
                        if (gPlatform.equals("PSC03")) {
                            if (gCheckBoxInfo.siren == 1) {
                                for (int i = 0; i < sSensorObservable.observers.size(); i++) {
                                    Sensor tempSensor = sSensorObservable.observers.get(i);
                                    if (tempSensor.getChannel().functype == Sensor.InnerSiren) {
                                        tempSensor.getSensorView().setVisibility(View.VISIBLE);
                                    }
                                }
                            } else {
                                gCheckBoxInfo.siren = 0;
                                for (int i = 0; i < sSensorObservable.observers.size(); i++) {
                                    Sensor tempSensor = sSensorObservable.observers.get(i);
                                    if (tempSensor.getChannel().functype == Sensor.InnerSiren) {
                                        tempSensor.getSensorView().setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        } else {
                            gCheckBoxInfo.siren = 0;
                            for (int i = 0; i < sSensorObservable.observers.size(); i++) {
                                Sensor tempSensor = sSensorObservable.observers.get(i);
                                if (tempSensor.getChannel().functype == Sensor.InnerSiren) {
                                    tempSensor.getSensorView().setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                    //Show setting Fragment
                    if(toSettingFlag){
                        toSettingFlag = false;
                        if(gCheckBoxInfo.getUser_lock() == 1){
                            showSecurityLoginDialog();
                        }else{
                            settingFragment = new SettingFragment();
                            settingFragment.show(getFragmentManager(), null);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    NetworkManager.SetDefaultCheckbox(MainActivity.this);
                }


            } else if (cmd.equals("check_firmware_update")) {
                Log.d("firmware", response);
                // A reply starting with "1" offers the firmware update; anything else shows that
                // no update is needed.
                if (response.startsWith("1"))
                    showUpdateFirmwareDialog();
                else
                    showNoUpdateFirmwareToast();
            } else if (cmd.equals("update_firmware")) {
                // Once an update has started, the gateway is asked for its status, and the status
                // branch keeps polling.
                NetworkManager.getFirmwareUpdateStatus(MainActivity.this);
            } else if (cmd.equals("check_firmware_update_status")) {
                // tmp is the reply up to its last "<br>". Example: "50%<br>" gives "50%", which is
                // shown, and the status is asked for again after one second. "<br>" alone gives ""
                // and the success toast. Text containing "Can't" shows the reply up to its first
                // "<" and polling stops.
                String tmp = response.substring(0, response.lastIndexOf("<br>"));
                if (tmp.length() == 0) {
                    Toast.makeText(MainActivity.this, R.string.success_update_firmware, Toast.LENGTH_SHORT).show();
                } else if (tmp.contains("Can't")) {
                    Toast.makeText(MainActivity.this, response.substring(0, response.indexOf("<")), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, tmp, Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            NetworkManager.getFirmwareUpdateStatus(MainActivity.this);
                        }

                    }, 1000);
                }
            } else if (cmd.equals("checkconsumption")) {
                // Either failure reply hides the consumption view. Otherwise the second
                // "<br>"-separated part is checked; for example "x<br>db_search failed" also hides
                // it.
                if(response.equals("db_search doesn't exist")){
                    gCheckConsumption = false;
                    if(!gCheckConsumption)
                        SceneFragment.mConsumption.setVisibility(View.GONE);
                }else {
                    response = response.split("<br>")[1];
                    if (response.equals("db_search failed")) {
                        gCheckConsumption = false;
                        if (!gCheckConsumption)
                            SceneFragment.mConsumption.setVisibility(View.GONE);
                    }
                }
            } else if (cmd.equals("usercodeget")) {
                try {
                    JSONObject object = new JSONObject(response);
                    JSONObject controlObject = object.getJSONObject("control");
                    JSONArray dataObject = controlObject.getJSONArray("datas");
                    // Exactly four entries are read as character codes; for example codes 49, 50,
                    // 51 and 52 give "1234". Any other count shows "- - - -". The text is written
                    // only while gShowtext is set.
                    if(dataObject.length() == 4) {
                        JSONObject data1 = dataObject.getJSONObject(0);
                        JSONObject data2 = dataObject.getJSONObject(1);
                        JSONObject data3 = dataObject.getJSONObject(2);
                        JSONObject data4 = dataObject.getJSONObject(3);
                        int code1 = data1.getInt("code");
                        int code2 = data2.getInt("code");
                        int code3 = data3.getInt("code");
                        int code4 = data4.getInt("code");
                        String text1 = Character.toString((char) code1);
                        String text2 = Character.toString((char) code2);
                        String text3 = Character.toString((char) code3);
                        String text4 = Character.toString((char) code4);

                        if (BasicSensorFragment.gShowtext)
                            BasicSensorFragment.usercodetext.setText(text1 + text2 + text3 + text4);
                    }else{
                        if (BasicSensorFragment.gShowtext)
                            BasicSensorFragment.usercodetext.setText("- - - -");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (cmd.equals("getRemoteIRPort")) {
                // The first entry's val is passed to RemoteControlFragment.SetIrColor to colour
                // the IR port.
                try {
                    JSONObject object = new JSONObject(response);
                    JSONObject controlObject = object.getJSONObject("control");
                    JSONArray dataObject = controlObject.getJSONArray("datas");
                    JSONObject dataValues = dataObject.getJSONObject(0);
                    int val = dataValues.getInt("val");
                    RemoteControlFragment.SetIrColor(MainActivity.this,val);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Counts "200" event replies in a row. Any other event reply resets it, and so does reaching
     * the reconnect.
     */
    private int reconnectCount = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.e("trace","onActivityResult");
        // When the scanner returns content with RESULT_OK, that content fills the last add-camera
        // UID field and goes to settingFragment as well.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK && result != null) {
            String contents = result.getContents();
            uidInput.setText(contents);
            settingFragment.setQRcodeResult(contents);
        }
        // Only request codes 291 and 294 with RESULT_OK go to an image chooser. gChangeIPCamImage
        // picks the scene page or the room page.
        if (!gChangeIPCamImage) {
            if (resultCode == Activity.RESULT_OK && (requestCode == 291 || requestCode == 294)) {
                roomFragment.imageChooserManager.submit(requestCode, intent);
            }
        } else {
            gChangeIPCamImage = false;
            if (resultCode == Activity.RESULT_OK && (requestCode == 291 || requestCode == 294)) {
                sceneFragment.imageChooserManager.submit(requestCode, intent);
            }
        }
        // Puts back the flag that the QR button cleared before starting the scanner.
        mShouldFinish = true;
    }

    @Override
    public void onBackPressed() {
        // Fragments pushed on the back stack are popped first. With none left, every page finishes
        // the activity; the ROOM page also runs the default back handling before finishing.
        int count = getFragmentManager().getBackStackEntryCount();
        Log.d("kkk", "count = " + count);
        if (count != 0) {
            getFragmentManager().popBackStack();
        } else if (viewPager == null) {
            finish();
        } else {
            switch (viewPager.getCurrentItem()) {
                case ViewPagerAdapter.SENSOR:
                    finish();
                    break;
                case ViewPagerAdapter.ROOM:
                    super.onBackPressed();
                    finish();
                    break;
                case ViewPagerAdapter.SCHEDULE:
                    finish();
                    break;
                default:
                    finish();
                    break;
            }
        }
    }

    /**
     * @see Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The receiver is registered before any request goes out, so early replies reach it. The
        // IOTC and AV libraries are de-initialized and AV is initialized again before connecting.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_fragment_main);
        initSettingButton(this);

        mBreathIndicator = (BreathView) findViewById(R.id.breath_view);
        sSensorObservable = new SensorObservable(this);

        AppConfig.ConfigMars();
        IOTCAPIs.IOTC_DeInitialize();
        AVAPIs.avDeInitialize();
        AVAPIs.avInitialize(64);
        Bundle b = getIntent().getExtras();
        String uid = b.getString("uid");
        String name = b.getString("name");
        String password = b.getString("password");
        mUID = uid + LoginActivity.gatewayusername;
        gID = LoginActivity.gatewayusername;
        gPassword = LoginActivity.gatewaypassword;
        NetworkManager.password = password;
        NetworkManager.name = name;
        registerBroadcast();

        // Tunnel mode: successConnected runs once the tunnel is up and sends getinterface plus the
        // firmware and version checks. Direct mode uses the uid as the address and asks for
        // interfaces right away.
        if(GatewayManager.isUsingTunnel(uid)) {
            try {
                GatewayManager.IS_USE_TUNNEL = true;
                GatewayManager.UID = uid;
                p2pTunnel = new IOTCTunnel((Context) this, name, password, uid);
                p2pTunnel.startTunnel(this, "", 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            // The port is chosen from the clock. Example: a time ending in 4321 ms gives 4321 +
            // 10000 = 14321, and the range is 10000 to 19999.
            int UDPPort = (int) (System.currentTimeMillis() % 10000 + 10000);
            IOTCAPIs.IOTC_Initialize2(UDPPort);
            NetworkManager.ip = uid;
            GatewayManager.UID = uid;
            NetworkManager.getInterface(this, DEFAULT_UID);
        }
        getDeviceSize();
        initUI();
        Toast.makeText(this, "Loading...", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroy() {
        Log.e("trace", "onDestroy");
        if(NetworkManager.ip.contains("127.0.0.1")){
            p2pTunnel.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.e("trace", "onPause");
        // The receiver is unregistered and cameras are stopped. isPaused makes pending timers skip
        // their next request.
        unregisterBroadcast();
        isPaused = true;
        wasPaused = true;
        if(sCameraDevices != null) {
            for (CameraDevice child : sCameraDevices) {
                child.stopP2PCameraInThread();
            }
        }
        // activityFinishFlag makes this pause end the whole process; the flag is cleared first.
        if(activityFinishFlag) {
            activityFinishFlag = false;
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("trace","onResume");
        isPaused = false;
        // The saved language is applied again on each resume.
        changeLocale();
        // wasPaused is true only after a real pause. This resumes the receiver, polling and cameras
        // on return but not on the first onResume: onCreate registered the receiver. With no
        // interfaces yet (still loading, or cleared by a reconnect) the load starts the polling.
        if(wasPaused) {
            registerBroadcast();
            Log.e("trace", "getevent!!!!");
            if (!interfaces.isEmpty())
                NetworkManager.getEvent(MainActivity.this, interfaces.get(currentIface).uid, currentSeq+1);
            // GetSwitch with DEFAULT_UID is sent on each return from a pause.
            NetworkManager.GetSwitch(DEFAULT_UID);
        }

        if(sCameraDevices != null && wasPaused) {
            for (CameraDevice child : sCameraDevices) {
                child.setHandler(liveHandler);
                child.registerP2PCamera();
                child.startP2PCameraInThread();
            }
        }
        wasPaused = false;

    }

    /**
     * Requires a non-empty interfaces list. LinkedList.get throws IndexOutOfBoundsException
     * otherwise, for example right after reconnectGateway cleared it.
     */
    public Interface getInterface() {
        return interfaces.get(currentIface);
    }

    /**
     * True when an event reply has brought a data timestamp other than the one the screens were
     * built from. Page changes then fetch server data again.
     */
    public boolean doesUiNeedUpdate() {
        return uiUpdateTimeStamp != dataUpdateTimeStamp;
    }

    @Override
    public void startGetDevice() {
        // Sends the first request at once; the getdevice branch repeats it while the flag stays
        // set.
        repeatGetDevice = true;
        NetworkManager.getDevice(this, interfaces.get(currentIface).uid);
    }

    @Override
    public void stopGetDevice() {
        repeatGetDevice = false;
    }

    @Override
    public void showSensorDetailFragment(BasicSensorFragment f) {
        // Forwards to the sensor page; f may be null, which removeCamera uses to clear the detail
        // view.
        sensorFragment.showSensorDetailFragment(f);
    }

    @Override
    public void showFirstFragment() {
    }

    @Override
    public void removeCamera(CameraDevice cameraDevice) {
        // Removes only the first camera with the same uid and sends nothing to the server. The
        // sensor list, scene camera pager and detail view are refreshed afterwards.
        for (int i = 0; i < sCameraDevices.size(); i++) {
            if (sCameraDevices.get(i).uid.equals(cameraDevice.uid)) {
                sCameraDevices.remove(i);
                break;
            }
        }
        sensorListView.removeCamera(sCameraDevices);
        sceneFragment.updateCameraPager(sCameraDevices);
        sensorFragment.showSensorDetailFragment(null);

    }

    @Override
    public void reconnectGateway() {
        // The sensor list and interface list are cleared before the tunnel is rebuilt (or, in
        // direct mode, the interfaces asked for again). The next interface reply fills them again.
        sensorListView.updateSensors(this,null);
        interfaces.clear();
        // Stored tunnel setting: in loopback mode the old tunnel is stopped and a new one is built
        // five seconds later from stored credentials; otherwise a new one is built at once. An
        // IOException in the immediate build is ignored.
        if(LocalStorageManager.getUsingTunnel(this)){
            if (NetworkManager.ip.contains("127.0.0.1")) {
                p2pTunnel.stop();
                new CountDownTimer(5000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        try {
                            p2pTunnel = new IOTCTunnel((Context) MainActivity.this, LocalStorageManager.getGatewayUsername(MainActivity.this), LocalStorageManager.getGatewayPassword(MainActivity.this), LocalStorageManager.getGatewayUID(MainActivity.this));
                            p2pTunnel.startTunnel(MainActivity.this, "", 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else {
                try {
                    p2pTunnel = new IOTCTunnel((Context) this, LocalStorageManager.getGatewayUsername(this), LocalStorageManager.getGatewayPassword(this), LocalStorageManager.getGatewayUID(this));
                    p2pTunnel.startTunnel(this, "", 0);
                } catch (IOException e) {
                }
            }
        }else {
            // Loopback without the stored setting: the tunnel, receiver and cameras are stopped.
            // TUTKreconnectFlag then lets the next server data reply restart polling and cameras.
            // The receiver is registered again before the new tunnel starts, so its replies are
            // caught.
            if (NetworkManager.ip.contains("127.0.0.1")) {
                p2pTunnel.stop();
                unregisterBroadcast();
                if (sCameraDevices != null) {
                    for (CameraDevice child : sCameraDevices) {
                        child.stopP2PCameraInThread();
                    }
                }
                try {
                    TUTKreconnectFlag =true;
                    changeLocale();
                    registerBroadcast();
                    p2pTunnel = new IOTCTunnel((Context) this, "admin", LocalStorageManager.getGatewayPassword(this), LocalStorageManager.getGatewayUID(this));
                    p2pTunnel.startTunnel(this, "", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Direct mode: the interfaces are asked for again, and the next full device reply
                // restarts event polling. A gateway still unreachable leads back to login.
                mIsGetDeviceLoopStart = false;
                NetworkManager.getInterface(this, DEFAULT_UID);
            }
        }
    }

    @Override
    public void showRoomSensorDetailFragment(BasicSensorFragment f) {
        roomFragment.showSensorDetailFragment(f);
    }

    @Override
    public void setCameraView(ImageView imageView, RoomInfo roomInfo) {

        // Only a dragged camera sensor with a snapshot fills the image view and is linked to the
        // room. A missing drag, any other sensor or a missing snapshot leaves both unchanged.
        final Sensor dragSen = sensorListView.getDraggedSensor();
        if (dragSen == null) {
            Log.e("check", "fxxk");
        } else {
            if (dragSen.getChannel().functype == Sensor.CameraSensor) {
                CameraDevice cameraDevice = (CameraDevice) dragSen;
                if (cameraDevice.getSnapShot() != null) {
                    imageView.setImageBitmap(cameraDevice.getSnapShot());
                    roomInfo.cameraDevice = cameraDevice;
                }
            }
        }
    }

    /**
     * Called from RoomFragment.
     */
    @Override
    public void addSensorItem(RoomFragment.MyGridViewAdapter gridAdapter, RoomInfo roomInfo) {
        // If the device is already added to the room, it would not add the sensor.
        final Sensor dragSen = sensorListView.getDraggedSensor();

        // A sensor already placed in any room is refused with a toast, not just one already in
        // this room.
        for (RoomInfo anyRoom : RoomFragment.getRoomInfos()) {
            for (Sensor placed : anyRoom.sensors) {
                if (placed.isTheSameSensor(dragSen)) {
                    Toast.makeText(this, R.string.toast_sensor_added, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // Cameras are not added to the room grid here; setCameraView links them instead. The room
        // gets its own Sensor copy, and the original sensor gets a room icon.
        if (dragSen.getChannel().functype != Sensor.CameraSensor) {
            for (Sensor sensor : roomInfo.sensors) {
                if (sensor.isTheSameSensor(dragSen)) {
                    return;
                }
            }
            Sensor newSen = new Sensor(this, dragSen);
            roomInfo.sensors.add(newSen);
            gridAdapter.updateSensorList(roomInfo.sensors);
            sSensorObservable.showRoomIcon(this, dragSen);
        }
    }

    /**
     * Called from RoomFragment.
     */
    @Override
    public void removeSensorItem(RoomFragment.MyGridViewAdapter gridAdapter, RoomInfo roomInfo, int position) {
        // The position argument is not used. The removed sensor is the one being dragged in
        // RoomFragment, and its observer is removed so events stop updating it.
        final Sensor sensor = roomFragment.getDraggedSensor();
        sSensorObservable.hideRoomIcon(this, sensor);
        roomInfo.sensors.remove(sensor);
        gridAdapter.updateSensorList(roomInfo.sensors);
        sSensorObservable.removeObserver(sensor);
    }


    /**
     * Called from RoomFragment.
     */
    @Override
    public void removeSensorItem(RoomFragment.MyGridViewAdapter gridAdapter, RoomInfo roomInfo, Sensor sensor) {
        // Same removal as above, for a sensor passed in directly; the room icon is left as it is.
        roomInfo.sensors.remove(sensor);
        gridAdapter.updateSensorList(roomInfo.sensors);
        sSensorObservable.removeObserver(sensor);
    }

    /**
     * Called from IOTCTunnel. Called when connected to the gateway.
     */
    @Override
    public void successConnected() {
        // Called once the tunnel is up. It starts the interface chain and the firmware and version
        // checks that direct mode starts in onCreate.
        NetworkManager.getInterface(this, DEFAULT_UID);
        NetworkManager.checkFirmwareUpdateOrNot(this, "check_firmware_update");
        NetworkManager.getGatewayVersion(this,"Main");
    }

    /**
     * Called from IOTCTunnel.
     */
    @Override
    public void onTunnelStatusChanged(int status) {
    }

    /**
     * Called from MacroFragment.
     */
    @Override
    public void addMacroEventItem(RelativeLayout eventLayout, MacroInfo macroInfo) {
        // Only functypes in LEGAL_MACRO_EVENT_SENSOR can be triggers, and a sensor already in the
        // macro's scene is refused. A new trigger replaces the old one, whose observer is removed
        // first. Any other functype gets the cannot-add toast.
        final Sensor dragSen = sensorListView.getDraggedSensor();
        for (int functype : BaseFragment.LEGAL_MACRO_EVENT_SENSOR) {
            if (dragSen.getChannel().functype == functype) {
                for (SensorComps comps : macroInfo.sceneInfo.sensorComps) {
                    if (comps.sensor.isTheSameSensor(dragSen)) {
                        Toast.makeText(this, R.string.toast_sensor_added_in_scene, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (macroInfo.triggers.getSensor() != null) {
                    sSensorObservable.removeObserver(macroInfo.triggers.getSensor());
                }
                Sensor newSen = new Sensor(this, dragSen);
                macroInfo.triggers.setSensor(newSen);
                return;
            }
        }
        Toast.makeText(this, R.string.toast_sensor_cant_added, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called from MacroFragment.
     */
    @Override
    public void addMacroSceneSensorItem(MacroFragment.MyGridViewAdapter gridViewAdapter, MacroInfo macroInfo) {
        // Functypes in LEGAL_SENSOR can join the macro's scene once, each as a new SensorComps
        // with value 0. Anything else gets the cannot-add toast.
        final Sensor dragSen = sensorListView.getDraggedSensor();
        for (int functype : BaseFragment.LEGAL_SENSOR) {
            if (dragSen.getChannel().functype == functype) {
                for (SensorComps comps : macroInfo.sceneInfo.sensorComps) {
                    if (comps.sensor.isTheSameSensor(dragSen)) {
                        Toast.makeText(this, R.string.toast_sensor_added_in_scene, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                SensorComps newComps = new SensorComps(this, dragSen, 0);
                macroInfo.sceneInfo.sensorComps.add(newComps);
                gridViewAdapter.updateSensorList(macroInfo.sceneInfo.sensorComps);
                return;
            }
        }
        Toast.makeText(this, R.string.toast_sensor_cant_added, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called from MacroFragment.
     */
    @Override
    public void removeMacroSceneSensorItem(MacroFragment.MyGridViewAdapter gridViewAdapter,
                                           MacroInfo macroInfo, Sensor sensor) {
        // Matches by object identity. The method returns right after the removal, so the for-each
        // never continues over the changed list.
        for (SensorComps comps : macroInfo.sceneInfo.sensorComps) {
            if (comps.sensor == sensor) {
                macroInfo.sceneInfo.sensorComps.remove(comps);
                gridViewAdapter.updateSensorList(macroInfo.sceneInfo.sensorComps);
                sSensorObservable.removeObserver(sensor);
                return;
            }
        }
    }

    /**
     * Called from ScheduleFragment.
     */
    @Override
    public void addScheduleSceneSensorItem(ScheduleFragment.MyGridViewAdapter gridViewAdapter,
                                          ScheduleInfo scheduleInfo) {
        // Same rules as addMacroSceneSensorItem, applied to the scene inside the schedule's macro.
        final Sensor dragSen = sensorListView.getDraggedSensor();
        for (int functype : BaseFragment.LEGAL_SENSOR) {
            if (dragSen.getChannel().functype == functype) {
                for (SensorComps comps : scheduleInfo.macroInfo.sceneInfo.sensorComps) {
                    if (comps.sensor.isTheSameSensor(dragSen)) {
                        Toast.makeText(this, R.string.toast_sensor_added_in_schedule, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                SensorComps newComps = new SensorComps(this, dragSen, 0);
                scheduleInfo.macroInfo.sceneInfo.sensorComps.add(newComps);
                gridViewAdapter.updateSensorList(scheduleInfo.macroInfo.sceneInfo.sensorComps);
                return;
            }
        }
        Toast.makeText(this, R.string.toast_sensor_cant_added, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called from ScheduleFragment.
     */
    @Override
    public void removeScheduleSceneSensorItem(ScheduleFragment.MyGridViewAdapter gridViewAdapter,
                                             ScheduleInfo scheduleInfo, Sensor sensor) {
        // Same identity match and early return as removeMacroSceneSensorItem.
        for (SensorComps comps : scheduleInfo.macroInfo.sceneInfo.sensorComps) {
            if (comps.sensor == sensor) {
                scheduleInfo.macroInfo.sceneInfo.sensorComps.remove(comps);
                gridViewAdapter.updateSensorList(scheduleInfo.macroInfo.sceneInfo.sensorComps);
                sSensorObservable.removeObserver(sensor);
                return;
            }
        }
    }

    public SensorListView getSensorListView() {
        return sensorListView;
    }

    private void composeAndStartCamera(String cameraJson) {
        // The raw text is cached before parsing, so the next server data reply can compare against
        // it even if building the cameras fails.
        mCameraRawCache = cameraJson;
        LinkedList<CameraDeviceDTO> cameras = new Gson().fromJson(cameraJson, new TypeToken<LinkedList<CameraDeviceDTO>>() {
        }.getType());
        sCameraDevices = CameraDevice.buildCameras(this, cameras);
        // Camera views are initialized once, afterwards they are only updated
        if (sensorListView.isCameraInitialized() || sceneFragment.mIsCameraInitialized) {
            sensorListView.updateCameras(sCameraDevices);
            sceneFragment.updateCameraPager(sCameraDevices);
        } else {
            sensorListView.initCameraDevices(sCameraDevices);
            sceneFragment.initCameraPager(sCameraDevices);
        }
        // Each new camera is registered and started with no handler; onResume and the reconnect
        // path supply liveHandler instead.
        for (CameraDevice child : sCameraDevices) {
            child.setHandler(null);
            child.registerP2PCamera();
            child.startP2PCameraInThread();
        }

    }

    /**
     * Maps pager positions to the fragments built in initUI. getItem returns the same instance for
     * a position each time, and getCount is SIZE, 5.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        public static final int SENSOR = 0;
        public static final int ROOM = 1;
        public static final int SCENE = 2;
        public static final int MACRO = 3;
        public static final int SCHEDULE = 4;
        public static final int SETTING = 5;
        public static final int SIZE = 5;

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result = null;
            switch (position) {
                case SENSOR:
                    result = sensorFragment;
                    break;
                case ROOM:
                    result = roomFragment;
                    break;
                case SCENE:
                    result = sceneFragment;
                    break;
                case MACRO:
                    result = macroFragment;
                    break;
                case SCHEDULE:
                    result = scheduleFragment;
                    break;
                case SETTING:
                    result = settingFragment;
                    break;
            }
            return result;
        }

        @Override
        public int getCount() {
            return SIZE;
        }
    }

    /**
     * Used for receiving data.
     */
    private void registerBroadcast() {
        // Called from onCreate, from onResume after a pause, and from reconnectGateway.
        Log.e("trace","registerBroadcast");
        // Local broadcasts with action RECEIVE_TAG carry every NetworkManager reply to
        // sensorReceiver. It is registered in onCreate, before the first request, removed in
        // onPause and registered again in onResume.
        IntentFilter sensorIntentFilter = new IntentFilter(RECEIVE_TAG);
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorReceiver, sensorIntentFilter);
    }

    private void unregisterBroadcast() {
        Log.e("trace","unregisterBroadcast");
        // Called from onPause and the reconnect path; no reply is handled until registerBroadcast
        // runs again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sensorReceiver);
    }

    private void initSettingButton(final Context context) {
        findViewById(R.id.setting_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clicks do nothing until the first server data pass has completed.
                if(mIsInitialized){
                    final int uid = ((MainActivity)context).getInterface().uid;
                    String[] LIST_ITEM;
                    // The menu has four variants: Notification is listed only when gGatewayver is
                    // not 2, and Clear all only when clear_all is 1. The which indices in the
                    // click handler below must match these arrays.
                    if(gGatewayver != 2) {
                        if(gCheckBoxInfo.getClear_all() == 1){
                            LIST_ITEM = new String[]{
                                    getString(R.string.dialog_list_item_include),
                                    getString(R.string.dialog_list_item_security_include),
                                    getString(R.string.dialog_list_item_exclude),
                                    getString(R.string.dialog_list_item_clear_all),
                                    getString(R.string.dialog_list_item_add_camera),
                                    getString(R.string.main_setting),
                                    "Notification"};
                        }else {
                            LIST_ITEM = new String[]{
                                    getString(R.string.dialog_list_item_include),
                                    getString(R.string.dialog_list_item_security_include),
                                    getString(R.string.dialog_list_item_exclude),
                                    getString(R.string.dialog_list_item_add_camera),
                                    getString(R.string.main_setting),
                                    "Notification"};
                        }
                    }
                    else{
                        if(gCheckBoxInfo.getClear_all() == 1){
                            LIST_ITEM = new String[]{
                                    getString(R.string.dialog_list_item_include),
                                    getString(R.string.dialog_list_item_security_include),
                                    getString(R.string.dialog_list_item_exclude),
                                    getString(R.string.dialog_list_item_clear_all),
                                    getString(R.string.dialog_list_item_add_camera),
                                    getString(R.string.main_setting)};
                        }else {
                            LIST_ITEM = new String[]{
                                    getString(R.string.dialog_list_item_include),
                                    getString(R.string.dialog_list_item_security_include),
                                    getString(R.string.dialog_list_item_exclude),
                                    getString(R.string.dialog_list_item_add_camera),
                                    getString(R.string.main_setting)};
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setItems(LIST_ITEM, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                                // The tapped index is read under the same two conditions that
                                // built LIST_ITEM. Example: gGatewayver 2 and clear_all 0 give
                                // five items, and index 3 opens the add-camera dialog.
                                if(gGatewayver != 2) {
                                    if (gCheckBoxInfo.getClear_all() == 1) {
                                        switch (which) {
                                            case 0: //For normal include
                                                // The security mode is sent for the first interface,
                                                // not currentIface; the mode dialog then aborts the
                                                // current operation and waits five seconds before
                                                // opening the include dialog.
                                                NetworkManager.doSecurity(MainActivity.this, interfaces.get(0).uid, 1);
                                                showIncludeChangemodeDialog();
                                                break;
                                            case 1: //For security include
                                                NetworkManager.doSecurity(MainActivity.this, interfaces.get(0).uid, 0);
                                                showIncludeChangemodeDialog();
                                                break;
                                            case 2:
                                                showExcludeChangemodeDialog();
                                                break;
                                            case 3:
                                                showResetDialog();
                                                break;
                                            case 4:
                                                showAddCameraDialog();
                                                break;
                                            case 5:
                                                // Settings: gateways at or above verBlock ask only
                                                // for the checkbox, older ones for all server data.
                                                // Both requests carry the "setting" tag.
                                                if (gCompareVer >= verBlock)
                                                    NetworkManager.GetCheckbox(MainActivity.this, "setting");
                                                else
                                                    NetworkManager.getServerData(MainActivity.this, "setting");
                                                break;
                                            case 6:
                                                showSetNotificationDialog();
                                                break;
                                        }
                                    } else {
                                        switch (which) {
                                            case 0: //For normal include
                                                NetworkManager.doSecurity(MainActivity.this, interfaces.get(0).uid, 1);
                                                showIncludeChangemodeDialog();
                                                break;
                                            case 1: //For security include
                                                NetworkManager.doSecurity(MainActivity.this, interfaces.get(0).uid, 0);
                                                showIncludeChangemodeDialog();
                                                break;
                                            case 2:
                                                showExcludeChangemodeDialog();
                                                break;
                                            case 3:
                                                showAddCameraDialog();
                                                break;
                                            case 4:
                                                if (gCompareVer >= verBlock)
                                                    NetworkManager.GetCheckbox(MainActivity.this, "setting");
                                                else
                                                    NetworkManager.getServerData(MainActivity.this, "setting");
                                                break;
                                            case 5:
                                                showSetNotificationDialog();
                                                break;
                                        }
                                    }
                                }else{
                                    if(gCheckBoxInfo.getClear_all() == 1) {
                                        switch (which) {
                                            case 0: //For normal include
                                                NetworkManager.doSecurity(MainActivity.this, interfaces.get(0).uid, 1);
                                                showIncludeChangemodeDialog();
                                                break;
                                            case 1: //For security include
                                                NetworkManager.doSecurity(MainActivity.this, interfaces.get(0).uid, 0);
                                                showIncludeChangemodeDialog();
                                                break;
                                            case 2:
                                                showExcludeChangemodeDialog();
                                                break;
                                            case 3:
                                                showResetDialog();
                                                break;
                                            case 4:
                                                showAddCameraDialog();
                                                break;
                                            case 5:
                                                if (gCompareVer >= verBlock)
                                                    NetworkManager.GetCheckbox(MainActivity.this, "setting");
                                                else
                                                    NetworkManager.getServerData(MainActivity.this, "setting");
                                                break;
                                        }
                                    }else{
                                        switch (which) {
                                            case 0: //For normal include
                                                NetworkManager.doSecurity(MainActivity.this, interfaces.get(0).uid, 1);
                                                showIncludeChangemodeDialog();
                                                break;
                                            case 1: //For security include
                                                NetworkManager.doSecurity(MainActivity.this, interfaces.get(0).uid, 0);
                                                showIncludeChangemodeDialog();
                                                break;
                                            case 2:
                                                showExcludeChangemodeDialog();
                                                break;
                                            case 3:
                                                showAddCameraDialog();
                                                break;
                                            case 4:
                                                if (gCompareVer >= verBlock)
                                                    NetworkManager.GetCheckbox(MainActivity.this, "setting");
                                                else
                                                    NetworkManager.getServerData(MainActivity.this, "setting");
                                                break;
                                        }
                                    }

                                }
                            }
                    // Each of the four buttons sends a flag to every device of the current
                    // interface and mirrors it into that device's first channel: the clear buttons
                    // send 1, the set buttons 0. The dialog is kept in mAlertDialog, so the OK
                    // button and the event handler can close it.
                    public void showSetNotificationDialog() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        View view = LayoutInflater
                                .from(context)
                                .inflate(R.layout.dialog_setnotification,
                                        null);
                        Button clear_temper = (Button)view.findViewById(R.id.clear_temper);
                        Button clear_battery = (Button)view.findViewById(R.id.clear_battery);
                        Button set_temper = (Button)view.findViewById(R.id.set_temper);
                        Button set_battery = (Button)view.findViewById(R.id.set_battery);
                        builder.setView(view);
                        builder.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mAlertDialog.dismiss();
                            }
                        });
                        clear_temper.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view){
                                for(int i = 0; i < interfaces.get(currentIface).devices.size(); i++){
                                    Device device = interfaces.get(currentIface).devices.get(i);
                                    NetworkManager.SetTampernotify(MainActivity.this,device.uid,1,0);
                                    ((Channel) device.getChannels().get(0)).tampernotify = 1;
                                }
                            }
                        });
                        clear_battery.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view){
                                for(int i = 0; i < interfaces.get(currentIface).devices.size(); i++){
                                    Device device = interfaces.get(currentIface).devices.get(i);
                                    NetworkManager.SetLowBattnotify(MainActivity.this, device.uid, 1, 0);
                                    ((Channel) device.getChannels().get(0)).lowbattnotify = 1;
                                }
                            }
                        });
                        set_temper.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view){
                                for(int i = 0; i < interfaces.get(currentIface).devices.size(); i++){
                                    Device device = interfaces.get(currentIface).devices.get(i);
                                    NetworkManager.SetTampernotify(MainActivity.this,device.uid,0,0);
                                    ((Channel) device.getChannels().get(0)).tampernotify = 0;
                                }
                            }
                        });
                        set_battery.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view){
                                for(int i = 0; i < interfaces.get(currentIface).devices.size(); i++){
                                    Device device = interfaces.get(currentIface).devices.get(i);
                                    NetworkManager.SetLowBattnotify(MainActivity.this, device.uid, 0, 0);
                                    ((Channel) device.getChannels().get(0)).lowbattnotify = 0;
                                }
                            }
                        });
                        mAlertDialog = builder.create();
                        mAlertDialog.show();
                    }
                    // The dialog cannot be cancelled by touch; only Abort or the 50-second
                    // countdown ends it. Both send abort, save and security mode 0.
                    public void showIncludeDialog() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        View view = LayoutInflater.from(context).inflate(R.layout.loading_indicator, null);
                        final TextView countdownText = (TextView) view.findViewById(R.id.countdown_text);
                        final int uid = ((MainActivity)context).getInterface().uid;
                        builder.setView(view);
                        builder.setMessage(R.string.dialog_list_item_include);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.dialog_abort, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                NetworkManager.doAbort(context, uid);
                                NetworkManager.doSave(context, uid);
                                NetworkManager.doSecurity(context, interfaces.get(0).uid, 0);
                                gIncludeDismissTimer.cancel();
                            }
                        });
                        mAlertDialog = builder.create();
                        mAlertDialog.show();
                        // The countdown shows whole seconds left, starting near 50. On finish it
                        // tells the gateway to stop including and closes the dialog if it is still
                        // showing.
                        gIncludeDismissTimer = new CountDownTimer(50000, 1000) {
                            @Override
                            public void onFinish() {
                                NetworkManager.doAbort(context, uid);
                                NetworkManager.doSave(context, uid);
                                NetworkManager.doSecurity(context, interfaces.get(0).uid, 0);
                                gIncludeDismissTimer.cancel();
                                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                                    mAlertDialog.dismiss();
                                }
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {
                                countdownText.setText(String.valueOf(millisUntilFinished / 1000));
                            }
                        }.start();

                        // Any running operation is aborted first, and the include request follows
                        // one second later, so the two requests go out in that order.
                        NetworkManager.doAbort(context, uid);
                        new CountDownTimer(1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                NetworkManager.doInclude(context, uid);
                            }
                        }.start();
                    }

                    // Same structure as the include dialog, but neither Abort nor the countdown
                    // sends a security mode.
                    public void showExcludeDialog() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        View view = LayoutInflater.from(context).inflate(R.layout.loading_indicator, null);
                        final TextView countdownText = (TextView) view.findViewById(R.id.countdown_text);
                        final int uid = ((MainActivity)context).getInterface().uid;
                        builder.setView(view);
                        builder.setMessage(R.string.dialog_list_item_exclude);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.dialog_abort, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                NetworkManager.doAbort(context, uid);
                                NetworkManager.doSave(context, uid);
                                gExcludeDismissTimer.cancel();
                            }
                        });
                        mAlertDialog = builder.create();
                        mAlertDialog.show();
                        gExcludeDismissTimer = new CountDownTimer(50000, 1000) {
                            @Override
                            public void onFinish() {
                                NetworkManager.doAbort(context, uid);
                                NetworkManager.doSave(context, uid);
                                gExcludeDismissTimer.cancel();
                                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                                    mAlertDialog.dismiss();
                                }
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {
                                countdownText.setText(String.valueOf(millisUntilFinished / 1000));
                            }
                        }.start();

                        // As with include: abort now, exclude one second later.
                        NetworkManager.doAbort(context, uid);
                        new CountDownTimer(1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                NetworkManager.doExclude(context, uid);
                            }
                        }.start();
                    }
                            // The typed password must equal NetworkManager.password. A mismatch
                            // only shows a toast.
                            public void showResetDialog() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(R.string.toast_error_please_input_password);
                                final EditText input = new EditText(context);
                                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                builder.setView(input);
                                builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String password = input.getText().toString();
                                        if (!password.equals(NetworkManager.password)) {
                                            Toast.makeText(context, R.string.toast_error_password_not_correct, Toast.LENGTH_LONG).show();
                                        } else {
                                            // After the reset request, every file in the app's
                                            // private storage is deleted.
                                            NetworkManager.doReset(context, uid);
                                            for (String file : fileList()) {
                                                deleteFile(file);
                                            }
                                        }
                                    }
                                });
                                builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                builder.create().show();
                            }

                            public void showAddCameraDialog() {
                                View view = LayoutInflater.from(context).inflate(R.layout.dialog_add_camera, null);
                                // The UID field goes into an activity field, so a QR result in
                                // onActivityResult can fill it after the scanner returns.
                                uidInput = (EditText) view.findViewById(R.id.editText1);
                                final EditText passwordInput = (EditText) view.findViewById(R.id.editText2);
                                final EditText displaynameInput = (EditText) view.findViewById(R.id.editText3);
                                final Button qrcode = (Button) view.findViewById(R.id.button1);
                                final Button searchLan = (Button) view.findViewById(R.id.button2);
                                uidInput.setText("");
                                passwordInput.setText("");
                                qrcode.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        IntentIntegrator integrator = new IntentIntegrator((Activity) context);
                                        integrator.setTitle(RECEIVE_TAG);
                                        integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
                                        mShouldFinish = false;
                                    }
                                });
                                searchLan.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Each found UID is built from its byte array and trimmed,
                                        // which drops leading and trailing control characters such
                                        // as NUL padding. Picking an entry fills the UID field.
                                        st_LanSearchInfo[] arrResp = Camera.SearchLAN();
                                        if (arrResp == null || arrResp.length <= 0) {
                                            Toast.makeText(context, R.string.toast_error_not_found, Toast.LENGTH_SHORT).show();
                                        } else {
                                            final LinkedList<String> uids = new LinkedList<String>();
                                            for (st_LanSearchInfo resp : arrResp) {
                                                uids.add(new String(resp.UID).trim());
                                            }
                                            AlertDialog.Builder searchLanResultBuilder = new AlertDialog.Builder(context);
                                            searchLanResultBuilder.setTitle(R.string.ui_search_lan);
                                            searchLanResultBuilder.setSingleChoiceItems(uids.toArray(new String[uids.size()]), -1, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    uidInput.setText(uids.get(which));
                                                    dialog.dismiss();
                                                }
                                            });
                                            searchLanResultBuilder.create().show();
                                        }
                                    }
                                });
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setView(view);
                                builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String uid = uidInput.getText().toString();
                                        String password = passwordInput.getText().toString();
                                        String name = displaynameInput.getText().toString();
                                        // Checks run in this order: UID, password, display name,
                                        // then duplicate UID. The first failure shows its toast
                                        // and nothing is added.
                                        if (uid.isEmpty()) {
                                            Toast.makeText(context, R.string.toast_error_please_input_ssid, Toast.LENGTH_SHORT).show();
                                        } else if (password.isEmpty()) {
                                            Toast.makeText(context, R.string.toast_error_please_input_password, Toast.LENGTH_SHORT).show();
                                        } else if (name.isEmpty()) {
                                            Toast.makeText(context, R.string.toast_error_cant_empty, Toast.LENGTH_SHORT).show();
                                        } else {
                                            for (CameraDevice child : sCameraDevices) {
                                                if (child.uid.equals(uid)) {
                                                    Toast.makeText(context, R.string.toast_error_duplicate_uid, Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                            }
                                            CameraDevice newCameraDevice = new CameraDevice(context, name, uid, "admin", password);
                                            if (sCameraDevices.size() < 4) {// No more than 4 cameras
                                                sCameraDevices.add(newCameraDevice);
                                                sensorListView.updateCameras(sCameraDevices);
                                                sceneFragment.updateCameraPager(sCameraDevices);
                                                // start IPCAM
                                                newCameraDevice.start(null);
                                                // Gateways at or above verBlock get only this
                                                // camera's info; older ones get the full data
                                                // upload.
                                                if (gCompareVer >= verBlock)
                                                    NetworkManager.sendCameraInfo(MainActivity.this, uid, name, password, 0);
                                                else
                                                    NetworkManager.sendNewInfosToServer(MainActivity.this);
                                                SceneVisibility(MainActivity.this);
                                            }
                                        }
                                    }
                                });
                                builder.setNegativeButton(R.string.dialog_cancel, null);
                                builder.create().show();
                            }
                            // Shows a "setting" message, aborts the current operation and, after
                            // five seconds, replaces the message with the include dialog.
                            public void showIncludeChangemodeDialog() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(R.string.dialog_title_setting);
                                builder.setMessage(R.string.dialog_msg_setting);
                                final AlertDialog settingDialog = builder.create();
                                settingDialog.show();
                                NetworkManager.doAbort(context, uid);
                                new CountDownTimer(5000, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {

                                    }

                                    @Override
                                    public void onFinish() {
                                        settingDialog.dismiss();
                                        showIncludeDialog();
                                    }
                                }.start();
                            }

                            // Same sequence as showIncludeChangemodeDialog, leading to the exclude
                            // dialog.
                            public void showExcludeChangemodeDialog() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(R.string.dialog_title_setting);
                                builder.setMessage(R.string.dialog_msg_setting);
                                final AlertDialog settingDialog = builder.create();
                                settingDialog.show();
                                NetworkManager.doAbort(context, uid);
                                new CountDownTimer(5000, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {

                                    }

                                    @Override
                                    public void onFinish() {
                                        settingDialog.dismiss();
                                        showExcludeDialog();
                                    }
                                }.start();
                            }
                        });
                    builder.create().show();
                }
            }
        });
    }

        private void getDeviceSize() {
        // Called once in onCreate; deviceWidth and deviceHeight are not updated on rotation.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        deviceWidth = size.x;
        deviceHeight = size.y;
    }

    /**
     * Fragments are created once here and handed to the pager later. Handlers that use
     * roomFragment, sceneFragment and the others depend on this having run.
     */
    private void initUI() {
        sensorListView = new SensorListView(this);
        macroFragment = new MacroFragment();
        roomFragment = new RoomFragment();
        sceneFragment = new SceneFragment();
        scheduleFragment = new ScheduleFragment();
        sensorFragment = new SensorFragment();
        settingFragment = new SettingFragment();
    }

    private void initMainFragmentAndTabs() {
        for (int i = 0; i < ICON_ID.length; ++i) {
            final int position = i;
            // The clickable area is each icon's grandparent view; setCurrentPagerItem colours that
            // same view.
            icons[position] = (ImageView) findViewById(ICON_ID[position]);
            ((ViewGroup) icons[position].getParent().getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentPagerItem(position);
                }
            });
        }
        viewPager = (ViewPager) findViewById(R.id.pager);
        ViewPagerAdapter viewAdapter = new ViewPagerAdapter(getFragmentManager());
        // A limit of SIZE keeps all five pages alive, so their views stay available to the reply
        // handlers while other pages are shown.
        viewPager.setOffscreenPageLimit(ViewPagerAdapter.SIZE);
        viewPager.setAdapter(viewAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Changing pages fetches server data again when event replies show newer gateway
                // data.
                if (doesUiNeedUpdate()) {
                    NetworkManager.getServerData(MainActivity.this, "normal");
                }
                // Live camera views run on one page at a time: the scene page's pager or the
                // sensor list, whichever is selected.
                if(position == ViewPagerAdapter.SCENE){
                    sensorListView.stopAllCameraView();
                    sceneFragment.mCameraPager.startAllCameraView();
                }else if(position == ViewPagerAdapter.SENSOR){
                    sceneFragment.mCameraPager.stopAllCameraView();
                    sensorListView.startAllCameraView();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Opens on the scene page; setCurrentPagerItem also highlights its tab.
        viewPager.setCurrentItem(ViewPagerAdapter.SCENE, false);
        setCurrentPagerItem(ViewPagerAdapter.SCENE);
    }

    private void setCurrentPagerItem(int position) {
        // The selected tab gets ICON_RES_P[position] as its background and every other tab the
        // header colour.
        viewPager.setCurrentItem(position, false);
        for (int j = 0; j < icons.length; ++j) {
            View view = (View) icons[j].getParent().getParent();
            if (j == position) {
                view.setBackgroundResource(ICON_RES_P[j]);
            } else {
                view.setBackgroundColor(getResources().getColor(R.color.phone_header_bg));
            }
        }
    }

    private void showUpdateFirmwareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_new_firmware);
        builder.setMessage(R.string.dialog_msg_new_firmware);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The update is started only after the user confirms; the reply runs the
                // update_firmware branch, which starts status polling.
                NetworkManager.doFirmwareUpdate(MainActivity.this, "update_firmware");
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.create().show();
    }

    private void showNoUpdateFirmwareToast() {
        Toast.makeText(this, R.string.toast_no_need_update_firmware, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns an empty list, or the events parsed before an error, when parsing fails. It also
     * updates dataUpdateTimeStamp and, unless gGatewayver is 2, the scene and restart state,
     * before reading the event array.
     */
    private LinkedList<Event> fromResponseGetEvents(String eventResponse) {
        LinkedList<Event> events = new LinkedList<Event>();
        try {
            JSONObject response = new JSONObject(eventResponse);
            JSONArray eventArray = response.getJSONArray("eventLog");
            int size = eventArray.length();
            dataUpdateTimeStamp = response.getLong("send.dat_ts");
            if(gGatewayver != 2) {
                gSceneDoFlag = response.getInt("scene_exec_check_enable");
                gSceneSuccessFlag = response.getInt("scene_success");
                gTotalDevice = response.getInt("scene_device_number_total");
                gSuccessDevice = response.getInt("scene_device_success_number");
                gAppRestart = response.getInt("gateway_app_star");
                // A nonzero restart value sets currentSeq to 0, so the caller's filter accepts
                // every event in this reply.
                if(gAppRestart != 0)
                    currentSeq = 0;
                // While a scene runs, each reply updates the "success/total" toast, for example
                // "3/5".
                if (gSceneDoFlag == 1) {
                    if (successdevicetoast == null)
                        successdevicetoast = Toast.makeText(MainActivity.this, gSuccessDevice + "/" + gTotalDevice, Toast.LENGTH_SHORT);
                    successdevicetoast.setText(gSuccessDevice + "/" + gTotalDevice);
                    successdevicetoast.show();
                }
                // Fires once when the flag changes to something other than 1, for example from 1
                // to 0. With scene_success 0 the scene icon is blanked and "Failed 3/5" shows, and
                // the icon returns three seconds later. Otherwise "Success 3/5" shows.
                if (gSceneDoFlag != gSceneDoLastFlag && gSceneDoFlag != 1) {
                    if (gSceneSuccessFlag == 0) {
                        if (sceneFragment.gDoSceneView != null) {
                            ImageView iv = (ImageView) sceneFragment.gDoSceneView.findViewById(R.id.imageView1);
                            gTempIcon = ((BitmapDrawable) iv.getDrawable()).getBitmap();
                            iv.setImageResource(R.drawable.nothing);
                            sceneFragment.gDoSceneView.getBackground().setAlpha(255);
                            FrameLayout FL = (FrameLayout) sceneFragment.gDoSceneView.findViewById(R.id.FL);
                            FL.getBackground().setAlpha(255);
                        }
                        if (successdevicetoast == null)
                            successdevicetoast = Toast.makeText(MainActivity.this, "failed " + gSuccessDevice + "/" + gTotalDevice, Toast.LENGTH_SHORT);
                        successdevicetoast.setText("Failed " + gSuccessDevice + "/" + gTotalDevice);
                        successdevicetoast.show();
                        new CountDownTimer(3000, 1000) {
                            @Override
                            public void onFinish() {
                                if (sceneFragment.gDoSceneView != null) {
                                    ImageView icon = (ImageView) sceneFragment.gDoSceneView.findViewById(R.id.imageView1);
                                    icon.setImageBitmap(gTempIcon);
                                    sceneFragment.gDoSceneView.getBackground().setAlpha(255);
                                    FrameLayout FL = (FrameLayout) sceneFragment.gDoSceneView.findViewById(R.id.FL);
                                    FL.getBackground().setAlpha(255);
                                    sceneFragment.gDoSceneView = null;
                                }
                            }
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }
                        }.start();

                    } else {
                        if (successdevicetoast == null)
                            successdevicetoast = Toast.makeText(MainActivity.this, "Success " + gSuccessDevice + "/" + gTotalDevice, Toast.LENGTH_SHORT);
                        successdevicetoast.setText("Success " + gSuccessDevice + "/" + gTotalDevice);
                        successdevicetoast.show();
                        if (sceneFragment.gDoSceneView != null) {
                            sceneFragment.gDoSceneView.getBackground().setAlpha(255);
                            FrameLayout FL = (FrameLayout) sceneFragment.gDoSceneView.findViewById(R.id.FL);
                            FL.getBackground().setAlpha(255);
                            sceneFragment.gDoSceneView = null;
                        }
                    }
                }
                gSceneDoLastFlag = gSceneDoFlag;
                // While a removal is pending, each reply shows "removing". The 31st reply shows
                // the failure, resets the count and clears the flag. Replies arrive about one
                // second apart, so this takes at least about 30 seconds.
                if (BasicSensorFragment.gRemoveDeviceFlag) {
                    if (gRemoveCount < 30) {
                        if (successdevicetoast == null)
                            successdevicetoast = Toast.makeText(MainActivity.this, R.string.dialog_msg_device_removing, Toast.LENGTH_SHORT);
                        successdevicetoast.setText(R.string.dialog_msg_device_removing);
                        successdevicetoast.show();
                        gRemoveCount++;
                    } else {
                        if (successdevicetoast == null)
                            successdevicetoast = Toast.makeText(MainActivity.this, R.string.dialog_msg_device_remove_fail, Toast.LENGTH_SHORT);
                        successdevicetoast.setText(R.string.dialog_msg_device_remove_fail);
                        successdevicetoast.show();
                        gRemoveCount = 0;
                        BasicSensorFragment.gRemoveDeviceFlag = false;
                    }
                }
            }
            // Each event gets its sensor from composeSensor. Meter reports also parse the meter
            // object; other codes get an empty Meter.
            for (int i = 0; i < size; i++) {
                JSONObject object = eventArray.getJSONObject(i);
                int eventcode = object.getInt("eventCode");
                if(eventcode == Event.MeterReport){
                    events.add(new Event(object.getLong("timeStamp"),
                            object.getInt("uid"), object.getInt("channelID"),
                            object.getInt("eventCode"), object.optString("msg"),
                            object.getInt("sequence"), object.getInt("dataUnit"),
                            Sensor.composeSensor(this, object.getInt("basicValue"), object.getInt("sensorValue"),
                                    object.getInt("dataUnit"), object.getInt("funcType")),new Meter( object.getJSONObject("meter"))));
                }else {
                    events.add(new Event(object.getLong("timeStamp"),
                            object.getInt("uid"), object.getInt("channelID"),
                            object.getInt("eventCode"), object.optString("msg"),
                            object.getInt("sequence"), object.getInt("dataUnit"),
                            Sensor.composeSensor(this, object.getInt("basicValue"), object.getInt("sensorValue"),
                                    object.getInt("dataUnit"), object.getInt("funcType")), new Meter()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return events;
    }

    /**
     * Empty fields and wrong values get the same toast. Matching values show the current
     * settingFragment, and Cancel returns to the scene page.
     */
    private void showSecurityLoginDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View customView = LayoutInflater.from(this).inflate(R.layout.setting_security, null);
        builder.setTitle(R.string.dialog_msg_login);
        builder.setView(customView);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String username = ((EditText)customView.findViewById(R.id.username)).getText().toString();
                String password = ((EditText)customView.findViewById(R.id.password)).getText().toString();
                if (username == null || username.isEmpty() || password == null || password.isEmpty())
                    Toast.makeText(MainActivity.this, getString(R.string.toast_error_password_not_matched), Toast.LENGTH_LONG).show();
                else{
                    if(gID.equals(username) && gPassword.equals(password))
                        settingFragment.show(getFragmentManager(), null);
                    else
                        Toast.makeText(MainActivity.this, getString(R.string.toast_error_password_not_matched), Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setCurrentPagerItem(ViewPagerAdapter.SCENE);
            }
        });
        builder.create().show();
    }
    /**
     * The fields are filled from LoginActivity.globalVariable. Saving stores them there and in
     * local storage, and each connect button saves first, then launches with that field's value.
     */
    private void ShowDoorPhoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.door_phone,null);
        doorPhone1 = (EditText) view.findViewById(R.id.text_door_phone_1);
        doorPhone2 = (EditText) view.findViewById(R.id.text_door_phone_2);
        doorPhone3 = (EditText) view.findViewById(R.id.text_door_phone_3);
        doorPhone4 = (EditText) view.findViewById(R.id.text_door_phone_4);
        doorPhone1.setText(LoginActivity.globalVariable.DoorPhone1);
        doorPhone2.setText(LoginActivity.globalVariable.DoorPhone2);
        doorPhone3.setText(LoginActivity.globalVariable.DoorPhone3);
        doorPhone4.setText(LoginActivity.globalVariable.DoorPhone4);
        builder.setView(view);
        builder.setTitle("Door phone");
        builder.setPositiveButton(R.string.dialog_list_item_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SaveDoorPhone();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
        Button btnDoorPhone1 = (Button) view.findViewById(R.id.btn_door_phone_1);
        Button btnDoorPhone2 = (Button) view.findViewById(R.id.btn_door_phone_2);
        Button btnDoorPhone3 = (Button) view.findViewById(R.id.btn_door_phone_3);
        Button btnDoorPhone4 = (Button) view.findViewById(R.id.btn_door_phone_4);
        btnDoorPhone1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveDoorPhone();
                ConnectDoorPhone(doorPhone1.getText().toString());
            }
        });
        btnDoorPhone2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveDoorPhone();
                ConnectDoorPhone(doorPhone2.getText().toString());
            }
        });
        btnDoorPhone3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveDoorPhone();
                ConnectDoorPhone(doorPhone3.getText().toString());
            }
        });
        btnDoorPhone4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveDoorPhone();
                ConnectDoorPhone(doorPhone4.getText().toString());
            }
        });
    }
    /**
     * The camera area is hidden only when the hide preference is set and there are no cameras;
     * otherwise it is shown.
     */
    public static void SceneVisibility(Context ctx){
        if(LocalStorageManager.getHideScenePic(ctx) && sCameraDevices.size() == 0){ //Not show camera part and IP-Cam size = 0
            SceneFragment.cameraViewLayout.setVisibility(View.GONE);
        } else{ //show camera part
            SceneFragment.cameraViewLayout.setVisibility(View.VISIBLE);
        }
    }
    private void ConnectDoorPhone(String value) {

        Intent intent = new Intent();
        String doorPhonePackage="com.avadesign.vbell";
        Log.e("debug","Door Phone MAC:"+value);
        PackageInfo packageInfo = null;
        try {
            // If the package is not installed, the lookup throws and packageInfo stays null, so
            // the store page opens instead.
            packageInfo = getPackageManager().getPackageInfo("com.avadesign.vbell", 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        if(packageInfo == null){
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + doorPhonePackage));
            startActivity(intent);
        }else {
            // The value is sent with spaces removed; for example "AA BB CC" becomes "AABBCC".
            intent.putExtra("mac", value.replaceAll(" ", ""));
            intent.setClassName("com.avadesign.vbell", "org.linphone.LinphoneLauncherActivity");
            startActivity(intent);
        }
    }
    private void SaveDoorPhone() {

        Log.e("debug","save");
        // Each field is written both to the shared globals and to local storage, so the next
        // dialog shows the saved values.
        LoginActivity.globalVariable.DoorPhone1 = doorPhone1.getText().toString();
        LoginActivity.globalVariable.DoorPhone2 = doorPhone2.getText().toString();
        LoginActivity.globalVariable.DoorPhone3 = doorPhone3.getText().toString();
        LoginActivity.globalVariable.DoorPhone4 = doorPhone4.getText().toString();
        LocalStorageManager.setDoorPhone1(this,doorPhone1.getText().toString());
        LocalStorageManager.setDoorPhone2(this,doorPhone2.getText().toString());
        LocalStorageManager.setDoorPhone3(this,doorPhone3.getText().toString());
        LocalStorageManager.setDoorPhone4(this,doorPhone4.getText().toString());
    }

    /**
     * "default-lang" means no saved choice, and the current configuration's locale is kept.
     * Otherwise, for example, lang "zh" with region "TW" gives Locale("zh", "TW"). The result also
     * becomes the JVM default locale.
     */
    private void changeLocale(){
        Locale locale;
        SharedPreferences settings = getSharedPreferences("home.automation", Context.MODE_PRIVATE);
        String lang = settings.getString("lang", "default-lang");
        if (lang.equals("default-lang"))
            locale = getResources().getConfiguration().locale;
        else
            locale = new Locale(lang, settings.getString("region", ""));
        Configuration config = new Configuration();
        Locale.setDefault(locale);
        config.locale = locale;
        Resources resources = getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }


    /**
     * Removes sensors of type Unknown from rooms, scenes, schedules and macro scenes, and resets
     * macro triggers of that type. Errors are caught and printed.
     */
    private void RefreshPage()
    {
        int i,j;
        Boolean updateflag = false;
        try
        {
            for(i = 0 ; i < RoomFragment.roomInfos.size() ; i++)
            {
                for(j = 0 ; j < RoomFragment.roomInfos.get(i).sensors.size() ; j++)
                {
                    Sensor sensor = RoomFragment.roomInfos.get(i).sensors.get(j);
                    if(sensor.getChannel().functype == Sensor.Unknown)
                    {
                        String title = RoomFragment.roomInfos.get(i).title;
                        RoomFragment.roomInfos.get(i).sensors.remove(j);
                        // Each affected room is also reported to the server by title through
                        // RemoveCommonDevice2.
                        NetworkManager.RemoveCommonDevice2(MainActivity.this,title,"rooms");
                        updateflag = true;
                    }
                }
            }
            for(i = 0 ; i < SceneFragment.sceneInfos.size() ; i++)
            {
                for(j = 0 ; j < SceneFragment.sceneInfos.get(i).sensorComps.size() ; j ++)
                {
                    Sensor sensor = SceneFragment.sceneInfos.get(i).sensorComps.get(j).sensor;
                    if(sensor.getChannel().functype == Sensor.Unknown)
                    {
                        SceneFragment.sceneInfos.get(i).sensorComps.remove(j);
                        updateflag = true;
                    }
                }
            }
            for(i = 0 ; i < ScheduleFragment.scheduleInfos.size(); i++ )
            {
                for(j = 0 ; j < ScheduleFragment.scheduleInfos.get(i).macroInfo.sceneInfo.sensorComps.size() ; j++)
                {
                    Sensor sensor = ScheduleFragment.scheduleInfos.get(i).macroInfo.sceneInfo.sensorComps.get(j).sensor;
                    if(sensor.getChannel().functype == Sensor.Unknown)
                    {
                        ScheduleFragment.scheduleInfos.get(i).macroInfo.sceneInfo.sensorComps.remove(j);
                        updateflag = true;
                    }
                }
            }
            for(i = 0 ; i < MacroFragment.macroInfos.size(); i++ )
            {
                if (MacroFragment.macroInfos.get(i).triggers != null && MacroFragment.macroInfos.get(i).triggers.getSensor() != null)
                {
                    Sensor sensor = MacroFragment.macroInfos.get(i).triggers.getSensor();
                    if(sensor.getChannel().functype == Sensor.Unknown)
                    {
                        MacroFragment.macroInfos.remove(i).triggers = new Trigger();

                        updateflag = true;
                    }
                }
                for(j = 0 ; j < MacroFragment.macroInfos.get(i).sceneInfo.sensorComps.size() ; j++)
                {
                    Sensor sensor = MacroFragment.macroInfos.get(i).sceneInfo.sensorComps.get(j).sensor;
                    if(sensor.getChannel().functype == Sensor.Unknown)
                    {
                        MacroFragment.macroInfos.get(i).sceneInfo.sensorComps.remove(j);
                        updateflag = true;
                    }
                }
            }
            // If anything was removed, gateways at or above verBlock get RemoveCommonDevice and
            // older ones the full data upload.
            if(updateflag)
            {
                if(gCompareVer >= verBlock)
                    NetworkManager.RemoveCommonDevice(MainActivity.this);
                else
                    NetworkManager.sendNewInfosToServer(MainActivity.this);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Removes every reference to the device uid from schedules, macro triggers, macro scenes,
     * scenes and rooms. Each removal uses its iterator, so the lists are changed safely during the
     * walk. While gExcludeFlag is set, each removed reference also sends a JsonDelete naming its
     * title path and target.
     */
    private void RefreshData(int uid) {
        for (ScheduleInfo r : ScheduleFragment.scheduleInfos) {
            for (Iterator<SensorComps> SensorIt = r.macroInfo.sceneInfo.sensorComps.iterator(); SensorIt.hasNext(); ) {
                SensorComps sensorComps = SensorIt.next();
                if (sensorComps.sensor.getDevice().uid == uid) {
                    if (gExcludeFlag) {
                        try {
                            // Example payload for one schedule entry: schedules[{title,
                            // macro{title, scene{title, comps[{target{dev, ch, if}}]}}}], naming
                            // device, channel and interface of the removed sensor.
                            JSONObject target = new JSONObject();
                            target.put("dev", sensorComps.sensor.getDevice().uid);
                            target.put("ch", sensorComps.sensor.getChannel().chid);
                            target.put("if", sensorComps.sensor.getInterface().uid);
                            JSONObject comp = new JSONObject();
                            comp.put("target", target);
                            JSONArray comps = new JSONArray();
                            comps.put(comp);
                            JSONObject scene = new JSONObject();
                            scene.put("comps", comps);
                            scene.put("title", r.macroInfo.sceneInfo.title);
                            JSONObject macro = new JSONObject();
                            macro.put("title", r.macroInfo.title);
                            macro.put("scene", scene);
                            JSONObject schedule = new JSONObject();
                            schedule.put("title", r.title);
                            schedule.put("macro", macro);
                            JSONArray schedules = new JSONArray();
                            schedules.put(schedule);
                            JSONObject val = new JSONObject();
                            val.put("schedules", schedules);
                            NetworkManager.JsonDelete(val);
                        } catch (Exception e) {
                            Log.e("MainActivity", "Error: " + e.getMessage());
                        }
                    }
                    // The entry is removed locally whether or not the delete was sent or failed.
                    SensorIt.remove();
                }
            }
        }
        for (MacroInfo r : MacroFragment.macroInfos) {
            if (r.triggers.getSensor() != null) {
                Sensor sensor = r.triggers.getSensor();
                if (sensor.getDevice().uid == uid) {
                    if (gExcludeFlag) {
                        try {
                            JSONObject target = new JSONObject();
                            target.put("dev", sensor.getDevice().uid);
                            target.put("ch", sensor.getChannel().chid);
                            target.put("if", sensor.getInterface().uid);
                            JSONObject trigger = new JSONObject();
                            trigger.put("target", target);
                            JSONArray triggers = new JSONArray();
                            triggers.put(trigger);
                            JSONObject macro = new JSONObject();
                            macro.put("title", r.title);
                            macro.put("triggers", triggers);
                            JSONArray macros = new JSONArray();
                            macros.put(macro);
                            JSONObject val = new JSONObject();
                            val.put("macros", macros);
                            NetworkManager.JsonDelete(val);
                        } catch (Exception e) {
                            Log.e("MainActivity", "Error: " + e.getMessage());
                        }
                    }
                    // The trigger is replaced by an empty Trigger rather than removed, so the
                    // macro itself stays.
                    r.triggers = new Trigger();
                }
            }
            for (Iterator<SensorComps> SensorIt = r.sceneInfo.sensorComps.iterator(); SensorIt.hasNext(); ) {
                SensorComps sensorComps = SensorIt.next();
                if (sensorComps.sensor.getDevice().uid == uid) {
                    if (gExcludeFlag) {
                        try {
                            JSONObject target = new JSONObject();
                            target.put("dev", sensorComps.sensor.getDevice().uid);
                            target.put("ch", sensorComps.sensor.getChannel().chid);
                            target.put("if", sensorComps.sensor.getInterface().uid);
                            JSONObject comp = new JSONObject();
                            comp.put("target", target);
                            JSONArray comps = new JSONArray();
                            comps.put(comp);
                            JSONObject scene = new JSONObject();
                            scene.put("comps", comps);
                            scene.put("title", r.sceneInfo.title);
                            JSONObject macro = new JSONObject();
                            macro.put("title", r.title);
                            macro.put("scene", scene);
                            JSONArray macros = new JSONArray();
                            macros.put(macro);
                            JSONObject val = new JSONObject();
                            val.put("macros", macros);
                            NetworkManager.JsonDelete(val);
                        } catch (Exception e) {
                            Log.e("MainActivity", "Error: " + e.getMessage());
                        }
                    }
                    SensorIt.remove();
                }
            }
        }
        for (SceneInfo r : SceneFragment.sceneInfos) {
            for (Iterator<SensorComps> SensorIt = r.sensorComps.iterator(); SensorIt.hasNext(); ) {
                SensorComps sensorComps = SensorIt.next();
                if (sensorComps.sensor.getDevice().uid == uid) {
                    if (gExcludeFlag) {
                        try {
                            JSONObject target = new JSONObject();
                            target.put("dev", sensorComps.sensor.getDevice().uid);
                            target.put("ch", sensorComps.sensor.getChannel().chid);
                            target.put("if", sensorComps.sensor.getInterface().uid);
                            JSONObject comp = new JSONObject();
                            comp.put("target", target);
                            JSONArray comps = new JSONArray();
                            comps.put(comp);
                            JSONObject scene = new JSONObject();
                            scene.put("comps", comps);
                            scene.put("title", r.title);
                            JSONArray scenes = new JSONArray();
                            scenes.put(scene);
                            JSONObject val = new JSONObject();
                            val.put("scenes", scenes);
                            NetworkManager.JsonDelete(val);
                        } catch (Exception e) {
                            Log.e("MainActivity", "Error: " + e.getMessage());
                        }
                    }
                    SensorIt.remove();
                }
            }
        }
        // Rooms come last; each removed room sensor sends rooms[{title, targets[{dev, ch, if}]}]
        // while exclude mode is on.
        for (RoomInfo r : RoomFragment.roomInfos) {
            for (Iterator<Sensor> SensorIt = r.sensors.iterator(); SensorIt.hasNext(); ) {
                Sensor sensor = SensorIt.next();
                if (sensor.getDevice().uid == uid) {
                    if (gExcludeFlag) {
                        try {
                            JSONObject target = new JSONObject();
                            target.put("dev", sensor.getDevice().uid);
                            target.put("ch", sensor.getChannel().chid);
                            target.put("if", sensor.getInterface().uid);
                            JSONArray targets = new JSONArray();
                            targets.put(target);
                            JSONObject room = new JSONObject();
                            room.put("targets", targets);
                            room.put("title", r.title);
                            JSONArray rooms = new JSONArray();
                            rooms.put(room);
                            JSONObject val = new JSONObject();
                            val.put("rooms", rooms);
                            NetworkManager.JsonDelete(val);
                        } catch (Exception e) {
                            Log.e("MainActivity", "Error: " + e.getMessage());
                        }
                    }
                    SensorIt.remove();
                }
            }
        }
    }
}
