// Stand-in for the HTC Sense SDK (not served by any registry): a list row's icon.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HtcListItemColorIcon extends ImageView {
    public HtcListItemColorIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorIconImageDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }
}
