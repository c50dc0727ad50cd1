/*
 * Shows and controls one channel of a device as a switch, valve, door lock or meter. A local
 * broadcast receiver, active only between onResume and onPause, picks out events for this
 * fragment's channel and device. It updates the shared isOn state, then redraws the switch image,
 * the icon and the value text. onActivityCreated seeds isOn from the channel's stored basicvalue
 * and wires the switch toggle, which sends the new state to the device before redrawing. The
 * refresh button asks the network layer for the device's switch state.
 */
package com.ralmevex.me.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmevex.me.define.Event;
import com.ralmevex.me.define.EventLogger;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

public class MeterSensorFragment extends BasicSensorFragment {
	/**
	 * Action string the receiver is registered for; a sender must broadcast locally with exactly
	 * this action to reach the fragment.
	 */
	public static String RECEIVE_TAG = "MeterSensorFragment";
	private LoggerListView listView;
    /**
     * Last known on/off or level value of the channel, written by both the receiver and the
     * toggle: 0 means off and any positive value means on, but for a door lock only 0xff (255)
     * means locked.
     */
    private int isOn=0;
    protected TextView mValueTv;
    protected ImageView icon;
    private ImageView switchImg;
    private ImageView getswitch;    
    
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        
        	
        	// Missing extras read as 0, so an intent without eventcode falls to the default branch
        	// and does nothing. One without chid or uid passes the filter below only if this
        	// channel's ids are themselves 0.
        	int basicvalue=intent.getIntExtra("basicvalue", 0);
        	int sensorvalue=intent.getIntExtra("sensorvalue", 0);
        	int eventcode = intent.getIntExtra("eventcode", 0);	
        	int chid=intent.getIntExtra("chid", 0);
			int uid=intent.getIntExtra("uid", 0);
			// Every channel shares one action, so an event not addressed to this channel on this
			// device is dropped before it can change isOn.
			if(chid!=getSensor().getChannel().chid||
					uid!=getSensor().getDevice().uid
				)return;	

