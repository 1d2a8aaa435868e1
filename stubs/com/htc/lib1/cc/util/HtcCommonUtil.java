// Stand-in for the HTC Sense SDK (not served by any registry): the Sense theme is the app's own theme.
package com.htc.lib1.cc.util;

import android.content.Context;

public class HtcCommonUtil {
    public static int getHtcThemeId(Context context, int category) {
        return context.getApplicationInfo().theme;
    }
}
