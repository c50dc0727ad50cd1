/*
 * Builds a popup grid of drawable icons given by name, six per row, and reports the chosen icon's
 * name and resource id before closing. Rows are horizontal LinearLayouts that are added to the
 * layout's icon_container as each one fills. Icon and margin sizes are converted from dp with
 * dpToPx.
 */
package com.ralmevex.me.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralmevex.me.home.automation.pad.R;
import com.bralano.android.chromestylehelppopups.ChromeHelpPopup;

public class IconSelectPopup extends ChromeHelpPopup {

    private static final int NUM_PER_ROW = 6;

    public IconSelectPopup(Context context, String[] icons, OnClick lis) {
        super(context, "", R.layout.dialog_choose_icon);

        ViewGroup iconsContainerView = (ViewGroup) getView().findViewById(R.id.icon_container);
        final int size = icons.length;
        ViewGroup iconsView = createIconsContainer(context);
        for (int i = 0; i < size; i++) {
            // A full row is attached when the 7th, 13th and later icons come up. E.g. 14 icons
            // give rows of 6, 6 and 2, with the last row added after the loop.
            if (i % NUM_PER_ROW == 0 && i != 0) {
                iconsContainerView.addView(iconsView);
                iconsView = createIconsContainer(context);
            }

            ImageView iconView = createIconView(context);
            final String iconName = icons[i];
            // getIdentifier returns 0 for an unknown name, and setBackgroundResource(0) leaves
            // that icon without a background; 0 is also what the listener receives.
            final int iconId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            iconView.setBackgroundResource(iconId);
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    lis.onClick(iconName, iconId);
                    dismiss();
                }
            });
            iconsView.addView(iconView);
        }
        // Attaches the last, possibly partial row. With no icons nothing is added, not even an
        // empty row.
        if (size > 0) {
            iconsContainerView.addView(iconsView);
        }
    }

    private ImageView createIconView(Context context) {
        ImageView iconView = new ImageView(context);
        // Icons are 50dp square; rows get 10dp side margins and 5dp top and bottom margins.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(dpToPx(50, context), dpToPx(50, context));
        iconView.setLayoutParams(param);
        return iconView;
    }

    private LinearLayout createIconsContainer(Context context) {
        LinearLayout iconsView = new LinearLayout(context);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.setMargins(dpToPx(10, context), dpToPx(5, context), dpToPx(10, context), dpToPx(5, context));
        iconsView.setLayoutParams(param);
        return iconsView;
    }

    public int dpToPx(int dp, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales by the horizontal dpi over the 160 baseline; e.g. 50dp at xdpi 320 gives 100px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * mView is the content view that ChromeHelpPopup inflated from the given layout.
     */
    private View getView() {
        return mView;
    }

    public static interface OnClick {
        public void onClick(String iconName, int iconResId);
    }
}
