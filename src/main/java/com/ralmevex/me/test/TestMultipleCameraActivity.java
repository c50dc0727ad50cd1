/*
 * Test screen that shows three IP camera feeds at once, each in its own IPCamSensorFragment bound
 * to its own CameraDevice. The camera library is configured and initialised before the layout and
 * any fragment or device is created. Each fragment is then placed into one of three containers by
 * its own transaction.
 */
package com.ralmevex.me.test;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.sensor.IPCamSensorFragment;
import com.tutk.P2PCam264.AppConfig;
import com.tutk.P2PCam264.MyCamera;

public class TestMultipleCameraActivity extends FragmentActivity implements IPCamSensorFragment.CallbackListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Library setup runs first, before any CameraDevice is built.
        AppConfig.ConfigMars();
        MyCamera.init();
        setContentView(R.layout.activity_multiple_camera);

        IPCamSensorFragment ipcamFragment1 = new IPCamSensorFragment();
        CameraDevice cameraDevice1 = new CameraDevice(this, "IP camera3", "CAMERA_UID_PLACEHOLDER_1", "admin", "CAMERA_PASSWORD");
        // Each fragment gets its device before its transaction is committed. commit() only
        // schedules the replace to run later on the main thread.
        ipcamFragment1.setCameraDevice(cameraDevice1);
        // replace puts each fragment into its own container, tabcontent1 to tabcontent3, with one
        // transaction per camera.
        getFragmentManager().beginTransaction().replace(R.id.tabcontent1, ipcamFragment1).commit();

        IPCamSensorFragment ipcamFragment2 = new IPCamSensorFragment();
        CameraDevice cameraDevice2 = new CameraDevice(this, "IP camera2", "CAMERA_UID_PLACEHOLDER_2", "admin", "CAMERA_PASSWORD");
        ipcamFragment2.setCameraDevice(cameraDevice2);
        getFragmentManager().beginTransaction().replace(R.id.tabcontent2, ipcamFragment2).commit();

        IPCamSensorFragment ipcamFragment3 = new IPCamSensorFragment();
        CameraDevice cameraDevice3 = new CameraDevice(this, "IP camera4", "CAMERA_UID_PLACEHOLDER_3", "admin", "CAMERA_PASSWORD");
        ipcamFragment3.setCameraDevice(cameraDevice3);
        getFragmentManager().beginTransaction().replace(R.id.tabcontent3, ipcamFragment3).commit();

    }

    @Override
    public void removeCamera(CameraDevice cameraDevice) {

    }
}
