package com.htc.ptg.htc.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.htc.ptg.BOINCActivity;
import com.htc.ptg.attach.SelectionListActivity;
import com.htc.ptg.htc.activity.BatchProcessingActivity;
import com.htc.ptg.htc.activity.CredentialInputActivity;
import com.htc.ptg.htc.activity.IntroActivity;
import com.htc.ptg.htc.activity.TermsOfUseActivity;

/**
 * Utility for managing first launch
 */
public class FirstLaunchUtility {

    /**
     * Forwards activity flow based on current activity parameters
     *
     * @param activity
     */
    public static void forwardActivity(Activity activity){
        // The project flag is read from the launching intent, so it defaults to false when the
        // extra is absent.
        forwardActivity(activity, hasProject(activity));
    }

    /**
     * Forwards activity flow based on current activity parameters and project data boolean
     *
     * @param activity
     * @param hasProject
     * @return always true
     */
    public static boolean forwardActivity(Activity activity, boolean hasProject){
        // Order matters: terms are checked first, then the intro, and only with both done and a
        // project present does the main screen open. Without a project the intro is shown even if
        // it was finished before.
        if (!isTermsOfUseAgreed(activity)) {
            showTermsOfUse(activity, hasProject);
        } else if (!hasProject || !isIntroductionFinished(activity)){
            showIntro(activity, hasProject);
        } else {
            showBonic(activity);
        }
        return true;
    }

    /**
     * Gets sign type from current activity parameters or 0, if missing
     *
     * @param activity
     * @return sign type
     */
    public static int getSignType(Activity activity){
        if (activity != null && activity.getIntent() != null){
            // The extra key "sing_type" must match the key written by showSignProject,
            // showSelectionProject and showAttachProcessing, or the value falls back to 0.
            return activity.getIntent().getIntExtra("sing_type", 0);
        }else {
            return 0;
        }
    }

    /**
     * Gets boolean of your project existance got from current activity parameters or false, if missing
     * @param activity
     * @return your project existance as boolean
     */
    public static boolean hasProject(Activity activity){
        if (activity != null && activity.getIntent() != null){
            return activity.getIntent().getBooleanExtra("has_project", false);
        }else {
            return false;
        }
    }

    /**
     * Start Terms of Use activity if the current activity is available
     *
     * @param activity
     * @param hasProject
     */
    private static void showTermsOfUse(Activity activity, boolean hasProject) {
        if (!confirmActivityAvailable(activity)) {
            return;
        }

        // The project flag is passed on so the next screen can continue the same decision chain.
        Intent nextActivity = new Intent(activity, TermsOfUseActivity.class);
        nextActivity.putExtra("has_project", hasProject);
        activity.startActivity(nextActivity);
    }

    /**
     * Start Intro activity if the current activity is available
     *
     * @param activity
     * @param hasProject
     */
    private static void showIntro(Activity activity, boolean hasProject) {
        if (!confirmActivityAvailable(activity)) {
            return;
        }

        Intent nextActivity = new Intent(activity, IntroActivity.class);
        nextActivity.putExtra("has_project", hasProject);
        activity.startActivity(nextActivity);
    }

    /**
     * Show CredentialInputActivity if the current activity is available
     *
     * @param activity
     * @param signType
     */
    public static void showSignProject(Activity activity, int signType) {
        if (!confirmActivityAvailable(activity)) {
            return;
        }

        Intent nextActivity = new Intent(activity, CredentialInputActivity.class);
        nextActivity.putExtra("sing_type", signType);
        activity.startActivity(nextActivity);
    }

    /**
     * Show SelectionListActivity if the current activity is available
     *
     * @param activity
     * @param signType
     */
    public static void showSelectionProject(Activity activity, int signType) {
        if (!confirmActivityAvailable(activity)) {
            return;
        }

        Intent nextActivity = new Intent(activity, SelectionListActivity.class);
        nextActivity.putExtra("sing_type", signType);
        activity.startActivity(nextActivity);
    }

    /**
     * Show BatchProcessingActivity if the current activity is available
     *
     * @param activity
     */
    public static void showAttachProcessing(Activity activity) {
        if (!confirmActivityAvailable(activity)) {
            return;
        }

        Intent nextActivity = new Intent(activity, BatchProcessingActivity.class);
        // The sign type is copied from the current activity's intent, so a missing extra
        // propagates as 0.
        nextActivity.putExtra("sing_type", getSignType(activity));
        activity.startActivity(nextActivity);
    }

    /**
     * Show BOINCActivity if the current activity is available
     *
     * @param activity
     */
    public static void showBonic(Activity activity) {
        if (!confirmActivityAvailable(activity)) {
            return;
        }

        Intent nextActivity = new Intent(activity, BOINCActivity.class);
        activity.startActivity(nextActivity);
    }

    /**
     * Check if Terms of Use were Agreed
     * @param context
     * @return boolean
     */
    
    private static boolean isTermsOfUseAgreed(Context context) {
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("HTC_PREFS", Context.MODE_PRIVATE);
            return pref.getBoolean("terms_of_use_agreed", false);
        }
        return false;
    }

    /**
     * Set Terms of Use as agreed
     * @param context
     */
    public static void setTermsOfUseAgreed(Context context) {
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("HTC_PREFS", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("terms_of_use_agreed", true);
            // commit writes synchronously, so the flag is persisted before the next
            // forwardActivity call reads it.
            edit.commit();
        }
    }

    /**
     * Check if IntroductionActivity finished
     * @param context
     * @return boolean
     */
    private static boolean isIntroductionFinished(Context context) {
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("HTC_PREFS", Context.MODE_PRIVATE);
            return pref.getBoolean("intro", false);
        }
        return false;
    }

    /**
     * Set IntroductionActivity as finished.
     * @param context
     */
    public static void setIntroductionFinished(Context context) {
        if (context != null) {
        	SharedPreferences pref = context.getSharedPreferences("HTC_PREFS", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("intro", true);
            // Written synchronously for the same reason as the terms flag.
            edit.commit();
        }
    }

    /**
     * Check if Activity is available for UI actions, such as startActivity(Intent), dialog.show() and etc. 
     * @param activity
     * @return boolean
     */
     public static boolean confirmActivityAvailable(Activity activity) {
        // Starting activities or showing dialogs from a destroyed or finishing activity is
        // avoided; every show method returns silently in that case.
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return false;
        }
        return true;
    }
}
