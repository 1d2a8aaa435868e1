/*
 * Declares the calls the screens make on the Monitor, with Stub as a Binder base that registers
 * itself under a descriptor. asInterface recovers the implementing object through
 * queryLocalInterface, so callers make plain method calls with no parceling. Numeric codes for
 * status, modes and operations are handed on to the client unchanged.
 */
package com.htc.ptg.client;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.htc.ptg.rpc.AccountOut;
import com.htc.ptg.rpc.AcctMgrInfo;
import com.htc.ptg.rpc.Project;
import com.htc.ptg.rpc.ProjectConfig;
import com.htc.ptg.rpc.ProjectInfo;
import com.htc.ptg.rpc.Result;

import java.util.List;

/**
 * What the screens ask of the Monitor service. The service runs in the app's own process, so the
 * binder hands out the service's object itself.
 */
public interface IMonitor extends IInterface {
    /** 0: computing suspended, 2: idle, 3: computing */
    int getComputingStatus() throws RemoteException;
    boolean getShowAdvanced() throws RemoteException;
    /** run and network modes: 2 auto, 3 never */
    boolean setRunMode(int mode) throws RemoteException;
    boolean setNetworkMode(int mode) throws RemoteException;
    void forceRefresh() throws RemoteException;
    /** operations: 1 update, 6 detach, 7 reset */
    boolean projectOp(int op, String url) throws RemoteException;
    /** operation 12: abort */
    boolean resultOp(int op, String url, String name) throws RemoteException;
    List<Project> getProjects() throws RemoteException;
    List<Result> getTasks() throws RemoteException;
    AcctMgrInfo getAcctMgrInfo() throws RemoteException;
    List<ProjectInfo> getAttachableProjects() throws RemoteException;
    Bitmap getProjectIcon(String url) throws RemoteException;
    String getProjectStatus(String url) throws RemoteException;
    ProjectConfig getProjectConfig(String url) throws RemoteException;
    AccountOut lookupCredentials(String url, String email, String pwd) throws RemoteException;
    AccountOut createAccount(String url, String email, String userName, String pwd) throws RemoteException;
    boolean attachProject(String url, String projectName, String authenticator) throws RemoteException;

    abstract class Stub extends Binder implements IMonitor {
        private static final String DESCRIPTOR = "com.htc.ptg.client.IMonitor";

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface on this binder hands
            // it back.
            attachInterface(this, DESCRIPTOR);
        }

        public static IMonitor asInterface(IBinder obj) {
            // A null binder gives null; otherwise the result is the object attached under
            // DESCRIPTOR in this process, cast to IMonitor.
            return obj == null ? null : (IMonitor) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder.
            return this;
        }
    }
}
