/*
 * Shows the bundled terms-of-use page in a WebView, with the layout and title supplied to
 * BaseActivity through two overrides. Disagree just closes the activity, while Agree records the
 * agreement through FirstLaunchUtility and asks it to move on to the next activity.
 */
package com.htc.ptg.htc.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.htc.lib1.cc.widget.HtcFooterTextButton;
import com.htc.ptg.R;
import com.htc.ptg.htc.Utils.FirstLaunchUtility;
import com.htc.ptg.utils.Logging;

public class TermsOfUseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Logging.DEBUG)
            Log.d(Logging.TAG, "TermsOfUseActivity onCreate()");

        super.onCreate(savedInstanceState);

        setupView();
    }

    private void setupView() {
        final HtcFooterTextButton buttonDisagree = (HtcFooterTextButton) findViewById(R.id.button_disagree);
        final HtcFooterTextButton buttonAgree = (HtcFooterTextButton) findViewById(R.id.button_agree);

        final WebView webView = ((WebView) findViewById(R.id.webView));
        // The android_res scheme loads the file from the app's own raw resources rather than from
        // the network.
        webView.loadUrl("file:///android_res/raw/tou.htm");
        
       
        buttonDisagree.setOnClickListener(new OnDisagreeClickListener());
        buttonAgree.setOnClickListener(new OnAgreeClickListener());
    }

    @Override
    protected int getActivityLayoutResource() {
        return R.layout.htc_terms_of_use_layout;
    }

    @Override
    protected int getActionbarTitleResource() {
        return R.string.htc_terms_of_use_title;
    }

    private class OnDisagreeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finish();
        }

    }

    private class OnAgreeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final Activity parentActivity = TermsOfUseActivity.this;
            // The agreement is stored before forwarding, so the next screen already sees it as
            // agreed.
            FirstLaunchUtility.setTermsOfUseAgreed(parentActivity);
            FirstLaunchUtility.forwardActivity(parentActivity);
        }
    }
}
