/*
 * Shows the details of one project, passed in as a ProjectInfo intent extra, as a status fragment
 * plus a details fragment under an action bar titled with the project name. The activity starts
 * and binds to the Monitor service. The connection callback, a status-change broadcast and every
 * resume all call determineStatus, which caches the computing status and redraws the options menu
 * when it changes. onPrepareOptionsMenu reads that cached status to label the run-mode item. The
 * menu items send run-mode, update, reset and detach requests through the shared static monitor,
 * and run-mode writes go through a background task.
 */
package com.htc.ptg.htc.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.ptg.R;
import com.htc.ptg.StatusFragment;
import com.htc.ptg.client.IMonitor;
import com.htc.ptg.client.Monitor;
import com.htc.ptg.htc.ProjectDetailsFragment;
import com.htc.ptg.htc.Utils.ProjectInformation;
import com.htc.ptg.htc.Utils.SenseStyleHelper;
import com.htc.ptg.rpc.ProjectInfo;
import com.htc.ptg.utils.Logging;

public class ProjectDetailsActivity extends Activity {
    /**
     * Static, so the binder is shared by every instance and read by the background task; it is set
     * on connect and cleared on disconnect.
     */
    public static IMonitor monitor; // pointer to monitor

    /**
     * Per instance, so each instance unbinds only the connection it bound itself.
     */
    private Boolean mIsBound = false;
    /**
     * -1 means no status has been read yet. determineStatus compares each new reading against this
     * value and redraws the menu when it differs, and onPrepareOptionsMenu reads it to label the
     * run-mode item.
     */
    private Integer clientComputingStatus = -1;

    protected SenseStyleHelper mHelper;

    private ProjectInfo mProjectInfo = null;
    /**
     * Read from the intent. When true, the subtitle names the account manager and the remove item
     * is disabled.
     */
    private boolean mIsAttachedViaAcctMgr = false;

