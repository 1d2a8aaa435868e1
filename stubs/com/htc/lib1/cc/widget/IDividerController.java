// Stand-in for the HTC Sense SDK (not served by any registry).
package com.htc.lib1.cc.widget;

/** Says which rows of an HtcListView get a divider below them: 0 none, otherwise the default. */
public interface IDividerController {
    int getDividerType(int position);
}
