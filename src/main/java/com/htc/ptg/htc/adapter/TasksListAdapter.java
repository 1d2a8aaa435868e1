/*
 * Builds a fixed-shape detail list: a tasks header, one row per task (or a single "no tasks" row),
 * a description header, and a description row. Positions are computed from entries.size() on every
 * call, so getCount, getItem, isEnabled, getView and getDividerType must stay consistent with each
 * other. Task rows show the app name, a progress circle colored by the project's category, elapsed
 * time, a status text from determineStatusText, and a delete button whose state depends on the
 * task's state and pending action.
 */
package com.htc.ptg.htc.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.htc.lib1.cc.widget.HtcIconButton;
import com.htc.lib1.cc.widget.HtcListItem1LineCenteredText;
import com.htc.lib1.cc.widget.HtcListItemSeparator;
import com.htc.lib1.cc.widget.IDividerController;
import com.htc.ptg.R;
import com.htc.ptg.htc.ProjectDetailsFragment.TaskData;
import com.htc.ptg.htc.Utils.ProjectInformation;
import com.htc.ptg.htc.widget.Circle;
import com.htc.ptg.utils.Logging;

import java.util.ArrayList;

public class TasksListAdapter extends ArrayAdapter<TaskData> implements IDividerController {

    private Activity activity;
    private LayoutInflater mLayoutInflater;

    private ArrayList<TaskData> entries;

    /**
     * Text for the last row. It is read only when that row is built, so the list must be redrawn
     * after it changes.
     */
    private String mDescription;

