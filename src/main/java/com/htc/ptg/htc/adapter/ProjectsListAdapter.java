/*
 * Shows projects in a list grouped under category separators, with account-manager rows placed
 * last. updateEntriesMapping builds mEntriesMapping, which maps each visible list position either
 * to a separator or to an index into entries. Every position-based method goes through that
 * mapping, so notifyProjectStatusChanged must run after entries changes. A second, independent
 * state is mMapRunningState: callers mark running project URLs with setProjectRunningState and
 * then call applyProjectRunningState once per cycle, and getView shows a running label for marked
 * projects.
 */
package com.htc.ptg.htc.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.lib1.cc.widget.HtcListItemSeparator;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.IDividerController;
import com.htc.ptg.BOINCActivity;
import com.htc.ptg.R;
import com.htc.ptg.htc.PTGApplication;
import com.htc.ptg.htc.Utils.Imaging;
import com.htc.ptg.htc.Utils.ProjectInformation;
import com.htc.ptg.htc.fragment.ProjectsFragment;
import com.htc.ptg.utils.Logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProjectsListAdapter extends ArrayAdapter<ProjectsFragment.ProjectsListData>
        implements IDividerController, Comparator<ProjectsListAdapter.ListItem> {
    /**
     * One visible row, either a separator or a pointer into entries. For manager rows mName stays
     * unset; compare never reads it for them.
     */
    static class ListItem {
        public boolean mIsSeparator;
        public String mName;
        public String mCategory;
        public int mEntriesID;
    }

    /**
     * Keyed by project URL. Integer.MAX_VALUE means first marked since the last apply, a positive
     * count means marked again, and 0 means not marked since the last apply.
     */
    Map<String, Integer> mMapRunningState = new HashMap<String, Integer>();


    private Activity activity;
    private ArrayList<ProjectsFragment.ProjectsListData> entries;
    /**
     * Position-ordered rows including separators; mEntriesID values are indexes into entries, not
     * list positions.
     */
    private ArrayList<ListItem> mEntriesMapping = new ArrayList<ListItem>();

    public ProjectsListAdapter(Activity activity, HtcListView listView, int textViewResourceId,
            ArrayList<ProjectsFragment.ProjectsListData> entries) {
        super(activity, textViewResourceId, entries);
        this.entries = entries;
        this.activity = activity;
        // The mapping must exist before setAdapter below, because the list view calls getCount and
        // getView through it.
        this.updateEntriesMapping();
        listView.setAdapter(this);
        listView.setDividerController(this);
        listView.setOnItemClickListener(getOnItemClickListener());
    }

    /**
     * Rebuilds the position mapping: one row per entry, sorted by this class's compare, then a
     * separator inserted ahead of each run of equal categories (case-insensitive).
     */
    private void updateEntriesMapping() {
        mEntriesMapping.clear();

        for (int i = 0; i < entries.size(); i++) {
            ListItem li = new ListItem();
            li.mIsSeparator = false;

            if (entries.get(i).isMgr) {
                li.mCategory = activity.getResources().getString(R.string.htc_account_manager);
            } else {
                li.mName = entries.get(i).project.project_name;
                li.mCategory = ProjectInformation.getProjectCategory(entries.get(i).id);
                // A project with no known category is filed under the localized "others" category.
                if (li.mCategory == null || li.mCategory.isEmpty()) {
                    li.mCategory = PTGApplication.getAppContext().getString(R.string.htc_category_others);
                }
            }
            li.mEntriesID = i;
            mEntriesMapping.add(li);
        }

        // Sorting needs mCategory and mName already filled in, which is why the first loop
        // completes before the separators are added.
        Collections.sort(mEntriesMapping, this);
        //split into categories
        String lastCategory="";

        for (int i=0;i<mEntriesMapping.size();i++) {
            String category = mEntriesMapping.get(i).mCategory;
            if (!category.equalsIgnoreCase(lastCategory)) {
                ListItem li = new ListItem();
                li.mIsSeparator = true;
                li.mCategory = category;
                // Inserting at i shifts the current row to i+1, and the post-increment skips it,
                // since it shares this category. Example: [A:X, B:X, C:Y] becomes [sepX, A, B,
                // sepY, C].
                mEntriesMapping.add(i++, li);
                lastCategory = category;
            }
        }
    }

    public AdapterView.OnItemClickListener getOnItemClickListener() {

        return new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                    int position, long id) {
                // Separator rows have no entry, so data stays null and the click does nothing.
                final ProjectsFragment.ProjectsListData data = mEntriesMapping.get(position).mIsSeparator ? null :
                        entries.get(mEntriesMapping.get(position).mEntriesID);

                // Clicks that arrive while the activity is closing are dropped before any listener
                // runs.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (data != null && data.projectsListClickListener != null) {
                    data.projectsListClickListener.onClick(view);
                }
            }
        };
    }

    /**
     * Repeated calls before an apply only increase the count, which stays capped at MAX_VALUE. A
     * null URL is ignored.
     */
    public void setProjectRunningState(String url) {
        if (url != null) {
            Integer count = mMapRunningState.get(url);
            if (count == null) {
                count = Integer.MAX_VALUE;
            } else if (count < Integer.MAX_VALUE) {
                count++;
            }
            mMapRunningState.put(url, count);
        }
    }

    /**
     * Example cycle for one URL: mark then apply (MAX_VALUE, set to 0, changed), mark then apply
     * (1, set to 0, unchanged), no mark then apply (0, removed, changed). A refresh is triggered
     * only when a project starts or stops being marked.
     */
    public void applyProjectRunningState() {
        boolean changed = false;
        Iterator<Map.Entry<String, Integer>> itr = mMapRunningState.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, Integer> proj = itr.next();
            if (proj.getValue() > 0) {
                if (proj.getValue() == Integer.MAX_VALUE) changed = true;
                proj.setValue(0);  // set to 0 will help us clear out unused projects.
            } else {
                itr.remove();
                changed = true;
            }
        }
        if (changed) {
            notifyDataSetChanged();
        }
    }

    /**
     * Must be called after the backing entries list changes; otherwise positions still point at
     * stale indexes.
     */
    public void notifyProjectStatusChanged() {
        updateEntriesMapping();
        notifyDataSetChanged();
    }

    public int getCount() {
        return mEntriesMapping.size();
    }

    /**
     * Position is a list position, not an index into entries.
     */
    public ProjectsFragment.ProjectsListData getItem(int position) {
        return entries.get(mEntriesMapping.get(position).mEntriesID);
    }

    /**
     * Ids are list positions, so they change whenever the mapping is rebuilt.
     */
    public long getItemId(int position) {
        return position;
    }

    public String getName(int position) {
        return entries.get(mEntriesMapping.get(position).mEntriesID).project.project_name;
    }

    public String getURL(int position) {
        return entries.get(mEntriesMapping.get(position).mEntriesID).id;
    }

    public int getTaskDone(int position) {
        return entries.get(mEntriesMapping.get(position).mEntriesID).taskDone;
    }

    public Bitmap getIcon(int position) {

        Bitmap projectIcon=null;

        try {
            // Any exception from the monitor lookup is logged and yields a null icon, which
            // getView replaces with a default image.
            projectIcon = BOINCActivity.monitor.getProjectIcon(entries.get(mEntriesMapping.get(position).mEntriesID).id);
        } catch (Exception e) {
            if (Logging.WARNING) Log.w(Logging.TAG, "ProjectsListAdapter: Could not load data, clientStatus not initialized.");
        }
        return projectIcon;
    }

    /**
     * Reuses convertView only when its tag equals this project's id. Separators are always built
     * fresh, because data is null for them.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ProjectsFragment.ProjectsListData data = mEntriesMapping.get(position).mIsSeparator ? null :
            entries.get(mEntriesMapping.get(position).mEntriesID);
        Boolean isAcctMgr = data == null ? false : data.isMgr;

        View vi = convertView;
        Boolean setup = false;
        if (vi == null) {
            setup = true;
        } else {
            final String viewId = (String) vi.getTag();
            if (data == null || !data.id.equals(viewId)) {
                setup = true;
            }
        }

        if(setup) {
            if (data == null) {
                //separator entry
                vi = new HtcListItemSeparator(activity);
            } else if (isAcctMgr) {
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.projects_layout_listitem_acctmgr_htc,
                        null);
            } else {
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.projects_layout_listitem_htc,
                        null);
            }
            // The tag set here is the project id that the reuse test above compares against.
            if (data != null) vi.setTag(data.id);
        }
        if (data == null) {
            ((HtcListItemSeparator) vi).setText(0, ProjectInformation.getProjectCategoryTranslated(mEntriesMapping.get(position).mCategory));
        } else if (isAcctMgr) {
            TextView tvName = (TextView) vi.findViewById(R.id.name);
            tvName.setText(data.acctMgrInfo.acct_mgr_name);
            TextView tvUrl = (TextView) vi.findViewById(R.id.url);
            tvUrl.setText(data.acctMgrInfo.acct_mgr_url);
        } else {
            TextView tvName = (TextView) vi.findViewById(R.id.project_name);
            tvName.setText(getName(position));
            TextView tvHome = (TextView) vi.findViewById(R.id.project_home);
            String homeText = ProjectInformation.getProjectHome(getURL(position));
            if (homeText==null || homeText.isEmpty()) {
                tvHome.setVisibility(View.GONE);
            } else {
                tvHome.setVisibility(View.VISIBLE);
                tvHome.setText(homeText);
            }
            TextView tvTask = (TextView) vi.findViewById(R.id.project_task);
            tvTask.setText(String.valueOf(getTaskDone(position)));
            TextView tvStatus = (TextView) vi.findViewById(R.id.project_status);
            // A project counts as running only while its master URL is a key in the running-state
            // map. Otherwise the status text comes from the monitor.
            if (mMapRunningState.containsKey(data.project.master_url)) {
                tvStatus.setText(R.string.tasks_active_executing);
            } else {
                    String statusText="";
                // Any exception from the monitor leaves statusText at its initial value.
                try {
                    statusText = BOINCActivity.monitor.getProjectStatus(data.project.master_url);
                } catch (Exception e) {
                }
                tvStatus.setText(statusText);
            }

            ImageView ivIcon = (ImageView) vi.findViewById(R.id.project_icon);
            // The icon view's own tag records whose icon it holds, so decoding and cropping are
            // skipped when the row shows the same project again.
            String finalIconId = (String) ivIcon.getTag();
            if (finalIconId == null || !finalIconId.equals(data.id)) {
                Bitmap icon = getIcon(position);
                // The tag is not set for the default image, so the real icon is retried on every
                // bind until it loads.
                if (icon == null) {
                    ivIcon.setImageBitmap(Imaging.getCircleCroppedBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.boinc)));
                } else {
                    ivIcon.setImageBitmap(Imaging.getCircleCroppedBitmap(icon));
                    ivIcon.setTag(data.id);
                }
            }

            // Credit is truncated, not rounded: 1234.9 is shown as 1234.
            Integer totalCredit = Double.valueOf(data.project.host_total_credit).intValue();
            TextView tvCredits = (TextView) vi.findViewById(R.id.project_credits);
            tvCredits.setText(String.valueOf(totalCredit));
        }
        return vi;
    }

    @Override
    public boolean isEnabled(int position) {
        // Separator rows cannot be clicked or selected.
        return !mEntriesMapping.get(position).mIsSeparator;
    }

    /**
     * Account managers sort after all projects. Projects are ordered by category, then by name,
     * both ignoring case.
     */
    @Override
    public int compare(ListItem lhs, ListItem rhs) {
        //sort on category and name, account managers come last

        int result;

        if (entries.get(lhs.mEntriesID).isMgr) {
            if (entries.get(rhs.mEntriesID).isMgr) {
                result = 0;
            } else {
                result = 1;
            }
        } else {
            if (entries.get(rhs.mEntriesID).isMgr) {
                result = -1;
            } else {
                result = lhs.mCategory.compareToIgnoreCase(rhs.mCategory);
                if (result == 0) {
                    result = lhs.mName.compareToIgnoreCase(rhs.mName);
                }
            }
        }

        return result;
    }

    @Override
    public int getDividerType(int position) {
        // Type 0 is used for a separator row and for the row directly above a separator; type 1 is
        // used for every other row.
        if (mEntriesMapping.get(position).mIsSeparator || (position + 1 < mEntriesMapping.size() && mEntriesMapping.get(position + 1).mIsSeparator)) {
            return 0;
        } else {
            return 1;
        }
    }
}
