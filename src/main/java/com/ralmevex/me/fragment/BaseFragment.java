package com.ralmevex.me.fragment;

import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;

import com.ralmevex.me.define.Sensor;

/**
 * Parent of the Room, Scene, Macro and Schedule tabs.
 */
public class BaseFragment extends Fragment {

    /**
     * Function types that can be an action of a scene or macro: each takes the gateway's
     * "switch" command with the value the editors set (0/255, a siren tone, a level).
     */
    public static int[] LEGAL_SENSOR = { Sensor.Switch, Sensor.Meter, Sensor.Meter2,
            Sensor.Dimmer, Sensor.Siren, Sensor.Currtain, Sensor.DoorLock, Sensor.ValveSwitch };

    /**
     * Function types that can trigger a macro: the sensors whose state the macro card shows as
     * a condition (temperature and illumination by threshold, door open/close, PIR motion).
     */
    public static int[] LEGAL_MACRO_EVENT_SENSOR = { Sensor.Temperature, Sensor.Illumination,
            Sensor.DoorWindow, Sensor.PIR };

    /**
     * Calls onClick on a tap: a down and an up within the touch slop. The down is consumed so the
     * up arrives; a scrolling parent still takes over a drag and cancels the tap.
     */
    public static abstract class MyOnTouchListener implements OnTouchListener {
        /**
         * Positions of the last down; use one listener per view, since a shared one would compare
         * against another view's down.
         */
        private float mDownX, mDownY;

        public abstract void onClick();

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                // Consumed, or the view would not get the matching up.
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                // Strictly less than the slop: with a slop of 24 px, a move of 23 is a tap and 24
                // is not.
                if (Math.abs(event.getX() - mDownX) < slop && Math.abs(event.getY() - mDownY) < slop)
                    onClick();
                return true;
            }
            // Move, cancel and other actions are not consumed; a cancel never calls onClick.
            return false;
        }
    }
}
