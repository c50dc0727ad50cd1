/*
 * Runs the login screen, which lists stored gateways and lets the user add, edit, delete or
 * re-password one, or open the main screen for it. LoginFragment shows eight fixed slots backed by
 * GatewayDAO. Tapping a gateway stores its credentials in static fields and LocalStorageManager,
 * then starts MainActivity. Deleting goes through connectGateway, which either starts a tunnel
 * (whose successConnected callback lands here) or sets the IP and calls successConnected itself;
 * that requests the gateway version, and the broadcast replies under RECEIVE_TAG chain into a
 * server-data fetch that removes this device's registration from the gateway. AddGatewayFragment
 * edits one slot, taking a UID from a QR scan routed through the activity or from a LAN search.
 */
package com.ralmevex.me.home.automation.pad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Fragment;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ralmevex.me.define.RegisteredDevice;
import com.ralmevex.me.home.automation.pad.GatewayDAO.GatewayDTO;
import com.ralmevex.me.util.IOTCTunnel;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.st_LanSearchInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity implements
        IOTCTunnel.CallbackListener {
    /**
     * Static, so it outlives the activity; connectGateway assigns it on the tunnel path and it
     * stays referenced after the activity finishes.
     */
    static IOTCTunnel p2pTunnel;
    /**
     * Read in onCreate from the preferences entry named by PROPERTY_REG_ID; it is the empty string
     * when nothing was stored.
     */
    public static String registrationId;
    private static final String PROPERTY_REG_ID = "registration_id";

    public static final String RECEIVE_TAG = "LoginActivity";
    /**
     * Replaced in onCreate by the application context, so the manifest's application class must be
     * GlobalVariable or that cast throws ClassCastException.
     */
    public static GlobalVariable globalVariable = new GlobalVariable();
    public static ExecutorService sExecutorService = Executors.newCachedThreadPool();

    /**
     * Both stay 0 until a get_gateway_version reply is parsed by replyReceiver.
     */
    public int gatewayMajor = 0;
    public int gatewayMinor = 0;
    /**
     * Set to true on the tunnel branch of connectGateway and after a successful password change in
     * SetNewPasswordTask.
     */
    static boolean initial = false;
    /**
     * Filled by startMainActivity from the gateway the user chose.
     */
    public static String gatewayusername;
    public static String gatewaypassword;

    /**
     * Handles only the get_server_data and get_gateway_version replies; any other cmd falls
     * through, and a missing cmd extra makes cmd.equals throw.
     */
    private BroadcastReceiver replyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String response = extras.getString("response");
            String cmd = extras.getString("cmd");

            if (cmd.equals("get_server_data")) {
                Boolean updateflag = false;
                try {
                    serverData = new JSONObject(response);
                    if (serverData.has("registeredDevices")) {
                        final SharedPreferences prefs = getGCMPreferences(LoginActivity.this);
                        // This local shadows the static registrationId but reads the same
                        // preference, so both hold the same token.
                        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
                        Gson gson = new Gson();
                        MainActivity.sRegisteredDevices = gson.fromJson(serverData.getJSONArray("registeredDevices").toString(), new TypeToken<LinkedList<RegisteredDevice>>() {
                        }.getType());
                        // drop this device's own registration from the gateway's list
                        for (int i = 0; i < MainActivity.sRegisteredDevices.size(); i++) {
                            if (MainActivity.sRegisteredDevices.get(i).token.equals(registrationId)) {
                                updateflag = true;
                                MainActivity.sRegisteredDevices.remove(i);
                                // Stepping back after a removal re-checks the element that shifted
                                // into index i. For [A, me, me, B], removing at i=1 gives [A, me,
                                // B]; without i-- the loop would move on to B and leave the second
                                // copy.
                                i--;
                            }
                        }
                    }
                    // Re-serialises the possibly trimmed list. If anything in the try block
                    // throws, the exception is only printed and updateflag keeps its value, so an
                    // unparseable response skips the update below.
                    Gson gson = new Gson();
                    registeredDevices = new JSONArray(gson.toJson(MainActivity.sRegisteredDevices));
                } catch (Exception e) {
                    e.printStackTrace();

                }


                // The gateway is changed only when this device's token was actually found and
                // removed.
                if (updateflag) {
                    Log.e("dean", "Gatewayver: " + gatewayMajor);
                    Log.e("dean", "Gatewayver2: " + gatewayMinor);
                    // Picks how the removal reaches the gateway. A reply of 3.70 (major 3, minor
                    // 70) uploads the whole data set; 3.72 calls sendRegisterDevice; any reply
                    // with major 2 uploads.
                    if (gatewayMajor == 2 || gatewayMinor < 72) {
                        // older gateways: upload the whole data set without this device
                        JSONObject totalObj = new JSONObject();
                        try {
                            // Each getJSONArray or getJSONObject throws if its key is absent. The
                            // outer catch then skips the upload, so nothing is sent unless every
                            // section is present.
                            totalObj.put("rooms", serverData.getJSONArray("rooms"));
                            totalObj.put("scenes", serverData.getJSONArray("scenes"));
                            totalObj.put("macros", serverData.getJSONArray("macros"));
                            totalObj.put("schedules", serverData.getJSONArray("schedules"));
                            totalObj.put("targetNames", serverData.getJSONObject("targetNames"));
                            totalObj.put("alarm", serverData.getJSONObject("alarm"));
                            totalObj.put("registeredDevices", registeredDevices);

                            totalObj.put("cameras", serverData.getJSONArray("cameras"));
                            totalObj.put("cost", serverData.getJSONObject("cost"));
                            totalObj.put("checkbox", serverData.getJSONObject("checkbox"));

                            // The address is read from NetworkManager.ip now, not when the
                            // background task runs.
                            final String url = "http://" + NetworkManager.ip + "/send.dat";

                            // The POST runs on the shared cached pool because Android forbids
                            // network calls on the main thread, where this receiver runs.
                            sExecutorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                                        HttpPost post = new HttpPost(url);
                                        List<NameValuePair> data = new ArrayList<>();
                                        // The JSON is percent-encoded by Uri.encode and then
                                        // form-encoded again by UrlEncodedFormEntity, so the
                                        // gateway sees the json field encoded twice.
                                        String val = Uri.encode(totalObj.toString(), "UTF-8");
                                        data.add(new BasicNameValuePair("json", val));
                                        post.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
                                        // The response body is read only to consume the entity;
                                        // its content is discarded.
                                        EntityUtils.toString(hc.execute(post).getEntity());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Newer gateways take a targeted delete of this device's registration
                        // instead of a full upload.
                        NetworkManager.sendRegisterDevice(LoginActivity.this, "delete");
                    }
                }


            } else if (cmd.equals("get_gateway_version")) {
                // Parses replies shaped like 3.72<br>…: splitting on the dot gives 3 and 72<br>…,
                // and splitting the second part on <br> leaves 72. A reply with no dot throws
                // ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException,
                // neither caught here.
                String[] versionParts = response.split("\\.");
                String[] minorParts = versionParts[1].split("<br>");
                gatewayMajor = Integer.parseInt(versionParts[0]);
                gatewayMinor = Integer.parseInt(minorParts[0]);
                // The server data comes back as a get_server_data broadcast, the branch above.
                NetworkManager.getServerData(LoginActivity.this, "delete");
            }
        }
    };

    /**
     * Listens only on the local broadcast channel named by RECEIVE_TAG; NetworkManager replies are
     * expected there.
     */
    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter(RECEIVE_TAG);
        LocalBroadcastManager.getInstance(this).registerReceiver(replyReceiver, filter);
    }

    /**
     * Hold the last parsed server reply so the upload branch can copy its sections.
     */
    JSONObject serverData;
    JSONArray registeredDevices;

    /**
     * Reached from the tunnel when it connects, and called directly by connectGateway when no
     * tunnel is used; both start the version, then server-data chain.
     */
    @Override
    public void successConnected() {
        NetworkManager.getGatewayVersion(this, "Login");
    }

    @Override
    public void onTunnelStatusChanged(int status) {

    }

    /**
     * The receiver exists only between onResume and onPause, so replies broadcast while the
     * activity is paused or finished are not delivered to it.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerBroadcast();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterBroadcast();
    }

    private void unregisterBroadcast() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(replyReceiver);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any fragment is inflated, so the first screen already uses the chosen
        // locale's strings.
        changeLocale();
        // Reads the same preferences file that getGCMPreferences returns; an empty token is stored
        // as is.
        registrationId = getGCMPreferences(this).getString(PROPERTY_REG_ID, "");
        LocalStorageManager.setToken(this, registrationId);
        globalVariable = (GlobalVariable) getApplicationContext();
        globalVariable.DirectEntry = LocalStorageManager.getDirectEntry(this);
        globalVariable.DoorPhone1 = LocalStorageManager.getDoorPhone1(this);
        globalVariable.DoorPhone2 = LocalStorageManager.getDoorPhone2(this);
        globalVariable.DoorPhone3 = LocalStorageManager.getDoorPhone3(this);
        globalVariable.DoorPhone4 = LocalStorageManager.getDoorPhone4(this);
        // a recreated activity (rotation) gets its fragments back from the saved state
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new LoginFragment()).commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for results that are not from the scanner, so other
        // request codes are ignored here.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            ((AddGatewayFragment) getFragmentManager().findFragmentById(android.R.id.content)).setQRcodeResult(scanResult.getContents());
        }
    }

    /**
     * The sentinel default-lang keeps the device locale; otherwise, for example, lang zh with
     * region TW builds Locale("zh", "TW"), and a missing region gives a language-only locale. Both
     * the JVM default and the resource configuration are updated.
     */
    private void changeLocale() {
        SharedPreferences settings = getSharedPreferences("home.automation", Context.MODE_PRIVATE);
        String language = settings.getString("lang", "default-lang");
        Locale locale;
        if (language.equals("default-lang")) {
            locale = getResources().getConfiguration().locale;
        } else {
            String region = settings.getString("region", "");
            locale = new Locale(language, region);
        }
        Configuration config = new Configuration();
        Locale.setDefault(locale);
        config.locale = locale;
        Resources res = getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }


    /**
     * The file name comes from MainActivity's simple class name, so these preferences are shared
     * with that screen.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Parameters are new password then old password. The old password opens an admin tunnel; only
     * then are the set request and the commit request sent. It returns the new password on success
     * and null on any failure. The context must be an Activity because of the cast in
     * doInBackground.
     */
    static class SetNewPasswordTask extends AsyncTask<String, Void, String> {
        private final Context mCtx;
        private final GatewayDTO mDto;
        private ProgressDialog mProgressDialog;

        SetNewPasswordTask(Context ctx, GatewayDTO dto) {
            mCtx = ctx;
            mDto = dto;
        }

        @Override
        protected String doInBackground(String... param) {
            try {
                String newPassword = param[0];
                String oldPassword = param[1];
                // This local tunnel shadows the static p2pTunnel and is not stored anywhere.
                IOTCTunnel p2pTunnel = new IOTCTunnel(mCtx, "admin", oldPassword, mDto.uid);
                p2pTunnel.startTunnel((Activity) mCtx, "", 0);
                // A negative session id means the tunnel, and so the old password, was not
                // accepted.
                if (p2pTunnel.tunnelSID < 0) {
                    return null;
                }
                String url = "http://" + NetworkManager.ip + "/network.cgi?setp2ppwd=" + Uri.encode(newPassword);
                HttpGet get = new HttpGet(url);
                DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                // HTTP status codes are not checked; only an exception counts as failure.
                hc.execute(get);
                String url2 = "http://" + NetworkManager.ip + "/network.cgi?p2paccountcommit";
                HttpGet get2 = new HttpGet(url2);
                NetworkManager.getDefaultHttpClient().execute(get2);
                initial = true;
                return newPassword;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // null: the tunnel or a request failed, the gateway keeps its password
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the background work. onPostExecute dismisses it, so
            // subclasses must call super.onPostExecute.
            mProgressDialog = ProgressDialog.show(mCtx, "", mCtx.getString(R.string.dialog_msg_loading));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressDialog.dismiss();
        }
    }

    /**
     * The no-argument constructor leaves the arguments null, and onCreateView would then throw on
     * getArguments().getInt; LoginFragment always uses the position constructor.
     */
    @SuppressLint("ValidFragment")
    public static class AddGatewayFragment extends Fragment {
        private EditText mUidInput;
        private int mPosition;

        public AddGatewayFragment() {
        }

        public AddGatewayFragment(int index) {
            Bundle args = new Bundle();
            args.putInt("position", index);
            setArguments(args);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            Log.e("momo", "requestCode : " + requestCode);
        }

        /**
         * LoginActivity calls this after a scan; mUidInput exists only after onCreateView has run.
         */
        public void setQRcodeResult(String result) {
            mUidInput.setText(result);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mPosition = getArguments().getInt("position");
            return showUIDDialog();
        }

        private View showUIDDialog() {
            View dialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_uuid, null);
            mUidInput = (EditText) dialog.findViewById(R.id.editText1);
            final EditText gatewayNameEdit = (EditText) dialog.findViewById(R.id.gateway_name);

            Button qrcode = (Button) dialog.findViewById(R.id.button1);
            Button searchLan = (Button) dialog.findViewById(R.id.button2);
            final EditText usernameEdit = (EditText) dialog.findViewById(R.id.editText2);
            final EditText passwordEdit = (EditText) dialog.findViewById(R.id.editText3);

            // An empty slot returns null and leaves the fields blank; an existing slot pre-fills
            // them.
            GatewayDTO gatewayDTO = new GatewayDAO(getActivity()).getByPosition(mPosition);
            if (gatewayDTO != null) {
                mUidInput.setText(gatewayDTO.uid);
                gatewayNameEdit.setText(gatewayDTO.displayName);
                usernameEdit.setText(gatewayDTO.userName);
                passwordEdit.setText(gatewayDTO.password);

            }
            qrcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The scan is started from the activity, so its result arrives in
                    // LoginActivity.onActivityResult, not in this fragment's onActivityResult.
                    IntentIntegrator qrcode = new IntentIntegrator(getActivity());
                    qrcode.initiateScan(IntentIntegrator.QR_CODE_TYPES);
                }
            });

            searchLan.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final ArrayList<String> list = new ArrayList<String>();

                    // The search runs synchronously inside the click handler. trim strips the
                    // padding characters of the fixed-size UID buffer, including NULs.
                    st_LanSearchInfo[] arrResp = Camera.SearchLAN();
                    if (arrResp != null && arrResp.length > 0) {

                        for (st_LanSearchInfo resp : arrResp) {
                            list.add(new String(resp.UID).trim());
                        }
                    }

                    if (list.size() == 0) {
                        Toast.makeText(getActivity(), R.string.dialog_msg_not_found_device, Toast.LENGTH_SHORT).show();
                    } else {
                        Builder builder = new Builder(getActivity());
                        builder.setTitle(R.string.ui_search_lan);
                        // -1 leaves no item preselected; picking one fills the UID field and
                        // closes the list.
                        builder.setSingleChoiceItems(list.toArray(new String[list.size()]), -1, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String uid = list.get(which);
                                mUidInput.setText(uid);
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(R.string.dialog_cancel, null);
                        builder.create().show();
                    }

                }
            });

            dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });

            dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mUidInput.getWindowToken(), 0);
                    String gatewayName = gatewayNameEdit.getText().toString();
                    String uuid = mUidInput.getText().toString();
                    String username = usernameEdit.getText().toString();
                    String password = passwordEdit.getText().toString();

                    // UIDs that do not use the tunnel are saved without checks. Tunnel UIDs need
                    // UID, username and password, checked in that order, and only the first
                    // missing one is reported.
                    if (!GatewayManager.isUsingTunnel(uuid)) {
                        updateGateway(gatewayName, uuid, username, password);
                        return;
                    }

                    if (uuid.isEmpty()) {
                        Toast.makeText(getActivity(), R.string.toast_error_input_uid, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (username.isEmpty()) {
                        Toast.makeText(getActivity(), R.string.toast_error_input_username, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (password.isEmpty()) {
                        Toast.makeText(getActivity(), R.string.toast_error_please_input_password, Toast.LENGTH_SHORT).show();
                        return;
                    }


                    updateGateway(gatewayName, uuid, username, password);
                }
            });

            return dialog;
        }


        private void updateGateway(String gatewayName, String uuid, String username, String password) {
            GatewayDTO gateway = new GatewayDTO();
            // An empty name gets a default from the slot, for example position 2 becomes the
            // ui_gateway string followed by 3.
            gateway.displayName = gatewayName.isEmpty() ? (getString(R.string.ui_gateway) + " " + (mPosition + 1)) : gatewayName;
            gateway.uid = uuid;
            gateway.userName = username;
            gateway.password = password;
            new GatewayDAO(getActivity()).update(mPosition, gateway);

            // Popping back recreates LoginFragment's view, whose onCreateView reloads the list, so
            // the edit shows at once.
            getFragmentManager().popBackStack();
        }
    }

    public static class LoginFragment extends Fragment {

        /**
         * Static and reloaded in onCreateView and after a local delete; its indices match the
         * adapter positions.
         */
        public static List<GatewayDTO> mGateways;


        /**
         * Credentials go into NetworkManager, GatewayManager, this class's statics and persistent
         * storage before MainActivity reads them. Finishing first keeps the login screen out of
         * the back stack.
         */
        private void startMainActivity(String uid, String username, String password, String displayname) {
            NetworkManager.password = password;
            Intent intent = new Intent(getActivity(), MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            bundle.putString("name", username);
            bundle.putString("password", password);
            GatewayManager.name = displayname;
            LocalStorageManager.setGatewayUID(getActivity(), uid);
            gatewayusername = username;
            gatewaypassword = password;
            LocalStorageManager.setGatewayPassword(getActivity(), gatewaypassword);
            intent.putExtras(bundle);
            getActivity().finish();
            startActivity(intent);
        }

        private class LoginEntityAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                // Always eight slots. Positions past the stored gateways return null from getItem
                // and are drawn as the add slot or as hidden rows.
                return 8;
            }

            @Override
            public Object getItem(int position) {
                // The catch turns an out-of-range position into null, which getView treats as an
                // empty slot.
                try {
                    return mGateways.get(position);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Every row is inflated anew; convertView is not reused.
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.phone_login_adapter_item, parent, false);

                final GatewayDTO item = (GatewayDTO) getItem(position);
                if (item != null) {


                    ((TextView) view.findViewById(R.id.title)).setText(item.displayName);
                    ((TextView) view.findViewById(R.id.uid)).setText(item.uid);

                    // With direct entry on, rendering the first gateway logs straight in. The
                    // isFinishing check stops repeated getView calls from starting MainActivity
                    // twice after finish.
                    if (LoginActivity.globalVariable.DirectEntry == 1 && position == 0 && !getActivity().isFinishing()) {
                        startMainActivity(item.uid, item.userName, item.password, item.displayName);
                    } else {

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startMainActivity(item.uid, item.userName, item.password, item.displayName);
                            }
                        });

                        view.findViewById(R.id.arrow).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(getActivity())
                                        .setItems(new String[]{getString(R.string.edit), getString(R.string.delete), getString(R.string.dialog_tittle_change_password)}, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Item order matches the array above: 0 edit, 1
                                                // delete, 2 change password.
                                                switch (which) {
                                                    case 0:
                                                        getFragmentManager().beginTransaction().addToBackStack(null).replace(android.R.id.content, new AddGatewayFragment(position)).commit();
                                                        break;
                                                    case 1:
                                                        // Delete connects first so the gateway can drop this
                                                        // device's registration. The local entry is removed
                                                        // right away only on the non-tunnel path of
                                                        // connectGateway.
                                                        connectGateway(item.uid, item.userName, item.password, "delete", position);
                                                        break;
                                                    case 2:
                                                        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_modify_camera_password, null);

                                                        final EditText oldEdit = (EditText) dialogView.findViewById(R.id.editText1);
                                                        final EditText newEdit = (EditText) dialogView.findViewById(R.id.editText2);
                                                        final EditText confirmEdit = (EditText) dialogView.findViewById(R.id.editText3);

                                                        Builder builder = new Builder(getActivity());
                                                        builder.setView(dialogView);
                                                        builder.setTitle(R.string.dialog_tittle_change_password);
                                                        // The null listener is replaced after show so the
                                                        // dialog stays open on validation errors; getButton
                                                        // returns null before show.
                                                        builder.setPositiveButton(R.string.dialog_ok, null);
                                                        builder.setNegativeButton(R.string.dialog_cancel, null);
                                                        final AlertDialog alertDialog = builder.create();
                                                        alertDialog.show();

                                                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                final GatewayDAO gatewayDAO = new GatewayDAO(getActivity());
                                                                final GatewayDTO dto = mGateways.get(position);

                                                                String oldPassword = oldEdit.getText().toString();
                                                                final String newPassword = newEdit.getText().toString();
                                                                String confirmed = confirmEdit.getText().toString();

                                                                if (oldPassword.isEmpty() || newPassword.isEmpty() || confirmed.isEmpty()) {
                                                                    Toast.makeText(getActivity(), R.string.toast_error_cant_empty, Toast.LENGTH_SHORT).show();
                                                                } else if (!newPassword.equals(confirmed)) {
                                                                    Toast.makeText(getActivity(), R.string.toast_error_password_not_matched, Toast.LENGTH_SHORT).show();
                                                                } else {

                                                                    // Puts the old password in NetworkManager before the
                                                                    // task's HTTP requests run.
                                                                    NetworkManager.password = oldPassword; //Network password

                                                                    // The execute arguments (newPassword, oldPassword)
                                                                    // match param[0] and param[1] in doInBackground.
                                                                    new SetNewPasswordTask(getActivity(), dto) {
                                                                        @Override
                                                                        protected void onPostExecute(String result) {
                                                                            super.onPostExecute(result);
                                                                            if (result == null) {
                                                                                Toast.makeText(alertDialog.getContext(), R.string.toast_error_connect_gateway, Toast.LENGTH_SHORT).show();
                                                                                return;
                                                                            }
                                                                            // dto is the same object held in mGateways, so
                                                                            // saving the whole list persists the new password.
                                                                            dto.password = newPassword;
                                                                            gatewayDAO.save(mGateways);
                                                                            alertDialog.dismiss();
                                                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                                            builder.setTitle(R.string.success);
                                                                            builder.setMessage(R.string.dialog_msg_success_modify_password).setPositiveButton(R.string.dialog_ok,
                                                                                    new DialogInterface.OnClickListener() {
                                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                                            // schedule a restart of the login screen, then exit the process
                                                                                            Intent mStartActivity = new Intent(getActivity(), LoginActivity.class);
                                                                                            // The alarm relaunches LoginActivity about 100 ms
                                                                                            // after the process exits. FLAG_CANCEL_CURRENT
                                                                                            // replaces any pending intent with the same id.
                                                                                            int mPendingIntentId = 123456;
                                                                                            PendingIntent mPendingIntent = PendingIntent.getActivity(getActivity(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                                                                                            AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                                                                                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                                                                            System.exit(0);


                                                                                        }
                                                                                    }).show();
                                                                        }
                                                                    }.execute(newPassword, oldPassword);
                                                                }

                                                            }
                                                        });
                                                        break;
                                                }
                                            }
                                        }).show();
                            }
                        });

                    }
                } else {
                    // Only the slot right after the last gateway shows the add button, and later
                    // slots are hidden. With three gateways, positions 0 to 2 are gateways, 3 is
                    // add and 4 to 7 are blank; with eight there is no add slot.
                    if (position == mGateways.size()) {

                        view.findViewById(R.id.gateway_item).setVisibility(View.GONE);
                        view.findViewById(R.id.gateway_add).setVisibility(View.VISIBLE);

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getFragmentManager().beginTransaction().addToBackStack(null).replace(android.R.id.content, new AddGatewayFragment(position)).commit();
                            }
                        });

                    } else {
                        view.findViewById(R.id.gateway_item).setVisibility(View.GONE);
                    }

                }
                return view;
            }
        }

        public static void removeAdapter() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.phone_login_fragment, container, false);
            // Loading here means every return to this fragment, such as after AddGatewayFragment
            // pops, shows fresh data.
            mGateways = new GatewayDAO(getActivity()).getAll();
            final ListView lv = (ListView) view.findViewById(R.id.list);
            lv.setAdapter(new LoginEntityAdapter());
            return view;
        }

        public void connectGateway(String uid, String username, String password, String status, int position) {
            // The IOTC and AV libraries are reset before every connection attempt, whichever path
            // follows.
            IOTCAPIs.IOTC_DeInitialize();
            AVAPIs.avDeInitialize();
            AVAPIs.avInitialize(64);

            NetworkManager.password = password;

            // On the tunnel path the result arrives later through the tunnel's callbacks, which
            // receive status and position; no local removal happens here.
            if (GatewayManager.isUsingTunnel(uid)) {
                LoginActivity.initial = true;
                GatewayManager.IS_USE_TUNNEL = true;
                GatewayManager.UID = uid;

                try {
                    p2pTunnel = new IOTCTunnel(getActivity(), username, password, uid);
                    p2pTunnel.startTunnel(getActivity(), status, position);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {

                // Picks a UDP port from 10000 to 19999 from the clock; a time ending in 4321 ms
                // gives 14321.
                int UDPPort = (int) (System.currentTimeMillis() % 10000 + 10000);
                IOTCAPIs.IOTC_Initialize2(UDPPort);
                NetworkManager.setIp(uid);
                GatewayManager.UID = uid;
                Log.e("ice", "login else");
                ((LoginActivity) getActivity()).successConnected();
                // Here the entry is removed locally at once, the list reloaded, and the adapter
                // refreshed; getView must still be non-null.
                if (status.equals("delete")) {
                    GatewayDAO gatewayDAO = new GatewayDAO(getActivity());
                    gatewayDAO.remove(position);
                    mGateways = gatewayDAO.getAll();
                    ((BaseAdapter) ((ListView) getView().findViewById(R.id.list)).getAdapter()).notifyDataSetChanged();
                }
            }

        }

    }

}
