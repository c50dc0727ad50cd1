/*
 * Shows and controls a curtain's position as a value from 0 to 99 with three views: a blue bar
 * whose width is that fraction of a background image, a seek bar and a percent label. Close, open,
 * the seek bar and the plus/minus buttons change the value and send it with
 * NetworkManager.sendCommandToDevice. Broadcasts on EVENT_TAG, received between onResume and
 * onPause, set the value from outside. setCurrtainUI is the one routine that redraws all three
 * views and stores seekValue, so the field and the views stay in step. The sensor's event log is
 * shown in a LoggerListView, which is refreshed after each broadcast.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralmevex.me.define.EventLogger;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

public class CurrtainSensorFragment extends BasicSensorFragment {

    /**
     * Broadcast action this fragment registers for; each intent is read for its int extra "value"
     * as the new position.
     */
    public static final String EVENT_TAG = "curtain_event";
    /**
     * Position last shown or sent, from 0 to 99. setCurrtainUI and every control handler write it,
     * and the delayed send after a plus/minus release reads it.
     */
    private int seekValue;
    private SeekBar seekBar;
    private ImageView getswitch;
    /**
     * Static, so every instance shares it. It is set to true after each status request and each
     * user command, and this class never resets it.
     */
    public static Boolean getswitchFlag = false;
    private LoggerListView listView;
    private TextView valueTv;
    private ImageView closeImg;
    private ImageView openImg;
    private ImageView btn_plus;
    private ImageView btn_minus;
    private ImageView blueView;
    private ImageView blueViewBg;
    /**
     * Top of the range for both the seek bar and the bar width; a value of 99 makes the bar as
     * wide as the background.
     */
    private final int MAX_VALUE = 99;
    /**
     * One timer is shared by the plus and minus buttons. It drives the stepping while a button is
     * pressed and then the delayed send, so a new press on either button cancels a send that is
     * still pending.
     */
    private CountDownTimer setSeekValueTimer;
    public CurrtainSensorFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_currtain, container, false);
        listView = (LoggerListView) view.findViewById(R.id.listView1);
        getswitch = (ImageView) view.findViewById(R.id.get_switch);
        closeImg = (ImageView) view.findViewById(R.id.imageView3);
        openImg = (ImageView) view.findViewById(R.id.imageView4);
        btn_plus = (ImageView) view.findViewById(R.id.btn_plus);
        btn_minus = (ImageView) view.findViewById(R.id.btn_minus);
        valueTv = (TextView) view.findViewById(R.id.value);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
        seekBar.setMax(MAX_VALUE);
        blueViewBg = (ImageView) view.findViewById(R.id.imageView2);
        blueView = (ImageView) view.findViewById(R.id.imageView2_blue);

        // The bar starts at zero width; its real width is set once layout has measured the
        // background.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) blueView.getLayoutParams();
        params.width = 0;
        blueView.setLayoutParams(params);
        // Spins the status button around its centre, 2 s per turn; a repeat count of 1 plays it
        // twice, 4 s in all.
        Animation am = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        am.setDuration(2000);
        am.setRepeatCount(1);

        getswitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getswitchFlag = true;
                getswitch.startAnimation(am);
                // Needs getSensor() to return a sensor with a device at click time; the device uid
                // is passed to NetworkManager.GetSwitch.
                int uid = getSensor().getDevice().uid;
                NetworkManager.GetSwitch(uid);
            }
        });
        return view;
    }



    @Override
    public void onResume() {
        super.onResume();
        // The receiver is active only between onResume and onPause, so broadcasts sent while the
        // fragment is paused are not seen.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver,
                new IntentFilter(EVENT_TAG));

    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
        super.onPause();
    }

    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // setCurrtainUI caps values of 100 or more at 99 before drawing.
            int seekValue =  intent.getIntExtra("value", -1);
            setCurrtainUI(seekValue);
            // Refreshes the log list from the sensor's logger after each event.
            listView.updateLogger(getSensor().getLogger());
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing sends 0 first; the width set just below is computed again by
                // setCurrtainUI.
                seekValue = 0;
                NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(),
                        getSensor().getChannel(), seekValue, "Change Currtain Value");
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) blueView.getLayoutParams();
                params.width = (int)(blueViewBg.getMeasuredWidth()*(1*seekValue/(double)MAX_VALUE));
                blueView.setLayoutParams(params);
                seekBar.setProgress(seekValue);
                setCurrtainUI(seekValue);
                getswitchFlag = true;
            }
        });
        openImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening sends the full value of 99, which makes the bar as wide as the
                // background.
                seekValue = MAX_VALUE;
                NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(),
                        getSensor().getChannel(), seekValue, "Change Currtain Value");
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) blueView.getLayoutParams();
                params.width = (int)(blueViewBg.getMeasuredWidth()*(1*seekValue/(double)MAX_VALUE));
                blueView.setLayoutParams(params);
                seekBar.setProgress(seekValue);
                setCurrtainUI(seekValue);
                getswitchFlag = true;
            }
        });
        // Initial position from the fragment arguments; Bundle.getInt returns 0 when the key is
        // absent.
        seekValue = getArguments().getInt("currtain_value");
        // The background's measured width is 0 until the first layout pass, so the initial redraw
        // waits for it. Removing the listener inside the callback keeps it to a single run.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        setCurrtainUI(seekValue);
                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
        );
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Only the position at the end of the drag is sent, so a drag produces one command
                // rather than one per step.
                seekValue = bar.getProgress();
                NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(),
                        getSensor().getChannel(), seekValue, "Change Currtain Value");
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) blueView.getLayoutParams();
                params.width = (int)(blueViewBg.getMeasuredWidth()*(1*seekValue/(double)MAX_VALUE));
                blueView.setLayoutParams(params);

                setCurrtainUI(seekValue);
                getswitchFlag = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            // Progress changes during a drag are ignored; nothing is sent until the touch ends.
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean isFromUser) {
            }
        });

        // Holding a button steps the value, faster after the first two seconds;
        // the command is sent two seconds after release.
        btn_plus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event){
                // Returning true below claims the touch, so this listener also receives the
                // matching ACTION_UP or ACTION_CANCEL.
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        if(setSeekValueTimer !=null) {
                            setSeekValueTimer.cancel();
                        }
                        // Ticks every 200 ms for up to 30 s, with the first tick right at start.
                        // Stepping stops when the 30 s run out, even if the button is still held.
                        setSeekValueTimer = new CountDownTimer(30000, 200){
                            @Override
                            public void onTick(long m_sec) {
                                // m_sec is the time left. The integer division exceeds 28 only
                                // while at least 29000 ms remain, so roughly the first five ticks
                                // step by 1 and later ticks by 5. For example, 90 becomes 95 after
                                // five ticks, then 99 on the next tick because 100 is capped.
                                if(m_sec/1000>28)seekValue++;
                                else seekValue+=5;
                                if(seekValue >= MAX_VALUE+1) seekValue = MAX_VALUE;
                                setCurrtainUI(seekValue);
                            }
                            @Override
                            public void onFinish() {
                            }
                        }.start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Release replaces the stepping timer with a 2 s timer, so a burst of
                        // presses sends only the value reached after the last release.
                        setSeekValueTimer.cancel();
                        setSeekValueTimer = new CountDownTimer(2000, 1000){
                            @Override
                            public void onTick(long m_sec){
                            }
                            @Override
                            public void onFinish() {
                                // Sends the stepped value once 2 s pass with no new press on
                                // either button.
                                NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(),
                                        getSensor().getChannel(), seekValue, "Change Currtain Value");
                                getswitchFlag = true;
                            }
                        }.start();
                }
                return true;
            }
        });

        btn_minus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event){
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        if(setSeekValueTimer !=null) {
                            setSeekValueTimer.cancel();
                        }
                        setSeekValueTimer = new CountDownTimer(30000, 200){
                            @Override
                            public void onTick(long m_sec) {
                                // Same schedule as plus, but downward and stopping at 0. For
                                // example, 9 goes to 4 after five single steps, then to 0 rather
                                // than -1.
                                if(m_sec/1000>28)seekValue--;
                                else seekValue-=5;
                                if(seekValue < 0 ) seekValue = 0;
                                setCurrtainUI(seekValue);
                            }
                            @Override
                            public void onFinish() {
                            }
                        }.start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        setSeekValueTimer.cancel();
                        setSeekValueTimer = new CountDownTimer(2000, 1000){
                            @Override
                            public void onTick(long m_sec){
                            }
                            @Override
                            public void onFinish() {
                                NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(),
                                        getSensor().getChannel(), seekValue, "Change Currtain Value");
                                getswitchFlag = true;
                            }
                        }.start();
                }
                return true;
            }
        });

        // Hooks the list to the sensor's logger and fills it once with the entries already
        // present.
        EventLogger logger = getSensor().getLogger();
        logger.registerView(listView);
        listView.updateLogger(logger);
    }

    /**
     * Caps values of 100 or more at 99, then sets the bar width, seek bar and percent label and
     * stores the value in seekValue. The plus/minus timers call it on each tick, so the label
     * follows a held button before anything is sent.
     */
    public void setCurrtainUI(int value){
        if(value>=MAX_VALUE+1) value = MAX_VALUE;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) blueView.getLayoutParams();
        // 1*value is an int, but dividing by the double MAX_VALUE keeps the fraction. For example,
        // a 594-pixel background at value 33 gives 594*33/99.0 = 198 pixels.
        params.width = (int)(blueViewBg.getMeasuredWidth()*(1*value/(double)MAX_VALUE));
        blueView.setLayoutParams(params);
        seekBar.setProgress(value);
        // %% prints a literal percent sign, so 42 reads "42%".
        valueTv.setText(String.format("%d%%", value));
        seekValue = value;
    }

}
