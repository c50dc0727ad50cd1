/*
 * Hosts the activity's sensor list view and shows one sensor's detail dialog at a time, under the
 * tag "sensor". It remembers the detail fragment last shown, so that camera monitoring in that
 * fragment can later be turned off and on again.
 */
package com.ralmevex.me.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.sensor.BasicSensorFragment;
import com.ralmevex.me.sensor.IPCamSensorFragment;

public class SensorFragment extends Fragment {

    private BasicSensorFragment preFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view belongs to the activity and is added here as a child; if it still has a
        // parent, addView throws an IllegalStateException.
        ViewGroup view = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.fragment_sensor, null);
        view.addView(((MainActivity) getActivity()).getSensorListView());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public interface CallbackListener {
        void showFirstFragment();
    }

    public void showSensorDetailFragment(BasicSensorFragment fragment) {
        // When a fragment tagged "sensor" is already present, the call is ignored and preFragment
        // keeps the detail fragment shown before.
        if (fragment != null && getFragmentManager().findFragmentByTag("sensor") == null) {
            fragment.show(getFragmentManager(), "sensor");
            preFragment = fragment;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void disableMonitor() {
        // A preFragment with a null sensor is taken to be an IPCamSensorFragment. preFragment is
        // the detail last shown, so both monitor methods do nothing before one is shown.
        if(preFragment != null && preFragment.getSensor() == null) {
            ((IPCamSensorFragment)preFragment).disableMonitor();
        }
    }

    public void enableMonitor() {
        if(preFragment != null && preFragment.getSensor() == null) {
            ((IPCamSensorFragment)preFragment).enableMonitor();
        }
    }
}
