package com.htc.ptg.htc.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.htc.ptg.R;
import com.htc.ptg.htc.PTGApplication;
import com.htc.ptg.rpc.ProjectInfo;
import com.htc.ptg.utils.Logging;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ProjectInformation {
    private static final String TAG = ProjectInformation.class.getSimpleName();

    /**
     * Project URLs accepted as HTTPS-capable without a probe; they are matched case-insensitively
     * against the whole URL string, so a URL missing its trailing slash does not match.
     */
    private static final String[] WHITELIST = {
        "http://einstein.phys.uwm.edu/",
        "http://boinc.thesonntags.com/collatz/",
        "http://www.rechenkraft.net/yoyo/",
        "http://www.worldcommunitygrid.org/",
        "http://moowrap.net/",
        "http://pogs.theskynet.org/pogs/",
        "http://setiathome.berkeley.edu/",
        "http://asteroidsathome.net/boinc/",
        "http://boincsimap.org/boincsimap/",
        "http://boinc.bakerlab.org/rosetta/",
        "http://www.gpugrid.net/",
    };
    /**
     * Minimum gap between probes of one URL after a failure: 1000 * 60 * 60 ms, which is one hour.
     */
    private static final Long HTTPS_PROJECT_CHECK_INTERVAL = 1000 * 60 * 60L;
    /**
     * The last probe task started, kept so that a new filter call can cancel it before starting
     * another.
     */
    private static AsyncTaskCheckHttps sTask = null;

    //for https project filter
    public static ArrayList<ProjectInfo> filterHTTPSProject(ArrayList<ProjectInfo> attachableProjects) {
        // Returns null, not an empty list, for null or empty input, so callers must handle both.
        if (attachableProjects == null || attachableProjects.size() == 0)
            return null;

        final ArrayList<ProjectInfo> HttpsProjects = new ArrayList<ProjectInfo>();
        final ArrayList<String> toBeCheckedURL = new ArrayList<String>();

        // Each project goes either to the result or to the probe list, never both; a null url is
        // neither whitelisted nor verified, so it is queued for probing.
        for (ProjectInfo proj : attachableProjects) {
            if (inWhiteList(proj.url) || inVerifiedList(proj.url))
                HttpsProjects.add(proj);
            else
                toBeCheckedURL.add(proj.url);
        }

        if (toBeCheckedURL.size() > 0) {
            // cancel(false) only sets the cancelled flag, so the old task stops at its next loop
            // check, after the URL it is probing finishes.
            if (sTask != null)
                sTask.cancel(false);
            sTask = new AsyncTaskCheckHttps(toBeCheckedURL);
            sTask.execute();
        }
        // Returned before the probe finishes, so projects verified by this probe appear only on a
        // later call.
        return HttpsProjects;
    }

    /**
     * Probes each queued URL over HTTPS in the background and records the outcome in the HTTPS
     * preferences: Long.MAX_VALUE means verified for good, and any other value is the time of the
     * last failed attempt.
     */
    static class AsyncTaskCheckHttps extends AsyncTask<Void,Void,Void> {
        private ArrayList<String> mURLs = null;
        public AsyncTaskCheckHttps(ArrayList<String> toBeCheckedURL) {
            mURLs = toBeCheckedURL;
        }
        @Override
        protected Void doInBackground(Void... params) {
            if (mURLs == null || mURLs.size() == 0) return null;

            SharedPreferences pref = PTGApplication.getAppContext().getSharedPreferences("HTC_HTTPSProject", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = pref.edit();

            for (String url: mURLs) {
                if (isCancelled()) {
                    if (Logging.INFO) Log.i(TAG, "AsyncTaskCheckHttps: CANCELLED");
                    break;
                }

                // A missing key reads as 0, so a URL that was never checked is always due, since 0
                // plus one hour is long before now.
                long lastCheckTime = pref.getLong(url, 0);
                // MAX_VALUE must be tested first, because adding the interval to it overflows to a
                // negative sum that would look due. Otherwise a URL is probed only when its last
                // failure is over an hour old: a URL that failed at 10:00 is retried only after
                // 11:00.
                if (lastCheckTime == Long.MAX_VALUE) {
                    if (Logging.INFO) Log.i(TAG, "AsyncTaskCheckHttps: already HTTPS: " + url);
                } else if (lastCheckTime + HTTPS_PROJECT_CHECK_INTERVAL < System.currentTimeMillis()) {
                    if (Logging.INFO) Log.i(TAG, "AsyncTaskCheckHttps: checking: " + url);
                    HttpURLConnection urlConn = null;
                    try {
                        URL remoteURL = null;
                        try {
                            remoteURL = new URL(url.replace("http://", "https://"));
                        } catch (Exception e) {
                            if (Logging.INFO) Log.i(TAG, "AsyncTaskCheckHttps: failed: " + url);
                            editor.putLong(url, System.currentTimeMillis());
                            continue;
                        }
                        urlConn = (HttpURLConnection) remoteURL.openConnection();
                        // Opening the input stream performs the request; any exception, including
                        // an HTTP error status or a TLS error, falls to the catch below and is
                        // recorded as a failure.
                        InputStream is = new BufferedInputStream(urlConn.getInputStream());
                        is.close();
                        if (Logging.INFO) Log.i(TAG, "AsyncTaskCheckHttps: verified: " + url);
                        editor.putLong(url, Long.MAX_VALUE);
                    } catch (Exception e) {
                        if (Logging.INFO) Log.i(TAG, "AsyncTaskCheckHttps: failed: " + url);
                        editor.putLong(url, System.currentTimeMillis());
                    } finally {
                        // When the malformed-URL branch continues, finally still runs but urlConn
                        // is still null, so nothing is disconnected.
                        if (urlConn != null)
                            urlConn.disconnect();
                    }
                } else {
                    if (Logging.INFO) Log.i(TAG, "AsyncTaskCheckHttps: check later: " + url);
                }
            }
            // All results are written in one synchronous commit after the loop, including when the
            // loop breaks on cancel.
            editor.commit();
            return null;
        }
    }

    /**
     * Case-insensitive exact match against WHITELIST; null returns false.
     */
    private static boolean inWhiteList(String url) {
        boolean inWhiteList = false;
        if (url == null) return inWhiteList;
        for (String all: WHITELIST) {
            if (all.equalsIgnoreCase(url)) {
                inWhiteList = true;
                if (Logging.INFO) Log.i(TAG, "in white-list: " + url);
                break;
            }
        }
        return inWhiteList;
    }

    /**
     * True only when the probe task has stored Long.MAX_VALUE under this exact URL key.
     */
    private static boolean inVerifiedList(String url) {
        boolean inVerifiedList = false;
        if (url == null) return inVerifiedList;

        SharedPreferences pref = PTGApplication.getAppContext().getSharedPreferences("HTC_HTTPSProject", Context.MODE_MULTI_PROCESS);
        if (pref.getLong(url, 0) == Long.MAX_VALUE) {
            inVerifiedList = true;
            if (Logging.INFO) Log.i(TAG, "in verified-list: " + url);
        }
        return inVerifiedList;
    }

    /**
     * True once any category has been stored, that is after updateProjectInfo has run with a
     * non-empty list; it does not check any particular URL.
     */
    public static boolean isProjectInfoAvailable() {
        SharedPreferences pref = PTGApplication.getAppContext().getSharedPreferences("HTC_ProjectCategory", Context.MODE_MULTI_PROCESS);
        return !(pref.getAll().isEmpty());
    }

    /**
     * Overwrites the category and home entries for each URL in the list, and keeps entries for
     * URLs not listed; apply() writes asynchronously.
     */
    public static void updateProjectInfo(ArrayList<ProjectInfo> projects) {
        if (projects == null || projects.size() == 0)
            return;

        SharedPreferences.Editor eCategory = PTGApplication.getAppContext().getSharedPreferences("HTC_ProjectCategory", Context.MODE_MULTI_PROCESS).edit();
        SharedPreferences.Editor eHome = PTGApplication.getAppContext().getSharedPreferences("HTC_ProjectHome", Context.MODE_MULTI_PROCESS).edit();

        for (ProjectInfo i: projects) {
            eCategory.putString(i.url, i.generalArea);
            eHome.putString(i.url, i.home);
        }

        eCategory.apply();
        eHome.apply();
    }

    public static String getProjectCategory(String url) {
        if (url == null)
            return null;

        SharedPreferences pref = PTGApplication.getAppContext().getSharedPreferences("HTC_ProjectCategory", Context.MODE_MULTI_PROCESS);
        if (Logging.INFO) Log.i(TAG, "url: " + url + ", category: " + pref.getString(url,null));
        // Returns the raw stored category string, or null when the URL was never stored; pass the
        // result to getProjectCategoryTranslated or getProjectCategoryColor.
        return pref.getString(url, null);
    }

    public static int getProjectCategoryColor(String category) {
        return getProjectCategoryColorAlpha(category, 1);
    }

    /**
     * Looks up the color for a US-English category name, falling back to the default circle color,
     * then scales only its alpha byte. For 0x80FF0000 and alpha 0.5, 0x80 is 128, and 128 * 0.5 =
     * 64 = 0x40, giving 0x40FF0000. Keep alpha within 0 to 1, because a product above 255 spills
     * past the top byte when shifted.
     */
    public static int getProjectCategoryColorAlpha(String category, float alpha) {
        int colorValue = R.color.htc_ptg_circle_default;
        if (category != null && MAP_COLOR.containsKey(category))
            colorValue = MAP_COLOR.get(category);
        int color = PTGApplication.getAppContext().getResources().getColor(colorValue);
        return ((int) ((color >>> 24) * alpha) << 24) | (color & 0xffffff);
    }

    /**
     * Maps a stored US-English category name to the string for the current locale; unknown names
     * are returned unchanged.
     */
    public static String getProjectCategoryTranslated(String category) {
        if (category == null)
            return null;
        if (MAP_CATEGORY.containsKey(category))
            return PTGApplication.getAppContext().getResources().getString(MAP_CATEGORY.get(category));
        return category;
    }

    public static String getProjectHome(String url) {
        if (url == null)
            return null;

        SharedPreferences pref = PTGApplication.getAppContext().getSharedPreferences("HTC_ProjectHome", Context.MODE_MULTI_PROCESS);
        if (Logging.INFO) Log.i(TAG, "url: " + url + ", home: " + pref.getString(url,null));
        return pref.getString(url, null);
    }

    public static String getProjectEMail(String url) {
        if (url == null)
            return null;

        // Reads the address that setProjectEMail stored for this URL, or null if there is none.
        SharedPreferences pref = PTGApplication.getAppContext().getSharedPreferences("HTC_ProjectEMail", Context.MODE_MULTI_PROCESS);
        Log.w(TAG, "I: : " + url + ", email: " + pref.getString(url,null));
        return pref.getString(url, null);
    }

    public static void setProjectEMail(String url) {
        if (url == null)
            return;

        SharedPreferences pref = PTGApplication.getAppContext().getSharedPreferences("Store", Context.MODE_MULTI_PROCESS);        
        SharedPreferences.Editor editor = PTGApplication.getAppContext().getSharedPreferences("HTC_ProjectEMail", Context.MODE_MULTI_PROCESS).edit();
        // Copies the address stored under lastEmailAddress in the Store preferences to this URL.
        // When no address is stored, an empty string is saved, so getProjectEMail then returns an
        // empty string rather than null.
        editor.putString(url, pref.getString("lastEmailAddress", ""));
        editor.apply();
    }

    /**
     * Synchronized and committed synchronously, so concurrent callers in this process do not
     * interleave their writes.
     */
    public synchronized static void setProjectTaskDoneCount(String url, int taskDone) {
        if (url == null)
            return;

        SharedPreferences.Editor eDone = PTGApplication.getAppContext().getSharedPreferences("HTC_ProjectTaskDoneCount", Context.MODE_MULTI_PROCESS).edit();
        eDone.putInt(url, taskDone);
        eDone.commit();
    }

    public static int getProjectTaskDoneCount(String url) {
        if (url == null)
            return 0;

        SharedPreferences pref = PTGApplication.getAppContext().getSharedPreferences("HTC_ProjectTaskDoneCount", Context.MODE_MULTI_PROCESS);
        if (Logging.INFO) Log.i(TAG, "url: " + url + ", task: " + pref.getInt(url,0));
        return pref.getInt(url, 0);
    }

    public static int getTotalTaskDoneCount() {
        // The overall total is kept as an ordinary entry under the key total and is read the same
        // way as a project URL.
        return getProjectTaskDoneCount("total");
    }

    /**
     * Adds up the time between a start call and a stop call using uptimeMillis, which excludes
     * deep sleep and restarts at boot. The stored pid ties a start to this process: a start from a
     * new process replaces a stale start, and a stop from a different process adds nothing.
     */
    public static void calcualteComputationTime(Boolean start) {
        long now = SystemClock.uptimeMillis();
        SharedPreferences pref = PTGApplication.getAppContext().getSharedPreferences("HTC_ComputationTime", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = pref.edit();
        int last = pref.getInt("pid", 0);
        int current = Process.myPid();

        // A repeated start in the same process keeps the first start time, so a start, start, stop
        // sequence counts from the first call.
        if (start) {
            //start to compute
            if (last != current || !pref.contains("start")) {
                if (Logging.DEBUG) Log.d(TAG, "computation-start: " + now + ". pid:" + current);
                editor.putLong("start", now);
                editor.putInt("pid", current);
            }
        } else {
            long total = pref.getLong("total", 0);
            // Without a stored start, the MAX_VALUE default makes now > start false, so a stop
            // adds nothing.
            long computationStartTime = pref.getLong("start", Long.MAX_VALUE);
            if (last == current) {
                //end of computation
                if (now > computationStartTime) {
                    // For example, a start at 5000 ms and a stop at 65000 ms add 60000 ms to
                    // total; start and pid are then removed, so a second stop adds nothing.
                    total += (now - computationStartTime);
                    if (Logging.DEBUG) Log.d(TAG, "computation-end: newTotalTime: " + total + ". pid:" + current);
                    editor.remove("start");
                    editor.remove("pid");
                    editor.putLong("total", total);
                }
            }
        }

        editor.commit();
    }

    public static long getComputationTime() {
        SharedPreferences pref = PTGApplication.getAppContext().getSharedPreferences("HTC_ComputationTime", Context.MODE_MULTI_PROCESS);
        if (Logging.INFO) Log.i(TAG, "computation-time: " + pref.getLong("total", 0));
        // Returns the accumulated milliseconds; a session that is still running is not included.
        return pref.getLong("total", 0);
    }

    /**
     * Both maps are keyed by the US-English text of each category string, so lookups match
     * category names in that form whatever the device locale.
     */
    private final static HashMap<String, Integer> MAP_CATEGORY = new HashMap<String, Integer>();
    private final static HashMap<String, Integer> MAP_COLOR = new HashMap<String, Integer>();
    static {
        Resources res = PTGApplication.getAppContext().getResources();

        // A copy of the configuration forced to Locale.US yields a Resources object that returns
        // US strings without changing the app's own locale.
        Configuration conf = new Configuration(res.getConfiguration());
        conf.locale = Locale.US;
        Resources resUS = new Resources(res.getAssets(), res.getDisplayMetrics(), conf);

        int[] categories = {
                R.string.htc_category_biology_medicine,
                R.string.htc_category_mathematics_computing_games,
                R.string.htc_category_physical_science,
                R.string.htc_category_distributed_sensing,
                R.string.htc_category_multiple_applications,
                R.string.htc_category_earth_sciences,
                R.string.htc_category_cognitive_science_artificial_intelligence,
                R.string.htc_category_others,
                R.string.htc_account_manager };
        // Paired by index with categories, so both arrays must keep the same length and order.
        int[] categories_color = {
                R.color.htc_ptg_circle_medical,
                R.color.htc_ptg_circle_scientific,
                R.color.htc_ptg_circle_extraterrestrial,
                R.color.htc_ptg_circle_scientific,
                R.color.htc_ptg_circle_multiple,
                R.color.htc_ptg_circle_environmental,
                R.color.htc_ptg_circle_scientific,
                R.color.htc_ptg_circle_multiple,
                R.color.htc_ptg_circle_multiple };
        for (int i=0;i<categories.length;i++) {
            String strUS = resUS.getString(categories[i]);
            MAP_CATEGORY.put(strUS, categories[i]);
            MAP_COLOR.put(strUS, categories_color[i]);
        }

        resUS = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
    }
}
