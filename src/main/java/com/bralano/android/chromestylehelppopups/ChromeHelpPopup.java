package com.bralano.android.chromestylehelppopups;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Bubble popup with an arrow pointing at the view it is shown by. The bubble holds the message
 * (hidden when empty) and below it the given layout, which subclasses reach through mView.
 */
public class ChromeHelpPopup {

    protected View mView;
    private View mRootView;
    private ImageView mUpImageView;
    private ImageView mDownImageView;
    private PopupWindow mWindow;

    public ChromeHelpPopup(Context context, String text, int viewResource) {
        LayoutInflater inflater = LayoutInflater.from(context);
        mRootView = inflater.inflate(R.layout.popup, null);
        mUpImageView = (ImageView) mRootView.findViewById(R.id.arrow_up);
        mDownImageView = (ImageView) mRootView.findViewById(R.id.arrow_down);
        TextView textView = (TextView) mRootView.findViewById(R.id.text);
        textView.setText(text);
        // text must not be null. An empty message hides the text view, so the bubble holds only
        // the given layout.
        textView.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
        ViewGroup bubble = (ViewGroup) textView.getParent();
        // Inflated against the bubble so its layout attributes apply, but not attached; addView
        // then puts it after the text.
        mView = inflater.inflate(viewResource, bubble, false);
        bubble.addView(mView);

        mWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside the popup or the back key close it.
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setOutsideTouchable(true);
        mWindow.setAnimationStyle(R.style.ChromeStylePopup);
    }

    /**
     * Shows the popup above the anchor when there is more room above it than below, else below,
     * centred on the anchor as far as the screen allows, with the arrow at the anchor's centre.
     */
    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                location[1] + anchor.getHeight());
        DisplayMetrics dm = anchor.getResources().getDisplayMetrics();
        // Ties go below. On a 1920 px screen, an anchor at 1000..1100 has 1000 above and 820
        // below, so the popup goes above.
        boolean onTop = anchorRect.top > dm.heightPixels - anchorRect.bottom;
        ImageView arrow = onTop ? mDownImageView : mUpImageView;
        mUpImageView.setVisibility(onTop ? View.GONE : View.VISIBLE);
        mDownImageView.setVisibility(onTop ? View.VISIBLE : View.GONE);

        // Measured before showing, at most the screen wide and any height, because x, y and the
        // arrow margin need its size.
        mRootView.measure(MeasureSpec.makeMeasureSpec(dm.widthPixels, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = mRootView.getMeasuredWidth();
        int height = mRootView.getMeasuredHeight();
        // Centred, then kept on screen: a popup 400 wide on a 1080 screen with anchor centre 100
        // gives -100, clamped to 0.
        int x = Math.max(0, Math.min(anchorRect.centerX() - width / 2, dm.widthPixels - width));
        int y = onTop ? anchorRect.top - height : anchorRect.bottom;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) arrow.getLayoutParams();
        // The margin is from the popup's left edge: anchor centre 100, x 0 and an arrow 30 wide
        // give 85. The arrow's parent must be a LinearLayout.
        params.leftMargin = anchorRect.centerX() - x - arrow.getMeasuredWidth() / 2;
        arrow.setLayoutParams(params);

        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    public void dismiss() {
        mWindow.dismiss();
    }
}
