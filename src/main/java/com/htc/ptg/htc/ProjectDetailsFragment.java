/*
 * Shows the tasks of one project in a list, together with the project description. While resumed,
 * it rebuilds the list on every status broadcast from the Monitor binder that
 * ProjectDetailsActivity exposes. It keeps only the tasks whose project URL matches. Each row's
 * icon asks for confirmation, then sends the tapped operation to the client and refreshes.
 */
package com.htc.ptg.htc;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.ptg.R;
import com.htc.ptg.client.IMonitor;
import com.htc.ptg.htc.activity.ProjectDetailsActivity;
import com.htc.ptg.htc.adapter.TasksListAdapter;
import com.htc.ptg.rpc.Result;

import java.util.ArrayList;

/**
 * The tasks of one project (argument "url") and its description (argument "description"),
 * refreshed on each client status change.
 */
public class ProjectDetailsFragment extends Fragment {
    private String mUrl;
    /**
     * Shared with the adapter, which reads it directly; update refills it in place and then
     * notifies.
     */
    private final ArrayList<TaskData> data = new ArrayList<TaskData>();
    private TasksListAdapter listAdapter;

    private final BroadcastReceiver mClientStatusChangeRec = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mUrl = getArguments().getString("url");
        HtcListView lv = new HtcListView(getActivity());
        listAdapter = new TasksListAdapter(getActivity(), 0, data);
        listAdapter.setDescription(getArguments().getString("description"));
        lv.setAdapter(listAdapter);
        lv.setDividerController(listAdapter);
        return lv;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; the update call here fills the list at once instead of
        // waiting up to a second for the next broadcast.
        getActivity().registerReceiver(mClientStatusChangeRec, new IntentFilter("com.htc.ptg.clientstatuschange"));
        update();
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(mClientStatusChangeRec);
        super.onPause();
    }

    private void update() {
        IMonitor monitor = ProjectDetailsActivity.monitor;
        // Until the activity's binding arrives there is nothing to read, and the list keeps its
        // previous contents.
        if (monitor == null) return;
        try {
            data.clear();
            for (Result result : monitor.getTasks()) {
                // Tasks are matched by exact project URL string.
                if (result.project_url.equals(mUrl)) {
                    final TaskData task = new TaskData(result);
                    task.iconClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The icon's view tag carries the operation code, e.g. 12 for abort as
                            // listed in IMonitor.
                            confirmTaskOp(task, (Integer) v.getTag());
                        }
                    };
                    data.add(task);
                }
            }
            listAdapter.notifyDataSetChanged();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks first, then runs the task operation in the button's tag on the task.
     */
    private void confirmTaskOp(final TaskData task, final int operation) {
        new HtcAlertDialog.Builder(getActivity())
                .setTitle(R.string.tasks_confirm_abort_title)
                .setMessage(getString(R.string.tasks_confirm_abort_message, task.result.name))
                .setPositiveButton(R.string.tasks_confirm_abort_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        task.nextState = operation;
                        try {
                            ProjectDetailsActivity.monitor.resultOp(operation, task.result.project_url, task.result.name);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        // Refreshes at once rather than waiting for the next status broadcast.
                        update();
                    }
                })
                .setNegativeButton(R.string.confirm_cancel, null)
                .show();
    }

    /**
     * One task row; nextState is the operation asked for and not yet seen done (-1: none).
     */
    public static class TaskData {
        public final String id;
        public final Result result;
        public int nextState = -1;
        public View.OnClickListener iconClickListener;

        public TaskData(Result result) {
            this.result = result;
            // The task name doubles as the row id.
            this.id = result.name;
        }

        /**
         * The task's state, with the made-up states 100 (task suspended by user), 101 (project
         * suspended by user) and 102 (ready to report) before the client's own.
         */
        public int determineState() {
            // Checks run in priority order: a task suspended by the user gives 100 even if its
            // project is also suspended or it is ready to report.
            if (result.suspended_via_gui) return 100;
            if (result.project_suspended_via_gui) return 101;
            // result state 3: compute error, 6: aborted
            if (result.ready_to_report && result.state != 3 && result.state != 6) return 102;
            // A running task reports its active task state; otherwise the result's own state is
            // returned.
            return result.active_task ? result.active_task_state : result.state;
        }
    }
}