    public TasksListAdapter(Activity activity, int textViewResourceId, ArrayList<TaskData> entries) {
        super(activity, textViewResourceId, entries);

        this.entries = entries;
        this.activity = activity;

        // The inflater is fetched once and reused by getView for every row.
        mLayoutInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Three fixed rows plus the task rows, with at least one task row. Example: 2 tasks give 5
     * positions; no tasks give 4.
     */
    public int getCount() {
        return (entries.size() == 0 ? 1 : entries.size()) + 3;
    }

    /**
     * Position 0 is the header, so task k sits at position k+1. Headers, the description and the
     * no-content row return null.
     */
    public TaskData getItem(int position) {
        if (entries.size() > 0 && position >= 1 && position <= entries.size()) {
            return entries.get(position - 1);
        } else {
            return null;
        }
    }

    /**
     * Only real task rows are enabled, so the no-content row is disabled as well.
     */
    public boolean isEnabled(int position) {
        //top separator, bottom separator, description are disabled
        return entries.size() > 0 && position >= 1 && position <= entries.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With no tasks, one placeholder row still occupies position 1, which shifts the trailing
        // rows accordingly.
        int task_count = entries.size() == 0 ? 1 : entries.size();

        View v = null;
        // The header, description and no-content rows are built fresh each time and ignore
        // convertView.
        if (position == 0) {
            HtcListItemSeparator sep = new HtcListItemSeparator(activity);
            sep.setText(0, R.string.htc_status_ongoing_tasks);
            v = sep;
        } else if (position == task_count + 1) {
            HtcListItemSeparator sep = new HtcListItemSeparator(activity);
            sep.setText(0,R.string.htc_status_description);
            v = sep;
        } else if (position == task_count + 2) {
            v = mLayoutInflater.inflate(R.layout.htc_listitem_description, null);

            // set the description here
            TextView tv = (TextView) v.findViewById(R.id.description);
            tv.setText(mDescription);
        } else if (entries.size() == 0) {
            v = mLayoutInflater.inflate(R.layout.htc_listitem_no_content, null);
            HtcListItem1LineCenteredText tv = (HtcListItem1LineCenteredText) v.findViewById(R.id.text);
            tv.setText(R.string.htc_status_no_task);
            tv.setTextNoContentStyle();
        } else {
            TaskData listItem = entries.get(position - 1);

            // A recycled view is reused only when its tag matches this task's id. Non-task rows
            // carry no tag, so they always force a new inflation.
            View vi = convertView;
            Boolean setup = false;
            if (vi == null) {
                setup = true;
            } else {
                final String viewId = (String) vi.getTag();
                if (viewId == null) {
                    setup = true;
                } else {
                    if (!listItem.id.equals(viewId)) {
                        setup = true;
                    }
                }
            }
            if (setup) {
                vi = mLayoutInflater.inflate(R.layout.tasks_layout_listitem_htc, null);
                vi.setTag(listItem.id);
            }
            TextView task_title = (TextView) vi.findViewById(R.id.task_title);
            TextView time = (TextView) vi.findViewById(R.id.task_time);
            TextView status = (TextView) vi.findViewById(R.id.task_status);
            Circle percentage = (Circle) vi.findViewById(R.id.percentage);
            percentage.setType(Circle.CircleType.Percentage);

            String cat = ProjectInformation.getProjectCategory(listItem.result.project_url);
            // The same category color is passed for both color arguments.
            percentage.setColor(ProjectInformation.getProjectCategoryColor(cat),ProjectInformation.getProjectCategoryColor(cat) );

            // For the listed result states the circle is forced to 0 instead of showing
            // fraction_done.
            if (listItem.result.state == 6 ||
                    listItem.result.state == 3 ||
                    listItem.result.state == 1 ||
                    listItem.result.state == 5 ||
                    listItem.result.state == 4 ||
                    listItem.result.state == 102 ||
                    listItem.result.state == 7
                    ) {
                // these states show no progress
                percentage.setPercentage(0);
            } else {
                // The value is truncated: a fraction_done of 0.456 shows as 45.
                percentage.setPercentage((int) (listItem.result.fraction_done * 100.0f));
            }

            task_title.setText(listItem.result.app.getName());

            int elapsedTime;
            // Running tasks show their live elapsed time; others show the recorded final time.
            if (listItem.result.active_task) {
                elapsedTime = (int) listItem.result.elapsed_time;
            } else {
                elapsedTime = (int) listItem.result.final_elapsed_time;
            }
            // Converts seconds to HH:MM:SS, for example 3725 to 01:02:05. Hours do not wrap at 24,
            // so 90000 shows as 25:00:00.
            time.setText(String.format("%02d:%02d:%02d", elapsedTime / 3600, (elapsedTime / 60) % 60, elapsedTime % 60));

            status.setText(determineStatusText(listItem));

            HtcIconButton deleteButton = (HtcIconButton) vi.findViewById(R.id.btn_delete);
            // The delete button is enabled only when there is no pending action (nextState -1) and
            // the task is not in state 6; only then are its click listener and tag set.
            if (listItem.determineState() == 6) {
                // aborted task
                deleteButton.setEnabled(false);
            } else if (listItem.nextState == -1) {
                // no pending action, it's safe to allow to remove tasks now
                deleteButton.setOnClickListener(listItem.iconClickListener);
                deleteButton.setTag(Integer.valueOf(12));
                deleteButton.setEnabled(true);
            } else {
                // pending action, disable it temporarily
                deleteButton.setEnabled(false);
            }

            return vi;
        }
        return v;
    }

    /**
     * The highest truncated completion percentage across all tasks, or 0 when there are none.
     */
    public int getMaxCompletion() {
        int result = 0;

        for (TaskData t : entries) {
            result = Math.max(result, (int) (t.result.fraction_done * 100.0f));
        }
        return result;
    }

    /**
     * Maps the task's state to localized text. States 100 to 102 are checked before the
     * active/result split, so they apply to either kind of task.
     */
    private String determineStatusText(TaskData tmp) {
        String string = "";
        Integer status = tmp.determineState();
        if (status == 100) {
            // made up state: suspended by user
            string = activity.getString(R.string.tasks_custom_suspended_via_gui);
        } else if (status == 101) {
            // made up state: project suspend by user
            string = activity.getString(R.string.tasks_custom_project_suspended_via_gui);
        } else if (status == 102) {
            string = activity.getString(R.string.tasks_custom_ready_to_report);
        } else if (tmp.result.active_task) {
            // "Active" tasks
            switch (status) {
                case 0:
                    string = activity.getString(R.string.tasks_active_uninitialized);
                    break;
                case 1:
                    string = activity.getString(R.string.tasks_active_executing);
                    break;
                case 5:
                    string = activity.getString(R.string.tasks_active_abort_pending);
                    break;
                case 8:
                    string = activity.getString(R.string.tasks_active_quit_pending);
                    break;
                case 9:
                    string = activity.getString(R.string.tasks_active_suspended);
                    break;
                // An unmapped state on a running task is logged and shown as "--".
                default:
                    if (Logging.WARNING)
                        Log.w(Logging.TAG, "determineStatusText could not map: " + tmp.determineState());
                    string = "--";
            }
        } else {
            // "Result" tasks
            switch (status) {
                case 0:
                    string = activity.getString(R.string.tasks_result_new);
                    break;
                case 1:
                    string = activity.getString(R.string.tasks_result_files_downloading);
                    break;
                case 2:
                    string = activity.getString(R.string.tasks_result_files_downloaded);
                    break;
                case 3:
                    string = activity.getString(R.string.tasks_result_compute_error);
                    break;
                case 4:
                    string = activity.getString(R.string.tasks_result_files_uploading);
                    break;
                case 5:
                    string = activity.getString(R.string.tasks_result_files_uploaded);
                    break;
                case 6:
                    string = activity.getString(R.string.tasks_result_aborted);
                    break;
                case 7:
                    string = activity.getString(R.string.tasks_result_upload_failed);
                    break;
                // An unmapped state on a finished or pending result is logged and shown as blank
                // text.
                default:
                    if (Logging.WARNING)
                        Log.w(Logging.TAG, "determineStatusText could not map: " + tmp.determineState());
                    string = "";
            }
        }
        return string;
    }

    @Override
    public int getDividerType(int position) {
        int task_count = (entries.size() == 0 ? 1 : entries.size());
        //don't show divider above/below separators or below the last line
        if ((position <= 0 || position >= entries.size()) && position != task_count + 2) {
            return 0;
        } else {
            return 1;
        }
    }


}
