// Stand-in for the HTC Sense SDK (not served by any registry): the one resource table the app reads.
package com.htc.lib1.cc;

public final class R {
    public static final class styleable {
        /** Sense skin colours; index 9 is the window colour, here the theme's background colour. */
        public static final int[] SkinColor = {
                android.R.attr.theme, android.R.attr.label, android.R.attr.icon, android.R.attr.name,
                android.R.attr.manageSpaceActivity, android.R.attr.allowClearUserData,
                android.R.attr.permission, android.R.attr.readPermission, android.R.attr.writePermission,
                android.R.attr.colorBackground };
    }
}
