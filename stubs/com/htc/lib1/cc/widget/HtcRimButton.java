// Stand-in for the HTC Sense SDK (not served by any registry): a text button.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class HtcRimButton extends Button {
    public HtcRimButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
