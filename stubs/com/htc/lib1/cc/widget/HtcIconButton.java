// Stand-in for the HTC Sense SDK (not served by any registry): an icon button that fades when
// disabled.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class HtcIconButton extends ImageButton {
    public HtcIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.3f);
    }
}
