/*
 * Shows a motion sensor as a log list, a sensitivity slider and an icon that blinks while motion
 * is reported. A local receiver for the "Event" action, active between onResume and onPause,
 * reacts to PIR triggers by showing the status text and starting a ten-second blink timer. The
 * slider value is kept per device uid in local storage and reloaded on each resume. When the
 * slider is released, the value is both stored and sent to the device as configuration.
 */
package com.ralmevex.me.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralmevex.me.define.Event;
import com.ralmevex.me.define.EventLogger;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

public class PIRSensorFragment extends BasicSensorFragment {

    private LoggerListView listView;
    private TextView mStatusView;
    public SeekBar seekBar;
    private int value;
    private ImageView icon;

    public PIRSensorFragment() {
    }

    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing event_code reads as -1 and is ignored. No device or channel check is made,
            // so every PIRTrigger on this action starts the blink.
            int eventCode = intent.getIntExtra("event_code", -1);
			
			switch(eventCode){
			case Event.PIRTrigger:
				mStatusView.setVisibility(View.VISIBLE);
				 pirTrigger();
				break;
			default:break;
			}
        }
    };
    
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, new IntentFilter("Event"));
        // Reloaded on every resume so that a value saved while the fragment was paused is shown.
        value = LocalStorageManager.getPIRValue(getActivity(),getSensor().getDevice().uid);
        seekBar.setProgress(value);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pir, null);
        listView = (LoggerListView) view.findViewById(R.id.listView1);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar2);
        icon = (ImageView) view.findViewById(R.id.imageView1);
        mStatusView = (TextView) view.findViewById(R.id.status);
        value = LocalStorageManager.getPIRValue(getActivity(),getSensor().getDevice().uid);
       
        seekBar.setProgress(value);
        seekBar.setMax(99);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventLogger logger = getSensor().getLogger();
        logger.registerView(listView);
        listView.updateLogger(logger);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Only the final position is used, once the finger lifts, so dragging does not
                // send a config message per step.
                value = seekBar.getProgress();

                // The value is stored locally first, then sent under config key "3" with the
                // "setconfig" command.
                String key ="3";
                LocalStorageManager.setPIRValue(getActivity(),value, getSensor().getDevice().uid);
                NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(),key,value, "Change PIR Value","setconfig");

            }

        });

    }

    private void pirTrigger() {
        // Counts down 10 s with a tick every 500 ms, about 20 ticks. isRunning starts false, so
        // the first tick shows ic_pir_01 and later ticks alternate with ic_pir_run.
        CountDownTimer timer = new CountDownTimer(10000, 500) {
            public boolean isRunning;

            @Override
            public void onTick(long millisUntilFinished) {
                if (isRunning) {
                    icon.setImageResource(R.drawable.ic_pir_run);
                } else {
                    icon.setImageResource(R.drawable.ic_pir_01);
                }
                isRunning = !isRunning;
            }

            @Override
            public void onFinish() {
                // Restores the idle icon and hides the status text that was shown when the trigger
                // arrived.
                icon.setImageResource(R.drawable.ic_pir_01);
                icon.setTag(null);
                mStatusView.setVisibility(View.INVISIBLE);
            }
        };
        timer.start();
    }
}
