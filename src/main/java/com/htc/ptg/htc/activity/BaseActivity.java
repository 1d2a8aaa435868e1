/*
 * Base for screens styled through a SenseStyleHelper. onCreate builds the helper with the
 * subclass's layout and action bar title resources, and the configuration, resume and destroy
 * callbacks forward to it. Subclasses supply both resources through the two abstract getters,
 * which are called during super.onCreate, so they must not depend on fields the subclass sets
 * later.
 */
package com.htc.ptg.htc.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.htc.ptg.R;
import com.htc.ptg.htc.Utils.SenseStyleHelper;

public abstract class BaseActivity extends Activity {
    protected SenseStyleHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHelper = new SenseStyleHelper(this);
        mHelper.onCreate(getActivityLayoutResource(), R.id.overlap_layout);
        mHelper.setActionBarTitle(getActionbarTitleResource());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mHelper.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        mHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        mHelper.onResume();
        super.onResume();
    }

    protected abstract int getActivityLayoutResource();
    protected abstract int getActionbarTitleResource();
}
