// Stand-in for the support library's ViewCompat, for running the app here; not the real library.
// It shadows support-v4 r7's class, so it keeps what r7's ViewPager calls and adds
// isAttachedToWindow, which r7 lacks.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static boolean canScrollHorizontally(View v, int direction) {
        return v.canScrollHorizontally(direction);
    }

    public static int getOverScrollMode(View v) {
        return v.getOverScrollMode();
    }

    public static boolean isAttachedToWindow(View v) {
        // Needs API 19; the library also works below it.
        return v.isAttachedToWindow();
    }
}
