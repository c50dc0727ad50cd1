/*
 * Opens a TUTK P2P tunnel to a remote device by UID and maps a random local port to the device's
 * port 80, so other code can reach the device through 127.0.0.1. start() tears down any earlier
 * session, connects with NUL-padded credentials and sets up the port mapping; stop() undoes that.
 * startTunnel() wraps start() for an activity. On success it points NetworkManager at the local
 * port and tells the listener. On failure it either offers to delete a gateway or returns to the
 * login screen. The library's status and session callbacks arrive on this object and are forwarded
 * or acted on.
 */
package com.ralmevex.me.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.ralmevex.me.home.automation.pad.GatewayDAO;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.LoginActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.sP2PTunnelSessionInfo;

import java.io.IOException;

public class IOTCTunnel implements P2PTunnelAPIs.IP2PTunnelCallback {

    private int srcPort;
    private int desPort;
    private CallbackListener listener;

    /**
     * 512,000 bytes, applied to a session both right after connecting and again when the library
     * reports session info.
     */
    public static final int BUFFER_SIZE = 512 * 1000;
    /**
     * Port mapping index from the last start(), or -1 when there is none; it alone decides whether
     * start() succeeded.
     */
    private int tunnelID = -1;
    /**
     * Session id returned by P2PTunnelAgent_Connect; it is -1 before the first start and after
     * stop().
     */
    public int tunnelSID = -1;
    private String uid;
    private String username;
    private String password;
    public boolean isReady;

    private boolean isRunning;

    public interface CallbackListener {

        void onTunnelStatusChanged(int nErrCode);

        void successConnected();

    }


    /**
     * ctx must implement CallbackListener, since it is cast directly; otherwise a
     * ClassCastException is thrown. Math.random() lies in [0, 1), so srcPort falls in 2048..3047,
     * and the remote port is always 80.
     */
    public IOTCTunnel(Context ctx, String srcUsername, String srcPassword, String destUid) throws IOException {
        this.srcPort = (int) (2048 + (Math.random() * 1000));
        this.uid = destUid;
        this.desPort = 80;
        this.listener = (CallbackListener) ctx;
        this.username = srcUsername;
        this.password = srcPassword;
        m_commApis = new P2PTunnelAPIs(this);
    }


    /**
     * Same setup as the Context constructor, but takes the listener directly, so an object that is
     * not an activity can receive the callbacks.
     */
    public IOTCTunnel(CallbackListener lis, String srcUsername, String srcPassword, String destUid) throws IOException {
        this.srcPort = (int) (2048 + (Math.random() * 1000));
        this.uid = destUid;
        this.desPort = 80;
        this.listener = lis;
        this.username = srcUsername;
        this.password = srcPassword;
        m_commApis = new P2PTunnelAPIs(this);
    }


    private IOTCTunnel(CallbackListener lis, String uid, String srcUsername, String srcPassword, int srcPort, int destPort) {
        this.listener = lis;
        this.uid = uid;
        this.srcPort = srcPort;
        this.desPort = destPort;
        this.username = srcUsername;
        this.password = srcPassword;
        m_commApis = new P2PTunnelAPIs(this);
    }


    /**
     * The null initializer runs before each constructor body, so the instance each constructor
     * creates here, with this object as its callback, is the one that stays.
     */
    public P2PTunnelAPIs m_commApis = null;

    private static void setLog(String msg) {
        Log.e("IOTCTunnel", msg);
    }


    /**
     * Returns true only when a port mapping was created during this call. Teardown comes first so
     * that a repeated start does not leave the old session or mapping open; on the first call
     * these calls receive tunnelSID -1.
     */
    public boolean start() {

        boolean status = true;

        m_commApis.P2PTunnelAgent_StopPortMapping(tunnelSID);
        m_commApis.P2PTunnelAgent_Disconnect(tunnelSID);
        m_commApis.P2PTunnelAgentDeInitialize();
        tunnelID = -1;

        int nLocalPort = 0;
        int m_nInit = m_commApis.P2PTunnelAgentInitialize(20);
        setLog(" P2PTunnel m_nInit=" + m_nInit);

        String strUID = uid;
        // UIDs shorter than 20 characters are rejected before any connect attempt; status is false
        // and tunnelID stays -1.
        if (strUID.length() < 20) {
            setLog("Length of UID <20");
            status = false;
        } else {


            // Credentials are padded with NUL characters to 64 chars each
            if (username.length() < 64) {
                int i = 0;

                // Padding writes back into the fields, so later starts find them already 64 long.
                // Values longer than 64 are sent as they are.
                while (username.length() < 64) {
                    username += "\0";
                    i++;
                }
            }
            setLog(username);
            if (password.length() < 64) {
                int i = 0;

                while (password.length() < 64) {
                    password += "\0";
                    i++;
                }
            }


            // The auth block is the two padded fields back to back, in the platform's default
            // charset. For ASCII credentials that is 128 bytes, e.g. a 5-character name plus 59
            // NULs, then the password padded to 64.
            byte[] baAuthData = (username + password).getBytes();
            int[] pnErrFromDeviceCB = new int[1];
            int nStart = m_commApis.P2PTunnelAgent_Connect(strUID, baAuthData,
                    baAuthData.length, pnErrFromDeviceCB);
            // Stored whatever its sign; a negative value means the connect failed, and the mapping
            // block below is skipped.
            tunnelSID = nStart;
            setLog("P2PTunnelAgent_Connect(" + strUID + ")=" + nStart);
            setLog("P2PTunnelAgent_Connect(.) Error Message = "
                    + pnErrFromDeviceCB[0]);
            if (nStart >= 0) {
                nLocalPort = srcPort;
                int ret = m_commApis.P2PTunnel_SetBufSize(nStart, BUFFER_SIZE);
                setLog("P2PTunnel_SetBufSize SID[" + nStart + "], result=>" + ret);
                // Maps local srcPort to the remote desPort on this session. A negative index
                // leaves tunnelID negative, so start() returns false.
                int m_nMapIndex = m_commApis.P2PTunnelAgent_PortMapping(nStart, nLocalPort, desPort);
                tunnelID = m_nMapIndex;
                setLog("P2PTunnelAgent_PortMapping(" + nLocalPort + ", " + desPort + ")=" + m_nMapIndex);
                setLog("visit: http://127.0.0.1:" + nLocalPort);
            }

            // Success depends only on the port mapping index of this call.
            status = (tunnelID >= 0);
        }
        return status;
    }

