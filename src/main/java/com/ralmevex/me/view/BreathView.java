/*
 * Image view used as a status light: red and still when idle, green and pulsing while breathing.
 * isBreathing makes start and stop idempotent, so repeated calls neither stack new animations nor
 * reset the icon. startBreathDevice chains two alpha animations that restart each other until
 * stopBreathDevice clears them.
 */
package com.ralmevex.me.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.ralmevex.me.home.automation.pad.R;

public class BreathView extends ImageView {
    private boolean isBreathing;


    /**
     * Starts in the idle red state when inflated from XML.
     */
    public BreathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.ic_breath_red);
    }

    public void stopBreathDevice() {
        if (isBreathing) {
            clearAnimation();
            // Sets the view's alpha back to 1 as part of returning to the still red state.
            setAlpha(1.0f);
            setImageResource(R.drawable.ic_breath_red);
            isBreathing = false;
        }
    }

    public void startBreathDevice() {
        if (!isBreathing) {
            setImageResource(R.drawable.ic_breath_green);
            // Each half lasts 500 ms, so one fade from 0.1 up to full and back down takes one
            // second, and this repeats until stopped.
            AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
            fadeIn.setDuration(500);
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.1f);
            fadeOut.setDuration(500);

            // Fade in and fade out alternately, each restarting the other
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    startAnimation(fadeOut);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    startAnimation(fadeIn);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            startAnimation(fadeIn);
            isBreathing = true;
        }
    }
}
