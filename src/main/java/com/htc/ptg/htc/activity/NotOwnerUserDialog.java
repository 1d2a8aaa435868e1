/*
 * Shows a non-cancelable alert saying multi-user mode isn't supported, built entirely in onCreate
 * with no layout of its own; because Back cannot dismiss it, pressing OK, which finishes the
 * activity, is the way out.
 */
package com.htc.ptg.htc.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.ptg.R;

public class NotOwnerUserDialog extends Activity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new HtcAlertDialog.Builder(this)
            .setMessage(R.string.htc_dialog_multi_user_mode_not_supported_message)
            .setCancelable(false)
            .setTitle(getString(R.string.htc_dialog_multi_user_mode_not_supported_title))
            .setNeutralButton(getString(R.string.va_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            })
            .show();
    }
}
