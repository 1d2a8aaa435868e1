/*
 * Runs the client and a once-a-second status loop on the main thread. Each pass fills the project
 * info if it is missing, restarts the computing-time count and hands task and project counts to
 * TaskDoneAsyncTask. It then broadcasts the status change and schedules the next pass. Most binder
 * methods forward to the client. The exceptions are the advanced flag, read from default
 * preferences, the icon, decoded from the client's icon file, and the status text, built from
 * project flags.
 */
package com.htc.ptg.client;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.htc.ptg.R;
import com.htc.ptg.htc.Utils.ProjectInformation;
import com.htc.ptg.htc.Utils.TaskDoneAsyncTask;
import com.htc.ptg.rpc.AccountOut;
import com.htc.ptg.rpc.AcctMgrInfo;
import com.htc.ptg.rpc.Project;
import com.htc.ptg.rpc.ProjectConfig;
import com.htc.ptg.rpc.ProjectInfo;
import com.htc.ptg.rpc.Result;

import java.io.File;
import java.util.List;

import boinc.CoreClient;

/**
 * Started and bound service that drives the client in the client folder. Once a second it reads
 * the client's status, counts computing time, updates the task-done counts and tells the screens
 * through the broadcast com.htc.ptg.clientstatuschange.
 */
public class Monitor extends Service {
    private static final long STATUS_UPDATE_INTERVAL = 1000;

    private CoreClient mClient;
    /**
     * Bound to the main looper, so the loop and everything it calls run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mStatusUpdate = new Runnable() {
        @Override
        public void run() {
            // Loaded from the client's full project list; later passes skip it while the info
            // reports available.
            if (!ProjectInformation.isProjectInfoAvailable()) {
                ProjectInformation.updateProjectInfo(mClient.getAllProjectsList());
            }
            // the count is ended on each update and started again while computing goes on, so the
            // total stays current
            ProjectInformation.calcualteComputationTime(false);
            if (mClient.getComputingStatus() == CoreClient.COMPUTING_STATUS_COMPUTING) {
                ProjectInformation.calcualteComputationTime(true);
            }
            // Passes the counts of current tasks and attached projects.
            TaskDoneAsyncTask.checkIfNeedUpdate(mClient.getResults().size(), mClient.getProjects().size());
            sendBroadcast(new Intent("com.htc.ptg.clientstatuschange"));
            // Removing pending posts first leaves at most one pass scheduled even after
            // forceRefresh has posted extra runs; otherwise each forced refresh would start
            // another parallel loop.
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, STATUS_UPDATE_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The client folder lies under the system data directory, inside this app's data folder.
        mClient = new CoreClient(new File(Environment.getDataDirectory(), "data/com.htc.ptg/client"));
        // Posting rather than calling runs the first pass after onCreate returns; later passes
        // reschedule themselves.
        mHandler.post(mStatusUpdate);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed, so the loop resumes.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the loop; otherwise the handler would keep running passes after the service ends.
        mHandler.removeCallbacks(mStatusUpdate);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IMonitor.Stub mBinder = new IMonitor.Stub() {
        @Override
        public int getComputingStatus() {
            return mClient.getComputingStatus();
        }

        @Override
        public boolean getShowAdvanced() {
            return PreferenceManager.getDefaultSharedPreferences(Monitor.this).getBoolean("showAdvanced", false);
        }

        @Override
        public boolean setRunMode(int mode) {
            return mClient.setRunMode(mode);
        }

        @Override
        public boolean setNetworkMode(int mode) {
            return mClient.setNetworkMode(mode);
        }

        @Override
        public void forceRefresh() {
            // Runs a pass soon instead of waiting up to a second; that pass then reschedules
            // itself as usual.
            mHandler.post(mStatusUpdate);
        }

        @Override
        public boolean projectOp(int op, String url) {
            return mClient.projectOp(op, url);
        }

        @Override
        public boolean resultOp(int op, String url, String name) {
            return mClient.resultOp(op, url, name);
        }

        @Override
        public List<Project> getProjects() {
            return mClient.getProjects();
        }

        @Override
        public List<Result> getTasks() {
            return mClient.getResults();
        }

        @Override
        public AcctMgrInfo getAcctMgrInfo() {
            return mClient.getAcctMgrInfo();
        }

        @Override
        public List<ProjectInfo> getAttachableProjects() {
            return mClient.getAllProjectsList();
        }

        @Override
        public Bitmap getProjectIcon(String url) {
            // decodeFile gives null when the file cannot be decoded.
            return BitmapFactory.decodeFile(mClient.getProjectIconFile(url).getPath());
        }

        @Override
        public String getProjectStatus(String url) {
            StringBuilder status = new StringBuilder();
            for (Project p : mClient.getProjects()) {
                // Every project with the given master URL contributes; an unknown URL gives an
                // empty string.
                if (!p.master_url.equals(url)) continue;
                if (p.suspended_via_gui) status.append(getString(R.string.projects_status_suspendedviagui));
                if (p.dont_request_more_work) {
                    // The separator is added only after existing text; with both flags set the
                    // result is the suspended text, " - ", then the no-more-work text.
                    if (status.length() > 0) status.append(" - ");
                    status.append(getString(R.string.projects_status_dontrequestmorework));
                }
            }
            return status.toString();
        }

        @Override
        public ProjectConfig getProjectConfig(String url) {
            return mClient.getProjectConfig(url);
        }

        @Override
        public AccountOut lookupCredentials(String url, String email, String pwd) {
            return mClient.lookupAccount(url, email, pwd);
        }

        @Override
        public AccountOut createAccount(String url, String email, String userName, String pwd) {
            return mClient.createAccount(url, email, userName, pwd);
        }

        @Override
        public boolean attachProject(String url, String projectName, String authenticator) {
            return mClient.attachProject(url, projectName, authenticator);
        }
    };
}
