// Stand-in for the HTC Sense SDK (not served by any registry): without a Sense font scale setting,
// the system font scale is the one in force.
package com.htc.lib2.configuration;

import android.content.Context;

public class HtcWrapConfiguration {
    /** There is no Sense scale on top of the system one, so nothing changes. */
    public static boolean applyHtcFontscale(Context context) {
        return false;
    }

    public static boolean checkHtcFontscaleChanged(Context context, float fontscale) {
        return context.getResources().getConfiguration().fontScale != fontscale;
    }
}
