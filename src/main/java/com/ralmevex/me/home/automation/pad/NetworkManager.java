/*
 * Acts as the app's gateway client. Its static methods turn UI requests into HTTP calls against
 * one host held in ip. Most are GET requests: to sdk.cgi with a percent-encoded {"control":{...}}
 * JSON, to network.cgi with a named query command, or to send.dat and get.dat. All requests except
 * getWifiMode run off the calling thread, on the shared cached pool, a new Thread or an AsyncTask,
 * and most use one lazily built client backed by ThreadSafeClientConnManager. Replies mostly
 * return as local broadcasts with action "MainActivity" and extras "response" and "cmd". The rest
 * of the class converts gateway JSON for rooms, scenes, macros and schedules to and from the app's
 * info objects, resolving each dev/if/ch target against MainActivity.interfaces.
 */
package com.ralmevex.me.home.automation.pad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.define.CameraDeviceDTO;
import com.ralmevex.me.define.Channel;
import com.ralmevex.me.define.Device;
import com.ralmevex.me.define.Interface;
import com.ralmevex.me.define.MacroInfo;
import com.ralmevex.me.define.RegisteredDevice;
import com.ralmevex.me.define.RoomInfo;
import com.ralmevex.me.define.SceneInfo;
import com.ralmevex.me.define.ScheduleInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.SensorComps;
import com.ralmevex.me.define.SensorObservable;
import com.ralmevex.me.define.Trigger;
import com.ralmevex.me.fragment.MacroFragment;
import com.ralmevex.me.fragment.RoomFragment;
import com.ralmevex.me.fragment.SceneFragment;
import com.ralmevex.me.fragment.ScheduleFragment;
import com.ralmevex.me.fragment.SettingFragment;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all state lives in static fields shared by every caller and every
 * worker thread; nothing in the class creates an instance of it.
 */
public class NetworkManager {
    /**
     * Action label strings exposed to callers; sendCommandToDevice and SendConfigToDevice pass
     * whatever action string they are given through unchanged in the "action" extra of their
     * broadcast.
     */
    public static final String ACTION_CHANGE_DIMMER = "Change Dimmer Value";
    public static final String ACTION_SWITCH_PIR_VALUE = "Change PIR Value";
    public static final String ACTION_LEARN_INFRARED_RAY = "Learn mode";
    public static final String ACTION_SIREN_ALARM = "Alaming";
    public static final String ACTION_SIREN_STOP = "Stop Alaming";
    public static final String ACTION_PLUG_ON = "Plug on";
    public static final String ACTION_PLUG_OFF = "Plug off";
    public static final String ACTION_CHANGE_CURRTAIN = "Change Currtain Value";

    /**
     * Gateway password, paired with the fixed user name "admin" on every client handed out by
     * getDefaultHttpClient and newDefaultHttpClient; it is read each time a client is handed out,
     * so a new value applies to the next request without rebuilding the client.
     */
    public static String password;
    public static String name;
    public static String ip = "";
    /**
     * Name of the query or form field: sdk.cgi commands go out as ?json= followed by the encoded
     * control object, and sendNewInfosToServer posts its snapshot under the same field name.
     */
    public static final String param = "json";
    private static final String PPPOE_URL = "http://10.10.10.254/network.cgi?";
    private static final String PROPERTY_REG_ID = "registration_id";

    /**
     * True while a jsongetevent request is queued or running; getEvent checks it so a new poll is
     * not started while one is pending, and doAction clears it in its finally block. Volatile so
     * that the reset made on a pool thread is seen by the thread that calls getEvent next.
     */
    static volatile boolean isWaitingEventResponse;
    /**
     * Built on first use by getDefaultHttpClient and reused afterwards; creation is guarded by
     * that method's class lock.
     */
    private static DefaultHttpClient sDefaultClient;
    /**
     * Cached pool: a task gets an idle thread or a new one, so queued tasks run concurrently and
     * can finish in any order relative to each other; no method here relies on two pool tasks
     * running in sequence unless one queues the other.
     */
    public static ExecutorService sExecutorService = Executors.newCachedThreadPool();
    /**
     * Raised by composeMacroInfo when a stored trigger has no "dataunit"; this class only ever
     * sets it to true.
     */
    public static boolean gTriggerUpdate = false;

    public static void setIp(String ip2set) {
        if (ip2set.startsWith("http://")) {
            ip = ip2set.substring(7);
        } else {
            ip = ip2set;
        }
    }

    /**
     * Queues the include command for uid through doAction with seq -1, so the control JSON carries
     * no val and the reply is broadcast with cmd "include".
     */
    public static void doInclude(final Context ctx, final int uid) {
        doAction(ctx, "include", uid);
    }

    /**
     * Raises MainActivity.gExcludeFlag before queuing; while it is set, the JSON parsers below
     * send jsondel requests for room, scene, macro and schedule targets that no longer resolve to
     * a sensor.
     */
    public static void doExclude(final Context ctx, final int uid) {
        MainActivity.gExcludeFlag = true;
        doAction(ctx, "exclude", uid);
    }

    /**
     * Queues abort for uid; like the other short wrappers it passes seq -1, so no val is sent.
     */
    public static void doAbort(final Context ctx, final int uid) {
        doAction(ctx, "abort", uid);
    }

    /**
     * Also raises MainActivity.gExcludeFlag; after a successful resethw reply doAction queues
     * getdevice for the interface at MainActivity.currentIface before broadcasting.
     */
    public static void doReset(final Context ctx, final int uid) {
        MainActivity.gExcludeFlag = true;
        doAction(ctx, "resethw", uid);
    }

    /**
     * Passes val as seq; getUrlEncode adds val for zwnosecure whatever its sign, so val 0 gives
     * {"control":{"cmd":"zwnosecure","uid":uid,"val":0}} while other commands would drop a 0.
     */
    public static void doSecurity(final Context ctx, final int uid, final int val) {
        doAction(ctx, "zwnosecure", uid, val);
    }

    /**
     * Queues savedata for uid; the reply comes back only as a broadcast with cmd "savedata".
     */
    public static void doSave(final Context ctx, final int uid) {
        doAction(ctx, "savedata", uid);
    }

    /**
     * Uses seq -1, so doAction skips its -1000 parsing branch; callers get the device list only
     * through the "getdevice" broadcast.
     */
    public static void getDevice(final Context ctx, final int uid) {
        doAction(ctx, "getdevice", uid);
    }

    /**
     * Drops the call while a previous jsongetevent is pending, so a polling loop cannot stack
     * requests; the flag is raised here, before queuing, so a second call arriving before the task
     * starts is also dropped. The request goes to network.cgi through composeGetEventUrl, not to
     * sdk.cgi.
     */
    public static void getEvent(final Context ctx, final int uid, final int seq) {
        if (!isWaitingEventResponse) {
            isWaitingEventResponse = true;
            doAction(ctx, "jsongetevent", uid, seq, composeGetEventUrl(seq));
        }
    }

    private static String composeGetEventUrl(int seq) {
        String url = "http://";
        url += ip;
        url += "/network.cgi";

        url += "?jsongetevent=";
        url += String.valueOf(seq);
        return url;
    }

    public static void getInterface(final Context ctx, final int uid) {
        doAction(ctx, "getinterface", uid);
    }

    /**
     * On a new thread, fetches getdevice for uid, broadcasts the reply the way doAction would with
     * seq -1000, then copies each returned device's first channel values into sensor and calls
     * onSensorUpdated on the UI thread. ctx must be an Activity because it is cast for
     * runOnUiThread.
     */
    public static void getUpdateDeviceInfo(final Context ctx, final int uid, final Sensor sensor, final SensorObservable.OnSensorUpdated onSensorUpdated) {
        new Thread() {
            public void run() {
                String url;
                String host = "http://";
                host += ip;
                host += "/sdk.cgi";

                url = host;
                url += "?";
                url += param;
                url += "=";
                // -1000 is not positive, so getUrlEncode leaves out val; the same number goes into
                // the broadcast's seq so the receiver sees the same marker doAction uses.
                url += getUrlEncode("getdevice", uid, -1000);

                try {
                    DefaultHttpClient client = getDefaultHttpClient();
                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity());
                    // When the entity names no charset, EntityUtils.toString decodes it as
                    // ISO-8859-1; encoding back with that charset restores the raw bytes, which
                    // are then decoded as UTF-8 so multibyte text comes out intact.
                    responseString = new String(responseString.getBytes("ISO_8859_1"), "UTF-8");
                    // Releases the connection to the shared manager; the body has already been
                    // read into responseString.
                    response.getEntity().consumeContent();

                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseString);
                    bundle.putString("cmd", "getdevice");
                    bundle.putInt("seq", -1000);
                    bundle.putInt("uid", uid);

                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

                    try {
                        JSONObject jobjx = new JSONObject(responseString);
                        // A reply without a "device" array throws JSONException here, after the
                        // broadcast has been sent, so only the sensor update is skipped.
                        JSONArray sensorArray = jobjx.getJSONArray("device");

                        int nsen = sensorArray.length();
                        // Every device in the array is written into the same sensor and fires its
                        // own callback, so with several devices the sensor ends holding the last
                        // device's channel values.
                        for (int nd = 0; nd < nsen; nd++) {
                            Device dev = new Device(sensorArray.getJSONObject(nd));

                            // Only the first channel of each device is copied; the five fields
                            // below are the only ones updated.
                            Channel chx = dev.channels.get(0);

                            sensor.getChannel().basicvalue = chx.basicvalue;
                            sensor.getChannel().lastbeattime = chx.lastbeattime;
                            sensor.getChannel().sensorstate = chx.sensorstate;
                            sensor.getChannel().sensorvalue = chx.sensorvalue;
                            sensor.getChannel().sensorunit = chx.sensorunit;

                            ((Activity)ctx).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onSensorUpdated.onUpdate(sensor);
                                }
                            });
                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Builds {"control":{"cmd":cmd,"uid":uid}} and adds "val" only when seq is positive or cmd is
     * zwnosecure, then percent-encodes the JSON text. E.g. ("savedata", 3, -1) gives the encoding
     * of an object with cmd and uid only, while ("include", 3, 7) also carries "val":7.
     */
    public static String getUrlEncode(String cmd, int uid, int seq) {
        String ret;
        JSONObject jobjx = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", cmd);
            control.put("uid", uid);
            if (seq > 0 || cmd.equals("zwnosecure")) {
                control.put("val", seq);
            }

            jobjx.put("control", control);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("ice", jobjx.toString());

        // Uri.encode escapes braces, quotes, colons and commas, so the JSON can follow "json="
        // without breaking the query syntax.
        ret = Uri.encode(jobjx.toString());
        return ret;
    }

    /**
     * Builds the shared client once: a throwaway DefaultHttpClient supplies default params and its
     * scheme registry, which go into a ThreadSafeClientConnManager so pool threads can use one
     * client at the same time. synchronized stops two threads from each building a client on first
     * use.
     */
    public static synchronized DefaultHttpClient getDefaultHttpClient() {
        if (sDefaultClient == null) {
            DefaultHttpClient client = new DefaultHttpClient();
            ClientConnectionManager mgr = client.getConnectionManager();
            HttpParams params = client.getParams();
            ThreadSafeClientConnManager threadSafeClient = new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry());
            sDefaultClient = new DefaultHttpClient(threadSafeClient, params);
        }
        // Runs on every call, not only on creation, so a changed password takes effect on the next
        // request; AuthScope.ANY offers these credentials to any host and realm that asks.
        sDefaultClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials("admin", password));

