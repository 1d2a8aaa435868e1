// Stand-in for the HTC Sense SDK (not served by any registry): a layout that keeps its content clear
// of the (translucent) status bar when asked.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class HtcOverlapLayout extends FrameLayout {
    public HtcOverlapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInsetStatusBar(boolean inset) {
        setFitsSystemWindows(inset);
        requestApplyInsets();
    }
}
