/*
 * Hosts the main screen. It starts and binds the Monitor service and publishes the binder
 * interface in a static field for the projects list. On a fresh start it puts the status and
 * projects fragments into their containers. The share action passes the computing time counted so
 * far to the sharing dialog.
 */
package com.htc.ptg;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;

import com.htc.ptg.client.IMonitor;
import com.htc.ptg.client.Monitor;
import com.htc.ptg.htc.Utils.ProjectInformation;
import com.htc.ptg.htc.Utils.SocialSharing;
import com.htc.ptg.htc.activity.BaseActivity;
import com.htc.ptg.htc.fragment.ProjectsFragment;

/**
 * Main screen: the client status line above the attached projects; the menu shares the computing
 * time given.
 */
public class BOINCActivity extends BaseActivity {
    /**
     * Menu.FIRST serves as the item id that onOptionsItemSelected matches against.
     */
    private static final int MENU_SHARE = Menu.FIRST;

    /**
     * Set while bound to the Monitor; the projects list reads it.
     */
    public static IMonitor monitor;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onDestroy, so
     * onDestroy unbinds only while the connection is live.
     */
    private boolean mIsBound = false;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            monitor = IMonitor.Stub.asInterface(service);
            mIsBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            monitor = null;
            mIsBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starting the service as well as binding keeps it running after this activity unbinds in
        // onDestroy; a service that is only bound stops once its last client unbinds.
        startService(new Intent(this, Monitor.class));
        bindService(new Intent(this, Monitor.class), mConnection, Context.BIND_AUTO_CREATE);

        // On recreation the fragment manager restores the existing fragments itself; replacing
        // them again would needlessly rebuild both containers.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.status_container, new StatusFragment())
                    .replace(R.id.frame_container, new ProjectsFragment())
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
            // Clearing the static field keeps the projects list from using a binder that is no
            // longer bound.
            monitor = null;
        }
        super.onDestroy();
    }

    @Override
    protected int getActivityLayoutResource() {
        return R.layout.main_project_details_htc;
    }

    @Override
    protected int getActionbarTitleResource() {
        return R.string.htc_app_name_in_launcher;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.htc_generic_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SHARE) {
            SocialSharing.showDialog(this, ProjectInformation.getComputationTime());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
