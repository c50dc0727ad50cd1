/*
 * Works as a dropdown list. Collapsed, it shows only the selected item with a down indicator.
 * Tapping that item expands the list to every item, and tapping one of them collapses it back and
 * reports that position. setItems inflates the item views once, and they are reused, with their
 * click listeners and indicators reset on each switch.
 */
package com.ralmevex.me.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmevex.me.home.automation.pad.R;

import java.util.ArrayList;

public class RalmevexItemSelector extends LinearLayout {

    private final Context mContext;
    private ArrayList<String> mTitles;
    private ArrayList<View> mViews;
    private OnItemSelected mLis;

    public RalmevexItemSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        this.setOrientation(VERTICAL);
    }

    /**
     * Nothing is shown until select() is called, and select() must come after this call since it
     * reads mViews.
     */
    public void setItems(ArrayList<String> titles) {
        mTitles = titles;
        mViews = new ArrayList<View>();
        for (String title : titles) {
            mViews.add(buildItemView(title));
        }
    }

    public void setOnItemSelected(OnItemSelected lis) {
        mLis = lis;
    }

    public void select(final int position) {
        // With no items there is nothing to show, and the listener is not called.
        if (mViews.size() == 0) {
            return;
        }
        removeAllViews();
        // position must be a valid index; the stored view itself is shown, not a copy.
        View viewSelected = mViews.get(position);
        viewSelected.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectionView();
            }
        });
        View indicator = viewSelected.findViewById(R.id.ic_indicator);
        indicator.setBackgroundResource(R.drawable.ic_ipcam_choose_down);
        indicator.setVisibility(View.VISIBLE);
        addView(viewSelected);

        // The listener is called on every select, including one made from code, not only on taps.
        if (mLis != null) {
            mLis.onSelected(position);
        }
    }

    private void showSelectionView() {
        removeAllViews();
        for (int i = 0; i < mViews.size(); i++) {
            View view = mViews.get(i);
            View indicator = view.findViewById(R.id.ic_indicator);
            addView(view);
            final int finalI = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(finalI);
                }
            });
            // Only the first row keeps its indicator, shown as an up arrow at the top of the
            // expanded list.
            indicator.setVisibility(View.GONE);
            if (i == 0) {
                indicator.setBackgroundResource(R.drawable.ic_ipcam_choose_up);
                indicator.setVisibility(VISIBLE);
            }
        }
    }

    private View buildItemView(String title) {
        // Inflated against this layout for its layout params but not attached; select and
        // showSelectionView add the views themselves.
        View view = LayoutInflater.from(mContext).inflate(R.layout.ralmevex_selector_item, this, false);
        ((TextView) view.findViewById(android.support.design.R.id.title)).setText(title);
        return view;
    }

    public interface OnItemSelected {
        void onSelected(int position);
    }
}
