/*
 * Static helpers that read device and app state through the context returned by
 * PTGApplication.getAppContext(). Screen size is read once, when the class loads, and is then used
 * to size a drawer and its shadow. The global-init flag and the cached MCC share the private
 * preferences file "HTC_GlobalPrefs". The remaining helpers report total RAM, the app's version
 * name, an input stream over a file in the app data directory, a SHA-256 hex digest and whether
 * the current user's serial number is zero.
 */
package com.htc.ptg.htc.Utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.UserManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.htc.ptg.htc.PTGApplication;
import com.htc.ptg.utils.Logging;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Device {
    private static final String TAG = Device.class.getSimpleName();

    private static int mScreenWidth;
    private static int mScreenHeight;

    /**
     * Lowercase hex digits, indexed by a 4-bit value from 0 to 15 in computeHash.
     */
    private static final char[] hexArray = "0123456789abcdef".toCharArray();

    static {
        // Runs on first use of Device, so the application context must already be available; the
        // width and height are never assigned anywhere else.
        DisplayMetrics dm = PTGApplication.getAppContext().getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
    }

    public static int getDrawerWidth() {
        // Uses the shorter side so the result does not depend on orientation; on a 1080x1920
        // screen, 0.8 * 1080 gives 864 px.
        return (int)(0.8 * Math.min(mScreenWidth, mScreenHeight));
    }

    public static int getDrawerShadowWidth() {
        // Uses the same base as the drawer width; 0.04 * 1080 = 43.2, which the cast truncates to
        // 43 px.
        return (int)(0.04 * Math.min(mScreenWidth, mScreenHeight));
    }

    public static long getDeviceTotalMem() {
        ActivityManager actMgr = (ActivityManager) PTGApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actMgr.getMemoryInfo(memInfo);
        return memInfo.totalMem;
    }

    public static boolean isDeviceAbove1GBRam() {
        // 1073741824 is 2^30 bytes, so a device reporting exactly 1 GiB returns false because the
        // comparison is strict.
        return getDeviceTotalMem() > 1073741824L;
    }

    public static boolean isGlobalPrefsInited() {
        SharedPreferences prefs = PTGApplication.getAppContext().getSharedPreferences(
                "HTC_GlobalPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("global_preferences_inited", false);
    }

    public static void setGlobalPrefsInited() {
        SharedPreferences.Editor editor = PTGApplication.getAppContext().getSharedPreferences(
                "HTC_GlobalPrefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("global_preferences_inited", true);
        editor.apply();
    }

    public static String getMcc() {
        String mcc;
        TelephonyManager tm = (TelephonyManager) (PTGApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE));
        // The operator string starts with the 3-digit MCC, so "310260" yields "310" and that value
        // is cached; a null value or one of 3 characters or fewer falls back to the last cached
        // MCC, or null if none was ever stored.
        mcc = tm.getNetworkOperator();
        if (mcc != null && mcc.length() > 3) {
            mcc = mcc.substring(0, 3);
            SharedPreferences.Editor editor = PTGApplication.getAppContext().getSharedPreferences(
                    "HTC_GlobalPrefs", Context.MODE_PRIVATE).edit();
            editor.putString("mcc", mcc);
            editor.apply();
        } else {
            SharedPreferences prefs = PTGApplication.getAppContext().getSharedPreferences(
                    "HTC_GlobalPrefs", Context.MODE_PRIVATE);
            mcc = prefs.getString("mcc", null);
        }

        return mcc;
    }

    /**
     * Returns null if the package lookup throws NameNotFoundException.
     */
    public static String getPTGVersion() {
        String version = null;
        try {
            PackageManager manager = PTGApplication.getAppContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(PTGApplication.getApplication().getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static InputStream getInputStreamFromFile(String filename) {
        InputStream inputStream = null;
        try {
            // Looks only under the client folder in the app's data path; a missing file throws
            // FileNotFoundException, which is an IOException, so the method returns null and the
            // caller must check for it and close any stream it gets.
            File file = new File(Environment.getDataDirectory().getPath() + "/data/com.htc.ptg/client/" + filename);
            if (Logging.INFO)
                Log.i(TAG , "getInputStreamFromData: file = " + file.getPath());
            // read it with BufferedInputStream
            inputStream = new BufferedInputStream(new FileInputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }


    /**
     * Returns null for null input, and also if either exception is caught; otherwise the result is
     * 64 lowercase hex characters, two for each of the 32 digest bytes.
     */
    public static String computeHash(String input) {
        if (input == null) {
            return null;
        }

        MessageDigest digest;
        String hash = null;

        try {
            digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            byte[] output = digest.digest(input.getBytes("UTF-8"));

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < output.length; i++) {
                // The mask turns the signed byte into 0 to 255; byte -93 becomes 0xA3, which
                // appends 'a' for the high nibble and '3' for the low one.
                int v = output[i] & 0xFF;
                sb.append(hexArray[v >>> 4]).append(hexArray[v & 0x0F]);
            }
            hash = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return hash;
    }

    /**
     * Returns false when no UserManager is available, and true only when the current user's serial
     * number is 0.
     */
    public static boolean getIsOwnerUser() {
        boolean isOwner = false;
        UserManager um = (UserManager) PTGApplication.getAppContext().getSystemService(Context.USER_SERVICE);
        if (um != null){
            // owner user is 0
            if (um.getSerialNumberForUser(android.os.Process.myUserHandle()) == 0L) {
                isOwner = true;
            } else {
                isOwner = false;
            }
        }
        return isOwner;
    }
}