        return sDefaultClient;
    }

    /**
     * Same construction as getDefaultHttpClient but a new client per call; the caller owns it and
     * shuts down its connection manager when done, as enablePPPOE does.
     */
    public static DefaultHttpClient newDefaultHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        ClientConnectionManager mgr = client.getConnectionManager();
        HttpParams params = client.getParams();
        ThreadSafeClientConnManager threadSafeClient = new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry());
        DefaultHttpClient client1 = new DefaultHttpClient(threadSafeClient, params);
        client1.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials("admin", password));

        return client1;
    }

    /**
     * On a new thread, asks for the Wi-Fi mode and then for the SSID of that mode, reporting both
     * to listener from that same thread, so the listener has to move to the UI thread itself
     * before touching views. A failed SSID request is only printed and the listener is not called.
     */
    public static void getSsid(final SettingFragment.OnSSIDUpdate listener) {
        new Thread() {
            @Override
            public void run() {
                super.run();

                // Synchronous request on this worker thread; yields the lowercased mode, or null
                // when it failed.
                String mode = getWifiMode();

                // Mode "off" reports an empty SSID at once and skips the second request.
                if (mode != null && mode.equals("off")) {
                    listener.onUpdate("", mode);
                } else {
                    String url;

                    url = "http://";
                    url += ip;
                    url += "/network.cgi?get";
                    // The mode is spliced into the command name; e.g. mode "ap" gives
                    // "network.cgi?getapssid".
                    url += mode;
                    url += "ssid";


                    HttpResponse response;
                    try {
                        response = getDefaultHttpClient().execute(new HttpGet(url));
                        String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                        response.getEntity().consumeContent();

                        // Removes each "<br>" and the rest of its line, so "Home<br>ok" becomes
                        // "Home".
                        responseString = responseString.replaceAll("<br>.*", "");
                        listener.onUpdate(responseString, mode);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Blocks the calling thread on the request, so it must not run on Android's main thread;
     * getSsid calls it from its own thread. It returns the text before "<br>" in lowercase, e.g.
     * "AP<br>done" gives "ap", or null on any exception.
     */
    public static String getWifiMode() {
        Log.d("dean", "getWifiMode");
        String url;

        url = "http://";
        url += ip;
        url += "/network.cgi?getwifimode";

        HttpResponse response;
        try {
            response = getDefaultHttpClient().execute(new HttpGet(url));
            String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
            response.getEntity().consumeContent();

            Log.d("dean", "wifimode = " + responseString);
            responseString = responseString.replaceAll("<br>.*", "");
            return responseString.toLowerCase();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * On an AsyncTask with a client of its own, sends user name, password, commit and enable in
     * that order, and toasts success only when the enable reply body was read. The password
     * parameter hides the static gateway password inside this method, while newDefaultHttpClient
     * still reads the static field for authentication.
     */
    public static void enablePPPOE(final Context context, final String userName, final String password) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String responseString = null;
                Log.d("kukuri4", "executed");
                // one client for the four requests, shut down after them
                DefaultHttpClient pppoeClient = NetworkManager.newDefaultHttpClient();

                try {
                    String baseurl = "http://" + NetworkManager.ip + "/network.cgi?";
                    HttpGet enableRequest, usernameRequest, passwordRequest, commitRequest;
                    // Uri.encode escapes characters such as & or = in the credentials so they stay
                    // within their own query value.
                    usernameRequest = new HttpGet(baseurl + "setpppoeusername=" + Uri.encode(userName));
                    passwordRequest = new HttpGet(baseurl + "setpppoepassword=" + Uri.encode(password));
                    commitRequest = new HttpGet(baseurl + "pppoecommit");
                    enableRequest = new HttpGet(baseurl + "pppoeenable=" + 1);
                    // Each reply is thrown away after freeing its connection for the next request;
                    // an exception at any step skips the remaining ones, so enable is not sent
                    // after a failed commit.
                    pppoeClient.execute(usernameRequest).getEntity().consumeContent();
                    Log.d("kukuri4", "client1");
                    pppoeClient.execute(passwordRequest).getEntity().consumeContent();
                    Log.d("kukuri4", "client2");
                    pppoeClient.execute(commitRequest).getEntity().consumeContent();
                    Log.d("kukuri4", "client3");
                    HttpResponse enableResponse = pppoeClient.execute(enableRequest);
                    responseString = EntityUtils.toString(enableResponse.getEntity(), "UTF-8");
                    Log.d("kukuri4", "resp = " + responseString);
                } catch (Exception e) {
                    Log.d("kukuri4", "catched");
                    Log.d("kukuri4", e.toString());
                    e.printStackTrace();
                }
                // Reached after both success and failure, since the catch does not return, so this
                // client's connections are always released.
                pppoeClient.getConnectionManager().shutdown();

                return responseString;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // A null result means one of the four requests, or reading the last reply, failed.
                Toast.makeText(context, result != null ? R.string.toast_success_enable_pppoe : R.string.toast_error_connect_gateway, Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    /**
     * On an AsyncTask, sends pppoeenable=0 and then pppoecommit through the shared client; success
     * is reported only when the commit reply body is read, and the first reply is discarded.
     */
    public static void disablePPPOE(final Context context) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String responseString = null;

                try {
                    String baseurl = "http://" + NetworkManager.ip + "/network.cgi?";
                    HttpGet disableRequest = new HttpGet(baseurl + "pppoeenable=" + 0);
                    HttpGet commitRequest = new HttpGet(baseurl + "pppoecommit");
                    getDefaultHttpClient().execute(disableRequest).getEntity().consumeContent();
                    responseString = EntityUtils.toString(getDefaultHttpClient().execute(commitRequest).getEntity(), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return responseString;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                Toast.makeText(context, result != null ? R.string.toast_success_disable_pppoe : R.string.toast_error_connect_gateway, Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    /**
     * On a new thread, posts content as the raw request body to /send.dat; the reply is read and
     * ignored, and failures are only printed.
     */
    public static void sendServerData(final Context ctx, final String content) {
        new Thread() {
            public void run() {
                String url = "http://" + NetworkManager.ip + "/send.dat";

                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpPost url_post = new HttpPost(url);
                    StringEntity se = new StringEntity(content);
                    url_post.setEntity(se);
                    HttpResponse response = client.execute(url_post);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * On the pool, reads /get.dat, URI-decodes it and broadcasts it as "get_server_data". Type
     * "setting" also raises MainActivity.toSettingFlag, and type "delete" sends the same extras
     * again with action "LoginActivity".
     */
    public static void getServerData(final Context ctx, final String type) {
        Log.e("dean", "getServerData: " + type);
        sExecutorService.execute(new Runnable() {
            public void run() {
                String url = "http://" + NetworkManager.ip + "/get.dat";

                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    try {
                        // If decoding throws, responseString keeps the text as read, so the
                        // undecoded reply is broadcast.
                        responseString = Uri.decode(responseString);
                    } catch (Exception e) {
                        Log.d("sabonis", "There is no url-encoding.");
                        e.printStackTrace();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseString);
                    bundle.putString("cmd", "get_server_data");

                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

                    if (type.equals("setting")) {
                        MainActivity.toSettingFlag = true;
                    }

                    if (type.equals("delete")) {
                        Intent loginIntent = new Intent("LoginActivity");
                        loginIntent.putExtras(bundle);
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(loginIntent);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches all stored data through network.cgi?jsongetall and broadcasts it under the cmd
     * "get_server_data" that getServerData also uses.
     */
    public static void GetJSONData(final Context ctx) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String url = "http://" + NetworkManager.ip + "/network.cgi?jsongetall";

                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    try {
                        // URLDecoder also turns '+' into a space, unlike Uri.decode in
                        // getServerData, and throws IllegalArgumentException on a malformed %
                        // sequence, in which case the raw text is broadcast.
                        responseString = URLDecoder.decode(responseString);
                    } catch (Exception e) {
                        Log.d("sabonis", "There is no url-encoding.");
                        e.printStackTrace();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseString);
                    bundle.putString("cmd", "get_server_data");
                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * On a new thread, reads the same /get.dat as getServerData but without URI decoding, recovers
     * UTF-8 text as in getUpdateDeviceInfo, and broadcasts it as "getAlarmData".
     */
    public static void getAlarmUpdate(final Context ctx) {
        new Thread() {
            public void run() {
                String url = "http://" + NetworkManager.ip + "/get.dat";

                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity());
                    responseString = new String(responseString.getBytes("ISO_8859_1"), "UTF-8");
                    response.getEntity().consumeContent();

                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseString);
                    bundle.putString("cmd", "getAlarmData");
                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Stores the first "<br>"-separated part of getswversion as the gateway version, then
     * broadcasts the whole reply as "get_gateway_version"; with activity "Login" the same extras
     * also go to "LoginActivity".
     */
    public static void getGatewayVersion(final Context ctx, final String activity) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                String url;

                String host = "http://" + ip;

                url = host + "/network.cgi?getswversion";

                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity());
                    responseString = new String(responseString.getBytes("ISO_8859_1"), "UTF-8");
                    response.getEntity().consumeContent();

                    // token[0] is the text before the first "<br>", or the whole reply when it has
                    // none.
                    String[] token = responseString.split("<br>");
                    LocalStorageManager.setGatewayVersion(ctx, token[0]);
                    Log.e("dean", "getGatewayVersion_responseS: " + responseString);
                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseString);
                    bundle.putString("cmd", "get_gateway_version");
                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

                    if (activity.equals("Login")) {
                        Intent loginIntent = new Intent("LoginActivity");
                        loginIntent.putExtras(bundle);
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(loginIntent);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void getFirmwareUpdateStatus(final Context ctx) {
        // The URL is fixed here, on the calling thread, so a later setIp does not redirect this
        // request. The reply is broadcast as "check_firmware_update_status" with seq and uid -1;
        // IOExceptions are dropped without a trace, so a failed check produces no broadcast.
        final String url = "http://" + ip + "/network.cgi?getupdatestatus";
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity());
                    responseString = new String(responseString.getBytes("ISO_8859_1"), "UTF-8");
                    response.getEntity().consumeContent();

                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseString);
                    bundle.putString("cmd", "check_firmware_update_status");
                    bundle.putInt("seq", -1);
                    bundle.putInt("uid", -1);

                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                } catch (IOException e) {
                }
            }
        });
    }

    /**
     * The broadcast cmd is whatever the caller passes; as in getFirmwareUpdateStatus the URL is
     * captured before the thread starts and failures produce no broadcast.
     */
    public static void checkFirmwareUpdateOrNot(final Context ctx, final String cmd) {
        final String url = "http://" + ip + "/network.cgi?checkupdate";
        new Thread() {
            public void run() {
                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity());
                    responseString = new String(responseString.getBytes("ISO_8859_1"), "UTF-8");
                    response.getEntity().consumeContent();

                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseString);
                    bundle.putString("cmd", cmd);
                    bundle.putInt("seq", -1);
                    bundle.putInt("uid", -1);

                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                } catch (IOException e) {
                }
            }
        }.start();
    }

    /**
     * On a new thread, triggers network.cgi?update and broadcasts the reply under the caller's
     * cmd; unlike the two status checks it reads ip inside the thread.
     */
    public static void doFirmwareUpdate(final Context ctx, final String cmd) {
        new Thread() {
            public void run() {
                try {
                    String url = "http://" + ip + "/network.cgi?update";
                    DefaultHttpClient client = getDefaultHttpClient();
                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

                    response.getEntity().consumeContent();
                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseString);
                    bundle.putString("cmd", cmd);
                    bundle.putInt("seq", -1);
                    bundle.putInt("uid", -1);

                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Toasts need a looper, so show it on the main thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ctx, R.string.toast_error_server_timeout, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Core of the command wrappers: on the pool it builds the sdk.cgi URL from cmd, uid and seq
     * unless customUrl is given, sends a GET and broadcasts the reply with extras response, cmd,
     * seq and uid. Some commands add steps: resethw requests the device list again, a failed
     * getinterface returns to the login screen, and a failed jsongetevent still broadcasts a
     * reply.
     */
    private static void doAction(final Context ctx, final String cmd, final int uid, final int seq, final String customUrl) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Raised again inside the task so it stays true for the whole request; the
                    // finally block below clears it.
                    if (cmd.equals("jsongetevent")) {
                        isWaitingEventResponse = true;
                    }
                    String url;

                    if (customUrl == null) {
                        String host = "http://";
                        host += ip;
                        host += "/sdk.cgi";

                        url = host;
                        url += "?";
                        url += param;
                        url += "=";
                        url += getUrlEncode(cmd, uid, seq);
                    } else {
                        url = customUrl;
                    }

                    try {
                        DefaultHttpClient client = getDefaultHttpClient();

                        HttpGet url_get = new HttpGet(url);
                        HttpResponse response = client.execute(url_get);
                        String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                        response.getEntity().consumeContent();

                        // Indexes MainActivity.interfaces with MainActivity.currentIface, so the
                        // interface list must already be loaded when a reset succeeds.
                        if (cmd.equals("resethw")) {
                            getDevice(ctx, MainActivity.interfaces.get(MainActivity.currentIface).uid);
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString("response", responseString);
                        bundle.putString("cmd", cmd);
                        bundle.putInt("seq", seq);
                        bundle.putInt("uid", uid);

                        Intent intent = new Intent("MainActivity");
                        intent.putExtras(bundle);
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

                        // seq -1000 marks a getdevice request whose reply is also parsed into
                        // Device objects here, after the broadcast; a reply that is not an object
                        // with a "device" array only prints the JSONException.
                        if (seq == -1000) {
                            try {
                                JSONObject jobjx = new JSONObject(responseString);
                                JSONArray sensorArray = jobjx.getJSONArray("device");

                                int nsen = sensorArray.length();
                                for (int nd = 0; nd < nsen; nd++) {
                                    Device dev = new Device(sensorArray.getJSONObject(nd));
                                }

                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    } catch (ClientProtocolException e) {
                        Log.e("momo", "ClientProtocolException: " + e.getMessage());
                    } catch (IOException e) {
                        e.printStackTrace();

                        // ctx is cast to Activity for this command. On the UI thread it shows the
                        // toast, sleeps 3000 ms, finishes the activity, sets direct entry to 0
                        // through LocalStorageManager and starts LoginActivity.
                        if (cmd.equals("getinterface")) {
                            // 取得 interface 失敗，那就是連不到主機，回 login 頁面
                            final Activity mainActivity = (Activity) ctx;
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mainActivity, R.string.toast_error_connect_gateway, Toast.LENGTH_LONG).show();

                                    try {
                                        Thread.sleep(3000);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }

                                    mainActivity.finish();
                                    LocalStorageManager.setDirectEntry(mainActivity, 0);
                                    Intent intent = new Intent(mainActivity, LoginActivity.class);
                                    mainActivity.startActivity(intent);
                                }
                            });
                        } else if (cmd.equals("jsongetevent")) {
                            // The receiver still gets a jsongetevent broadcast with the same seq
                            // and uid; its response is the literal text "200" instead of gateway
                            // output.
                            Bundle bundle = new Bundle();
                            bundle.putString("response", String.valueOf(200));
                            bundle.putString("cmd", cmd);
                            bundle.putInt("seq", seq);
                            bundle.putInt("uid", uid);

                            Intent intent = new Intent("MainActivity");
                            intent.putExtras(bundle);
                            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

                            Log.e("momo", "IOException: " + e.getMessage());
                        }
                    }
                } finally {
                    // Runs on every exit, including exceptions not caught above, so getEvent can
                    // start a new poll after any failure.
                    if (cmd.equals("jsongetevent")) {
                        isWaitingEventResponse = false;
                    }
                }
            }
        });
    }

    /**
     * Overload with seq -1 and no custom URL, so the control JSON carries no val.
     */
    private static void doAction(final Context ctx, final String cmd, final int uid) {
        doAction(ctx, cmd, uid, -1, null);
    }

    /**
     * Overload for commands with a value; only a positive seq, or any seq for zwnosecure, reaches
     * the JSON.
     */
    private static void doAction(final Context ctx, final String cmd, final int uid, final int seq) {
        doAction(ctx, cmd, uid, seq, null);
    }

    /**
     * On the pool, sends a thermostat command for device's uid through sdk.cgi, with the control
     * object built by ThermostatsendUrlEncode from ch_id and val; the reply is read and its
     * connection released.
     */
    public static void ThermostatsendCommandToDevice(final String cmd, final int val, final Device device, final int ch_id) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String url, host;
                host = "http://";
                host += ip;
                host += "/sdk.cgi";

                url = host;
                url += "?json=";
                url += ThermostatsendUrlEncode(cmd, device, ch_id, val);
                // Appends a random number, so two identical commands still produce different URLs.
                url += "&rand=" + Math.abs(new Random().nextInt());

                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseString);
                    bundle.putString("cmd", cmd);
                    bundle.putInt("val", val);
                    bundle.putInt("uid", device.uid);
                    bundle.putInt("chid", ch_id);

                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Always sends cmd "switch" with the device uid, channel chid and val, and the broadcast
     * repeats val, uid, chid and the caller's action, so the reply names the control and action it
     * answers.
     */
    public static void sendCommandToDevice(final Context ctx, final Device device,
                                           final Channel channel, final int val, final String action) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String url, host;
                host = "http://";
                host += ip;
                host += "/sdk.cgi";

                url = host;
                url += "?json=";
                // The action argument is not part of the request; it only travels in the
                // broadcast.
                url += sendUrlEncode("switch", device, channel, val);
                url += "&rand=" + Math.abs(new Random().nextInt());

                try {
                    DefaultHttpClient client = getDefaultHttpClient();
                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseString);
                    bundle.putString("cmd", "switch");
                    bundle.putInt("val", val);
                    bundle.putInt("uid", device.uid);
                    bundle.putInt("chid", channel.chid);
                    bundle.putString("action", action);

                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends a config command for one key of device; val is turned into a string for the datas
     * entry, and the broadcast repeats cmd, val, uid and action.
     */
    public static void SendConfigToDevice(final Context ctx, final Device device,
                                          final String key, final int val, final String action, final String cmd) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String url, host;
                host = "http://";
                host += ip;
                host += "/sdk.cgi";

                url = host;
                url += "?json=";
                url += ConfigUrlEncode(cmd, device, key, String.valueOf(val));
                url += "&rand=" + Math.abs(new Random().nextInt());

                try {
                    DefaultHttpClient client = getDefaultHttpClient();
                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseString);
                    bundle.putString("cmd", cmd);
                    bundle.putInt("val", val);
                    bundle.putInt("uid", device.uid);
                    bundle.putString("action", action);

                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds {"control":{"cmd":cmd,"uid":uid,"datas":[{"key":key}]}} with one datas entry, adds
     * val to that entry under the condition below, and percent-encodes the result.
     */
    public static String ConfigUrlEncode(String cmd, Device device, String key, String val) {
        String ret;
        JSONObject jobjx = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", cmd);
            control.put("uid", device.uid);

            JSONArray datas = new JSONArray();
            JSONObject data = new JSONObject();
            data.put("key", key);
            if (cmd == "setconfig") {
                data.put("val", val);
            }
            datas.put(data);
            control.put("datas", datas);

            jobjx.put("control", control);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ret = Uri.encode(jobjx.toString());
        return ret;
    }

    /**
     * Channel 34 gets "unit":1 and "temp" as val times ten, e.g. val 23 becomes temp 230; any
     * other channel sends val unchanged. The channel id itself is not put in the JSON.
     */
    public static String ThermostatsendUrlEncode(String cmd, Device device, int channel_id, int val) {
        String ret;
        JSONObject jobjx = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", cmd);
            control.put("uid", device.uid);
            if (channel_id == 34) {
                control.put("unit", 1);
                control.put("temp", val * 10);
            } else {
                control.put("val", val);
            }

            jobjx.put("control", control);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ret = Uri.encode(jobjx.toString());
        return ret;
    }

    /**
     * Encodes cmd, the device uid, the channel chid and val into one control object, e.g. chid 2
     * and val 1 add "chid":2 and "val":1 next to cmd and uid.
     */
    public static String sendUrlEncode(String cmd, Device device, Channel channel, int val) {
        String ret;
        JSONObject jobjx = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", cmd);
            control.put("uid", device.uid);
            control.put("chid", channel.chid);
            control.put("val", val);

            jobjx.put("control", control);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ret = Uri.encode(jobjx.toString());
        return ret;
    }

    /**
     * Parses each element with composeMacroInfo and an empty schedule title; an element that
     * throws is printed and skipped, so the list can be shorter than the array.
     */
    public static LinkedList<MacroInfo> targetStringToMacroInfos(final Context ctx, JSONArray targetString) {

        LinkedList<MacroInfo> macroInfos = new LinkedList<MacroInfo>();

        for (int j = 0; j < targetString.length(); j++) {
            try {
                MacroInfo macroInfo = composeMacroInfo(ctx, targetString.getJSONObject(j), "");
                macroInfos.add(macroInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        return macroInfos;
    }

    /**
     * Reads the macro fields, resolves its scene and trigger against the known interfaces, and may
     * queue jsondel requests for targets that no longer resolve. title is the owning schedule's
     * title; it is used only when the macro's own title is empty, to address such a delete under
     * "schedules".
     */
    public static MacroInfo composeMacroInfo(Context ctx, JSONObject targetObject, String title) throws JSONException, UnsupportedEncodingException {
        MacroInfo macroInfo = new MacroInfo();
        // getString and getInt throw JSONException for a missing key and abort the whole macro;
        // only "icon" is optional and then becomes an empty string.
        macroInfo.title = targetObject.getString("title");
        macroInfo.iconName = targetObject.getString("icon_name");
        macroInfo.icon = targetObject.optString("icon");
        macroInfo.enabled = targetObject.getInt("enabled");
        macroInfo.priority = targetObject.getInt("priority");
        macroInfo.user_notification_message = targetObject.getString("user_notification_message");
        macroInfo.duration = targetObject.getInt("duration");

        if (targetObject.has("enabled_notifications")) {
            JSONArray enabledNotification = targetObject.getJSONArray("enabled_notifications");

            for (int i = 0; i < enabledNotification.length(); i++) {
                macroInfo.enabled_notifications.add(enabledNotification.getString(i));
            }
        }

        // optJSONObject returns null both for a string value and for a missing key; when the key
        // is missing, getString("scene") below throws JSONException.
        JSONObject sceneObj = targetObject.optJSONObject("scene");
        SceneInfo sceneInfo = new SceneInfo();
        if (sceneObj == null) {
//                            macroInfo.scene 為字串，找到相關 scene
            for (SceneInfo s : SceneFragment.getSceneInfos()) {
                // Matches by exact title and reuses that SceneInfo object; with no match the new
                // empty SceneInfo stays.
                if (s.title.equals(targetObject.getString("scene"))) {
                    sceneInfo = s;
                    break;
                }
            }
        } else {
            sceneInfo.title = sceneObj.getString("title");
            sceneInfo.iconName = sceneObj.getString("icon_name");
            sceneInfo.icon = sceneObj.getString("icon");

            JSONArray sensorCompsArray = sceneObj.getJSONArray("comps");

            for (int k = 0; k < sensorCompsArray.length(); k++) {
                JSONObject k_oj = sensorCompsArray.getJSONObject(k);
                // Target triple: dev is the device uid, if the interface uid and ch the channel
                // id, the same three values composeTargetName formats.
                int deviceUID = k_oj.getJSONObject("target").getInt("dev");
                int interfaceUID = k_oj.getJSONObject("target").getInt("if");
                int chID = k_oj.getJSONObject("target").getInt("ch");
                int value = k_oj.getInt("value");

                // Walks the interfaces in order and keeps at most one comp per target, leaving the
                // loop at the first accepted sensor.
                search_sensor:
                for (Interface anInterface : MainActivity.interfaces) {
                    Sensor sensor = anInterface.getSensor(ctx.getApplicationContext(), interfaceUID, deviceUID, chID);

                    // On gateways at or above MainActivity.verBlock, a target this interface does
                    // not hold yields a delete document naming only that target and the scene
                    // title, wrapped under the macro.
                    if (MainActivity.gCompareVer >= MainActivity.verBlock) {
                        if (sensor == null) {
                            JSONObject targetj = new JSONObject();
                            targetj.put("dev", deviceUID);
                            targetj.put("ch", chID);
                            targetj.put("if", interfaceUID);

                            JSONObject compsj = new JSONObject();
                            compsj.put("target", targetj);

                            JSONArray compsj_Array = new JSONArray();
                            compsj_Array.put(compsj);

                            JSONObject scenej = new JSONObject();
                            scenej.put("comps", compsj_Array);
                            scenej.put("title", sceneInfo.title);

                            JSONObject macroj = new JSONObject();
                            macroj.put("title", macroInfo.title);
                            macroj.put("scene", scenej);

                            JSONObject json3;
                            // With an empty macro title the macro is wrapped in a schedule named
                            // by the title argument, giving
                            // {"schedules":[{"title":...,"macro":{...}}]}; otherwise it goes under
                            // "macros".
                            if (macroInfo.title.equals("")) {
                                JSONObject schedulej = new JSONObject();
                                schedulej.put("title", title);
                                schedulej.put("macro", macroj);

                                JSONArray schedulesj = new JSONArray();
                                schedulesj.put(schedulej);

                                json3 = new JSONObject();
                                json3.put("schedules", schedulesj);
                            } else {
                                JSONArray macrosj = new JSONArray();
                                macrosj.put(macroj);

                                json3 = new JSONObject();
                                json3.put("macros", macrosj);
                            }
                            // The delete is sent only while MainActivity.gExcludeFlag is raised,
                            // which doExclude and doReset do.
                            if (MainActivity.gExcludeFlag) {
                                JsonDelete(json3);
                            }
                        }
                    }

                    // SensorComps is built even from a null sensor; when its sensor is null the
                    // search moves on to the next interface.
                    SensorComps sensorComps = new SensorComps(ctx, sensor, value);
                    if (sensorComps.sensor == null) {
                        continue;
                    }

                    // Newer gateways keep the comp only when its channel type is known, and an
                    // Unknown type also moves on to the next interface; older versions keep the
                    // first non-null match.
                    if (MainActivity.gCompareVer >= MainActivity.verBlock) {
                        if (sensorComps.sensor.getChannel().functype != Sensor.Unknown) {
                            sceneInfo.sensorComps.add(sensorComps);
                            break search_sensor;
                        }
                    } else {
                        sceneInfo.sensorComps.add(sensorComps);
                        break search_sensor;
                    }
                }
            }
        }
        macroInfo.sceneInfo = sceneInfo;

        // Macros whose scene has a title are marked, and targetStringToSchedules copies the mark
        // into isIncludeFormScene.
        if (!macroInfo.sceneInfo.title.equals("")) {
            macroInfo.isUsedScene = true;
        }

        // Triggers are optional; macroInfo.triggers holds one Trigger, so when several resolve
        // each replaces the previous and the last resolved one is kept.
        if (targetObject.has("triggers")) {
            JSONArray triggerArray = targetObject.getJSONArray("triggers");

            for (int k = 0; k < triggerArray.length(); k++) {
                Trigger trigger = new Trigger();
                JSONObject k_oj = triggerArray.getJSONObject(k);
                int deviceUID = k_oj.getJSONObject("target").getInt("dev");
                int interfaceUID = k_oj.getJSONObject("target").getInt("if");
                int chID = k_oj.getJSONObject("target").getInt("ch");

                // op, duration, field and threshold are required; a missing one throws and aborts
                // the whole macro, not only this trigger.
                trigger.op = k_oj.getString("op");
                trigger.duration = k_oj.getInt("duration");
                trigger.field = k_oj.getString("field");
                trigger.threshold = k_oj.getInt("threshold");

                search_sensor:
                for (Interface anInterface : MainActivity.interfaces) {
                    Sensor sensor = anInterface.getSensor(ctx.getApplicationContext(), interfaceUID, deviceUID, chID);

                    // The first interface that holds the target supplies the sensor.
                    if (sensor != null) {
                        trigger.setSensor(sensor);

                        try {
                            // A missing dataunit falls back to Celsius for temperature channels
                            // and 0 otherwise, raises gTriggerUpdate, and on newer gateways sends
                            // the macro's triggers array, as read, back through sendTrigger.
                            trigger.dataunit = k_oj.getInt("dataunit");
                        } catch (JSONException e) {
                            gTriggerUpdate = true;
                            if (sensor.getChannel().functype == Sensor.Temperature) {
                                trigger.dataunit = Sensor.Celsius;
                            } else {
                                trigger.dataunit = 0;
                            }

                            if (MainActivity.gCompareVer >= MainActivity.verBlock) {
                                sendTrigger(ctx, targetObject.getString("title"), triggerArray);
                            }
                        }

                        macroInfo.triggers = trigger;
                        break search_sensor;
                    } else {
                        // On newer gateways the search ends at the first interface lacking the
                        // target, after a possible delete for that trigger, so later interfaces
                        // are not checked; on older gateways it goes on to the remaining
                        // interfaces.
                        if (MainActivity.gCompareVer >= MainActivity.verBlock) {
                            JSONObject targetj = new JSONObject();
                            targetj.put("dev", deviceUID);
                            targetj.put("ch", chID);
                            targetj.put("if", interfaceUID);

                            JSONObject triggerj = new JSONObject();
                            triggerj.put("target", targetj);

                            JSONArray triggerj_Array = new JSONArray();
                            triggerj_Array.put(triggerj);

                            JSONObject macroj = new JSONObject();
                            macroj.put("title", macroInfo.title);
                            macroj.put("triggers", triggerj_Array);

                            JSONArray macrosj = new JSONArray();
                            macrosj.put(macroj);

                            JSONObject json3 = new JSONObject();
                            json3.put("macros", macrosj);
                            if (MainActivity.gExcludeFlag) {
                                JsonDelete(json3);
                            }

                            break search_sensor;
                        }
                    }
                }
            }
        }
        return macroInfo;
    }

    /**
     * Parses schedule entries; each macro comes either embedded as an object or by title from
     * MacroFragment.getMacroInfos(). A schedule that throws is printed and dropped from the
     * result.
     */
    public static LinkedList<ScheduleInfo> targetStringToSchedules(Context ctx, JSONArray targetString, LinkedList<MacroInfo> macroInfos) {

        LinkedList<ScheduleInfo> scheduleInfos = new LinkedList<ScheduleInfo>();

        for (int j = 0; j < targetString.length(); j++) {
            try {
                ScheduleInfo scheduleInfo = new ScheduleInfo();
                JSONObject j_oj = targetString.getJSONObject(j);
                // Every field up to home_security_alarm is required; a missing one drops the whole
                // schedule.
                scheduleInfo.title = j_oj.getString("title");
                scheduleInfo.iconName = j_oj.getString("icon_name");
                scheduleInfo.icon = j_oj.getString("icon");
                scheduleInfo.enabled = j_oj.getInt("enabled");
                scheduleInfo.start_month = j_oj.getInt("start_month");
                scheduleInfo.start_day = j_oj.getInt("start_day");
                scheduleInfo.start_hour = j_oj.getInt("start_hour");
                scheduleInfo.start_minute = j_oj.getInt("start_minute");
                scheduleInfo.end_month = j_oj.getInt("end_month");
                scheduleInfo.end_day = j_oj.getInt("end_day");
                scheduleInfo.end_hour = j_oj.getInt("end_hour");
                scheduleInfo.end_minute = j_oj.getInt("end_minute");
                scheduleInfo.weekdays = j_oj.getInt("weekdays");
                scheduleInfo.repeat_type = j_oj.getInt("repeat_type");
                scheduleInfo.home_security_alarm = j_oj.getInt("home_security_alarm");
                if (j_oj.has("macro")) {
                    JSONObject macroObj = j_oj.optJSONObject("macro");
                    if (macroObj != null) {
//                                    scheduleInfo.macroInfo 為物件，直接將 macro 底下所有資訊解出
                        scheduleInfo.macroInfo = composeMacroInfo(ctx, macroObj, scheduleInfo.title);
                        // Carried over so scheduleInfosToTargetJSONArray writes this embedded
                        // macro back as a full object.
                        scheduleInfo.isIncludeFormScene = scheduleInfo.macroInfo.isUsedScene;
                    } else {
//                                    scheduleInfo.macroInfo 為字串，第一層找到相關裝置的 json
                        final String macroName = j_oj.getString("macro");
                        // The loop has no break, so when several macros share the title the last
                        // one wins; a name without a match leaves macroInfo and isInclude
                        // untouched.
                        for (MacroInfo ma : MacroFragment.getMacroInfos()) {
                            if (ma.title.equals(macroName)) {
                                scheduleInfo.macroInfo = ma;
                                scheduleInfo.isInclude = true;
                            }
                        }
                    }
                }
                scheduleInfos.add(scheduleInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return scheduleInfos;
    }

    /**
     * Parses scenes with the same target resolution as the scene part of composeMacroInfo, but
     * unresolved targets are deleted under "scenes"; a scene whose fields or comps fail to parse
     * is printed and dropped.
     */
    public static LinkedList<SceneInfo> targetStringToSceneInfos(Context ctx, JSONArray targetString) {

        LinkedList<SceneInfo> sceneInfos = new LinkedList<SceneInfo>();

        for (int j = 0; j < targetString.length(); j++) {
            try {
                SceneInfo sceneInfo = new SceneInfo();
                JSONObject j_oj = targetString.getJSONObject(j);
                sceneInfo.title = j_oj.getString("title");
                sceneInfo.iconName = j_oj.getString("icon_name");
                sceneInfo.icon = j_oj.getString("icon");

                JSONArray sensorCompsArray = j_oj.getJSONArray("comps");

                for (int k = 0; k < sensorCompsArray.length(); k++) {
                    JSONObject k_oj = sensorCompsArray.getJSONObject(k);
                    int deviceUID = k_oj.getJSONObject("target").getInt("dev");
                    int interfaceUID = k_oj.getJSONObject("target").getInt("if");
                    int chID = k_oj.getJSONObject("target").getInt("ch");
                    int value = k_oj.getInt("value");

                    search_sensor:
                    for (Interface anInterface : MainActivity.interfaces) {
                        Sensor sensor = anInterface.getSensor(ctx.getApplicationContext(), interfaceUID, deviceUID, chID);

                        if (MainActivity.gCompareVer >= MainActivity.verBlock) {
                            if (sensor == null) {
                                JSONObject targetj = new JSONObject();
                                targetj.put("dev", deviceUID);
                                targetj.put("ch", chID);
                                targetj.put("if", interfaceUID);

                                JSONObject compsj = new JSONObject();
                                compsj.put("target", targetj);

                                JSONArray compsj_Array = new JSONArray();
                                compsj_Array.put(compsj);

                                // The delete document is
                                // {"scenes":[{"comps":[{"target":{...}}],"title":...}]}, naming
                                // only the unresolved target of this scene.
                                JSONObject scenej = new JSONObject();
                                scenej.put("comps", compsj_Array);
                                scenej.put("title", sceneInfo.title);

                                JSONArray scenesj = new JSONArray();
                                scenesj.put(scenej);

                                JSONObject json3 = new JSONObject();
                                json3.put("scenes", scenesj);
                                if (MainActivity.gExcludeFlag) {
                                    JsonDelete(json3);
                                }
                            }
                        }

                        // As in composeMacroInfo, a null sensor moves on to the next interface and
                        // newer gateways skip Unknown channel types.
                        SensorComps sensorComps = new SensorComps(ctx, sensor, value);
                        if (sensorComps.sensor == null) {
                            continue;
                        }

                        if (MainActivity.gCompareVer >= MainActivity.verBlock) {
                            if (sensorComps.sensor.getChannel().functype != Sensor.Unknown) {
                                sceneInfo.sensorComps.add(sensorComps);
                                break search_sensor;
                            }
                        } else {
                            sceneInfo.sensorComps.add(sensorComps);
                            break search_sensor;
                        }
                    }
                }
                sceneInfos.add(sceneInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sceneInfos;
    }

    /**
     * Parses rooms: the camera uid is matched against MainActivity.sCameraDevices, and each flat
     * dev/if/ch target becomes the Sensor from the first interface that holds it. A JSONException
     * drops that room silently.
     */
    public static LinkedList<RoomInfo> targetStringToRoomInfos(Context ctx, JSONArray targetString) {

        LinkedList<RoomInfo> roomInfos = new LinkedList<RoomInfo>();

        for (int j = 0; j < targetString.length(); j++) {
            try {
                RoomInfo roomInfo = new RoomInfo();
                JSONObject j_oj = targetString.getJSONObject(j);
                roomInfo.title = j_oj.getString("title");
                roomInfo.iconName = j_oj.getString("icon_name");
                roomInfo.icon = j_oj.getString("icon");

                // An empty camera string means no camera; a uid with no match also leaves
                // cameraDevice unset.
                if (!j_oj.getString("camera").equals("")) {
                    search_camera:
                    for (CameraDevice cameraDevice : MainActivity.sCameraDevices) {
                        // Camera uids are strings and are compared with equals.
                        if (cameraDevice.uid.equals(j_oj.getString("camera"))) {
                            roomInfo.cameraDevice = cameraDevice;
                            break search_camera;
                        }
                    }
                }

                JSONArray sensorArray = j_oj.getJSONArray("targets");

                for (int k = 0; k < sensorArray.length(); k++) {
                    JSONObject k_oj = sensorArray.getJSONObject(k);
                    int deviceUID = k_oj.getInt("dev");
                    int interfaceUID = k_oj.getInt("if");
                    int chID = k_oj.getInt("ch");

                    search_sensor:
                    for (Interface anInterface : MainActivity.interfaces) {
                        Sensor sensor = anInterface.getSensor(ctx.getApplicationContext(), interfaceUID, deviceUID, chID);

                        // A null sensor always moves on to the next interface; on newer gateways
                        // with gExcludeFlag raised it first queues a rooms delete naming that
                        // target, and errors while building it are printed without stopping the
                        // room.
                        if (sensor == null) {
                            if (MainActivity.gCompareVer >= MainActivity.verBlock) {
                                try {
                                    JSONObject targetj = new JSONObject();
                                    targetj.put("dev", deviceUID);
                                    targetj.put("ch", chID);
                                    targetj.put("if", interfaceUID);

                                    JSONArray targetj_Array = new JSONArray();
                                    targetj_Array.put(targetj);

                                    JSONObject roomj = new JSONObject();
                                    roomj.put("targets", targetj_Array);
                                    roomj.put("title", roomInfo.title);

                                    JSONArray roomsj = new JSONArray();
                                    roomsj.put(roomj);

                                    JSONObject json3 = new JSONObject();
                                    json3.put("rooms", roomsj);
                                    if (MainActivity.gExcludeFlag) {
                                        JsonDelete(json3);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            continue;
                        }


                        if (MainActivity.gCompareVer >= MainActivity.verBlock) {
                            if (sensor.getChannel().functype != Sensor.Unknown) {
                                roomInfo.sensors.add(sensor);
                                break search_sensor;
                            }
                        } else {
                            roomInfo.sensors.add(sensor);
                            break search_sensor;
                        }
                    }
                }
                roomInfos.add(roomInfo);
            } catch (JSONException e) {
            }
        }
        return roomInfos;
    }

    /**
     * Serializes the whole configuration on the calling thread, including rooms, scenes, macros,
     * schedules, target names, alarm, registered devices, cameras, checkbox and cost, then posts
     * it to /send.dat on the pool. If building fails the method returns and nothing is sent.
     */
    public static void sendNewInfosToServer(final Context ctx) {

        Log.e("dean", "send.dat");

        JSONObject totalObj = new JSONObject();

        try {
            List<RoomInfo> roomInfos = RoomFragment.getRoomInfos();
            List<SceneInfo> sceneInfos = SceneFragment.getSceneInfos();
            List<ScheduleInfo> scheduleInfos = ScheduleFragment.getScheduleInfos();
            List<MacroInfo> macroInfos = MacroFragment.getMacroInfos();
            JSONArray roomContent = roomInfosToTargetJSONArray(roomInfos);
            JSONArray sceneContent = sceneInfosToTargetJSONArray(sceneInfos);
            JSONArray scheduleContent = scheduleInfosToTargetJSONArray(scheduleInfos);
            JSONArray macroContent = macroInfosToTargetJSONArray(macroInfos);
            JSONObject targetNameContent = targetNameToTargetJSONObject();
            totalObj.put("rooms", roomContent);
            totalObj.put("scenes", sceneContent);
            totalObj.put("macros", macroContent);
            totalObj.put("schedules", scheduleContent);
            totalObj.put("targetNames", targetNameContent);
            // Gson turns the plain objects into JSON text, which is parsed again into org.json
            // types so it can nest inside totalObj.
            totalObj.put("alarm", new JSONObject(new Gson().toJson(SceneFragment.alarmInfo)));
            totalObj.put("registeredDevices", new JSONArray(new Gson().toJson(MainActivity.sRegisteredDevices)));
            // eventFilter is always sent as an empty array.
            totalObj.put("eventFilter", new JSONArray("[]"));
            // Cameras pass through transferToDTO, so only uid, password and the name as display
            // are written.
            totalObj.put("cameras", new JSONArray(new Gson().toJson(transferToDTO(MainActivity.sCameraDevices))));
            totalObj.put("checkbox", new JSONObject(new Gson().toJson(MainActivity.gCheckBoxInfo)));
            totalObj.put("cost", new JSONObject(new Gson().toJson(MainActivity.gCostInfo)));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        // The snapshot is fixed before the task is queued, so edits made after this call are not
        // part of this upload.
        final String url = "http://" + ip + "/send.dat";
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    final HttpPost url_post = new HttpPost(url);

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                    // The JSON is percent-encoded here and form-encoded once more by
                    // UrlEncodedFormEntity, so the posted field holds the encoded text encoded a
                    // second time.
                    String val = Uri.encode(totalObj.toString(), "UTF-8");

                    nameValuePairs.add(new BasicNameValuePair(param, val));
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
                    url_post.setEntity(entity);

                    HttpResponse response = client.execute(url_post);
                    String responseString = EntityUtils.toString(response.getEntity());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // ========= JSON Packagers =======
    private static JSONArray roomInfosToTargetJSONArray(List<RoomInfo> roomInfos) throws JSONException, UnsupportedEncodingException {
        // Writes each room in the shape targetStringToRoomInfos reads: title and icons, the camera
        // uid and password or two empty strings, and a targets array of dev/if/ch taken from each
        // sensor's device, interface and channel.
        JSONArray subject = new JSONArray();

        for (RoomInfo roomInfo : roomInfos) {
            // rooms
            JSONObject room = new JSONObject();
            room.put("title", roomInfo.title);
            room.put("icon_name", roomInfo.iconName);
            room.put("icon", roomInfo.icon);
            if (roomInfo.cameraDevice != null) {
                room.put("camera", roomInfo.cameraDevice.uid);
                room.put("camera_password", roomInfo.cameraDevice.password);
            } else {
                room.put("camera", "");
                room.put("camera_password", "");
            }

            JSONArray targets = new JSONArray();
            room.put("targets", targets);

            for (Sensor sensor : roomInfo.sensors) {
                JSONObject target = new JSONObject();
                target.put("dev", sensor.getDevice().uid);
                target.put("if", sensor.getInterface().uid);
                target.put("ch", sensor.getChannel().chid);
                targets.put(target);
            }
            subject.put(room);
        }

        return subject;
    }

    /**
     * Reverse of targetStringToSceneInfos: each comp's target comes from its sensor and its value
     * is written unchanged.
     */
    private static JSONArray sceneInfosToTargetJSONArray(List<SceneInfo> sceneInfos) throws JSONException, UnsupportedEncodingException {
        JSONArray subject = new JSONArray();

        for (SceneInfo sceneInfo : sceneInfos) {
            JSONObject scene = new JSONObject();
            scene.put("title", sceneInfo.title);
            scene.put("icon_name", sceneInfo.iconName);
            scene.put("icon", sceneInfo.icon);

            JSONArray comps = new JSONArray();
            scene.put("comps", comps);

            for (SensorComps sensorComps : sceneInfo.sensorComps) {
                JSONObject comp = new JSONObject();
                JSONObject target = new JSONObject();
                target.put("dev", sensorComps.sensor.getDevice().uid);
                target.put("if", sensorComps.sensor.getInterface().uid);
                target.put("ch", sensorComps.sensor.getChannel().chid);
                comp.put("target", target);
                comp.put("value", sensorComps.value);
                comps.put(comp);
            }
            subject.put(scene);
        }

        return subject;
    }

    private static JSONArray scheduleInfosToTargetJSONArray(List<ScheduleInfo> scheduleInfos) throws JSONException, UnsupportedEncodingException {
        JSONArray subject = new JSONArray();

        for (ScheduleInfo scheduleInfo : scheduleInfos) {
            JSONObject schedule = new JSONObject();
            schedule.put("title", scheduleInfo.title);
            schedule.put("icon_name", scheduleInfo.iconName);
            schedule.put("icon", scheduleInfo.icon);
            schedule.put("enabled", scheduleInfo.enabled);
            schedule.put("start_month", scheduleInfo.start_month);
            schedule.put("start_day", scheduleInfo.start_day);
            schedule.put("start_hour", scheduleInfo.start_hour);
            schedule.put("start_minute", scheduleInfo.start_minute);
            schedule.put("end_month", scheduleInfo.end_month);
            schedule.put("end_day", scheduleInfo.end_day);
            schedule.put("end_hour", scheduleInfo.end_hour);
            schedule.put("end_minute", scheduleInfo.end_minute);
            schedule.put("weekdays", scheduleInfo.weekdays);
            schedule.put("repeat_type", scheduleInfo.repeat_type);
            schedule.put("home_security_alarm", scheduleInfo.home_security_alarm);

            if (scheduleInfo.macroInfo != null) {
                // A macro that was looked up by name, and did not come from a scene, is written as
                // its title; an embedded or scene-based macro is written in full by
                // composeMacroObject. A schedule without a macro gets an empty string.
                if (scheduleInfo.isInclude && !scheduleInfo.isIncludeFormScene) {
                    schedule.put("macro", scheduleInfo.macroInfo.title);
                } else {
                    schedule.put("macro", composeMacroObject(scheduleInfo.macroInfo));
                }
            } else {
                schedule.put("macro", "");
            }

            subject.put(schedule);
        }

        return subject;
    }

    /**
     * Serializes every macro with composeMacroObject; a macro that throws is left out, a
     * JSONException without any trace.
     */
    private static JSONArray macroInfosToTargetJSONArray(List<MacroInfo> macroInfos) {
        JSONArray subject = new JSONArray();

//      macros
        for (MacroInfo macroInfo : macroInfos) {
            try {
                JSONObject object = composeMacroObject(macroInfo);
                subject.put(object);
            } catch (JSONException e) {
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return subject;
    }

    /**
     * Copies MainActivity.targetNames entry by entry, keys and values as stored; an entry that
     * fails to go in is skipped.
     */
    public static JSONObject targetNameToTargetJSONObject() {
        JSONObject subject = new JSONObject();
        Set<String> keys = MainActivity.targetNames.keySet();

        for (String key : keys) {
            try {
                String value = MainActivity.targetNames.get(key);
                subject.put(key, value);
            } catch (JSONException e) {
            }
        }

        return subject;
    }

    /**
     * Copies each camera into a DTO whose display field takes the camera name, the shape also sent
     * by sendCameraInfo.
     */
    private static List<CameraDeviceDTO> transferToDTO(LinkedList<CameraDevice> cameraDevices) {
        LinkedList<CameraDeviceDTO> dtos = new LinkedList<CameraDeviceDTO>();
        for (CameraDevice cameraDevice : cameraDevices) {
            CameraDeviceDTO dto = new CameraDeviceDTO();
            dto.uid = cameraDevice.uid;
            dto.password = cameraDevice.password;
            dto.display = cameraDevice.name;
            dtos.add(dto);
        }
        return dtos;
    }

    /**
     * Reverse of composeMacroInfo: writes the macro fields, a triggers array holding the one
     * trigger only when it has a sensor, and the scene with its comps only when sceneInfo is not
     * null.
     */
    private static JSONObject composeMacroObject(MacroInfo macroInfo) throws JSONException, UnsupportedEncodingException {
        JSONObject macro = new JSONObject();
        macro.put("enabled", macroInfo.enabled);
        macro.put("priority", macroInfo.priority);
        macro.put("user_notification_message", macroInfo.user_notification_message);
        JSONArray enabledNotifications = new JSONArray();
        for (String enabled_notification : macroInfo.enabled_notifications) {
            enabledNotifications.put(enabled_notification);
        }
        macro.put("enabled_notifications", enabledNotifications);
        macro.put("duration", macroInfo.duration);
        macro.put("icon", macroInfo.icon);
        macro.put("icon_name", macroInfo.iconName);
        macro.put("title", macroInfo.title);
        JSONArray triggers = new JSONArray();
        if ((macroInfo.triggers != null) && (macroInfo.triggers.getSensor() != null)) {
            JSONObject trigger = new JSONObject();
            trigger.put("op", macroInfo.triggers.op);
            trigger.put("duration", macroInfo.triggers.duration);
            trigger.put("field", macroInfo.triggers.field);
            trigger.put("threshold", macroInfo.triggers.threshold);
            trigger.put("dataunit", macroInfo.triggers.dataunit);
            JSONObject target = new JSONObject();
            target.put("dev", macroInfo.triggers.getSensor().getDevice().uid);
            target.put("if", macroInfo.triggers.getSensor().getInterface().uid);
            target.put("ch", macroInfo.triggers.getSensor().getChannel().chid);
            trigger.put("target", target);
            triggers.put(trigger);
        }
        macro.put("triggers", triggers);
        if (macroInfo.sceneInfo != null) {
            JSONObject scene = new JSONObject();
            scene.put("title", macroInfo.sceneInfo.title);
            scene.put("icon_name", macroInfo.sceneInfo.iconName);
            scene.put("icon", macroInfo.sceneInfo.icon);
            JSONArray comps = new JSONArray();
            scene.put("comps", comps);
            for (SensorComps sensorComps : macroInfo.sceneInfo.sensorComps) {
                JSONObject comp = new JSONObject();
                JSONObject target = new JSONObject();
                target.put("dev", sensorComps.sensor.getDevice().uid);
                target.put("if", sensorComps.sensor.getInterface().uid);
                target.put("ch", sensorComps.sensor.getChannel().chid);
                comp.put("target", target);
                comp.put("value", sensorComps.value);
                comps.put(comp);
            }
            macro.put("scene", scene);
        }
        return macro;
    }

    /**
     * Formats interface, device and channel uids as one dotted key, e.g. (1, 5, 2) gives "1.5.2".
     */
    public static String composeTargetName(int interfaceUid, int deviceUid, int chid) {
        return String.format("%d.%d.%d", interfaceUid, deviceUid, chid);
    }

    /**
     * On a new thread, posts to network.cgi?test=0; the reply is not read.
     */
    public static void test() {
        final String url = "http://" + ip + "/network.cgi?test=0";
        new Thread() {
            public void run() {
                try {
                    DefaultHttpClient client = getDefaultHttpClient();
                    HttpPost url_post = new HttpPost(url);
                    HttpResponse response = client.execute(url_post);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Fetches network.cgi?db_search, recovers UTF-8 text as in getUpdateDeviceInfo, and broadcasts
     * it as "checkconsumption".
     */
    public static void CheckConsumption(final Context ctx) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String url;

                String host = "http://" + ip;

                url = host + "/network.cgi?db_search";

                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity());
                    responseString = new String(responseString.getBytes("ISO_8859_1"), "UTF-8");
                    response.getEntity().consumeContent();

                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseString);
                    bundle.putString("cmd", "checkconsumption");

                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends simpleAVcontrol with uid, chid and val through sdk.cgi and broadcasts the reply with
     * those three values repeated.
     */
    public static void SetRemoteControl(final Context ctx, final int uid, final int val, final int chid) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String url, host;
                host = "http://";
                host += ip;
                host += "/sdk.cgi";

                url = host;
                url += "?json=";
                url += RemoteControlUrlEncode("simpleAVcontrol", uid, chid, val);
                url += "&rand=" + Math.abs(new Random().nextInt());

                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseString);
                    bundle.putString("cmd", "simpleAVcontrol");
                    bundle.putInt("val", val);
                    bundle.putInt("uid", uid);
                    bundle.putInt("chid", chid);

                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same control shape as sendUrlEncode, built from a raw uid and chid instead of Device and
     * Channel objects.
     */
    public static String RemoteControlUrlEncode(String cmd, int uid, int chid, int val) {
        String ret;
        JSONObject jobjx = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", cmd);
            control.put("uid", uid);

            control.put("val", val);
            control.put("chid", chid);

            jobjx.put("control", control);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("ice", Uri.encode(jobjx.toString()));

        ret = Uri.encode(jobjx.toString());
        return ret;
    }

    /**
     * Builds the removefailnode control on the calling thread and sends it from the pool; the
     * reply is read but not broadcast, so callers get no report of the outcome.
     */
    public static void RemoveDevice(final Context ctx, final int uid) {
        final JSONObject jobjx = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "removefailnode");
            control.put("uid", uid);

            jobjx.put("control", control);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://";
                host += ip;
                host += "/sdk.cgi";

                final String url = host + "?json=" + Uri.encode(jobjx.toString()) + "&rand=" + Math.abs(new Random().nextInt());
                try {
                    Log.e("ice", jobjx.toString());

                    DefaultHttpClient client = getDefaultHttpClient();
                    final HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stores the first "<br>" part of getplatform in MainActivity.gPlatform after cutting the last
     * 16 characters of the reply. A reply shorter than 16 characters throws in substring, and the
     * catch leaves gPlatform as it was.
     */
    public static void GetPlatform() {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String url;
                String host = "http://" + ip;
                url = host + "/network.cgi?getplatform";

                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity());
                    responseString = new String(responseString.getBytes("ISO_8859_1"), "UTF-8");
                    String result = responseString.substring(0, responseString.length() - 16);
                    String[] tokens = result.split("<br>");

                    MainActivity.gPlatform = tokens[0];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * syssound command with val and no uid; built on the calling thread, sent from the pool, reply
     * discarded.
     */
    public static void SendInnerSirenAlarm(int val) {
        final JSONObject jobjx = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "syssound");
            control.put("val", val);

            jobjx.put("control", control);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("ice", jobjx.toString());

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://";
                host += ip;
                host += "/sdk.cgi";

                final String url = host + "?json=" + Uri.encode(jobjx.toString()) + "&rand=" + Math.abs(new Random().nextInt());

                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Parses the first "<br>" part of getdoscenemode, after the same 16-character cut as
     * GetPlatform, into MainActivity.gDoSceneMode. A non-numeric part throws NumberFormatException
     * and leaves the field unchanged; the number is parsed twice, once for the log and once to
     * store.
     */
    public static void getDoSceneMode(final Context ctx) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String url;
                String host = "http://" + ip;
                url = host + "/network.cgi?getdoscenemode";

                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity());
                    responseString = new String(responseString.getBytes("ISO_8859_1"), "UTF-8");
                    responseString = responseString.substring(0, responseString.length() - 16);

                    Log.e("dean", "getDoSceneMode_responseS: " + Integer.parseInt(responseString.split("<br>")[0]));
                    MainActivity.gDoSceneMode = Integer.parseInt(responseString.split("<br>")[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sets the scene mode with network.cgi?doscenemode=val; the reply is released without being
     * read.
     */
    public static void SetDoSceneMode(final Context ctx, final int val) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String url;
                String host = "http://" + ip;
                url = host + "/network.cgi?doscenemode=" + val;

                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    response.getEntity().consumeContent();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests usercodeget for uid and userID; the broadcast carries seq 0, uid and the user id
     * under the lowercase key "userid".
     */
    public static void GetUserCode(final Context ctx, final String cmd, final int uid, final int userID) {
        final JSONObject jobjx = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "usercodeget");
            control.put("uid", uid);
            control.put("userID", userID);

            jobjx.put("control", control);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("ice", jobjx.toString());

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://";
                host += ip;
                host += "/sdk.cgi";

                final String url = host + "?json=" + Uri.encode(jobjx.toString()) + "&rand=" + Math.abs(new Random().nextInt());
                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseString);
                    bundle.putString("cmd", "usercodeget");
                    bundle.putInt("seq", 0);
                    bundle.putInt("uid", uid);
                    bundle.putInt("userid", userID);

                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends usercodeset with codenum and code1 to code4 as separate ints, then broadcasts the
     * reply repeating those values with seq 0; userID is sent but not repeated in the broadcast.
     */
    public static void SetUserCode(final Context ctx, final String cmd, final int uid, final int userID,
                                   final int codenum, final int code1, final int code2, final int code3, final int code4) {
        final JSONObject jobjx = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "usercodeset");
            control.put("uid", uid);
            control.put("userID", userID);
            control.put("codenum", codenum);
            control.put("code1", code1);
            control.put("code2", code2);
            control.put("code3", code3);
            control.put("code4", code4);

            jobjx.put("control", control);
        } catch (Exception e) {
            e.printStackTrace();
        }

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://";
                host += ip;
                host += "/sdk.cgi";

                final String url = host + "?json=" + Uri.encode(jobjx.toString()) + "&rand=" + Math.abs(new Random().nextInt());
                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Log.e("ice2", responseString);

                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseString);
                    bundle.putString("cmd", "usercodeset");
                    bundle.putInt("seq", 0);
                    bundle.putInt("uid", uid);
                    bundle.putInt("codenum", codenum);
                    bundle.putInt("code1", code1);
                    bundle.putInt("code2", code2);
                    bundle.putInt("code3", code3);
                    bundle.putInt("code4", code4);

                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends usercoderemove for uid and userID and broadcasts the reply the way GetUserCode does,
     * with cmd "usercoderemove".
     */
    public static void RemoveUserCode(final Context ctx, final String cmd, final int uid, final int userID) {
        final JSONObject jobjx = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "usercoderemove");
            control.put("uid", uid);
            control.put("userID", userID);

            jobjx.put("control", control);
        } catch (Exception e) {
            e.printStackTrace();
        }

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://";
                host += ip;
                host += "/sdk.cgi";

                final String url = host + "?json=" + Uri.encode(jobjx.toString()) + "&rand=" + Math.abs(new Random().nextInt());
                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Log.e("ice2", responseString);

                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseString);
                    bundle.putString("cmd", "usercoderemove");
                    bundle.putInt("seq", 0);
                    bundle.putInt("uid", uid);
                    bundle.putInt("userid", userID);

                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends setmainscene with uid, val and chid; the reply is only logged.
     */
    public static void SetMainScene(final Context ctx, final int uid, final int val, final int chid) {
        final JSONObject jobjx = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "setmainscene");
            control.put("uid", uid);
            control.put("val", val);
            control.put("chid", chid);

            jobjx.put("control", control);
        } catch (Exception e) {
            e.printStackTrace();
        }

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://";
                host += ip;
                host += "/sdk.cgi";

                final String url = host + "?json=" + Uri.encode(jobjx.toString()) + "&rand=" + Math.abs(new Random().nextInt());
                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Log.e("dean", "SetMainScene_response: " + responseString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends getswitch for uid; the reply is only logged, not broadcast.
     */
    public static void GetSwitch(final int uid) {
        final JSONObject jobjx = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "getswitch");
            control.put("uid", uid);

            jobjx.put("control", control);
        } catch (Exception e) {
            e.printStackTrace();
        }

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://";
                host += ip;
                host += "/sdk.cgi";

                final String url = host + "?json=" + Uri.encode(jobjx.toString()) + "&rand=" + Math.abs(new Random().nextInt());
                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Log.e("dean", "GetSwitch_response: " + responseString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends settampernotify with uid, val and chid; the reply is only logged.
     */
    public static void SetTampernotify(final Context ctx, final int uid, final int val, final int chid) {
        final JSONObject jobjx = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "settampernotify");
            control.put("uid", uid);
            control.put("val", val);
            control.put("chid", chid);

            jobjx.put("control", control);
        } catch (Exception e) {
            e.printStackTrace();
        }

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://";
                host += ip;
                host += "/sdk.cgi";

                final String url = host + "?json=" + Uri.encode(jobjx.toString()) + "&rand=" + Math.abs(new Random().nextInt());
                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Log.e("dean", "SetTampernotify_response: " + responseString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends setlowbattnotify with uid, val and chid; the reply is only logged.
     */
    public static void SetLowBattnotify(final Context ctx, final int uid, final int val, final int chid) {
        final JSONObject jobjx = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "setlowbattnotify");
            control.put("uid", uid);
            control.put("val", val);
            control.put("chid", chid);

            jobjx.put("control", control);
        } catch (Exception e) {
            e.printStackTrace();
        }

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://";
                host += ip;
                host += "/sdk.cgi";

                final String url = host + "?json=" + Uri.encode(jobjx.toString()) + "&rand=" + Math.abs(new Random().nextInt());
                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Log.e("dean", "SetLowBattnotify_response: " + responseString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Writes chid as a string to config key "38" with setconfig and, once that reply is read,
     * calls GetRemoteIRPort so config key "29" is read back after the write.
     */
    public static void SetRemotePanel(final Context ctx, final int uid, final int chid) {
        final JSONObject jobjx = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "setconfig");
            control.put("uid", uid);

            JSONObject data = new JSONObject();
            data.put("key", "38");
            data.put("val", Integer.toString(chid));

            JSONArray datas = new JSONArray();
            datas.put(data);

            control.put("datas", datas);
            jobjx.put("control", control);
        } catch (Exception e) {
            e.printStackTrace();
        }

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://";
                host += ip;
                host += "/sdk.cgi";

                final String url = host + "?json=" + Uri.encode(jobjx.toString()) + "&rand=" + Math.abs(new Random().nextInt());
                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Log.e("dean", "SetRemotePanel_response: " + responseString);

                    try {
                        // GetRemoteIRPort only queues another pool task, so this call returns at
                        // once.
                        GetRemoteIRPort(ctx, uid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads config key "29" with getconfig and broadcasts the reply as "getRemoteIRPort" with uid.
     */
    public static void GetRemoteIRPort(final Context ctx, final int uid) {
        final JSONObject jobjx = new JSONObject();

        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "getconfig");
            control.put("uid", uid);

            JSONObject data = new JSONObject();
            data.put("key", "29");

            JSONArray datas = new JSONArray();
            datas.put(data);

            control.put("datas", datas);
            jobjx.put("control", control);
        } catch (Exception e) {
            e.printStackTrace();
        }

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://";
                host += ip;
                host += "/sdk.cgi";

                final String url = host + "?json=" + Uri.encode(jobjx.toString()) + "&rand=" + Math.abs(new Random().nextInt());
                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Log.e("dean", "GetRemotePanel_response: " + responseString);

                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseString);
                    bundle.putString("cmd", "getRemoteIRPort");
                    bundle.putInt("uid", uid);

                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Writes val as a string to config key "29"; nothing is broadcast, so a caller wanting the new
     * value calls GetRemoteIRPort.
     */
    public static void SetRemoteIRPort(final int uid, final int val) {
        final JSONObject jobjx = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "setconfig");
            control.put("uid", uid);

            JSONObject data = new JSONObject();
            data.put("key", "29");
            data.put("val", Integer.toString(val));

            JSONArray datas = new JSONArray();
            datas.put(data);

            control.put("datas", datas);
            jobjx.put("control", control);
        } catch (Exception e) {
            e.printStackTrace();
        }

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://";
                host += ip;
                host += "/sdk.cgi";

                final String url = host + "?json=" + Uri.encode(jobjx.toString()) + "&rand=" + Math.abs(new Random().nextInt());
                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Log.e("dean", "SetRemotePanel_response: " + responseString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends {"macros":[{"title":title,"enabled":enable}]} through jsonsetall; only these two
     * fields are included.
     */
    public static void sendMacro(final Context ctx, final Integer enable, final String title) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject macro = new JSONObject();
                    macro.put("title", title);
                    macro.put("enabled", enable);
                    String json = new JSONObject().put("macros", new JSONArray().put(macro)).toString();

                    // The JSON travels in the query string, percent-encoded by Uri.encode, not in
                    // a request body.
                    String url = "http://" + ip + "/network.cgi?jsonsetall=" + Uri.encode(json);
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Log.e("dean", "sendMacro_response: " + responseString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same as sendMacro for one schedule: only title and enabled go under "schedules".
     */
    public static void sendSchedule(final Context ctx, final Integer enable, final String title) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject schedule = new JSONObject();
                    schedule.put("title", title);
                    schedule.put("enabled", enable);
                    String json = new JSONObject().put("schedules", new JSONArray().put(schedule)).toString();

                    String url = "http://" + ip + "/network.cgi?jsonsetall=" + Uri.encode(json);
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Log.e("dean", "sendSchedule_response: " + responseString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends only the target name map through jsonsetall; the JSON and URL are built on the calling
     * thread and the request runs on the pool.
     */
    public static void sendTargetNameSetAll(final Context ctx) {
        JSONObject totalObj = new JSONObject();
        final String url;
        try {
            JSONObject targetNameContent = targetNameToTargetJSONObject();
            Log.e("dean", "targetNameContent: " + targetNameContent.toString());
            totalObj.put("targetNames", targetNameContent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        url = "http://" + ip + "/network.cgi?jsonsetall=" + Uri.encode(totalObj.toString());
        sExecutorService.execute(new Runnable() {
            public void run() {

                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    final HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Log.e("dean", "sendTargetNameSetAll_response: " + responseString);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * remove 1 sends a jsondel naming only the camera uid; any other value sends uid, password and
     * display through jsonsetall. A null remove throws while unboxing inside the try, so nothing
     * is sent.
     */
    public static void sendCameraInfo(final Context ctx, final String uid, final String display, final String password, final Integer remove) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String url;
                try {
                    JSONObject camera = new JSONObject();
                    camera.put("uid", uid);
                    if (remove == 1) {
                        String json = new JSONObject().put("cameras", new JSONArray().put(camera)).toString();
                        url = "http://" + ip + "/network.cgi?jsondel=" + Uri.encode(json);
                    } else {
                        camera.put("password", password);
                        camera.put("display", display);
                        String json = new JSONObject().put("cameras", new JSONArray().put(camera)).toString();
                        url = "http://" + ip + "/network.cgi?jsonsetall=" + Uri.encode(json);
                    }

                    DefaultHttpClient client = getDefaultHttpClient();
                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Log.e("dean", "sendCameraInfo_response: " + responseString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Keeps only the registered devices whose token equals the locally stored token. Type "delete"
     * sends a jsondel naming only that token; any other type sends the kept list through
     * jsonsetall.
     */
    public static void sendRegisterDevice(final Context ctx, final String type) {
        JSONObject totalObj = new JSONObject();
        String url;
        try {
            List<RegisteredDevice> myRegisteredDevices = new LinkedList<RegisteredDevice>();
            for (int i = 0; i < MainActivity.sRegisteredDevices.size(); i++) {
                // getToken is called once per registered device; a device whose token is null
                // throws here, the catch leaves registeredDevices out, and a non-delete request
                // then sends an empty object.
                if (MainActivity.sRegisteredDevices.get(i).token.equals(LocalStorageManager.getToken(ctx))) {
                    myRegisteredDevices.add(MainActivity.sRegisteredDevices.get(i));
                }
            }
            totalObj.put("registeredDevices", new JSONArray(new Gson().toJson(myRegisteredDevices)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (type.equals("delete")) {
            String json = "";
            try {
                JSONObject device = new JSONObject();
                device.put("token", LocalStorageManager.getToken(ctx));
                json = new JSONObject().put("registeredDevices", new JSONArray().put(device)).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If building the delete JSON failed, json is still empty and the request carries an
            // empty jsondel value.
            url = "http://" + ip + "/network.cgi?jsondel=" + Uri.encode(json);
        } else {
            url = "http://" + ip + "/network.cgi?jsonsetall=" + Uri.encode(totalObj.toString());
        }

        Log.e("dean", "sendRegisterDevice: " + type);
        sExecutorService.execute(new Runnable() {
            public void run() {

                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Log.e("dean", "sendRegisterDevice_response: " + responseString);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the current rooms, scenes, macros and schedules through jsonsetall, without target
     * names, alarm or the other sections; if building one part throws, the sections already added
     * are still sent.
     */
    public static void RemoveCommonDevice(final Context ctx) {
        final String url;
        JSONObject totalObj = new JSONObject();
        try {
            List<RoomInfo> roomInfos = RoomFragment.getRoomInfos();
            List<SceneInfo> sceneInfos = SceneFragment.getSceneInfos();
            List<ScheduleInfo> scheduleInfos = ScheduleFragment.getScheduleInfos();
            List<MacroInfo> macroInfos = MacroFragment.getMacroInfos();
            JSONArray roomContent = roomInfosToTargetJSONArray(roomInfos);
            JSONArray sceneContent = sceneInfosToTargetJSONArray(sceneInfos);
            JSONArray scheduleContent = scheduleInfosToTargetJSONArray(scheduleInfos);
            JSONArray macroContent = macroInfosToTargetJSONArray(macroInfos);
            totalObj.put("rooms", roomContent);
            totalObj.put("scenes", sceneContent);
            totalObj.put("macros", macroContent);
            totalObj.put("schedules", scheduleContent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        url = "http://" + ip + "/network.cgi?jsonsetall=" + Uri.encode(totalObj.toString());
        sExecutorService.execute(new Runnable() {
            public void run() {

                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    final HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Log.e("dean", "RemoveCommonDevice_response: " + responseString);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds {type:{"title":title}}, e.g. type "scenes" and title "Night" give
     * {"scenes":{"title":"Night"}}, and sends it as jsondel and then as jsonsetall. The two
     * requests are separate pool tasks, so they can run at the same time and reach the gateway in
     * either order.
     */
    public static void RemoveCommonDevice2(final Context ctx, final String title, final String type) {
        String json = "";
        try {
            JSONObject item = new JSONObject();
            item.put("title", title);
            json = new JSONObject().put(type, item).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = "http://" + ip + "/network.cgi?jsondel=" + Uri.encode(json);

        sExecutorService.execute(new Runnable() {
            public void run() {

                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    final HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Log.e("dean", "RemoveCommonDevice_response: " + responseString);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // json is reused unchanged, so this request carries the same document as the delete above.
        final String setAllUrl = "http://" + ip + "/network.cgi?jsonsetall=" + Uri.encode(json);

        sExecutorService.execute(new Runnable() {
            public void run() {

                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    final HttpGet url_get = new HttpGet(setAllUrl);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Log.e("dean", "RemoveCommonDevice_response: " + responseString);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Serializes SceneFragment.alarmInfo with Gson and sends it as the alarm section through
     * jsonsetall; if serialization fails an empty object is sent.
     */
    public static void sendAlarmInfo(final Context ctx) {
        JSONObject totalObj = new JSONObject();
        try {
            totalObj.put("alarm", new JSONObject(new Gson().toJson(SceneFragment.alarmInfo)));

        } catch (Exception e) {
            e.printStackTrace();
        }

        final String url = "http://" + ip + "/network.cgi?jsonsetall=" + Uri.encode(totalObj.toString());
        sExecutorService.execute(new Runnable() {
            public void run() {

                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    final HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Log.e("dean", "sendAlarmInfo: " + responseString);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Writes a macro's triggers array under its title through jsonsetall; composeMacroInfo calls
     * it when a stored trigger has no dataunit.
     */
    public static void sendTrigger(final Context ctx, final String title, final JSONArray trigger) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject macro = new JSONObject();
                    macro.put("title", title);
                    macro.put("triggers", trigger);
                    String json = new JSONObject().put("macros", new JSONArray().put(macro)).toString();

                    String url = "http://" + ip + "/network.cgi?jsonsetall=" + Uri.encode(json);
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Log.e("dean", "sendTrigger_response: " + responseString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads user data with jsongetuserdata and broadcasts the part before the first "<br>" as
     * "getcheckbox", but only when the part after it is "jsongetuserdata done". A reply without
     * "<br>" throws at index 1, the catch absorbs it, and nothing is broadcast.
     */
    public static void GetCheckbox(final Context ctx, final String type) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {

                String url = "http://" + ip + "/network.cgi?jsongetuserdata";
                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();
                    String responseStringSplit = responseString.split("<br>")[0];

                    Log.e("dean", "GetCheckbox_response: " + responseStringSplit);

                    // Raised before the completion check, so it is set even when no broadcast
                    // follows.
                    if (type.equals("setting")) {
                        MainActivity.toSettingFlag = true;
                    }

                    if (responseString.split("<br>")[1].equals("jsongetuserdata done")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("response", responseStringSplit);
                        bundle.putString("cmd", "getcheckbox");

                        Intent intent = new Intent("MainActivity");
                        intent.putExtras(bundle);
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Resets all seven checkbox flags to 0 through jsonsetuserdata and broadcasts the reply as
     * "getcheckbox"; unlike GetCheckbox the reply is not split at "<br>".
     */
    public static void SetDefaultCheckbox(final Context ctx) {
        Log.e("dean", "SetDefaultCheckbox START");
        JSONObject finalObj = new JSONObject();
        try {
            JSONObject obj = new JSONObject();
            obj.put("clear_all", 0);
            obj.put("pro_macro", 0);
            obj.put("pro_room", 0);
            obj.put("pro_scene", 0);
            obj.put("user_lock", 0);
            obj.put("siren", 0);
            obj.put("pro_schedule", 0);
            finalObj.put("checkbox", obj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {

                // Built inside the task from finalObj, which the calling thread filled before
                // queuing.
                String url = "http://" + ip + "/network.cgi?jsonsetuserdata=" + Uri.encode(finalObj.toString());
                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Log.e("dean", "SetDefaultCheckbox_response: " + responseString);

                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseString);
                    bundle.putString("cmd", "getcheckbox");

                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends MainActivity.gCheckBoxInfo, serialized with Gson, as the checkbox section through
     * jsonsetuserdata; the reply is only logged.
     */
    public static void SetCheckbox(final Context ctx) {
        Log.e("dean", "SetCheckbox START");
        JSONObject finalObj = new JSONObject();
        try {
            finalObj.put("checkbox", new JSONObject(new Gson().toJson(MainActivity.gCheckBoxInfo)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        sExecutorService.execute(new Runnable() {
            public void run() {

                String url = "http://" + ip + "/network.cgi?jsonsetuserdata=" + Uri.encode(finalObj.toString());
                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Log.e("dean", "SetCheckbox_response: " + responseString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Writes a placeholder target name through jsonsetall and, only after that reply is read,
     * queues FillBlankStep2 to delete it, so the two requests run in order. A failed first request
     * skips the delete.
     */
    public static void FillBlankStep1(final Context ctx) {
        Log.e("dean", "FillBlank START");
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String json = "{\"targetNames\":{\"android_phone\":\"GGG\"}}";
                String url = "http://" + ip + "/network.cgi?jsonsetall=" + Uri.encode(json);
                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    FillBlankStep2(ctx);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Deletes through jsondel the same placeholder entry that FillBlankStep1 wrote.
     */
    public static void FillBlankStep2(final Context ctx) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String json = "{\"targetNames\":{\"android_phone\":\"GGG\"}}";
                String url = "http://" + ip + "/network.cgi?jsondel=" + Uri.encode(json);
                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    response.getEntity().consumeContent();

                    Log.e("dean", "FillBlankStep2_response: " + responseString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends val as a jsondel query from the pool; the URL is built on the calling thread and the
     * reply is only logged. The parsers above call it for targets that no longer resolve.
     */
    public static void JsonDelete(JSONObject val) {
        Log.e("JsonDelete", "val: " + val.toString());
        final String url = "http://" + ip + "/network.cgi?jsondel=" + Uri.encode(val.toString(), "UTF-8");

        sExecutorService.execute(new Runnable() {
            public void run() {

                try {
                    DefaultHttpClient client = getDefaultHttpClient();

                    final HttpGet url_get = new HttpGet(url);
                    HttpResponse response = client.execute(url_get);
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

                    Log.e("JsonDelete", "Response: " + responseString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
