/*
 * Wraps an Activity's lifecycle and action bar with Sense UI library setup. The host activity is
 * expected to forward onCreate, onResume, onConfigurationChanged and onDestroy in that order.
 * onCreate applies the font scale and theme, records them for the activity, sets the layout, makes
 * the status bar translucent and paints the window with the theme color. onResume finishes the
 * activity if either recorded value has changed since, and onDestroy drops the record. The action
 * bar container and its centered title view are created lazily on first use and kept per helper,
 * while the theme color cache and the font scale records are static and shared by every helper.
 */
package com.htc.ptg.htc.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.htc.lib1.cc.R;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcOverlapLayout;
import com.htc.lib2.configuration.HtcWrapConfiguration;

import java.util.HashMap;

/**
 * Sense Helper for Activity
 * 
 */
public class SenseStyleHelper {

    private static final String TAG = SenseStyleHelper.class.getSimpleName();

    // variables
    protected Activity mHost;
    private ActionBarContainer mActionBarContainer;
    private ActionBarText mActionBarText;

    /**
     * Cached theme color shared by every helper instance; -1 means not yet read, and getThemeColor
     * reads the theme again whenever the cached value is zero or below.
     */
    private static int mThemeColor = -1;

    /**
     * Constructor
     * 
     */
    public SenseStyleHelper(Activity host) {
        mHost = host;
    }

    /**
     * Called when the activity is starting.
     * 
     */
    public void onCreate(int layoutID) {
        Log.i(TAG, "onCreate");
        // Font scale and theme are applied before setContentView so the inflated views pick them
        // up; passing true stores the current font scale and theme id as the baseline that
        // onResume compares against.
        HtcFontscale.initHtcFontscale(mHost, true);
        mHost.setContentView(layoutID);
        translucenStatusBar(mHost);
        mHost.getWindow().setBackgroundDrawable(new ColorDrawable(getThemeColor(mHost)));
    }

    /**
     * Variant for layouts with an overlap container: the container is looked up only after
     * onCreate(layoutID) has set the content view, then told to inset for the status bar that
     * onCreate made translucent. An id that is not found is ignored.
     */
    public void onCreate(int layoutID, int overlapLayoutID) {
        Log.i(TAG, "onCreate");
        onCreate(layoutID);
        HtcOverlapLayout layout = (HtcOverlapLayout)mHost.findViewById(overlapLayoutID);
        
        if (layout != null) {
            layout.setInsetStatusBar(true);
        }
    }

    /**
     * Called after {@link #onCreate} or after onRestart (when the activity is
     * being re-initialized from a previously saved state)
     * 
     */
    public void onResume() {
        Log.i(TAG, "onResume");
        // Finishes the activity on the next animation frame if its font scale or theme differs
        // from the values stored at onCreate.
        HtcFontscale.finishIfHtcFontscaleChanged(mHost);
    }

