// Stand-in for the HTC Sense SDK (not served by any registry): puts a custom container on the
// window's real action bar.
package com.htc.lib1.cc.widget;

import android.app.ActionBar;
import android.view.Gravity;
import android.view.Window;

public class ActionBarExt {
    private final ActionBarContainer mContainer;

    public ActionBarExt(Window window, ActionBar actionBar) {
        mContainer = new ActionBarContainer(window.getContext());
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(mContainer, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL));
        }
    }

    public ActionBarContainer getCustomContainer() {
        return mContainer;
    }
}
