/*
 * Lists the attached projects and the account manager in rows, using one list that is shared with
 * the ProjectsListAdapter made in onCreateView. update() refills that list from the static
 * Monitor: one row per project, with its stored task-done count and a click listener that opens
 * the details, and then a row for the account manager if there is one. After the adapter is
 * notified, each project with an executing task is marked as running. update() runs on each resume
 * and on each client-status broadcast, whose receiver is registered only between onResume and
 * onPause.
 */
package com.htc.ptg.htc.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.lib1.cc.widget.HtcListView;
import com.htc.ptg.BOINCActivity;
import com.htc.ptg.client.IMonitor;
import com.htc.ptg.htc.Utils.ProjectInformation;
import com.htc.ptg.htc.activity.ProjectDetailsActivity;
import com.htc.ptg.htc.adapter.ProjectsListAdapter;
import com.htc.ptg.rpc.AcctMgrInfo;
import com.htc.ptg.rpc.Project;
import com.htc.ptg.rpc.ProjectInfo;
import com.htc.ptg.rpc.Result;

import java.util.ArrayList;

/**
 * The attached projects and the account manager, rebuilt from the Monitor on each client status
 * change; a project row opens its details.
 */
public class ProjectsFragment extends Fragment {
    /**
     * The same instance is handed to the adapter, so update() clears and refills it in place
     * instead of replacing it.
     */
    private final ArrayList<ProjectsListData> data = new ArrayList<ProjectsListData>();
    private ProjectsListAdapter listAdapter;

    /**
     * Calls update() on each broadcast that the client status changed.
     */
    private final BroadcastReceiver mClientStatusChangeRec = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HtcListView lv = new HtcListView(getActivity());
        listAdapter = new ProjectsListAdapter(getActivity(), lv, 0, data);
        return lv;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts are missed while the fragment is paused, so the update() that follows brings
        // the list up to date on each resume.
        getActivity().registerReceiver(mClientStatusChangeRec, new IntentFilter("com.htc.ptg.clientstatuschange"));
        update();
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(mClientStatusChangeRec);
        super.onPause();
    }

    private void update() {
        final IMonitor monitor = BOINCActivity.monitor;
        // Returns without change until the Monitor is bound and onCreateView has made the adapter.
        if (monitor == null || listAdapter == null) return;
        try {
            // If a Monitor call throws RemoteException after this clear, the list is left partly
            // filled and the adapter is not notified.
            data.clear();
            for (final Project project : monitor.getProjects()) {
                ProjectsListData item = new ProjectsListData();
                item.id = project.master_url;
                item.project = project;
                // These are the counts stored by ParseProjectData, keyed by the same master_url.
                item.taskDone = ProjectInformation.getProjectTaskDoneCount(project.master_url);
                item.projectsListClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The Monitor and the project are captured here; the description is
                        // fetched only when the row is tapped.
                        showDetails(monitor, project);
                    }
                };
                data.add(item);
            }
            AcctMgrInfo acctMgr = monitor.getAcctMgrInfo();
            if (acctMgr != null) {
                ProjectsListData item = new ProjectsListData();
                item.id = acctMgr.acct_mgr_url;
                // The account-manager row has no Project and no click listener; its id is the
                // manager's URL.
                item.isMgr = true;
                item.acctMgrInfo = acctMgr;
                data.add(item);
            }
            // Running marks are set after the list is notified; every executing task marks its
            // project by URL, so a project with several such tasks is marked more than once before
            // the marks are applied.
            listAdapter.notifyProjectStatusChanged();
            for (Result task : monitor.getTasks()) {
                // active task state 1: executing
                if (task.active_task && task.active_task_state == 1) {
                    listAdapter.setProjectRunningState(task.project_url);
                }
            }
            listAdapter.applyProjectRunningState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a ProjectInfo from the project's name and URL. The description comes from the
     * attachable project with the same URL; if none matches, or the call throws RemoteException,
     * it stays empty and the details still open.
     */
    private void showDetails(IMonitor monitor, Project project) {
        ProjectInfo info = new ProjectInfo();
        info.name = project.project_name;
        info.url = project.master_url;
        try {
            for (ProjectInfo attachable : monitor.getAttachableProjects()) {
                if (attachable.url.equals(project.master_url)) {
                    info.description = attachable.description;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(getActivity(), ProjectDetailsActivity.class);
        intent.putExtra("projectInfo", info);
        // Lets the details screen know whether the project came through the account manager.
        intent.putExtra("isAttachedViaAcctMgr", project.attached_via_acct_mgr);
        startActivity(intent);
    }

    /**
     * One row: an attached project, or the account manager (isMgr) with its info.
     */
    public static class ProjectsListData {
        /**
         * Holds master_url for a project row and the manager's URL for the manager row.
         */
        public String id;
        public Project project;
        public boolean isMgr;
        public AcctMgrInfo acctMgrInfo;
        public int taskDone;
        public View.OnClickListener projectsListClickListener;
    }
}
