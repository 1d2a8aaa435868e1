/*
 * Shares a contribution time as a generated image. showDialog lists every activity that accepts an
 * image/png send and shows them in a chooser dialog. Picking one stores its package and class and
 * starts ShareAsyncTask, which draws the time onto a template card, saves it as a PNG, attaches it
 * with per-target text and launches the chosen activity. The static fields carry state between the
 * dialog callback and the task, so only one share can be pending at a time; clear resets them
 * after the task finishes or when the dialog is cancelled.
 */
package com.htc.ptg.htc.Utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcListItem1LineCenteredText;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;
import com.htc.ptg.R;
import com.htc.ptg.htc.PTGApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SocialSharing {

    private static Context sContext = null;
    /**
     * Time to share in milliseconds, split into days, hours and minutes for the image and the
     * text.
     */
    private static long sTime = 0;
    private static Intent sIntentSharing = null;
    private static List<ResolveInfo> sListInfo = null;
    private static String sPkgName = null;
    private static String sActName = null;

    public static void showDialog(Context context, long time) {
        // A null context or a negative time does nothing; when no activity accepts the intent, no
        // dialog is shown and the state set here stays until the next call.
        if(context != null && time >= 0) {
            sContext = context;
            sTime = time;
            sIntentSharing = new Intent(Intent.ACTION_SEND);
            sIntentSharing.setType("image/png");
            PackageManager pm = PTGApplication.getAppContext().getPackageManager();
            sListInfo = pm.queryIntentActivities(sIntentSharing, PackageManager.MATCH_DEFAULT_ONLY);
        
            if (sListInfo.size() != 0) {
                // show chooser dialog
                HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(context);
                builder.setTitle(R.string.htc_generic_share_via);
        
                // The adapter rows follow sListInfo order, so which indexes the same list; the
                // index guard only logs.
                builder.setAdapter(new ShareAdapter(sListInfo), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try {
                            sPkgName = sListInfo.get(which).activityInfo.packageName;
                            sActName = sListInfo.get(which).activityInfo.name;
                            new ShareAsyncTask().execute();
                        } catch(IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Cancel resets the shared state; after a pick, the task's onPostExecute does the
                // clearing instead.
                builder.setNegativeButton(PTGApplication.getAppContext().getString(R.string.confirm_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        clear();
                    }
                });
                builder.show();
            }
        }
    }
    
    private static void clear() {
        sContext = null;
        sTime = 0;
        sIntentSharing = null;
        sListInfo = null;
        sPkgName = null;
        sActName = null;
    }
    
    private static Uri generateSocialSharingImage(long time) {
        Uri resultURI = null;
        
        if(time >= 0) {
            try {
                // Decoded mutable so the Canvas can draw on it, and unscaled so the fixed pixel
                // coordinates below address the template's own pixels regardless of screen
                // density.
                BitmapFactory.Options ops = new BitmapFactory.Options();
                ops.inMutable = true;
                ops.inScaled  = false;
                Bitmap templateBmp = BitmapFactory.decodeResource(PTGApplication.getAppContext().getResources(),
                        R.drawable.ptg_sharing_card, ops);
        
                Canvas canvas = new Canvas(templateBmp);
        
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                // With center alignment each x coordinate is the text's center; days, hours and
                // minutes sit in three columns 214 pixels apart (326, 540, 754), with their unit
                // labels underneath.
                paint.setTextAlign(Paint.Align.CENTER);
        
                // I Have Contributed
                paint.setTextSize(42);
                paint.setColor(PTGApplication.getAppContext().getResources().getColor(R.color.light_primaryfont_color));
                paint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                canvas.drawText(PTGApplication.getAppContext().getString(R.string.htc_sharing_i_have_contributed), 540, 407, paint);
        
                // Time
                paint.setTextSize(103);
                paint.setColor(PTGApplication.getAppContext().getResources().getColor(R.color.category_color));
                paint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                // Each value is zero-padded to two digits, so 5 hours prints 05; larger values
                // such as 120 days print in full.
                canvas.drawText(String.format("%02d", getDay(time)), 326, 530, paint);
                canvas.drawText(String.format("%02d", getHour(time)), 540, 530, paint);
                canvas.drawText(String.format("%02d", getMinute(time)), 754, 530, paint);
        
                // Unit
                paint.setTextSize(30);
                paint.setColor(PTGApplication.getAppContext().getResources().getColor(R.color.light_primaryfont_color));
                paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
                canvas.drawText(PTGApplication.getAppContext().getString(R.string.htc_status_days), 326, 575, paint);
                canvas.drawText(PTGApplication.getAppContext().getString(R.string.htc_status_hours), 540, 575, paint);
                canvas.drawText(PTGApplication.getAppContext().getString(R.string.htc_status_minutes), 754, 575, paint);

                // Save to pictures folder
                File folderPTG = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), PTGApplication.getAppContext().getString(R.string.htc_app_name_in_launcher));
                // The folder is named after the launcher app name under the public Pictures
                // directory; mkdirs simply returns false when it already exists.
                folderPTG.mkdirs();
        
                // The file name comes from the current time, down to the second.
                File imagePTG = new File(folderPTG, new SimpleDateFormat("yyyy-MMdd-HHmmss").format(new Date()) + ".png");
                OutputStream os = new FileOutputStream(imagePTG);
                // PNG is lossless, so the quality argument has no effect; the bitmap is recycled
                // once written and must not be drawn again.
                templateBmp.compress(Bitmap.CompressFormat.PNG, 0, os);
                os.close();
                templateBmp.recycle();

                // Any IOException is logged and the method returns null, which the caller still
                // puts as the stream extra.
                resultURI = Uri.fromFile(imagePTG);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return resultURI;
    }

    private static String getTimeString(long time) {
        // Returns null for a negative time; otherwise fills the localized format with days, hours
        // and minutes in that order.
        if(time < 0)
            return null;
        else
            return String.format(PTGApplication.getAppContext().getString(R.string.htc_sharing_time_format), getDay(time), getHour(time), getMinute(time));
    }
    
    // time is in milliseconds
    private static int getDay(long time) {
        // 86,400,000 ms make a day; for example 90,061,000 ms gives 1 day.
        return (int) (time / 86400000L);
    }
    
    private static int getHour(long time) {
        // Whole hours left over after whole days: 90,061,000 % 86,400,000 = 3,661,000, which gives
        // 1 hour.
        return (int) ((time % 86400000L) / 3600000L);
    }

    private static int getMinute(long time) {
        // Whole minutes left over after whole hours: 90,061,000 % 3,600,000 = 61,000, which gives
        // 1 minute.
        return (int) ((time % 3600000L) / 60000L);
    }

    // ---------------------------------------------------------------------------------------
    // Adapter Class
    // ---------------------------------------------------------------------------------------
    private static class ShareAdapter extends BaseAdapter {

        /**
         * The same list the dialog listener indexes, so row positions match the chosen entry.
         */
        private List<ResolveInfo> mListInfo = null;
        private LayoutInflater mInflater = null;

        public ShareAdapter(List<ResolveInfo> listInfo) {
            mListInfo = listInfo;
            mInflater = (LayoutInflater) PTGApplication.getAppContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return mListInfo.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mListInfo.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return true;
        }

        @Override
        public View getView(int position, View convert, ViewGroup root)
        {
            // Reuses a recycled row when given one, otherwise inflates a row without a parent;
            // icon and label are loaded from the package manager again on every call.
            if (convert == null)
                convert = mInflater.inflate(R.layout.htc_share_listitem, null);

            HtcListItemColorIcon iv = (HtcListItemColorIcon) convert.findViewById(R.id.icon);
            HtcListItem1LineCenteredText tv = (HtcListItem1LineCenteredText) convert.findViewById(R.id.text);

            iv.setColorIconImageDrawable(mListInfo.get(position).loadIcon(PTGApplication.getAppContext().getPackageManager()));
            tv.setText(mListInfo.get(position).loadLabel(PTGApplication.getAppContext().getPackageManager()));
            
            return convert;
        }
    }

    private static class ShareAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread, so drawing and saving the image stay off the main
            // thread; if any piece of shared state is missing, for example after a cancel, nothing
            // is shared.
            if (sContext != null && sIntentSharing != null && sPkgName != null && sActName != null) {
                sIntentSharing.setClassName(sPkgName, sActName);
                // Required because the activity is started from the application context rather
                // than from an activity.
                sIntentSharing.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = generateSocialSharingImage(sTime);
                sIntentSharing.putExtra(Intent.EXTRA_STREAM, uri);
        
                // Set different text of each share site
                if (sPkgName.equalsIgnoreCase("com.twitter.android")) {
                    // This target gets a dedicated message with the image instead of the time
                    // message; the next branch attaches the image with no text.
                    sIntentSharing.putExtra(Intent.EXTRA_TEXT, PTGApplication.getAppContext().getString(R.string.htc_sharing_twitter_message));
                } else if (sPkgName.equalsIgnoreCase("com.facebook.katana")) {
                    // no extra text for Facebook
                } else {
                    // The two mail targets also get a subject; they and every other target get the
                    // message filled with the time string.
                    if (sPkgName.equalsIgnoreCase("com.google.android.gm") || sPkgName.equalsIgnoreCase("com.htc.android.mail")) {
                        sIntentSharing.putExtra(Intent.EXTRA_SUBJECT, PTGApplication.getAppContext().getString(R.string.htc_sharing_email_title));
                        sIntentSharing.putExtra(Intent.EXTRA_TEXT, String.format(PTGApplication.getAppContext().getString(R.string.htc_sharing_email_message), getTimeString(sTime)));
                    } else {
                        sIntentSharing.putExtra(Intent.EXTRA_TEXT, String.format(PTGApplication.getAppContext().getString(R.string.htc_sharing_email_message), getTimeString(sTime)));
                    }
                }
                
                if(sIntentSharing != null) {
                    try {
                      // A launch failure is logged, and the task still finishes normally.
                      PTGApplication.getAppContext().startActivity(sIntentSharing);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }     
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the background work and clears the shared state, so
            // the next showDialog starts fresh.
            clear();
            super.onPostExecute(result);
        }
    }
}
