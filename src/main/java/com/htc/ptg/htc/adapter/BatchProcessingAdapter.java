/*
 * Shows the projects of one attach batch in a list through a ProjectListHelper sorted by status,
 * which mixes status headers in among the project rows. getCount, getItem and isEnabled all read
 * the helper, so a change to any wrapper's result shows only after notifyProjectStatusChanged
 * re-sorts it. getView treats a null item as a header and draws a separator with the status tag;
 * otherwise it inflates a row with the name and result text. Tapping a row whose result is
 * negative opens the per-project credentials dialog, but only while mIsProcessing is false, a flag
 * set from outside.
 */
package com.htc.ptg.htc.adapter;

import android.app.FragmentManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.htc.lib1.cc.widget.HtcListItemSeparator;
import com.htc.ptg.R;
import com.htc.ptg.attach.ProjectAttachService.ProjectAttachWrapper;
import com.htc.ptg.htc.Utils.ProjectListHelper;
import com.htc.ptg.htc.fragment.IndividualCredentialInputFragment;

import java.util.ArrayList;

/**
 * The projects being attached, under a header per status; a failed one opens its own credentials
 * dialog when no attach is running.
 */
public class BatchProcessingAdapter extends ArrayAdapter<ProjectAttachWrapper> {
    /**
     * Built over the same entries list handed to the ArrayAdapter; positions, counts and items all
     * come from this helper, headers included.
     */
    public ProjectListHelper mDataHelper;
    /**
     * While true, taps on failed rows are ignored, so no dialog opens in the middle of a running
     * attach.
     */
    public boolean mIsProcessing = false;

    private final FragmentManager mFragmentManager;

    public BatchProcessingAdapter(Context context, int textViewResourceId, ArrayList<ProjectAttachWrapper> entries,
            FragmentManager fm) {
        super(context, textViewResourceId, entries);
        mFragmentManager = fm;
        mDataHelper = new ProjectListHelper(ProjectAttachWrapper.class, entries, ProjectListHelper.SortingType.BY_STATUS);
    }

    public void notifyProjectStatusChanged() {
        // Sorting must come first: notifyDataSetChanged makes the list call getCount and getView
        // again, and those read the helper's sorted positions.
        mDataHelper.processDataSorting();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataHelper.getSize();
    }

    @Override
    public ProjectAttachWrapper getItem(int position) {
        return (ProjectAttachWrapper) mDataHelper.getDataByPos(position);
    }

    @Override
    public boolean isEnabled(int position) {
        // Type 0 marks a project row; header positions return another type and so cannot be
        // tapped.
        return mDataHelper.getType(position) == 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ProjectAttachWrapper project = getItem(position);
        if (project == null) {
            HtcListItemSeparator sep = new HtcListItemSeparator(getContext());
            // The cast assumes that every position with no project data is a StatusItem, whose
            // mStatus picks the header text.
            sep.setText(0, ProjectListHelper.getStatusTag(((ProjectListHelper.StatusItem) mDataHelper.getItem(position)).mStatus));
            return sep;
        }
        // convertView is not reused, so each call inflates a new row.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.htc_attach_project_listitem, parent, false);
        // Rows here show only the name and the status, so the check box and the info button of the
        // shared layout are hidden.
        v.findViewById(R.id.check).setVisibility(View.GONE);
        v.findViewById(R.id.info).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.name)).setText(project.name);
        ((TextView) v.findViewById(R.id.status)).setText(getStateText(project.result));
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every failure code is negative. For example, result -206 shows the
                // wrong-password text, and a tap then shows the dialog under the tag
                // "credentials".
                if (project.result < 0 && !mIsProcessing) {
                    IndividualCredentialInputFragment.newInstance(project).show(mFragmentManager, "credentials");
                }
            }
        });
        return v;
    }

    /**
     * Result 0 or 1 means waiting, 2 ongoing and 3 attached; -206, -136 and -137 each have their
     * own failure text. Every other value, including any positive one not listed, falls to the
     * generic failure text.
     */
    private int getStateText(int result) {
        switch (result) {
            case 0:
            case 1:
                return R.string.htc_attach_state_waiting;
            case 2:
                return R.string.htc_attach_state_ongoing;
            case 3:
                return R.string.htc_attach_state_attached;
            case -206:
                return R.string.htc_attach_failed_password;
            case -136:
                return R.string.htc_attach_failed_unknown_email;
            case -137:
                return R.string.htc_attach_failed_account_exists;
            default:
                return R.string.htc_attach_failed;
        }
    }
}
