/*
 * Lists the projects a user can join and lets them tick several. When the Monitor binding arrives,
 * it filters the attachable projects through ProjectInformation.filterHTTPSProject and wraps each
 * in an entry. ProjectListHelper then orders them by category. The adapter draws category
 * separators and checkable rows from the helper's positions. A second binding to
 * ProjectAttachService receives the ticked projects when continue is pressed.
 */
package com.htc.ptg.attach;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.lib1.cc.widget.HtcListItemSeparator;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.ptg.R;
import com.htc.ptg.client.IMonitor;
import com.htc.ptg.client.Monitor;
import com.htc.ptg.htc.Utils.FirstLaunchUtility;
import com.htc.ptg.htc.Utils.ProjectInformation;
import com.htc.ptg.htc.Utils.ProjectListHelper;
import com.htc.ptg.htc.activity.BaseActivity;
import com.htc.ptg.htc.fragment.ProjectInfoFragment;
import com.htc.ptg.rpc.ProjectInfo;

import java.util.ArrayList;

/**
 * The attachable projects that are safe over HTTPS, by category, to check the ones to join;
 * continue hands them to ProjectAttachService and opens the attach screen.
 */
public class SelectionListActivity extends BaseActivity {
    /**
     * The same list is handed to the helper below, so clearing and filling it here changes what
     * the helper sorts and the adapter shows.
     */
    private final ArrayList<ProjectListEntry> entries = new ArrayList<ProjectListEntry>();
    private ProjectListHelper mDataHelper = new ProjectListHelper(ProjectListEntry.class, entries, ProjectListHelper.SortingType.BY_CATEGORY);
    private final SelectionAdapter mAdapter = new SelectionAdapter();

    private ProjectAttachService attachService = null;

    private final ServiceConnection mMonitorConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                ArrayList<ProjectInfo> safe = ProjectInformation.filterHTTPSProject(
                        new ArrayList<ProjectInfo>(IMonitor.Stub.asInterface(service).getAttachableProjects()));
                entries.clear();
                // A null result from the filter leaves the list empty instead of failing.
                if (safe != null) {
                    for (ProjectInfo info : safe) {
                        entries.add(new ProjectListEntry(info));
                    }
                }
                // Sorting happens before notifying, since the adapter reads positions only through
                // the helper.
                mDataHelper.processDataSorting();
                mAdapter.notifyDataSetChanged();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    private final ServiceConnection mASConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            attachService = ((ProjectAttachService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            attachService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HtcListView lv = (HtcListView) findViewById(R.id.listview);
        lv.setAdapter(mAdapter);
        lv.setDividerController(mDataHelper);
        bindService(new Intent(this, Monitor.class), mMonitorConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, ProjectAttachService.class), mASConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Both bindings made in onCreate are undone here.
        unbindService(mMonitorConnection);
        unbindService(mASConnection);
        super.onDestroy();
    }

    public void backClicked(View v) {
        finish();
    }

    public void continueClicked(View v) {
        ArrayList<ProjectInfo> selected = new ArrayList<ProjectInfo>();
        for (ProjectListEntry entry : entries) {
            // Gathers ticked projects in list order; separators are not entries, so only real
            // projects are collected.
            if (entry.checked) selected.add(entry.info);
        }
        if (selected.isEmpty()) {
            Toast.makeText(this, R.string.htc_select_projects_none, Toast.LENGTH_LONG).show();
            return;
        }
        // Until ProjectAttachService has connected, a tap that passes the check above hands
        // nothing over.
        if (attachService != null) {
            attachService.setSelectedProjects(selected);
            FirstLaunchUtility.showAttachProcessing(this);
        }
    }

    @Override
    protected int getActivityLayoutResource() {
        return R.layout.htc_attach_project_list_layout;
    }

    @Override
    protected int getActionbarTitleResource() {
        return R.string.htc_select_projects_title;
    }

    /**
     * One attachable project; am marks an account manager.
     */
    public static class ProjectListEntry {
        public final ProjectInfo info;
        public boolean am = false;
        /**
         * Toggled by row taps and read by continueClicked; it lives on the entry, so it outlasts
         * the row views being rebuilt.
         */
        public boolean checked = false;

        public ProjectListEntry(ProjectInfo info) {
            this.info = info;
        }
    }

    private class SelectionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mDataHelper.getSize();
        }

        @Override
        public Object getItem(int position) {
            return mDataHelper.getDataByPos(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only type 0 positions, the project rows, respond to taps; separator positions are
            // disabled.
            return mDataHelper.getType(position) == 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ProjectListEntry entry = (ProjectListEntry) getItem(position);
            // The helper returns no data at a category position, so a null entry means a separator
            // row is drawn.
            if (entry == null) {
                HtcListItemSeparator sep = new HtcListItemSeparator(SelectionListActivity.this);
                String category = ((ProjectListHelper.CategoryItem) mDataHelper.getItem(position)).mCategory;
                sep.setText(0, ProjectInformation.getProjectCategoryTranslated(category));
                return sep;
            }
            // A new row is inflated every time without reusing convertView, so the checkbox state
            // always comes from entry.checked.
            View v = getLayoutInflater().inflate(R.layout.htc_attach_project_listitem, parent, false);
            ((TextView) v.findViewById(R.id.name)).setText(entry.info.name);
            v.findViewById(R.id.status).setVisibility(View.GONE);
            final CheckBox check = (CheckBox) v.findViewById(R.id.check);
            check.setChecked(entry.checked);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Updates the entry first, then the checkbox, so the tick matches what
                    // continueClicked reads.
                    entry.checked = !entry.checked;
                    check.setChecked(entry.checked);
                }
            });
            v.findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProjectInfoFragment.newInstance(entry.info).show(getFragmentManager(), "info");
                }
            });
            return v;
        }
    }
}
