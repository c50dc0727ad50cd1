/*
 * Shows camera pages one at a time inside an inflated container with back and next buttons. Only
 * the visible page is kept in live monitor mode, and every other page stays a snapshot.
 * CameraDevice.composeCameraPages turns the device list into pages. The private adapter tracks the
 * current index and switches modes whenever a page is fetched. The container's child at index 0 is
 * the page on show, and the buttons swap it. Callers rebuild with updateCamera and pause or resume
 * streaming with stopAllCameraView and startAllCameraView.
 */
package com.ralmevex.me.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.define.CameraDevice.CameraSensorView;
import com.ralmevex.me.home.automation.pad.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CameraViewPager extends FrameLayout {

    private CustomCameraAdapter mCameraAdapter;
    private List<CameraSensorView> pages = new ArrayList<>();


    public CameraViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Drops the old container before rebuilding. The whole view is GONE when the list is empty, so
     * no buttons show.
     */
    public void updateCamera(LinkedList<CameraDevice> dataCameras) {
        this.removeAllViews();
        initCamera(getContext(), dataCameras);
        if (dataCameras.size() > 0) {
            this.setVisibility(VISIBLE);

        } else {
            this.setVisibility(GONE);
        }
    }

    public void initCamera(Context context, LinkedList<CameraDevice> cameras) {
        // pages and the adapter hold this same list, so the breath and stop/start loops act on the
        // very views the buttons show.
        pages = CameraDevice.composeCameraPages(cameras);
        if (!pages.isEmpty()) {
            // attachToRoot is false so the container can be filled first and added at the end.
            final ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.camera_custom_view_pager, this, false);
            mCameraAdapter = new CustomCameraAdapter(pages);
            view.findViewById(R.id.camBackButton).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At index 0 there is no earlier page. Otherwise the page in slot 0 is
                    // replaced by the previous one, and getView updates the index and switches
                    // monitor modes.
                    if (mCameraAdapter.getCurrentIndex() != 0) {
                        view.removeViewAt(0);
                        CameraSensorView cameraSensorView = (CameraSensorView) mCameraAdapter.getView(mCameraAdapter.getCurrentIndex() - 1);
                        view.addView(cameraSensorView, 0);
                    }
                }
            });
            view.findViewById(R.id.camNextButton).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // E.g. with 3 pages at index 2, 2 + 1 == 3, so next does nothing.
                    if (!mCameraAdapter.isLastIndex()) {
                        view.removeViewAt(0);
                        CameraSensorView cameraSensorView = (CameraSensorView) mCameraAdapter.getView(mCameraAdapter.getCurrentIndex() + 1);
                        view.addView(cameraSensorView, 0);
                    }
                }
            });
            // Opens on the first page, which getView puts into monitor mode.
            CameraSensorView cameraSensorView = (CameraSensorView) mCameraAdapter.getView(0);
            view.addView(cameraSensorView, 0);
            this.addView(view);
        }
    }

    public void updateBreathIndicator() {
        if (pages != null) {
            for (CameraSensorView v : pages) {
                v.startBreath();
            }
        }
    }

    public void setParentViewRef(ViewPager coverFlow) {
    }

    /**
     * Puts every page into snapshot mode, including the one on show.
     */
    public void stopAllCameraView() {
        for (CameraSensorView v : this.pages) {
            v.changeToSnapshot();
        }
    }
    public void startAllCameraView() {
    	// Only the page on show goes live; the others stay in snapshot, one stream at a time.
    	for (CameraSensorView v : this.pages) {
            if (v == pages.get(mCameraAdapter.getCurrentIndex()))
                v.changeToMonitor();
        }
    	invalidate();
    }

    private static class CustomCameraAdapter
    {
        private List<CameraSensorView> mPages;
        private int mIndex = 0;

        public CustomCameraAdapter(List<CameraSensorView> pages) {
            mPages = pages;
        }

        /**
         * Every page goes to snapshot before the chosen one goes to monitor, so at most one is
         * live, and the chosen index becomes current. position must lie in 0..getCount()-1.
         */
        public View getView(int position) {
            closeAllMonitor();
            mIndex = position;
            mPages.get(position).changeToMonitor();
            return mPages.get(position);
        }

        public void closeAllMonitor() {
            for (CameraSensorView v : this.mPages) {
                v.changeToSnapshot();
            }
        }

        public void update(List<CameraSensorView> pages) {
            this.mPages = pages;
        }

        public int getCurrentIndex()
        {
            return mIndex;
        }

        public void setCurrentIndex(int index)
        {
            mIndex = index;
        }

        public boolean isLastIndex() {
            return mIndex + 1 == getCount();
        }

        public int getCount() {
            return mPages.size();
        }
    }
}
