/*
 * Decides where the app opens. A secondary user is sent to a notice screen and this activity
 * closes. Otherwise it starts and binds the Monitor and, once connected, asks it for the attached
 * projects. It then forwards to the screen FirstLaunchUtility picks from whether any exist and
 * finishes right after.
 */
package com.htc.ptg;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.htc.ptg.client.IMonitor;
import com.htc.ptg.client.Monitor;
import com.htc.ptg.htc.Utils.Device;
import com.htc.ptg.htc.Utils.FirstLaunchUtility;
import com.htc.ptg.htc.activity.NotOwnerUserDialog;

/**
 * Launcher: a user that is not the device owner gets the multi-user notice; otherwise the first
 * launch routing runs once the Monitor says whether the client has a project.
 */
public class SplashActivity extends Activity {
    private boolean mIsBound = false;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Stays false when the call fails, so a failing service leads to the same route as a
            // client with no projects.
            boolean hasProject = false;
            try {
                hasProject = !IMonitor.Stub.asInterface(service).getProjects().isEmpty();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            FirstLaunchUtility.forwardActivity(SplashActivity.this, hasProject);
            finish();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Device.getIsOwnerUser()) {
            startActivity(new Intent(this, NotOwnerUserDialog.class));
            finish();
            // Returning here skips binding, so mIsBound stays false and onDestroy does not unbind.
            return;
        }
        startService(new Intent(this, Monitor.class));
        // bindService returns whether the bind was accepted; only then must onDestroy undo it.
        mIsBound = bindService(new Intent(this, Monitor.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
        super.onDestroy();
    }
}
