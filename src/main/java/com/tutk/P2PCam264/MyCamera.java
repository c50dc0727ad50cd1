package com.tutk.P2PCam264;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;

/**
 * The app's camera: a Camera that knows its own UID, so listeners shared by several cameras can
 * tell them apart. Name, account and password are given again to connect/start by the caller.
 */
public class MyCamera extends Camera {

    private String mUID;

    public MyCamera(String name, String uid, String acc, String pwd) {
        // Only the UID is kept; name, account and password are not stored.
        mUID = uid;
    }

    public String getUID() {
        return mUID;
    }

    /**
     * Initialises the P2P and AV libraries before any camera connects; the UDP port is picked the
     * way MainActivity does it (10000..19999 from the clock).
     */
    public static void init() {
        // Example: a clock ending in 123456 ms gives 3456 + 10000 = 13456.
        IOTCAPIs.IOTC_Initialize2((int) (System.currentTimeMillis() % 10000 + 10000));
        AVAPIs.avInitialize(64);
    }
}
