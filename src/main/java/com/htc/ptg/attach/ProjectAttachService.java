/*
 * Bound in-process service that holds the sign-in details and the projects to attach, and does the
 * attach steps through the Monitor it binds on creation. setSelectedProjects wraps the chosen
 * projects and fetches each config on a background thread while callers poll
 * projectConfigRetrievalFinished. Callers then run lookupAndAttach on each wrapper. It makes sure
 * a config exists, gets an account authenticator by login or sign-up with the stored credentials,
 * and attaches. The static input checks report the first problem as a Toast.
 */
package com.htc.ptg.attach;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.htc.ptg.R;
import com.htc.ptg.client.IMonitor;
import com.htc.ptg.client.Monitor;
import com.htc.ptg.rpc.AccountOut;
import com.htc.ptg.rpc.ProjectConfig;
import com.htc.ptg.rpc.ProjectInfo;

import java.util.ArrayList;

/**
 * Keeps the user's credentials and the selected projects, and attaches them through the Monitor.
 */
public class ProjectAttachService extends Service {
    /**
     * Hands out this service object directly, which works only for clients in the same process.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Filled asynchronously after bindService; retrieveConfig waits for it before fetching.
     */
    private IMonitor monitor = null;
    private boolean mIsBound = false;

    private String mEmail = "";
    private String mUserName = "";
    private String mPwd = "";

    private final ArrayList<ProjectAttachWrapper> selectedProjects = new ArrayList<ProjectAttachWrapper>();
    /**
     * Volatile because the fetching thread writes it and other threads poll it.
     */
    public volatile boolean projectConfigRetrievalFinished = true;

    public class LocalBinder extends Binder {
        public ProjectAttachService getService() {
            return ProjectAttachService.this;
        }
    }

    private final ServiceConnection mMonitorConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            monitor = IMonitor.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            monitor = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mIsBound = bindService(new Intent(this, Monitor.class), mMonitorConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        if (mIsBound) {
            unbindService(mMonitorConnection);
            mIsBound = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Sign up needs e-mail, name and a password typed the same twice; a Toast says what is wrong.
     */
    public static boolean verifySingUpInput(Context context, String email, String name, String pwd, String pwdConfirm) {
        int error = 0;
        // Checks run in order and only the first failure is reported. E-mail and name are trimmed,
        // so blanks count as empty, but the password is not, so "  " passes. Example: a blank
        // e-mail with an empty password shows only the empty-e-mail message.
        if (email.trim().isEmpty()) {
            error = R.string.htc_input_empty_email;
        } else if (name.trim().isEmpty()) {
            error = R.string.htc_input_empty_name;
        } else if (pwd.isEmpty()) {
            error = R.string.htc_input_empty_password;
        } else if (!pwd.equals(pwdConfirm)) {
            error = R.string.htc_input_password_mismatch;
        }
        return showInputError(context, error);
    }

    /**
     * Sign in needs e-mail and password; a Toast says what is missing.
     */
    public static boolean verifySingInInput(Context context, String email, String pwd) {
        int error = 0;
        if (email.trim().isEmpty()) {
            error = R.string.htc_input_empty_email;
        } else if (pwd.isEmpty()) {
            error = R.string.htc_input_empty_password;
        }
        return showInputError(context, error);
    }

    private static boolean showInputError(Context context, int error) {
        // Zero means no check failed, since resource ids are non-zero.
        if (error != 0) {
            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
        }
        return error == 0;
    }

    /**
     * The input of the retry dialog: the name counts only when an account is made, so e-mail and
     * password are what must be there.
     */
    public boolean verifyInput(String email, String name, String pwd) {
        return verifySingInInput(this, email, pwd);
    }

    /**
     * The password stays in memory only; e-mail and name are saved so getUserDefaultValues can
     * prefill them later.
     */
    public void setCredentials(String email, String name, String pwd) {
        mEmail = email;
        mUserName = name;
        mPwd = pwd;
        SharedPreferences.Editor editor = getSharedPreferences("Store", Context.MODE_MULTI_PROCESS).edit();
        editor.putString("lastEmailAddress", email);
        editor.putString("lastUserName", name);
        // commit writes synchronously, so getUserDefaultValues sees the values right away.
        editor.commit();
    }

    /**
     * The last e-mail and name given: [e-mail, name].
     */
    public ArrayList<String> getUserDefaultValues() {
        SharedPreferences prefs = getSharedPreferences("Store", Context.MODE_MULTI_PROCESS);
        ArrayList<String> values = new ArrayList<String>();
        // Empty strings when nothing has been saved yet; the list always has these two entries in
        // this order.
        values.add(prefs.getString("lastEmailAddress", ""));
        values.add(prefs.getString("lastUserName", ""));
        return values;
    }

    /**
     * Takes the projects to attach and fetches each one's config in the background;
     * projectConfigRetrievalFinished turns true when all are done.
     */
    public void setSelectedProjects(ArrayList<ProjectInfo> selected) {
        selectedProjects.clear();
        for (ProjectInfo info : selected) {
            selectedProjects.add(new ProjectAttachWrapper(info));
        }
        // Set before the thread starts so a poll right after this call cannot see a stale true.
        projectConfigRetrievalFinished = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Configs are fetched one after another on this single thread; each wrapper's
                // result becomes 1 or -1 as it finishes.
                for (ProjectAttachWrapper project : selectedProjects) {
                    project.retrieveConfig();
                }
                projectConfigRetrievalFinished = true;
            }
        }).start();
    }

    public ArrayList<ProjectAttachWrapper> getSelectedProjects() {
        return selectedProjects;
    }

    public int getNumberSelectedProjects() {
        return selectedProjects.size();
    }

    /**
     * One project to attach. result: 0 new, 1 config ready, 2 ongoing, 3 attached; negative: failed,
     * the client's error number (-206 wrong password, -136 unknown e-mail, -137 account exists) or -1.
     */
    public class ProjectAttachWrapper {
        public final ProjectInfo info;
        public final String name;
        public final String url;
        public ProjectConfig config = null;
        /**
         * Volatile because the fetch thread and the attaching code write it while other threads
         * may read it.
         */
        public volatile int result = 0;

        public ProjectAttachWrapper(ProjectInfo info) {
            this.info = info;
            this.name = info.name;
            this.url = info.url;
        }

        private void retrieveConfig() {
            try {
                // Polls every 100 ms until the Monitor binding has arrived.
                while (monitor == null) {
                    Thread.sleep(100);
                }
                config = monitor.getProjectConfig(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any exception leaves config null, giving -1.
            result = (config != null) ? 1 : -1;
        }

        /**
         * Looks the account up (login) or creates it with the credentials given, then attaches.
         */
        public int lookupAndAttach(boolean login) {
            // Retries the fetch once here; if there is still no config, the -1 from retrieveConfig
            // is returned without any account call.
            if (config == null) {
                retrieveConfig();
                if (config == null) return result;
            }
            // Marks the attach as under way for any thread reading result.
            result = 2;
            try {
                AccountOut account = login ? monitor.lookupCredentials(url, mEmail, mPwd)
                        : monitor.createAccount(url, mEmail, mUserName, mPwd);
                if (account.error_num != 0) {
                    // The client's error number is passed on unchanged, e.g. -137 when sign-up
                    // finds an existing account.
                    result = account.error_num;
                } else {
                    // The authenticator from the lookup or sign-up attaches the project under that
                    // account; a false return becomes -1.
                    result = monitor.attachProject(url, config.name, account.authenticator) ? 3 : -1;
                }
            } catch (RemoteException e) {
                result = -1;
            }
            return result;
        }
    }
}
