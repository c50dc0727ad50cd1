/*
 * Popup that exposes its inflated content view, the inherited mView, through a public getView so
 * callers can reach its children.
 */
package com.ralmevex.me.view;

import android.content.Context;
import android.view.View;

import com.bralano.android.chromestylehelppopups.ChromeHelpPopup;

public class MyChromeHelpPopup extends ChromeHelpPopup {

    public MyChromeHelpPopup(Context context, String message, int viewResId) {
        super(context, message, viewResId);
    }

    public View getView() {
        return mView;
    }
}
