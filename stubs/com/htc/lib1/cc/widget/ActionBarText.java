// Stand-in for the HTC Sense SDK (not served by any registry): the action bar's title and subtitle.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionBarText extends LinearLayout {
    private final TextView mPrimary;
    private final TextView mSecondary;

    public ActionBarText(Context context) {
        super(context);
        setOrientation(VERTICAL);
        mPrimary = new TextView(context);
        mPrimary.setTextSize(20);
        mPrimary.setTextColor(Color.WHITE);
        mPrimary.setSingleLine();
        addView(mPrimary);
        mSecondary = new TextView(context);
        mSecondary.setTextColor(0xFFE0E0E0);
        mSecondary.setSingleLine();
        addView(mSecondary);
    }

    public void setPrimaryText(String text) {
        mPrimary.setText(text);
    }

    public void setPrimaryText(int resId) {
        mPrimary.setText(resId);
    }

    public void setSecondaryText(String text) {
        mSecondary.setText(text);
    }

    public void setSecondaryVisibility(int visibility) {
        mSecondary.setVisibility(visibility);
    }
}