    private ServiceConnection mConnection = new ServiceConnection() { // respond to binding of service
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            monitor = IMonitor.Stub.asInterface(service);

            mIsBound = true;
            // Refreshes the menu right away, because status queries made before the connection
            // arrived found no monitor.
            determineStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Once this is cleared, the menu handlers and the background task find no monitor and
            // skip their remote calls.
            monitor = null;

            mIsBound = false;
            Log.e(Logging.TAG, "ProjectDetailsActivity onServiceDisconnected");
        }
    };

    private BroadcastReceiver mClientStatusChangeRec = new BroadcastReceiver() { // Receive intent from
                                                                                 // Monitor if UI change
        public void onReceive(Context context, Intent intent) {
            if (Logging.VERBOSE)
                Log.d(Logging.TAG, "ProjectDetailsActivity ClientStatusChange - onReceive()");

            determineStatus();
        }

    };
    /**
     * Registered in onResume and unregistered in onPause; the two calls must stay paired.
     */
    private IntentFilter ifcsc = new IntentFilter("com.htc.ptg.clientstatuschange");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Logging.DEBUG)
            Log.d(Logging.TAG, "ProjectDetailsActivity onCreate()");

        super.onCreate(savedInstanceState);
        mHelper = new SenseStyleHelper(this);
        mHelper.onCreate(R.layout.main_project_details_htc, R.id.overlap_layout);

        // Without a ProjectInfo extra the activity finishes at once. It then skips setup and
        // binding, mIsBound stays false, and onDestroy does not unbind.
        Parcelable data = getIntent().getParcelableExtra("projectInfo");
        if( data != null && data instanceof ProjectInfo ){
            mProjectInfo = (ProjectInfo)data;
            mIsAttachedViaAcctMgr = getIntent().getBooleanExtra("isAttachedViaAcctMgr", false);

            initActionBarModule();
            setupFragments();

            doBindService();
        }else{
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (Logging.DEBUG)
            Log.d(Logging.TAG, "ProjectDetailsActivity onDestroy()");

        // detach from Monitor if needed
        doUnbindService();

        // The helper is torn down after unbinding and before the superclass.
        mHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mHelper.onResume();

        registerReceiver(mClientStatusChangeRec, ifcsc);
        // Picks up any status change broadcast while the receiver was unregistered during the
        // pause.
        determineStatus();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mHelper.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(mClientStatusChangeRec);
    }

    private void doBindService() {
        // The service is started before binding, so it keeps running beyond this binding. mIsBound
        // comes from whether the bind request was accepted, before onServiceConnected arrives.
        startService(new Intent(this, Monitor.class));
        mIsBound = bindService(new Intent(this, Monitor.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindService() {
        // The guard keeps this from unbinding when this instance never bound, for example after an
        // early finish().
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    private void initActionBarModule() {
        // Subtitle priority: account-manager attachment first, then a non-empty project email,
        // else the name alone. A project attached via the account manager shows that label even
        // when it has an email.
        String email = ProjectInformation.getProjectEMail(mProjectInfo.url);
        if( mIsAttachedViaAcctMgr ){
            mHelper.setActionBarTitle(mProjectInfo.name, getResources().getString(R.string.htc_account_manager));
        }else if( email != null && !email.isEmpty() ){
            mHelper.setActionBarTitle(mProjectInfo.name, email);
        }else{
            mHelper.setActionBarTitle(mProjectInfo.name);
        }
        mHelper.setBackUpClickListner();
    }

    private void setupFragments() {

        // Both fragments are placed in one transaction, so they are committed together; the
        // details fragment gets the project url and description as arguments.
        final FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        StatusFragment statusFragment = new StatusFragment();
        ft.replace(R.id.status_container, statusFragment);

        // Place fragment
        Bundle args = new Bundle();
        args.putString("url", mProjectInfo.url);
        args.putString("description", mProjectInfo.description);
        Fragment projectDetailsFragment = new ProjectDetailsFragment();
        projectDetailsFragment.setArguments(args);

        ft.replace(R.id.frame_container, projectDetailsFragment);

        ft.commit();
    }

    private void determineStatus() {
        try {
            if (mIsBound) {
                // Redraws the menu only when the status changes, so repeated broadcasts with the
                // same status cost nothing.
                Integer newComputingStatus = monitor.getComputingStatus();
                if (newComputingStatus != clientComputingStatus) {
                    clientComputingStatus = newComputingStatus;
                    invalidateOptionsMenu();
                }
            }
        } catch (Exception e) {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Logging.DEBUG)
            Log.d(Logging.TAG, "ProjectDetailsActivity onCreateOptionsMenu()");

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.project_details_menu_htc, menu);

        // Keeps the run-mode toggle visible in the action bar rather than in the overflow.
        menu.findItem(R.id.run_mode).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (Logging.DEBUG)
            Log.d(Logging.TAG, "ProjectDetailsActivity onPrepareOptionsMenu()");

        boolean isShowAdvanced = false;
        try {
            // Reset is shown only when the monitor reports the advanced view. With no connection,
            // or after a remote error, this stays false.
            isShowAdvanced = monitor != null && monitor.getShowAdvanced();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        final MenuItem runMode = menu.findItem(R.id.run_mode);
        // computing status 0: computing is suspended
        if (clientComputingStatus == 0) {
            runMode.setTitle(R.string.menu_run_mode_enable);
            runMode.setIcon(R.drawable.icon_btn_play_dark);
        } else {
            runMode.setTitle(R.string.menu_run_mode_disable);
            runMode.setIcon(R.drawable.icon_btn_pause_dark);
        }
        menu.findItem(R.id.projects_control_reset).setVisible(isShowAdvanced);
        // Projects attached through the account manager cannot be removed here.
        menu.findItem(R.id.projects_control_remove).setEnabled(!mIsAttachedViaAcctMgr);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Logging.DEBUG)
            Log.d(Logging.TAG, "ProjectDetailsActivity onOptionsItemSelected()");

        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.run_mode:
                // The action is chosen by matching the title that onPrepareOptionsMenu set, so
                // these strings must match the ones used there. A title matching neither is only
                // logged.
                if (item.getTitle().equals(getApplication().getString(R.string.menu_run_mode_disable))) {
                    if (Logging.DEBUG)
                        Log.d(Logging.TAG, "run mode: disable");
                    // run mode 3: never
                    new WriteClientModeAsync().execute(3);
                }
                else
                    if (item.getTitle().equals(getApplication().getString(R.string.menu_run_mode_enable))) {
                        if (Logging.DEBUG)
                            Log.d(Logging.TAG, "run mode: enable");
                        // run mode 2: auto
                        new WriteClientModeAsync().execute(2);
                    }

                    else {
                        if (Logging.DEBUG)
                            Log.d(Logging.TAG, "run mode: unrecognized command");
                    }
                break;
            case R.id.projects_control_update:
                try {
                    if (monitor != null) {
                        // project operation 1: update
                        monitor.projectOp(1, mProjectInfo.url);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.projects_control_reset:
            case R.id.projects_control_remove: {
                // Reset and remove share one builder; only the title, message and positive action
                // differ, and the cancel button is common to both.
                HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
                if (item.getItemId() == R.id.projects_control_reset) {
                    builder.setTitle(R.string.projects_confirm_reset_title);
                    builder.setMessage(String.format(getString(R.string.htc_dialog_confirm_reset_message), mProjectInfo.name));
                    builder.setPositiveButton(R.string.projects_confirm_reset_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (monitor != null) {
                                    // project operation 7: reset
                                    monitor.projectOp(7, mProjectInfo.url);
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    });
                } else if (item.getItemId() == R.id.projects_control_remove) {
                    builder.setTitle(R.string.projects_confirm_detach_title);
                    builder.setMessage(String.format(getString(R.string.htc_dialog_confirm_detach_message), mProjectInfo.name));
                    builder.setPositiveButton(R.string.projects_confirm_detach_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (monitor != null) {
                                    // project operation 6: detach
                                    monitor.projectOp(6, mProjectInfo.url);
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                            // After requesting the detach, this details screen closes as well.
                            finish();
                        }
                    });
                }
                builder.setNegativeButton(R.string.confirm_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
                break;
            case R.id.projects_control_visit_website:
                try{
                    // A URL that no installed app can open throws ActivityNotFoundException, which
                    // is only logged.
                    final Intent web_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mProjectInfo.url));
                    startActivity(web_intent);
                }catch(ActivityNotFoundException ex){
                    ex.printStackTrace();
                }

                  break;
            default:
                // Items not handled above, such as home, go to the superclass.
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    private final class WriteClientModeAsync extends AsyncTask<Integer, Void, Boolean> {

        /**
         * The single parameter is sent both as the run mode and as the network mode.
         */
        protected Boolean doInBackground(Integer... params) {

            Boolean runmode = false, networkmode = false;
            // Not connected yet: nothing is set, and the failure is logged.
            if (monitor == null) return false;

            try {
                // Each call is tried on its own, so a failed run-mode write does not skip the
                // network-mode write.
                runmode = monitor.setRunMode(params[0]);
            } catch (RemoteException e) {
                runmode = false;
            }

            try {
                networkmode = monitor.setNetworkMode(params[0]);
            } catch (RemoteException e) {
                networkmode = false;
            }

            // Succeeds only when both writes returned true.
            return ((runmode) && (networkmode));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread. On success it asks the monitor to refresh; a failure is only
            // logged when warning logging is on.
            if (result) {
                try {
                    monitor.forceRefresh();
                } catch (RemoteException e) {
                }
            } else
                if (Logging.WARNING)
                    Log.w(Logging.TAG, "setting run and network mode failed");
        }

    }
}
