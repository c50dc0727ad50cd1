/*
 * Shows and controls a dimmer level from 0 to 99 with a seek bar, a percent label and a light
 * image whose alpha is the level divided by 100. Close, open and the end of a seek-bar drag set
 * the level, redraw those views and send it with NetworkManager.sendCommandToDevice. Broadcasts on
 * EVENT_TAG, received between onResume and onPause, redraw the views from the intent's "value"
 * extra. A status button spins and calls NetworkManager.GetSwitch, a clear button empties the log
 * list, and the sensor's logger feeds that list.
 */
package com.ralmevex.me.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralmevex.me.define.EventLogger;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DimmerSensorFragment extends BasicSensorFragment {

    /**
     * Action string for the level broadcasts this fragment registers for in onResume.
     */
    public static final String EVENT_TAG = "DimmerSensorFragment_event";
    /**
     * Level last set by this fragment's own controls. Broadcasts redraw the views but leave this
     * field unchanged, because onReceive uses a local variable of the same name.
     */
    private int seekValue;
    private SeekBar seekBar;
    private ImageView getswitch;
    private LoggerListView listView;
    private TextView percent;
    private ImageView closeImg;
    private ImageView openImg;
    private ImageView btn_clear;
    private ImageView light;
    private EventLogger logger;
    /**
     * Seek bar maximum. Alpha is computed against 100, so the brightest setting gives 0.99 rather
     * than 1.
     */
    private final int MAX_VALUE = 99;
    public DimmerSensorFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // With a null root, the layout attributes of the inflated root are not applied against a
        // parent.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_dimmer,null);

        listView = (LoggerListView) view.findViewById(R.id.listView1);
        getswitch = (ImageView) view.findViewById(R.id.get_switch);
        closeImg = (ImageView) view.findViewById(R.id.imageView3);
        openImg = (ImageView) view.findViewById(R.id.imageView4);
        light = (ImageView) view.findViewById(R.id.light);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
        seekBar.setMax(MAX_VALUE);
        btn_clear = (ImageView) view.findViewById(R.id.dimmer_btnclear);
        percent = (TextView) view.findViewById(R.id.percent);



        // Spins the status button twice around its centre, 2 s per turn.
        Animation am = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        am.setDuration(2000);
        am.setRepeatCount(1);

        getswitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getswitch.startAnimation(am);
                int uid = getSensor().getDevice().uid;
                NetworkManager.GetSwitch(uid);
            }
        });
        // Clears the entries the list shows, then redraws it through the no-argument updateLogger.
        btn_clear.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                listView.clear();
                listView.updateLogger();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, new IntentFilter(EVENT_TAG));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
        super.onPause();

    }

    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int seekValue = intent.getIntExtra("value", -1);
            seekBar.setProgress(seekValue);
            // Alpha is the level over 100: 50 gives 0.5, and 0 makes the light fully transparent.
            light.setAlpha(seekValue/(float)100.0);
            percent.setText(String.format("%d%%", seekValue));
        }
    };

    /**
     * Formats the current time as yyyy/MM/dd HH:mm:ss in 24-hour form, using the default locale
     * and time zone.
     */
    public String getDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logger = getSensor().getLogger();
        getString(R.string.event_change_to);
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekValue = 0;
                NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(),
                        getSensor().getChannel(), seekValue, "Change Dimmer Value");
                seekBar.setProgress(seekValue);
                light.setAlpha(seekValue/(float)100.0);
                percent.setText(String.format("%d%%", seekValue));
            }
        });
        openImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekValue = MAX_VALUE;
                NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(),
                        getSensor().getChannel(), seekValue, "Change Dimmer Value");
                seekBar.setProgress(seekValue);
                light.setAlpha(seekValue/(float)100.0);
                percent.setText(String.format("%d%%", seekValue));
            }
        });
        // Starts from the argument "currtain_value", the same key the curtain fragment reads; an
        // absent key gives 0.
        seekValue = getArguments().getInt("currtain_value");
        percent.setText(String.format("%d%%",seekValue));
        seekBar.setProgress(seekValue);
        light.setAlpha(seekValue/(float)100.0);
        // Only the position at the end of the drag is sent; changes during the drag are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                seekValue = bar.getProgress();
                percent.setText(String.format("%d%%",seekValue));
                light.setAlpha(seekValue/(float)100.0);
                NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(),
                        getSensor().getChannel(), seekValue, "Change Dimmer Value");
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean isFromUser) {
            }
        });
        // Uses the logger fetched at the top of this method to register the list and fill it with
        // the current entries.
        logger.registerView(listView);
        listView.updateLogger(logger);

    }
}
