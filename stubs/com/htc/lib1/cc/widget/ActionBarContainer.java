// Stand-in for the HTC Sense SDK (not served by any registry): the action bar's row of a back
// button, the centre views and a progress spinner.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ActionBarContainer extends LinearLayout {
    private final TextView mBackUp;
    private final LinearLayout mCenter;
    private final ProgressBar mProgress;

    public ActionBarContainer(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mBackUp = new TextView(context);
        mBackUp.setText("\u2039");
        mBackUp.setTextSize(30);
        mBackUp.setTextColor(Color.WHITE);
        mBackUp.setPadding(0, 0, 24, 0);
        mBackUp.setVisibility(GONE);
        addView(mBackUp);
        mCenter = new LinearLayout(context);
        addView(mCenter, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mProgress = new ProgressBar(context);
        mProgress.setVisibility(GONE);
        addView(mProgress, new LayoutParams(64, 64));
    }

    public void setBackUpEnabled(boolean enabled) {
        mBackUp.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setBackUpOnClickListener(View.OnClickListener listener) {
        mBackUp.setOnClickListener(listener);
    }

    public void addCenterView(View view) {
        mCenter.addView(view);
    }

    public void setProgressVisibility(int visibility) {
        mProgress.setVisibility(visibility);
    }
}
