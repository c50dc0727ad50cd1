/*
 * Shows one IP camera's live picture and stream statistics, and lets the user rename it,
 * reconnect, take a snapshot, record a clip, change stream quality or password, or remove it.
 * setCameraDevice has to run before the view is built, because onCreateView reads the device's
 * name and creates its monitor view from it. setCameraDevice also routes the device's stream-info
 * messages to liveHandler, which fills the six stat texts and starts the breathing icon. Recording
 * state is shared between the dialog path and a delayed auto-stop posted on handlerTimer, and is
 * kept under recordingLock. onDestroy clears that timer and stops any recording still running.
 */
package com.ralmevex.me.sensor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.home.automation.pad.FileStorageManager;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.MyChromeHelpPopup;
import com.ralmevex.me.view.UnderlineTextView;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.io.FileOutputStream;
import java.io.IOException;

public class IPCamSensorFragment extends BasicSensorFragment {

	/**
	 * Guards isRecording and the listening flags. The auto-stop runnable and the dialog handler
	 * can both reach startRecording and stopRecording, so the check and the update must happen
	 * together.
	 */
	private final Object recordingLock = new Object();
	/**
	 * Set only when the camera accepts startRecording and cleared in stopRecording, both inside
	 * recordingLock. The blink runnable reads it without the lock, only to decide whether to post
	 * itself again.
	 */
	private boolean isRecording; 
	/**
	 * Lets repeated stream-info messages leave a running animation alone, and makes
	 * stopBreathDevice do nothing when no animation is running.
	 */
	private boolean isBreathing;
	/**
	 * Recording opens audio listening on channel 0 itself only when neither flag is set.
	 */
	private boolean mIsListening, mIsSpeaking;
	/**
	 * Marks that the open listening session belongs to the recording, so a failed start or a stop
	 * closes only listening that startRecording opened.
	 */
	private boolean startListeningByRecording;

	private CameraDevice.CameraSensorView cameraSensorView;

	private UnderlineTextView titleText;
	private TextView connectionStatusText, resolutionText,
			videoFPSText, bitRateText, onlineNumberText, frameRatioText;

