/*
 * FrameLayout with the three standard view constructors, so it can be created in code or inflated
 * from XML, with or without a default style.
 */
package com.ralmevex.me.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MyFragmentView extends FrameLayout {
    private Fragment currentFragment;

    public MyFragmentView(Context context) {
        super(context);
    }

    public MyFragmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyFragmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
