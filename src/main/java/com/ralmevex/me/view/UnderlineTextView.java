/*
 * A TextView that, in each constructor, underlines whatever text it holds at that moment by
 * wrapping it in a SpannableString that spans the whole text.
 */
package com.ralmevex.me.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class UnderlineTextView extends TextView {
    public static UnderlineSpan underline = null;

    public UnderlineTextView(Context context) {
        super(context);
        initView(context);
    }

    public UnderlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public UnderlineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public void initView(Context ctx) {
        // One UnderlineSpan is created lazily and shared by every instance through this static
        // field.
        if (underline == null) {
            underline = new UnderlineSpan();
        }
        String currentText = this.getText().toString();
        SpannableString spanString = new SpannableString(currentText);
        spanString.setSpan(underline, 0, spanString.length(), 0);
        setText(spanString);
    }
}