	private ImageView breathImg;
	private ImageView reconnectImg, cameraImg, recordImg, securityImg,
			settingImg, deleteImg;
	private ImageView showSettingListImg;

	
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * created the fragment. It receives the camera's messages once setCameraDevice has attached
	 * it.
	 */
	private Handler liveHandler = new Handler() {

		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case CameraDevice.STS_CHANGE_CHANNEL_STREAMINFO:
				// Needs isAdded because getString and getActivity require an attached fragment,
				// and messages can still arrive after it detaches. A message without a complete
				// frame changes nothing on screen.
				if (isAdded() && bundle.getBoolean("receivedCompleteFrame")) {
					startBreathDevice(getActivity());
					int avChannel = bundle.getInt("avChannel");
					int frameRate = bundle.getInt("frameRate");
					long bitRate = bundle.getLong("bitRate");
					int onlineNm = bundle.getInt("onlineNm");
					int frameCount = bundle.getInt("frameCount");
					int incompleteFrameCount = bundle
							.getInt("incompleteFrameCount");
					int mVideoHeight = bundle.getInt("mVideoHeight");
					int mVideoWidth = bundle.getInt("mVideoWidth");
					String connectionType = bundle.getString("connectionType");
					
					// Each text is a localized label plus the raw value. For example, 1280 by 720
					// shows as the resolution label followed by "1280x720", and 300 frames with 4
					// incomplete ones show as "300/4".
					connectionStatusText.setText(getString(R.string.sensor_camera_online)
							+ connectionType);
					resolutionText.setText(getString(R.string.sensor_camera_resolution)
							+ String.valueOf(mVideoWidth) + "x" + String.valueOf(mVideoHeight));
					videoFPSText.setText(getString(R.string.sensor_camera_frame_per_sencond)
							+ String.valueOf(frameRate));
					bitRateText.setText(getString(R.string.sensor_camera_bit_per_second)
							+ String.valueOf(bitRate));
					onlineNumberText.setText(getString(R.string.sensor_camera_online_number)
							+ String.valueOf(onlineNm));
					frameRatioText.setText(getString(R.string.sensor_camera_frame_ratio)
							+ String.valueOf(frameCount) + "/" + String.valueOf(incompleteFrameCount));
				}
				break;
			default:
				break;
			}
		}
	};
	
	
	
	private CameraDevice cameraDevice;
	
	/**
	 * Holds the recording blink, the recording auto-stop and the quality reconnect, so onDestroy
	 * can drop all of them with one removeCallbacksAndMessages(null).
	 */
	private Handler handlerTimer = new Handler();
	
	/**
	 * The null check covers calls made before onCreateView has created the sensor view.
	 */
	public void disableMonitor() {
		if(cameraSensorView != null) cameraSensorView.changeToSnapshot();
	}
	public void enableMonitor() {
		if(cameraSensorView != null) cameraSensorView.changeToMonitor();
	}
	
	public void setCameraDevice(CameraDevice cameraDevice) {
		// Attaches liveHandler before the device is stored, so stream info reaches this fragment
		// from then on.
		cameraDevice.setHandler(liveHandler);
		this.cameraDevice = cameraDevice;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 
	}
	
	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup mViewGroup,
			Bundle savedInstanceState) {

		// Inflates with a null root, so no parent layout params are applied; the container
		// argument goes unused.
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_ipcam, null);
		
		/** Title */
		titleText = (UnderlineTextView) view.findViewById(R.id.title_cam);
		titleText.setText(cameraDevice.name);

		/** Text Views*/
		connectionStatusText = (TextView) view.findViewById(R.id.textView1);
		resolutionText = (TextView) view.findViewById(R.id.textView2);
		videoFPSText = (TextView) view.findViewById(R.id.textView3);
		bitRateText = (TextView) view.findViewById(R.id.textView4);
		onlineNumberText = (TextView) view.findViewById(R.id.textView5);
		frameRatioText = (TextView) view.findViewById(R.id.textView6);
		
		breathImg = (ImageView) view.findViewById(R.id.breath_icon);
		
		/* Monitor View */
		final FrameLayout monitorLayout = (FrameLayout) view.findViewById(R.id.monitor_layout);
		// A fresh sensor view is created on every view build, added into monitor_layout and set to
		// live monitoring. disableMonitor and enableMonitor switch it later.
		cameraSensorView = cameraDevice.createCameraSensorView();
		cameraSensorView.hideBreath();
		monitorLayout.addView(cameraSensorView);
		cameraSensorView.changeToMonitor();
	
		/* Action Icons */
		reconnectImg = (ImageView) view.findViewById(R.id.icon1);
		cameraImg = (ImageView) view.findViewById(R.id.icon2);
		recordImg = (ImageView) view.findViewById(R.id.icon3);
		securityImg = (ImageView) view.findViewById(R.id.icon4);
		settingImg = (ImageView) view.findViewById(R.id.icon5);
		deleteImg = (ImageView) view.findViewById(R.id.icon6);
		showSettingListImg = (ImageView) view.findViewById(R.id.icon_show_setting_list);
		
		
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The cast throws ClassCastException if the hosting activity does not implement
		// CallbackListener.
		listener = (CallbackListener) getActivity();

		if(cameraDevice != null) {
			titleText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					View changeTitleView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_sensor_change_name, null);
									
					final EditText titleEdit = (EditText)changeTitleView.findViewById(R.id.editText1);
					builder.setView(changeTitleView);
					builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String title = titleEdit.getText().toString();
							// Only an exactly empty name is refused; a name made only of spaces is
							// accepted.
							if(title.equals("")) {
								Toast.makeText(getActivity(), R.string.toast_error_cant_empty, Toast.LENGTH_SHORT).show();
							} else {
								titleText.setText(title);
								cameraDevice.name = title;
								
								// On the newer path only this camera's uid, name and password are
								// sent, with a last argument of 0 (showRemoveCamera uses 1).
								// Otherwise the whole info set is sent.
								if(MainActivity.gCompareVer >= MainActivity.verBlock) {
									NetworkManager.sendCameraInfo(getActivity(), cameraDevice.uid, cameraDevice.name, cameraDevice.password, 0);
								} else {
									NetworkManager.sendNewInfosToServer(getActivity());
								}	
							}
						}
					});
					builder.setNegativeButton(R.string.dialog_cancel, null);
					builder.create().show();
				}
			});
			reconnectImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doReconnect();
				}
			});	
			cameraImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doSnapshot();
				}
			});
	
			recordImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showVideoDialog();
				}
			});
	
			securityImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showChangePasswordDialog();
				}
			});
			
			settingImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showSecurityCodeDialog();
				}
			});
			
			deleteImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showRemoveCamera();			
				}
			});
		}

	}

	/**
	 * Stops a timed recording still running and drops its delayed stop and a pending quality
	 * reconnect, which would otherwise run on the detached fragment.
	 */
	@Override
	public void onDestroy() {
		handlerTimer.removeCallbacksAndMessages(null);
		stopRecording();
		super.onDestroy();
	}

	
	/**
	 * Two 500 ms alpha animations restart each other from onAnimationEnd, so the green icon fades
	 * 0.1 to 1 to 0.1 in a one-second loop. The loop ends only when clearAnimation breaks the
	 * chain.
	 */
	public void startBreathDevice(Context context) {
		if (isBreathing)
			return;

		breathImg.setImageDrawable(context.getResources().getDrawable((R.drawable.ic_breath_green)));
		final AlphaAnimation animFadein = new AlphaAnimation(0.1f, 1.0f);
		animFadein.setDuration(500);

		final AlphaAnimation animFadeout = new AlphaAnimation(1.0f, 0.1f);
		animFadeout.setDuration(500);

		animFadein.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				breathImg.startAnimation(animFadeout);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});

		animFadeout.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				breathImg.startAnimation(animFadein);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		breathImg.startAnimation(animFadein);
		isBreathing = true;
	}

	/**
	 * clearAnimation ends the fade chain. setAlpha(1.0f) keeps the red icon fully opaque.
	 */
	public void stopBreathDevice(Context context) {
		if(isBreathing) { 
			breathImg.clearAnimation();
			breathImg.setAlpha(1.0f);
			breathImg.setImageDrawable(context.getResources().getDrawable((R.drawable.ic_breath_red)));
			isBreathing = false;
		}
	}
	
	
	
		
	/**
	 * Puts "--" into every stat and stops breathing. The next complete-frame message after
	 * reconnectCamera fills the stats again and restarts the animation.
	 */
	private void doReconnect() {
		stopBreathDevice(getActivity());
		connectionStatusText.setText(getString(R.string.sensor_camera_offline)
				+ "--");
		resolutionText.setText(getString(R.string.sensor_camera_resolution)
				+ "--x--");
		videoFPSText.setText(getString(R.string.sensor_camera_frame_per_sencond)
				+ "--");
		bitRateText.setText(getString(R.string.sensor_camera_bit_per_second)
				+ "--");
		onlineNumberText.setText(getString(R.string.sensor_camera_online_number)
				+ "--");
		frameRatioText.setText(getString(R.string.sensor_camera_frame_ratio)
				+ "--");
		cameraDevice.reconnectCamera();
	}
	
	private void doSnapshot() {
		
		// If the device returns null, nothing is saved and no toast appears.
		Bitmap mBmp = cameraDevice.getSnapShot();

		if (mBmp != null) {
	
			// The same bitmap is written twice: once to the media store and once as a PNG in
			// private app storage, named after the current time in milliseconds. Mode 0 is
			// MODE_PRIVATE, and PNG ignores the quality of 100.
			MediaStore.Images.Media.insertImage(getActivity()
					.getContentResolver(), mBmp, "test", "test111");

			FileOutputStream fout = null;
			try {
				fout = getActivity().openFileOutput(
						String.valueOf(System.currentTimeMillis()), 0);
				mBmp.compress(Bitmap.CompressFormat.PNG, 100, fout);
				// The toast shows only if opening and compressing finish without an exception. An
				// exception is printed and the stream is still closed in finally.
				Toast.makeText(getActivity(), R.string.toast_saved_to_album,
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fout != null) {
						fout.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Recycled only after both writes, because the bitmap can't be used once recycled.
			mBmp.recycle();
		}
	}
	
	private void showVideoDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

		b.setTitle(R.string.dialog_tittle_video_record);
		String unitString = getString(R.string.unit_second);
		// Labels and durations match by index, so tapping the third item records for 30 seconds.
		final String typeString[] = { "10 " + unitString, "15 " + unitString, "30 " + unitString, "60 " + unitString };
		final int timeInt[] = { 10, 15, 30, 60 };
		b.setItems(typeString, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startRecording(timeInt[which]);
			}
		});
		b.create().show();
	}
	
	
	/**
	 * Takes any text, including empty, as the new stored password. It reports the password the
	 * same way a rename is reported, then reconnects so the camera is reached with it. This dialog
	 * is opened from securityImg.
	 */
	private void showChangePasswordDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View passwordChangeView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_ipcam_change_password, null);

		final EditText newPasswordEdit = (EditText) passwordChangeView.findViewById(R.id.editText1);
		builder.setView(passwordChangeView);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cameraDevice.password = newPasswordEdit.getText().toString();
		
				if(MainActivity.gCompareVer >= MainActivity.verBlock) {
					NetworkManager.sendCameraInfo(getActivity(), cameraDevice.uid, cameraDevice.name, cameraDevice.password, 0);
				} else {
					NetworkManager.sendNewInfosToServer(getActivity());
				}
				
				doReconnect();
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, null);
		builder.create().show();
	}
	
	
	private void showRemoveCamera() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_tittle_remove_camera);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// The P2P connection is stopped before the activity removes the device. The server
				// is then sent the uid with empty name and password and a last argument of 1.
				cameraDevice.stopP2PCameraInThread();
				listener.removeCamera(cameraDevice);
				dismiss();
		
				if(MainActivity.gCompareVer >= MainActivity.verBlock) {
					NetworkManager.sendCameraInfo(getActivity(), cameraDevice.uid, "", "", 1);
				} else {
					NetworkManager.sendNewInfosToServer(getActivity());
				}
				
				MainActivity.SceneVisibility(getActivity());
			}
		});
		
		builder.setNegativeButton(R.string.dialog_cancel, null);
		builder.create().show();
	}
	
	/**
	 * Returns true only if the camera accepts the recording. While a recording is running, it
	 * returns false and changes nothing.
	 */
	private boolean startRecording(int second) {

		boolean result = false;
		
		// 잉여초
		int additionalDuration = 2;
	    // Each offered duration gets 2 extra seconds before the auto-stop. For example, choosing
	    // 10 seconds stops the recording after 12 s (12000 ms), so stopDelaySeconds is always
	    // positive here.
	    int stopDelaySeconds = second + additionalDuration;
		synchronized (recordingLock) {
			if (isRecording == false) {
				//recording start!!
				if(!mIsListening && !mIsSpeaking) {
					cameraDevice.getCamera().startListening(0);
					mIsListening = true;
					startListeningByRecording = true;
				}

				result = cameraDevice.getCamera().startRecording(FileStorageManager.getRecordingVideoPath());
				
				if(result) {
					isRecording = true;
				
					getActivity().runOnUiThread(new Runnable() {
						public void run()
						{
							Toast.makeText(getActivity(), R.string.toast_recording_starts, Toast.LENGTH_SHORT).show();
						}
					});
					// Posted with no delay, it posts itself again every 500 ms while isRecording
					// holds, and ends on its own after a stop.
					handlerTimer.postDelayed(new Runnable() {

						boolean state = false;
						
			            public void run() {
			                if( isRecording ) {
			                	state = !state;
			                	handlerTimer.postDelayed( this, 500 );
			                }
			            } 
			        }, 
			        0);

					if(stopDelaySeconds > 0) {

						// This auto-stop can run after onDestroy has already stopped the
						// recording. stopRecording then finds isRecording false and returns false
						// without touching the camera.
						handlerTimer.postDelayed(new Runnable() {
							public void run()
							{
								stopRecording();
							}
						}, stopDelaySeconds * 1000);
					}
				} else if(startListeningByRecording) {
					cameraDevice.getCamera().stopListening(0);
					mIsListening = false;
					startListeningByRecording = false;
				}
			}
		}
		return result;
	}
			
	/**
	 * Returns false if nothing is recording or the camera refuses to stop. In that second case
	 * the screen's recording ends all the same, so its blinking stops and a new one can start.
	 */
	private boolean stopRecording() {
		boolean result = false;
		synchronized (recordingLock) {
			if (isRecording == true) {
				
				// stop listening only if it was started for the recording
				if(mIsListening && startListeningByRecording) {
					cameraDevice.getCamera().stopListening(0);
					mIsListening = false;
					startListeningByRecording = false;
				}
				
				// Listening is closed before the recording stops. The finish toast appears only
				// when the camera reports a successful stop.
				result = cameraDevice.getCamera().stopRecording();
				isRecording = false;
				
				if(result) {
					getActivity().runOnUiThread(new Runnable() {
						public void run()
						{
							Toast.makeText(getActivity(), R.string.toast_recording_finish, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
		return result;
	}
	
	/**
	 * Opens a popup anchored at showSettingListImg with a quality item and a password item. Each
	 * item opens its own dialog and then closes the popup. The popup is opened from settingImg.
	 */
	private void showSecurityCodeDialog() {
		
    	final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(getActivity(), "", R.layout.dialog_ipcam_setting);
    	View popup = chromeHelpPopup.getView();
    	
    	TextView qualityItem = (TextView)popup.findViewById(R.id.item1);
    	qualityItem.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v)
    		{
    			showQualityTextDialog();
    			chromeHelpPopup.dismiss();
    		}
    	});
    	
    	TextView passwordItem = (TextView)popup.findViewById(R.id.item2);
    	passwordItem.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v)
    		{
    			showSecurityPasswordDialog();
    			chromeHelpPopup.dismiss();
    		}
    	});

    	chromeHelpPopup.show(showSettingListImg);
    }
	
	private void showQualityTextDialog() {
		final String items[] = {getString(R.string.dialog_list_item_min), getString(R.string.dialog_list_item_medium), getString(R.string.dialog_list_item_max)};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Matches items by index: min sends 5, medium 3 and max 1. No item starts selected because
		// of the -1.
		final byte setValue[] = {5, 3, 1};
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int item) {
            	// Sends the chosen value on channel 0, built by
            	// SMsgAVIoctrlSetStreamCtrlReq.parseContent with channel 0.
            	cameraDevice.getCamera().sendIOCtrl(0, 800,
						AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, setValue[item]));
            	// Waits 2 s after the request before reconnecting, then announces the chosen
            	// level. On handlerTimer, so onDestroy drops it.
            	handlerTimer.postDelayed(new Runnable() {
            		public void run()
            		{
            			doReconnect();
            			Toast.makeText(getActivity(), getString(R.string.toast_change_to) + items[item], Toast.LENGTH_SHORT).show();
            		}
            	}, 2000);
            	dialog.dismiss();
            }
        });
        AlertDialog qualityTextDialog = builder.create();
        qualityTextDialog.show();
    }
	
	private void showSecurityPasswordDialog() {

		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_modify_camera_password, null);
		final EditText old_edit = (EditText) contentView.findViewById(R.id.editText1);
        final EditText new_edit = (EditText) contentView.findViewById(R.id.editText2);
        final EditText confirm_edit = (EditText) contentView.findViewById(R.id.editText3);
        
        AlertDialog.Builder  mModifyAlertdialog = new AlertDialog.Builder(getActivity());
        mModifyAlertdialog.setView(contentView);
        
        mModifyAlertdialog.setTitle(R.string.dialog_tittle_change_password);
        mModifyAlertdialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                String old_pw = old_edit.getText().toString();
                String new_pw = new_edit.getText().toString();
                String confirm_pw = confirm_edit.getText().toString();

              
                // The checks run in order, and only the first failure is toasted: any empty field,
                // then a wrong old password, then a confirmation that does not match. The password
                // is saved and reported, and the camera reconnects, only when all three checks
                // pass.
                if (!(old_pw.isEmpty()) && !(new_pw.isEmpty()) && !(confirm_pw.isEmpty())) {
                	//checking password
                	if (!old_pw.equals(cameraDevice.password)) {
                		Toast.makeText(getActivity(), R.string.toast_error_password_not_correct, Toast.LENGTH_SHORT).show();
                	}
                	else if(!new_pw.equals(confirm_pw)) {
                		Toast.makeText(getActivity(), R.string.toast_error_password_not_matched, Toast.LENGTH_SHORT).show();
                	}
                	else {
                		cameraDevice.password = new_pw;
                		if(MainActivity.gCompareVer >= MainActivity.verBlock) {
                			NetworkManager.sendCameraInfo(getActivity(), cameraDevice.uid, cameraDevice.name, cameraDevice.password, 0);
                		} else {
                			NetworkManager.sendNewInfosToServer(getActivity());
                		}
                        doReconnect();
                	}
                } else {
                	Toast.makeText(getActivity(), R.string.toast_error_cant_empty, Toast.LENGTH_SHORT).show();
                } 
            }
        });
        
        mModifyAlertdialog.setNegativeButton(R.string.dialog_cancel, null);
        mModifyAlertdialog.create().show();
    }
	
	/**
	 * Set in onActivityCreated from the hosting activity. It is used only to remove the camera.
	 */
	private CallbackListener listener;

	 public interface CallbackListener {
		public void removeCamera(CameraDevice device);
	}
}