            switch (eventcode) {
            case Event.StatusUpdate:               	
               		isOn = basicvalue;	    								
					changeSwitchAndIconImage(isOn);
					// A status update redraws the images for every type but refreshes the text
					// only for a plain Switch.
					if (getSensor().getChannel().functype == Sensor.Switch) {
						updateValue();
					}
                break;
            case Event.MeterReport:
            	// A non-zero basicvalue wins, and the sensor reading is used only when it is 0.
            	// For example, basicvalue 0 and sensorvalue 37 gives isOn 37, which draws the on
            	// images for a channel that is not a lock.
            	if (basicvalue != 0) {
            		isOn= basicvalue;
            	} else {
            		isOn = sensorvalue;
            	}
				
				changeSwitchAndIconImage(isOn);
				updateValue();
                break;
            	default:
            break;
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.fragment_meter, null);
        listView = (LoggerListView) view.findViewById(R.id.listView1);        
        icon = (ImageView) view.findViewById(R.id.imageView1);
        switchImg = (ImageView) view.findViewById(R.id.imageView2);
        getswitch = (ImageView) view.findViewById(R.id.get_switch);    
      
        
        // Spins the refresh icon about its own centre; with one repeat it turns twice, about four
        // seconds in total.
        RotateAnimation am=new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,  RotateAnimation.RELATIVE_TO_SELF, 0.5f);  
        am.setDuration(2000);//设置动画持续时间最小单位为ms  
        am.setRepeatCount(1);//设置重复次数  
        
        getswitch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getswitch.startAnimation(am);				
				int uid=getSensor().getDevice().uid;								
				// The request is keyed by the device uid alone, not by channel.
				NetworkManager.GetSwitch(uid);							
			}
		});
        
        mValueTv = (TextView) view.findViewById(R.id.value);   
     // Picks the starting icon from the channel type; a plain Switch gets none here and keeps the
     // layout's icon until changeSwitchAndIconImage runs.
     if(getSensor().getChannel().functype == Sensor.Meter2){
            icon.setImageResource(R.drawable.ic_meter);
        } 
     if(getSensor().getChannel().functype	== Sensor.Meter ){
    	 icon.setImageResource(R.drawable.meter_switch_on_90);
     }
     if(getSensor().getChannel().functype == Sensor.ValveSwitch ){
    	 icon.setImageResource(R.drawable.valveswitch_on);
     }
     if(getSensor().getChannel().functype == Sensor.DoorLock ){
   	 icon.setImageResource(R.drawable.ic_doorlock_on);
    }
     // A Meter2 channel has no toggle, so its switch image is hidden, though the click listener is
     // still attached later.
     if(getSensor().getChannel().functype == Sensor.Meter2){
         switchImg.setVisibility(View.GONE);
     }
        return view;
    }

    private void registerBroadcast() {
    	 IntentFilter sensorIntentFilter = new IntentFilter(RECEIVE_TAG);
         LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, sensorIntentFilter);
    }
 
    @Override
    public void onResume() {
    	super.onResume();
    	// Registering here and unregistering in onPause keeps the receiver off while the fragment
    	// is not in the foreground, so events sent meanwhile are not seen.
    	registerBroadcast();
    }
    
    @Override
    public void onPause() {
    	  
    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
        super.onPause();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
       
    	// Seeds isOn from the channel's stored value so that the first drawing matches the last
    	// known state before any broadcast arrives.
    	isOn=getSensor().getChannel().basicvalue;	
    	changeSwitchAndIconImage(switchImg, isOn,getSensor().getChannel().functype);

    	EventLogger logger = getSensor().getLogger();
        // Links the channel's logger with this list, then fills the list from it.
        logger.registerView(listView);
        listView.updateLogger(logger);

        final int uid=getSensor().getDevice().uid;
        final int chid=getSensor().getChannel().chid;       
        switchImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // A door lock flips strictly between 0xff and 0, so any other value, such as 37,
                // becomes 0xff. Other types turn any positive value into 0 and turn 0 into 255.
                if(getSensor().getChannel().functype == Sensor.DoorLock) {
                    if (isOn == 0xff) {
                        isOn = 0;
                    } else {
                        isOn = 0xff;
                    }
                }
                else if (isOn > 0) {
                    isOn = 0;
                }
                else {
                	
                    isOn = 255;
                    
                }                
                                  
            	// The command is sent first, and the images are then redrawn from the requested
            	// value without waiting for any reply.
            	NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), MeterSensorFragment.this.isOn, "Plug on");
               
                changeSwitchAndIconImage(switchImg, isOn,getSensor().getChannel().functype);
            }
        });

        updateValue();
    }

    private void updateValue() {
        // Switch, ValveSwitch and DoorLock show words, while every other type shows the sensor's
        // value followed by its unit. A ValveSwitch matches neither inner test, so its text is
        // left unchanged.
        if(getSensor().getChannel().functype == Sensor.Switch || 
           getSensor().getChannel().functype == Sensor.ValveSwitch ||
           getSensor().getChannel().functype == Sensor.DoorLock) {          	         
        
        	if(getSensor().getChannel().functype == Sensor.DoorLock){
        		// Only exactly 0xff reads as LOCK; every other value, including other non-zero
        		// ones, reads as UNLOCK.
        		if(isOn != 0xff) {
        			   mValueTv.setText("UNLOCK");

        		} else {
        			   mValueTv.setText("LOCK");
        	    }  
        	}
        	if(getSensor().getChannel().functype == Sensor.Switch ){
              if(isOn !=0) {
                  mValueTv.setText("ON");
              } else {
                  mValueTv.setText("OFF");
              }
          }
        	
       }
        else {
            mValueTv.setText(Sensor.getValue(getSensor()) + Sensor.getUnit(getSensor()));
        }
    }    


    /**
     * The door-lock test reads the channel's type while the other tests use the functype argument;
     * every caller here passes the channel's own type, so they agree. Types other than Switch,
     * ValveSwitch and Meter get only their switch image changed.
     */
    private void changeSwitchAndIconImage(ImageView switchImg, int isPlugOn,int functype) {
        if (getSensor().getChannel().functype == Sensor.DoorLock) {
           if(isPlugOn == 0xff) {
                switchImg.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_plug_on));
                icon.setImageResource(doorlockOnImageIcon());    
            } else {
                switchImg.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_plug_off));
                icon.setImageResource(doorlockOffImageIcon());      
            } 
        }
        else if (isPlugOn > 0) {
            switchImg.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_plug_on));
            if(functype == Sensor.Switch )
            icon.setImageResource(getOnImageIcon());          
            if(functype == Sensor.ValveSwitch )
             icon.setImageResource(valveOnImageIcon());
            if(functype == Sensor.Meter )
            	icon.setImageResource(meter_switch_onImageIcon());
        } else {
            switchImg.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_plug_off));
            if(functype == Sensor.Switch )
            icon.setImageResource(getOffImageIcon());           
            if(functype == Sensor.ValveSwitch )
            icon.setImageResource(valveOffImageIcon());
            if(functype == Sensor.Meter )
            	icon.setImageResource(meter_switch_offImageIcon());
        }
    }

    @DrawableRes
    protected int getOffImageIcon() {
        return R.drawable.ic_plug_02;
    }

    @DrawableRes
    protected int getOnImageIcon() {
        return R.drawable.ic_plug_01;
    }
    
    protected int valveOnImageIcon() {
        return R.drawable.valveswitch_on;
    }
      protected int valveOffImageIcon() {
        return R.drawable.valveswitch_off;
    } 
       protected int doorlockOnImageIcon() {
        return R.drawable.ic_doorlock_on;
    }
      protected int doorlockOffImageIcon() {
        return R.drawable.ic_doorlock_off;
    }
      protected int meter_switch_onImageIcon() {
    	  return R.drawable.meter_switch_on_90;
      }
      
      protected int meter_switch_offImageIcon() {
    	  return R.drawable.meter_switch_off_90;
      }

    /**
     * Redraws the shared switch image using the channel's own type.
     */
    protected void changeSwitchAndIconImage(int value) {
        changeSwitchAndIconImage(switchImg, value,getSensor().getChannel().functype);
    }
       
}
