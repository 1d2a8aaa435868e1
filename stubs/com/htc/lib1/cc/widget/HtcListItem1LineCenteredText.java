// Stand-in for the HTC Sense SDK (not served by any registry): a one-line list text.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class HtcListItem1LineCenteredText extends TextView {
    public HtcListItem1LineCenteredText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setGravity(Gravity.CENTER_VERTICAL);
        setTextColor(0xFF252525);
    }

    /** The look of a list that has nothing to show: grey and centred. */
    public void setTextNoContentStyle() {
        setGravity(Gravity.CENTER);
        setTextColor(0xFF808080);
    }
}
