/*
 * Wraps one P2P camera session (a MyCamera) as a Sensor, passes its listener callbacks to a
 * Handler as Messages, and drives the on-screen views that show it. start(Handler) stores the
 * handler, registers this object as listener, connects when no session is open, and then runs
 * startShow on a background thread. Each frame callback updates the cached video size and messages
 * the handler. It also starts every tracked view's breath animation on the UI thread of the
 * MainActivity context, and the first frame after a reset refreshes the sensor list and room info.
 * CameraSensorView pages switch between the live monitor and a still image taken through
 * getSnapShot.
 */
package com.ralmevex.me.define;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.test.MyException;
import com.ralmevex.me.view.BreathView;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.P2PCam264.MyCamera;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CameraDevice extends Sensor implements IRegisterIOTCListener {

	public static final String TAG = "CameraDevice";
	public static final String ACCOUNT = "account";
    public static final String PASSWORD = "password";
    public static final String NAME = "name";
    public static final String UID = "uid";

    private MyCamera camera;
    /**
     * Written by the frame callback and by getSnapShot, and read by receiveFrameInfo; it is true
     * once a frame has arrived since the last reset, and it gates the one-time list and room
     * refresh.
     */
    public volatile boolean received = false;
    /**
     * Size of the last matching frame; it stays 0 until the first frame arrives and is reported in
     * the stream info message.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Holds the reconnect flag of the last stop request; startP2PCameraInThread clears it.
     */
    private boolean isReconnect = false;

    public String name, uid, account, password;


	/**
	 * Message what values for this class's own messages; session, channel and IO control callbacks
	 * use their result code or message type as what, so the handler sees one shared value space.
	 */
	public static final int STS_CHANGE_CHANNEL_STREAMINFO = 99;
    public static final int RECEIVE_FRAME_DATA = 100;

	private Handler handler;
	/**
	 * Static, so the frame callbacks of all CameraDevice instances run one at a time.
	 */
	private static final Object lockObj = new Object();
	/**
	 * Channel used for show, snapshot, monitor attach and callback filtering; nothing in this
	 * class changes it from 0.
	 */
	private int selectedChannel = 0;



    /**
     * Tears the session down and starts it again (stopP2PCameraInThread with true).
     */
    public void reconnectCamera() {
        stopP2PCameraInThread(true);

    }

    public MyCamera getCamera() {
        return camera;
    }

	public int getSelectedChannel() {
		return selectedChannel;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

    public CameraDevice(Context ctx, String name, String uid, String account, String password)
	{
		super(ctx, CameraSensor);

		this.name = name;
		this.uid = uid;
		this.account = account;
		this.password = password;

	    // The MyCamera is built once here; later connects and reconnects reuse the same object.
	    camera = new MyCamera(name, uid, account, password);
	}

	public CameraDevice(Context ctx, String name, String uid, String password)
	{
		// Defaults the account to admin.
		this(ctx, name, uid, "admin", password);
	}

	public CameraDevice(Context ctx)
	{
		// All four strings are empty, but a MyCamera is still created with them.
		this(ctx, "", "", "", "");
	}


    /**
     * Each camera gets one view per call; createCameraSensorView already tracks it, so the add
     * here finds it tracked and registers it only once.
     */
    public static List<CameraSensorView> composeCameraPages(List<CameraDevice> cameraArray) {
            LinkedList<CameraSensorView> cseList = new LinkedList<CameraSensorView>();

            for (CameraDevice cam : cameraArray) {
                    CameraSensorView pageItemView = cam.createCameraSensorView();
                    cam.addCameraViewToTrack(pageItemView);
                    cseList.add(pageItemView);

            }
            return cseList;
    }

    /**
     * Build camera devices from camera DTOs
     */
    public static LinkedList<CameraDevice> buildCameras(Context ctx,LinkedList<CameraDeviceDTO> cameraDTOs) {
    	LinkedList<CameraDevice> cameraArray = new LinkedList<CameraDevice>();
    	for (CameraDeviceDTO cameraDTO : cameraDTOs) {
    		// The DTO's display becomes the name, and the account falls back to admin through the
    		// four-argument constructor.
    		cameraArray.add(new CameraDevice(ctx, cameraDTO.display, cameraDTO.uid, cameraDTO.password));
    	}
    	return cameraArray;
    }

    /***
     * Single screen layout for camera device
     *
     *
     */
    public static class CameraSensorView extends RelativeLayout {

    	private Context ctx;
    	private ImageView snapshotImg;
    	private BreathView breathView;
    	private AttributeSet attrs;


    	/**
    	 * Inflation constructors leave mCameraDevice null, so only the CameraDevice constructor
    	 * gives a view that changeToMonitor, changeToSnapshot and attachCamera can use.
    	 */
    	public CameraSensorView(Context context, AttributeSet attrs,
                        int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			this.attrs = attrs;
			initView(context);
		}

		public CameraSensorView(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.attrs = attrs;
			initView(context);
		}


        public CameraSensorView(Context context, CameraDevice cameraDevice) {
            super(context);
            // Set before initView runs; the mode switches read it.
            mCameraDevice = cameraDevice;
    		initView(context);

        }

        public void startBreath() {
        	breathView.startBreathDevice();
        }

        public void stopBreath() {
        	breathView.stopBreathDevice();
        }

        public void hideBreath()
        {
        	breathView.setVisibility(View.GONE);
        }

        public void disableGesture() {
        	monitor.setEnabled(false);
        }

        private Monitor monitor = null;

        private void initView(Context context) {

        	this.ctx = context;

    		// Inflated without a parent and then added with MATCH_PARENT params, so the inflated
    		// layout fills this RelativeLayout.
    		View view = LayoutInflater.from(context).inflate(R.layout.view_camera_sensor_view, null);

     		snapshotImg = (ImageView)view.findViewById(R.id.snapshotImg);
    		monitor = (Monitor)view.findViewById(R.id.monitor);

    		monitor.setZOrderMediaOverlay(true);

    		breathView = (BreathView)view.findViewById(R.id.breath_view);

    		RelativeLayout.LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    		view.setLayoutParams(lp);
    		this.addView(view, lp);

    		initViewStep2(context);


        }

        /**
         * Makes initViewStep2 return early on any call after the one that initView makes.
         */
        boolean initialised = false;
        public void initViewStep2(Context context)
        {
        	if (initialised) return;

        	this.ctx = context;
        	this.snapshotImg.setBackgroundColor(0xFF000000);

  			snapshotImg.setScaleType(ImageView.ScaleType.FIT_CENTER);


  			monitor.bringToFront();

        	initialised = true;


        }

        private CameraDevice mCameraDevice;

        public CameraDevice getCameraDevice() {
        	return mCameraDevice;
        }

        public static final int SNAPSHOT_MODE = 0;
        public static final int MONITOR_MODE = 1;
        /**
         * Starts at -1, which matches neither mode, so the first changeToMonitor or
         * changeToSnapshot always runs its switch.
         */
        private int displayMode = -1; //-1 for init

        /**
         * Does nothing when already in monitor mode, so repeated calls do not reattach the camera.
         */
        public void changeToMonitor() {
        	if (displayMode != CameraSensorView.MONITOR_MODE) {
        		displayMode = CameraSensorView.MONITOR_MODE;
        		monitor.setVisibility(View.VISIBLE);
        		snapshotImg.setVisibility(View.INVISIBLE);
   	    		monitor.bringToFront();
   	    		attachCamera();
        	}
        }

        /**
         * Detaches before hiding the monitor so no stream stays bound to a hidden view. The image
         * is refreshed on every call, even when already in snapshot mode, and a null from
         * getSnapShot clears it.
         */
        public void changeToSnapshot() {

        	if (displayMode != CameraSensorView.SNAPSHOT_MODE){
        		displayMode = CameraSensorView.SNAPSHOT_MODE;
        		deattachCamera();
        		monitor.setVisibility(View.INVISIBLE);
        		snapshotImg.setVisibility(View.VISIBLE);
        	}
        	snapshotImg.setImageBitmap(mCameraDevice.getSnapShot());
        }

        /**
         * Detaches first so a repeated attach starts from a detached monitor, caps zoom at 3x,
         * then binds the camera on the selected channel.
         */
        public void attachCamera() {

   	    		monitor.deattachCamera();
   	    		monitor.setMaxZoom(3f);
   	    		if (mCameraDevice.getCamera() != null)
   	    			monitor.attachCamera(mCameraDevice.getCamera(), mCameraDevice.getSelectedChannel());
   	    		else {
   	    			Log.e("CamereDevice", "null camera??");
   	    		}
        }

        public void deattachCamera() {
        	 monitor.deattachCamera();

        }


        /**
         * Falls back to snapshot mode whenever the view leaves the window, which detaches the
         * monitor from the camera.
         */
        protected void onDetachedFromWindow() {
        	super.onDetachedFromWindow();

        	changeToSnapshot();
        }
    }

    /**
     * With a camera, it asks Snapshot for the selected channel and caches Bitmap.createBitmap of
     * any result. A null result keeps the old bitmap and clears received, so the next frame runs
     * the one-time refresh in receiveFrameData again. Without a camera it returns the cache, which
     * is null until a snapshot succeeds.
     */
    public Bitmap getSnapShot() {


    	if (camera == null) return snapshot;
    	else {
    		Bitmap mBitmap = camera.Snapshot(selectedChannel);

    		if (mBitmap != null) {
    			snapshot = Bitmap.createBitmap(mBitmap);
    		}
    		else received = false;
    	}
    	return snapshot;
    }

    /**
     * Registers the listener on every call. It connects, starts channel 0 with the account and
     * password, and sends the three IO control requests only while no session is connected.
     */
    public void registerP2PCamera()
    {

    	camera.registerIOTCListener(this);

    	if(!camera.isSessionConnected())
    	{
	    	camera.connect(uid);

	    	camera.start(0, account, password);

  	    	camera.sendIOCtrl(0, 816, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
    		camera.sendIOCtrl(0, 808, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
	    	camera.sendIOCtrl(0, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
	    	camera.LastAudioMode = 1;
    	}
    }

    /**
     * Order matters: the handler is set before registering so callbacks from the new session can
     * reach it, and showing starts only after connect and start have been issued.
     */
    public void start(Handler handler) {
    	setHandler(handler);
    	registerP2PCamera();

		startP2PCameraInThread();
    }

    public Bitmap snapshot;


    public void startP2PCameraInThread(){
		// Reset before spawning the thread, so the first frame it brings keeps its received flag.
		received = false;
		isReconnect = false;
		// startShow runs on a new thread, so this method returns at once.
		new Thread() {
			public void run() {
				if(handler==null)
					new MyException("startP2PCameraInThread CameraDevice Handle Should Not Be Null");
				if(camera != null)
				{
					camera.startShow(selectedChannel);
				}

			}
		}.start();
	}

    public void stopP2PCameraInThread(){
    	stopP2PCameraInThread(false);
    }

    /**
     * Runs on the caller's thread: it unregisters the listener, stops showing the selected channel
     * and disconnects. With isReconnect true it then registers and starts again, which resets
     * isReconnect to false. Every tracked view's breath animation is stopped either way.
     */
    public void stopP2PCameraInThread(boolean isReconnect){
		this.isReconnect = isReconnect;

		if(handler==null)
			new MyException("stopP2PCameraInThread CameraDevice Handle Should Not Be Null");

		if(camera != null)
		{
			camera.unregisterIOTCListener(this);
			camera.stopShow(selectedChannel);
			camera.disconnect();
		}

		if(isReconnect){
            registerP2PCamera();
	        startP2PCameraInThread();
		}

		for(CameraSensorView probe : mRegisteredCameraViews)
			probe.stopBreath();
	}

    /**
     * Views that receive the breath start and stop calls; addCameraViewToTrack keeps each view
     * only once.
     */
    private ArrayList<CameraSensorView> mRegisteredCameraViews = new ArrayList<CameraSensorView>();


    public CameraSensorView createCameraSensorView() {
    	CameraSensorView sensorView = new CameraSensorView(ctx, this);
    	addCameraViewToTrack(sensorView);
    	return sensorView;
    }

    /**
     * contains compares with equals, which for views is identity, so a view passed twice is stored
     * once.
     */
    private void addCameraViewToTrack(CameraSensorView cameraView) {
    	if (!mRegisteredCameraViews.contains(cameraView))
    		mRegisteredCameraViews.add(cameraView);
	}




    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

    	synchronized(lockObj){
    		// Only frames whose MyCamera UID equals this device's uid count; the cast assumes
    		// every camera delivering here is a MyCamera.
    		if(bmp!=null && ((MyCamera)camera).getUID().equals(uid))
    		{
    			mVideoWidth = bmp.getWidth();
                mVideoHeight = bmp.getHeight();

    			if (handler != null)
    			{
	    			Bundle bundle = new Bundle();

	            	bundle.putString("uid", uid);

	        		Message msg = handler.obtainMessage();
	        		msg.what = RECEIVE_FRAME_DATA;
	        		msg.setData(bundle);
	        		handler.sendMessage(msg);
    			}

    			// Requires the Sensor's context to be a MainActivity; the cast throws otherwise.
    			final MainActivity mainActivity = (MainActivity)ctx;
    			mainActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

			    		// Posted for every matching frame, not only the first.
			    		for(CameraSensorView probe : mRegisteredCameraViews)
			    			probe.startBreath();
					}
				});

    			// Only the first frame since the flag was last cleared triggers the list and room
    			// refresh.
    			if(!received){
    				received = true;
    				mainActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mainActivity.sensorListView.viewAdapter.notifyDataSetChanged();
							mainActivity.roomFragment.updateRoomInfos();
						}
					});


    			}
    		}
    	}
    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
    	// Sent only for the selected channel; width and height come from the last frame and are 0
    	// before any frame.
    	if (handler != null && avChannel == selectedChannel)
    	{
        	Bundle bundle = new Bundle();
        	bundle.putInt("avChannel", avChannel);
        	bundle.putInt("frameRate", frameRate);
        	bundle.putLong("bitRate", bitRate);
        	bundle.putInt("onlineNm", onlineNm);
        	bundle.putInt("frameCount", frameCount);
        	bundle.putInt("mVideoWidth", mVideoWidth);
        	bundle.putInt("mVideoHeight", mVideoHeight);
        	bundle.putInt("incompleteFrameCount", incompleteFrameCount);
        	bundle.putString("uid", uid);
        	// Tells the handler whether a frame has arrived since the last reset.
        	bundle.putBoolean("receivedCompleteFrame", received);
        	bundle.putString("connectionType", camera.mConnectionType);

        	Message msg = handler.obtainMessage();
        	msg.what = STS_CHANGE_CHANNEL_STREAMINFO;
        	msg.setData(bundle);
        	handler.sendMessage(msg);
    	}
    }

    @Override
    public void receiveSessionInfo(Camera camera, final int resultCode) {
    	if (handler != null)
    	{
	    	Bundle bundle = new Bundle();

	    	bundle.putString("uid", uid);

	    	Message msg = handler.obtainMessage();
	    	// The result code itself becomes the message type.
	    	msg.what = resultCode;
	    	msg.setData(bundle);
	    	handler.sendMessage(msg);
    	}
    }

    @Override
    public void receiveChannelInfo(Camera camera, final int avChannel, final int resultCode) {
    	// Like stream info, this is passed on only for the selected channel.
    	if (handler != null && avChannel == selectedChannel)
    	{
	    	Bundle bundle = new Bundle();

	    	bundle.putInt("sessionChannel", avChannel);
	    	bundle.putString("uid", uid);

	    	Message msg = handler.obtainMessage();
	    	msg.what = resultCode;
	    	msg.setData(bundle);
	    	handler.sendMessage(msg);
    	}
    }


    @Override
    public void receiveIOCtrlData(Camera camera, final int avChannel, final int avIOCtrlMsgType, final byte[] data) {
    	// Unlike frame and channel info, this is passed on for every channel, with the raw payload
    	// and the IO control type as what.
    	if (handler != null)
    	{
	    	Bundle bundle = new Bundle();

	    	bundle.putInt("sessionChannel", avChannel);
	    	bundle.putByteArray("data", data);
	    	bundle.putString("uid", uid);

	    	Message msg = handler.obtainMessage();
	    	msg.what = avIOCtrlMsgType;
	    	msg.setData(bundle);
	    	handler.sendMessage(msg);
    	}
    }


}