    /**
     * Called by the system when the device configuration changes while the
     * component is running. Note that, unlike activities, other components are
     * never restarted when a configuration-related change occurs
     * 
     */
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged");
        // Passes false so the stored baseline is not overwritten; the values applied here are
        // still compared against the onCreate values at the next onResume.
        HtcFontscale.initHtcFontscale(mHost, false);
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     * 
     */
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Removes this activity's stored values; without it the static maps keep an entry for each
        // destroyed activity.
        HtcFontscale.deinitHtcFontscale(mHost);
    }

    // ---------------------------------------------------------------------------------------
    // action bar related functions
    // ---------------------------------------------------------------------------------------
    public void hideActionbar() {
        if (mHost.getActionBar() != null) {
            mHost.getActionBar().hide();
        }
    }

    /**
     * to set back up button
     */
    public void setBackUpClickListner() {
        // Installs a back button listener that finishes the host activity.
        setBackUpClickListner(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mHost != null) {
                    mHost.finish();
                }
            }
        });
    }

    /**
     * to set back up button
     * @param listener
     */
    public void setBackUpClickListner(View.OnClickListener listener) {
        // A null listener does nothing; otherwise the container is created if needed and back
        // navigation is enabled before the listener is attached.
        if (listener != null) {
            initActionBarContainer();
            mActionBarContainer.setBackUpEnabled(true);
            mActionBarContainer.setBackUpOnClickListener(listener);
        }
    }

    /**
     * to initial ActionBarContainer
     */
    private void initActionBarContainer() {
        // Builds the custom container from the window and the platform action bar once, and reuses
        // it for every later call.
        if (mActionBarContainer == null) {
            ActionBarExt ext = new ActionBarExt(mHost.getWindow(), mHost.getActionBar());
            mActionBarContainer = ext.getCustomContainer();
        }
    }

    /**
     * to initial ActionBarText
     */
    private void initActionBarTitle() {
        // Adds the title view to the container center only on the first call, so repeated title
        // updates change the same view rather than stacking new ones.
        initActionBarContainer();
        if (mActionBarText == null) {
            mActionBarText = new ActionBarText(mHost);
            mActionBarContainer.addCenterView(mActionBarText);
        }
    }

    /**
     * to set action bar top and bottom title
     * 
     * @param titleStr
     * @param subTitle
     */
    public void setActionBarTitle(String titleStr, String subTitle) {
        initActionBarTitle();

        mActionBarText.setPrimaryText(titleStr);

        // A null subtitle hides the secondary line instead of setting empty text.
        if (subTitle != null) {
            mActionBarText.setSecondaryText(subTitle);
        } else {
            mActionBarText.setSecondaryVisibility(View.GONE);
        }
    }

    public void setActionBarTitle(int titleRes) {
        initActionBarTitle();
        mActionBarText.setPrimaryText(titleRes);
    }
    
    /**
     * Delegates with a null subtitle, so the secondary line is hidden.
     */
    public void setActionBarTitle(String titleStr) {
        initActionBarTitle();
        setActionBarTitle(titleStr, null);
    }
    
    public ActionBarContainer getActionBarContainer() {
        initActionBarContainer();
        return mActionBarContainer;
    }
    
    /**
     * To set progressing or not
     * @param bEnabled
     */
    public void setProgressing(boolean bEnabled) {
        initActionBarContainer();
        
        if (bEnabled) {
            mActionBarContainer.setProgressVisibility(View.VISIBLE);
        } else {
            mActionBarContainer.setProgressVisibility(View.GONE);
        }
    }

    // ---------------------------------------------------------------------------------------
    // utility functions
    // ---------------------------------------------------------------------------------------
    public static int getThemeColor(Activity activity) {
        // Reads the color from the given activity's theme on first use; later calls return the
        // cached value even for other activities, as long as it stays above zero.
        if (mThemeColor <= 0) {
            TypedArray ta = activity.obtainStyledAttributes(R.styleable.SkinColor);
            // index of the theme color within the SkinColor styleable
            mThemeColor = ta.getColor(9, 0);
            ta.recycle();
        }

        return mThemeColor;
    }

    /**
     * Adds the translucent status bar flag to the activity's window
     * 
     * @param activity
     */
    public static void translucenStatusBar(Activity activity) {
        // Does nothing for a null activity or a null window.
        if(activity != null && activity.getWindow() != null){
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    // ---------------------------------------------------------------------------------------
    // HTC font scale related functions
    // ---------------------------------------------------------------------------------------
    @SuppressLint("UseSparseArrays")
    private static class HtcFontscale {

        /**
         * Static per-activity records of font scale and theme id, keyed by the activity's hashCode
         * and shared by every helper.
         */
        private static HashMap<Integer, Float> mMapFontscale = new HashMap<Integer, Float>();
        private static HashMap<Integer, Integer> mMapTheme = new HashMap<Integer, Integer>();

        /**
         * To initialize HTC font scale
         * 
         * @param context
         * @param saveLocally
         */
        public static void initHtcFontscale(final Activity context, boolean saveLocally) {
            HtcWrapConfiguration.applyHtcFontscale(context);
            context.setTheme(HtcCommonUtil.getHtcThemeId(context, 0));

            // Only the onCreate path stores a baseline; a failure while storing is logged and
            // leaves no complete entry, which makes the later check return false.
            if (saveLocally) {
                try {
                    mMapFontscale.put(context.hashCode(), context.getResources().getConfiguration().fontScale);
                    mMapTheme.put(context.hashCode(), HtcCommonUtil.getHtcThemeId(context, 0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * If HTC font scale changed, finish this activity
         * 
         * @param context
         * @return true if the activity will be finished
         */
        public static boolean finishIfHtcFontscaleChanged(final Activity context) {
            boolean result = false;
            // With no stored entry for this activity the lookups are null and the method returns
            // false without comparing anything.
            Float fontscale = mMapFontscale.get(context.hashCode());
            Integer theme = mMapTheme.get(context.hashCode());

            if (fontscale != null && theme != null) {
                boolean bFinish = false;

                // The font scale counts as changed when the current configuration's value differs
                // from the stored one or the library reports a change against it; the theme id is
                // compared only when the font scale check found no change.
                if (fontscale.floatValue() != context.getResources().getConfiguration().fontScale ||
                        HtcWrapConfiguration.checkHtcFontscaleChanged(context, fontscale)) {
                    Log.w("HtcFontscale", context.getLocalClassName() + ": font scale changed.");
                    bFinish = true;
                }
                if (!bFinish) {
                    if (theme.intValue() != HtcCommonUtil.getHtcThemeId(context, 0)) {
                        Log.w("HtcFontscale", context.getLocalClassName() + ": theme changed.");
                        bFinish = true;
                    }
                }

                if (bFinish) {
                    Log.w("HtcFontscale", "posting runnable to finish activity!");
                    // Finishing is posted to the decor view's next animation frame rather than
                    // done inline, and the activity reports RESULT_CANCELED to its caller; the
                    // method returns true as soon as the post is made.
                    context.getWindow().getDecorView().postOnAnimation(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (context != null) {
                                context.setResult(Activity.RESULT_CANCELED, null);
                                context.finish();
                            }
                        }
                    });
                    result = true;
                }
            }
            return result;
        }

        /**
         * To de-initialize HTC font scale
         * 
         * @param context
         */
        public static void deinitHtcFontscale(Activity context) {
            mMapFontscale.remove(context.hashCode());
            mMapTheme.remove(context.hashCode());
        }
    }
}