    /**
     * Resets only tunnelSID; tunnelID keeps its last value until the next start().
     */
    public void stop() {
        m_commApis.P2PTunnelAgent_StopPortMapping(tunnelSID);
        m_commApis.P2PTunnelAgent_Disconnect(tunnelSID);
        m_commApis.P2PTunnelAgentDeInitialize();
        tunnelSID = -1;
    }

    /**
     * Runs start() and acts on its result. type "delete" means the gateway at position is to be
     * removed; any other type is a plain connect. The failure branches post their UI work to the
     * main thread; the success branch runs on the caller's thread.
     */
    public void startTunnel(final Activity mainActivity, final String type, final int position) {
        isRunning = start();
        if (isRunning) {
            NetworkManager.ip = "127.0.0.1:" + srcPort;
            listener.successConnected();

            if (type.equals("delete")) {
                // Deletes the stored gateway, reloads the login screen's shared gateway list from
                // storage, then opens the login screen.
                GatewayDAO gatewayDAO = new GatewayDAO(mainActivity);

                gatewayDAO.remove(position);
                LoginActivity.LoginFragment.mGateways = gatewayDAO.getAll();

                Intent i = new Intent(mainActivity, LoginActivity.class);
                mainActivity.startActivity(i);
            }
        } else {
            if (type.equals("delete")) {
                // The dialog is built and shown on the UI thread, since this method may run on
                // another thread.
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                        builder.setTitle("Info");
                        builder.setMessage(R.string.toast_error_connect_gateway_delete);
                        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GatewayDAO gatewayDAO = new GatewayDAO(mainActivity);

                                gatewayDAO.remove(position);
                                LoginActivity.LoginFragment.mGateways = gatewayDAO.getAll();

                                Intent i = new Intent(mainActivity, LoginActivity.class);
                                mainActivity.startActivity(i);
                            }
                        });
                        // Cancel only closes the dialog and keeps the gateway.
                        builder.setNegativeButton(R.string.dialog_cancel, null);
                        builder.create().show();
                    }
                });
            } else {
                // Releases the agent that the failed start() left initialised before moving to the
                // login screen.
                m_commApis.P2PTunnelAgentDeInitialize();
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Sets direct entry to 0, shows the error, then replaces this activity
                        // with LoginActivity.
                        LocalStorageManager.setDirectEntry(mainActivity, 0);
                        Toast.makeText(mainActivity, R.string.toast_error_connect_gateway, Toast.LENGTH_LONG).show();
                        mainActivity.finish();
                        mainActivity.startActivity(new Intent(mainActivity, LoginActivity.class));
                    }
                });
            }
        }
    }

    /**
     * Passes only the error code to the listener; the session id is only logged.
     */
    @Override
    public void onTunnelStatusChanged(int nErrCode, int nSID) {
        this.listener.onTunnelStatusChanged(nErrCode);
        Log.e("Sample_P2PTunnel", "TunnelStatusCB: SID[ " + nSID + "] ErrorCode[" + nErrCode + "]");

    }

    /**
     * Applies BUFFER_SIZE again to the session the library reports.
     */
    @Override
    public void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo sessionInfo) {
        Log.e("Sample_P2PTunnel", "TunnelSessionInfoCB: SID[" + sessionInfo.getSID() + "] IP[" + sessionInfo.getRemoteIP() + "] NAT[" + sessionInfo.getNatType() + "]");
        int ret = m_commApis.P2PTunnel_SetBufSize(sessionInfo.getSID(), BUFFER_SIZE);
        Log.e("Sample_P2PTunnel", "P2PTunnel_SetBufSize SID[" + sessionInfo.getSID() + "], result=>" + ret);

    }


}
