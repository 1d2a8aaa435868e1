// Stand-in for the HTC Sense SDK (not served by any registry): a section header row.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class HtcListItemSeparator extends TextView {
    public HtcListItemSeparator(Context context) {
        super(context);
        setBackgroundColor(0xFFE2E2E2);
        setTextColor(0xFF252525);
        setTypeface(Typeface.DEFAULT_BOLD);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(2 * pad, pad / 2, 2 * pad, pad / 2);
    }

    /** Sense separators have several text slots; this stand-in has the first one only. */
    public void setText(int index, String text) {
        setText(text);
    }

    public void setText(int index, int resId) {
        setText(resId);
    }
}
