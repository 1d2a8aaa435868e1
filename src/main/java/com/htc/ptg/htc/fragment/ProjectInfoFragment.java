/*
 * Shows a project's name and description in an alert dialog, built from a ProjectInfo passed
 * through the fragment arguments, and fetches the project's logo on a background task to use as
 * the dialog icon. newInstance stores the info under the "info" key. onCreateDialog reads it back,
 * starts the download and builds the dialog. It keeps the dialog in mDialog so the button handler
 * and the download's completion can reach it.
 */
package com.htc.ptg.htc.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.ptg.R;
import com.htc.ptg.rpc.ProjectInfo;
import com.htc.ptg.utils.Logging;

import java.io.InputStream;
import java.net.URL;

public class ProjectInfoFragment extends DialogFragment {

    /**
     * Assigned only in onCreateDialog from the "info" argument; onCreateView reads it to decide
     * whether to dismiss.
     */
    ProjectInfo info = null;
    private HtcAlertDialog mDialog = null;

    public static ProjectInfoFragment newInstance(ProjectInfo info) {
        ProjectInfoFragment fragment = new ProjectInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable("info", info);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A null here means onCreateDialog found no "info" argument and returned an empty dialog,
        // which is then dismissed.
        if (info == null) {
            if (Logging.ERROR)
                Log.e(Logging.TAG, "ProjectInfoFragment info is null, return.");
            dismiss();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        HtcAlertDialog.Builder dlgBuilder = new HtcAlertDialog.Builder(getActivity());

        info = getArguments().getParcelable("info");
        if (info == null) {
            if (Logging.ERROR)
                Log.e(Logging.TAG, "ProjectInfoFragment info is null, return.");
            // The returned dialog has no title, message or button, and no download is started.
            return dlgBuilder.create();
        }
        if (Logging.DEBUG)
            Log.d(Logging.TAG, "ProjectInfoFragment image url: " + info.imageUrl);
        // The download runs while the dialog is built and shown; its result is applied only if the
        // dialog is still up when it finishes.
        DownloadLogoAsync task = new DownloadLogoAsync();
        task.execute(info.imageUrl);
        dlgBuilder.setTitle(info.name)
                .setMessage(info.description)
                .setTitleCenterEnabled(false)
                .setNegativeButton(R.string.generic_button_continue,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling means onPostExecute does not run, so the icon is
                                // never set after this click.
                                task.cancel(true);
                                if (mDialog != null) {
                                    mDialog.dismiss();
                                }
                            }
                        }
                );
        mDialog = dlgBuilder.create();
        return mDialog;
    }

    private class DownloadLogoAsync extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            Bitmap logo = null;
            // A null or empty url yields null, which onPostExecute treats as a failed download.
            if (url == null || url.isEmpty()) {
                if (Logging.ERROR)
                    Log.e(Logging.TAG, "ProjectInfoFragment DownloadLogoAsync url is empty, return.");
                return logo;
            }

            Log.d(Logging.TAG, "ProjectInfoFragment DownloadLogoAsync for url: " + url);
            // The stream is closed whether or not decoding succeeds. If decodeStream returns null,
            // the getWidth call throws and the catch leaves logo null.
            try (InputStream in = new URL(url).openStream()) {
                Bitmap tempLogo = BitmapFactory.decodeStream(in);
                logo = Bitmap.createScaledBitmap(tempLogo,
                        tempLogo.getWidth(), tempLogo.getHeight(), false);
            } catch (Exception e) {
                Log.e(Logging.TAG, "ProjectInfoFragment DownloadLogoAsync image download failed:"
                        + e.toString());
            }
            return logo;
        }

        @Override
        protected void onPostExecute(Bitmap logo) {
            if (logo == null) {
                if (Logging.ERROR)
                    Log.e(Logging.TAG, "ProjectInfoFragment DownloadLogoAsync failed.");
            } else {
                if (Logging.DEBUG)
                    Log.d(Logging.TAG, "ProjectInfoFragment DownloadLogoAsync successful.");
            }
            // The icon is set only when a bitmap arrived, the dialog is still showing and the
            // fragment is not detached, since getResources needs a host.
            if (mDialog != null && mDialog.isShowing() && !isDetached() && logo != null) {
                mDialog.setIcon(new BitmapDrawable(getResources(), logo));
            }
        }

    }

}
