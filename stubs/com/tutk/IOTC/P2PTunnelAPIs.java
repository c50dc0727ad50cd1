// Stand-in for the P2P/camera SDK's tunnel agent, for running the app here; not the real SDK.
package com.tutk.IOTC;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tunnels local TCP ports to a device found by UID. Here the system property "p2p.devices"
 * (UID=host:port, comma separated) gives, for each UID, the address that stands for the device's
 * mapped port.
 */
public class P2PTunnelAPIs {

    public interface IP2PTunnelCallback {

        void onTunnelStatusChanged(int nErrCode, int nSID);

        void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo sessionInfo);
    }

    /** The UID is not in "p2p.devices", or its device does not answer. */
    public static final int TUNNEL_ER_CONNECT = -1;
    public static final int TUNNEL_ER_INVALID_SID = -2;
    /** The local port cannot be listened on. */
    public static final int TUNNEL_ER_BIND = -3;

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final IP2PTunnelCallback mCallback;
    private final Map<Integer, InetSocketAddress> mSessions = new HashMap<Integer, InetSocketAddress>();
    private final Map<Integer, PortMapping> mMappings = new HashMap<Integer, PortMapping>();
    private int mNextSID;
    private int mNextMapIndex;

    public P2PTunnelAPIs(IP2PTunnelCallback callback) {
        mCallback = callback;
    }

    /**
     * maxSessions is ignored in this stub, so any number of sessions can connect; the SDK limits
     * the agent to that many.
     */
    public int P2PTunnelAgentInitialize(int maxSessions) {
        return 0;
    }

    /** Closes every session and port mapping. */
    public synchronized void P2PTunnelAgentDeInitialize() {
        for (Integer sid : new ArrayList<Integer>(mSessions.keySet()))
            P2PTunnelAgent_Disconnect(sid);
    }

    /**
     * Returns the new session id, or TUNNEL_ER_CONNECT. The auth data is not checked here.
     */
    public synchronized int P2PTunnelAgent_Connect(String uid, byte[] authData, int authDataLength, int[] errFromDevice) {
        errFromDevice[0] = 0;
        InetSocketAddress device = deviceAddress(uid);
        if (device == null)
            return TUNNEL_ER_CONNECT;
        Socket probe = new Socket();
        try {
            probe.connect(device, CONNECT_TIMEOUT_MS);
            probe.close();
        } catch (IOException e) {
            return TUNNEL_ER_CONNECT;
        }
        int sid = mNextSID++;
        mSessions.put(sid, device);
        mCallback.onTunnelSessionInfoChanged(new sP2PTunnelSessionInfo(sid, device.getHostString(), 0));
        return sid;
    }

    private static InetSocketAddress deviceAddress(String uid) {
        for (String entry : System.getProperty("p2p.devices", "").split(",")) {
            String[] pair = entry.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(uid)) {
                int colon = pair[1].lastIndexOf(':');
                return new InetSocketAddress(pair[1].substring(0, colon), Integer.parseInt(pair[1].substring(colon + 1)));
            }
        }
        return null;
    }

    /** Closes the session and its port mappings. */
    public synchronized void P2PTunnelAgent_Disconnect(int sid) {
        if (mSessions.remove(sid) == null)
            return;
        for (Integer index : new ArrayList<Integer>(mMappings.keySet()))
            if (mMappings.get(index).mSID == sid)
                P2PTunnelAgent_StopPortMapping(index);
    }

    /** Socket buffers are left to the system here. */
    public synchronized int P2PTunnel_SetBufSize(int sid, int size) {
        return mSessions.containsKey(sid) ? 0 : TUNNEL_ER_INVALID_SID;
    }

    /**
     * Listens on 127.0.0.1:localPort and forwards every connection to the session's device.
     * Returns the mapping index, TUNNEL_ER_INVALID_SID or TUNNEL_ER_BIND.
     */
    public synchronized int P2PTunnelAgent_PortMapping(int sid, int localPort, int remotePort) {
        InetSocketAddress device = mSessions.get(sid);
        if (device == null)
            return TUNNEL_ER_INVALID_SID;
        ServerSocket server;
        try {
            server = new ServerSocket(localPort, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            return TUNNEL_ER_BIND;
        }
        PortMapping mapping = new PortMapping(sid, server, device);
        mMappings.put(mNextMapIndex, mapping);
        mapping.start();
        return mNextMapIndex++;
    }

    public synchronized void P2PTunnelAgent_StopPortMapping(int mapIndex) {
        PortMapping mapping = mMappings.remove(mapIndex);
        if (mapping != null)
            mapping.close();
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * Accepts local connections; a device that does not answer a connection is reported through
     * onTunnelStatusChanged(TUNNEL_ER_CONNECT, sid).
     */
    private class PortMapping extends Thread {

        final int mSID;
        private final ServerSocket mServer;
        private final InetSocketAddress mDevice;
        private final List<Link> mLinks = Collections.synchronizedList(new ArrayList<Link>());

        PortMapping(int sid, ServerSocket server, InetSocketAddress device) {
            mSID = sid;
            mServer = server;
            mDevice = device;
        }

        public void run() {
            while (true) {
                Socket client;
                try {
                    client = mServer.accept();
                } catch (IOException e) {
                    return; // closed
                }
                Socket device = new Socket();
                try {
                    device.connect(mDevice, CONNECT_TIMEOUT_MS);
                } catch (IOException e) {
                    P2PTunnelAPIs.close(client);
                    mCallback.onTunnelStatusChanged(TUNNEL_ER_CONNECT, mSID);
                    continue;
                }
                Link link = new Link(client, device);
                mLinks.add(link);
                link.pipe(client, device);
                link.pipe(device, client);
            }
        }

        void close() {
            try {
                mServer.close();
                // The port is free only once accept() has returned.
                join();
            } catch (IOException e) {
                // already closed
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            for (Link link : new ArrayList<Link>(mLinks))
                link.close();
        }

        /** A local connection and its device connection; closed when both directions end. */
        private class Link {

            private final Socket mA, mB;
            private int mOpenDirections = 2;

            Link(Socket a, Socket b) {
                mA = a;
                mB = b;
            }

            void pipe(final Socket from, final Socket to) {
                new Thread() {
                    public void run() {
                        byte[] buf = new byte[8192];
                        try {
                            InputStream in = from.getInputStream();
                            OutputStream out = to.getOutputStream();
                            int n;
                            while ((n = in.read(buf)) > 0)
                                out.write(buf, 0, n);
                            to.shutdownOutput();
                        } catch (IOException e) {
                            close();
                        }
                        directionEnded();
                    }
                }.start();
            }

            synchronized void directionEnded() {
                if (--mOpenDirections == 0)
                    close();
            }

            void close() {
                P2PTunnelAPIs.close(mA);
                P2PTunnelAPIs.close(mB);
                mLinks.remove(this);
            }
        }
    }
}
