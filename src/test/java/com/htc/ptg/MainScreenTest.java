/*
 * Exercises the main list, project details with their menu and tasks, task state words and the
 * share flow against the fixed client data in AppHost.STATE. setUp edits that state before use: it
 * adds attached_via_acct_mgr after every dont_request_more_work tag and appends an acct_mgr block.
 * setUp then writes the project list, resets the done-task check, binds services and waits until
 * ProjectInformation counts 7 done tasks. Screens are read back as text through rows and texts,
 * which flatten each row into a "|"-joined string. The tests act through the IMonitor that
 * bindServices returns and move time with AppHost.pass or waitFor.
 */
package com.htc.ptg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.htc.ptg.client.IMonitor;
import com.htc.ptg.htc.ProjectDetailsFragment.TaskData;
import com.htc.ptg.htc.Utils.ProjectInformation;
import com.htc.ptg.htc.activity.ProjectDetailsActivity;
import com.htc.ptg.htc.adapter.TasksListAdapter;
import com.htc.ptg.rpc.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/** The main screen, a project's details with its menu and tasks, and sharing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    private static final String GPU = "http://www.gpugrid.net/";

    private final Context app = RuntimeEnvironment.getApplication();
    private IMonitor monitor;

    @Before
    public void setUp() throws Exception {
        // String.replace changes every occurrence, so each project holding that tag also becomes
        // attached via the account manager.
        AppHost.client(AppHost.STATE.replace("<dont_request_more_work/>", "<dont_request_more_work/><attached_via_acct_mgr/>")
                .replace("</client_state>", "<acct_mgr><name>BAM!</name><url>http://bam.example.org/</url></acct_mgr></client_state>"));
        AppHost.write("all_projects_list.xml", AppHost.LIST);
        AppHost.resetTaskDoneCheck();
        monitor = AppHost.bindServices();
        // Tests begin only once the done-task total reaches 7, the total this client state
        // produces.
        AppHost.waitFor(() -> ProjectInformation.getTotalTaskDoneCount() == 7);
    }

    /** Each row's visible texts joined by "|", a header row as "# text". */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A TextView with no parent is a header or description row, and any other row is
            // flattened with texts.
            if (row instanceof TextView && !(row.getParent() instanceof View)) {
                // Description rows get no "# " prefix, so headers and plain text stay apart in
                // expected strings.
                rows.append(row.getId() == R.id.description ? "" : "# ").append(((TextView) row).getText());
            } else {
                rows.append(texts(row, new StringBuilder()));
            }
            rows.append('\n');
        }
        return rows.toString();
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // Hidden views and their subtrees are skipped, so text the UI hides never appears in
        // comparisons.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            // The separator goes in only after the first text, so a row with texts A and B gives
            // "A|B".
            out.append(out.length() > 0 ? "|" : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static ListView list(Activity activity) {
        // The list is expected as the first child of frame_container.
        return (ListView) ((ViewGroup) activity.findViewById(R.id.frame_container)).getChildAt(0);
    }

    private static String status(Activity activity) {
        // The status line is read from the first child of status_container.
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.status_container)).getChildAt(0)).getText().toString();
    }

    private BOINCActivity main() {
        BOINCActivity main = Robolectric.buildActivity(BOINCActivity.class).setup().get();
        // Time is passed after setup so the screen has received an update before callers read it.
        AppHost.pass(Duration.ofSeconds(1));
        return main;
    }

    private Activity details(Activity main, int row) throws Exception {
        ListView list = list(main);
        // Row indexes include the header rows, so row 1 is the first project under its category
        // and row 3 the first under the second category.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Activity details = AppHost.next(main);
        AppHost.pass(Duration.ofSeconds(1));
        return details;
    }

    @Test
    public void mainScreenListsProjectsByCategoryWithAccountManagerLast() throws Exception {
        // The first project gets a stat_icon file and the other does not, so only the first
        // project's icon view is tagged with its URL.
        File icon = new File(AppHost.clientDir(), "projects/www.gpugrid.net/stat_icon");
        icon.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BOINCActivity main = main();
        assertEquals("Computing", status(main));
        ListView list = list(main);
        // Projects are grouped under category headers, with the account manager block last showing
        // its name and URL.
        assertEquals("# Biology and Medicine\nGPUGRID|Barcelona|Running|3|1234\n# Physical Science\n"
                + "Einstein@Home|Milwaukee|Won't get new tasks|4|0\n# Account Manager\nBAM!|http://bam.example.org/\n", rows(list));
        View gpu = list.getAdapter().getView(1, null, list);
        assertEquals(GPU, gpu.findViewById(R.id.project_icon).getTag());
        assertEquals(null, list.getAdapter().getView(3, null, list).findViewById(R.id.project_icon).getTag());

        // the running mark goes with the next update after the task stops
        monitor.setRunMode(3);
        // After the run-mode change, two seconds let the status and rows refresh, and the Running
        // word is gone from the first project row.
        AppHost.pass(Duration.ofSeconds(2));
        assertEquals("Computing is paused", status(main));
        assertTrue(rows(list).contains("GPUGRID|Barcelona|3|1234\n"));
    }

    @Test
    public void detailsShowTitleTasksAndDescription() throws Exception {
        // The stored last email, together with setProjectEMail for this URL, makes the details
        // title show that address beside the project name.
        app.getSharedPreferences("Store", Context.MODE_PRIVATE).edit().putString("lastEmailAddress", "ann@example.org").commit();
        ProjectInformation.setProjectEMail(GPU);
        BOINCActivity main = main();
        Activity details = details(main, 1);
        // The back mark and its separator are removed so only the title texts remain.
        assertEquals("GPUGRID|ann@example.org", texts(details.getActionBar().getCustomView(), new StringBuilder()).toString()
                .replace("\u2039|", ""));
        assertEquals("# Ongoing tasks\n25|%|ACEMD|01:02:05|Running\n0|%|ACEMD|25:00:00|Ready to report\n"
                + "# Description\nAbout GPUGRID\n", rows(list(details)));

        // The first details screen is finished before a second one opens from the same main
        // screen.
        details.finish();
        Activity einstein = details(main, 3);
        // A project attached through the account manager shows that label where the other showed
        // an email.
        assertTrue(texts(einstein.getActionBar().getCustomView(), new StringBuilder()).toString().endsWith("Einstein@Home|Account Manager"));
        assertEquals("# Ongoing tasks\n0|%|Pulsar search|00:00:00|Ready to start\n# Description\nAbout Einstein@Home\n",
                rows(list(einstein)));
        // After projectOp(7, …) and one second of time, the task section holds only the No task
        // placeholder.
        monitor.projectOp(7, "http://einstein.phys.uwm.edu/");
        AppHost.pass(Duration.ofSeconds(1));
        assertEquals("# Ongoing tasks\nNo task\n# Description\nAbout Einstein@Home\n", rows(list(einstein)));
    }

    /** The options menu as the action bar builds it. */
    private static Menu menu(Activity activity) {
        // A PopupMenu supplies a real Menu, and create then prepare follows the framework's order,
        // so titles set during prepare are seen.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Idles before clicking so the dialog is shown, then idles again so work posted by the
     * positive button finishes before assertions.
     */
    private static void confirm() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void detailsMenuPausesUpdatesResetsRemovesAndVisits() throws Exception {
        BOINCActivity main = main();
        Activity details = details(main, 1);
        Menu menu = menu(details);
        // The run-mode title shows the action available, and reset stays hidden while advanced
        // options are off.
        assertEquals("Pause computing", menu.findItem(R.id.run_mode).getTitle().toString());
        assertFalse(menu.findItem(R.id.projects_control_reset).isVisible());
        details.onOptionsItemSelected(menu.findItem(R.id.run_mode));
        // The title changes only after a later refresh, so waitFor polls instead of checking once.
        AppHost.waitFor(() -> "Resume computing".equals(menu(details).findItem(R.id.run_mode).getTitle().toString()));
        details.onOptionsItemSelected(menu(details).findItem(R.id.run_mode));
        AppHost.waitFor(() -> "Pause computing".equals(menu(details).findItem(R.id.run_mode).getTitle().toString()));

        details.onOptionsItemSelected(menu(details).findItem(R.id.projects_control_update));
        // The update is seen through this project's done count reaching 4, with one task left for
        // the URL.
        AppHost.waitFor(() -> ProjectInformation.getProjectTaskDoneCount(GPU) == 4);
        assertEquals(1, monitor.getTasks().stream().filter(t -> t.project_url.equals(GPU)).count());

        details.onOptionsItemSelected(menu(details).findItem(R.id.projects_control_visit_website));
        Intent web = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(GPU), web.getData());

        // Setting showAdvanced in the default preferences is what makes reset visible.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showAdvanced", true).commit();
        assertTrue(menu(details).findItem(R.id.projects_control_reset).isVisible());
        details.onOptionsItemSelected(menu(details).findItem(R.id.projects_control_reset));
        confirm();
        // A confirmed reset leaves the project with no tasks.
        assertEquals(0, monitor.getTasks().stream().filter(t -> t.project_url.equals(GPU)).count());

        details.onOptionsItemSelected(menu(details).findItem(R.id.projects_control_remove));
        confirm();
        // A confirmed remove finishes the details screen, and after a second the project is gone
        // from the main list.
        assertTrue(details.isFinishing());
        AppHost.pass(Duration.ofSeconds(1));
        assertFalse(rows(list(main)).contains("GPUGRID"));
    }

    @Test
    public void eachDetailsScreenUnbindsOnlyItsOwnConnection() throws Exception {
        BOINCActivity main = main();
        ListView list = list(main);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        // The bound-connection count is taken before two details screens open from the same intent
        // and a third opens with no extras.
        int bound = host.getBoundServiceConnections().size();
        ActivityController<ProjectDetailsActivity> first = Robolectric.buildActivity(ProjectDetailsActivity.class, open).setup();
        ActivityController<ProjectDetailsActivity> second = Robolectric.buildActivity(ProjectDetailsActivity.class, open).setup();
        ActivityController<ProjectDetailsActivity> empty = Robolectric.buildActivity(ProjectDetailsActivity.class).setup();
        // Without the project extra, the screen finishes itself during setup.
        assertTrue(empty.get().isFinishing());
        int unbound = host.getUnboundServiceConnections().size();
        empty.destroy();
        // Destroying the empty screen unbinds no connection.
        assertEquals(unbound, host.getUnboundServiceConnections().size());
        second.destroy();
        first.destroy();
        // Once both real screens are destroyed, the bound count is back to its earlier value.
        assertEquals(bound, host.getBoundServiceConnections().size());
    }

    @Test
    public void runModeBeforeTheMonitorConnectsChangesNothing() throws Exception {
        Activity details = details(main(), 1);
        // The monitor is a static field shared by details screens; clearing it acts like a screen
        // whose monitor has not connected, and finally restores it.
        IMonitor connected = ProjectDetailsActivity.monitor;
        ProjectDetailsActivity.monitor = null;
        // Running AsyncTasks inline makes the run-mode task complete before the looper idles, so
        // an unchanged title means nothing happened rather than not yet.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            details.onOptionsItemSelected(menu(details).findItem(R.id.run_mode));
            shadowOf(android.os.Looper.getMainLooper()).idle();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
            ProjectDetailsActivity.monitor = connected;
        }
        assertEquals("Pause computing", menu(details).findItem(R.id.run_mode).getTitle().toString());
    }

    @Test
    public void deleteButtonAbortsTaskAfterConfirm() throws Exception {
        Activity details = details(main(), 1);
        ListView list = list(details);
        // Row 1 is the first task, after the Ongoing tasks header.
        View row = list.getAdapter().getView(1, null, list);
        assertTrue(row.findViewById(R.id.btn_delete).isEnabled());
        row.findViewById(R.id.btn_delete).performClick();
        confirm();
        row = list.getAdapter().getView(1, null, list);
        // A confirmed delete shows the task as Aborted at 0 percent and disables its delete
        // button.
        assertEquals("0|%|ACEMD|01:02:05|Aborted", texts(row, new StringBuilder()).toString());
        assertFalse(row.findViewById(R.id.btn_delete).isEnabled());
    }

    @Test
    public void taskStateWordsAndProgressFollowTheState() {
        // Task rows are built straight from Result objects, with no monitor involved.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<TaskData> tasks = new ArrayList<TaskData>();
        String[] expected = {
                "Computation error|0", "Running|50", "Paused|50", "--|50", "Suspended by user|50",
                "Project suspended by user|50", "Ready to report|0", "Aborted|0", "Downloading|0" };
        for (int i = 0; i < expected.length; i++) {
            Result r = new Result();
            r.name = "t" + i;
            r.fraction_done = 0.5f;
            // Entry i of each array, and each index condition below, describes the task whose
            // expected words are expected[i].
            r.state = new int[] { 3, 2, 2, 2, 2, 2, 5, 6, 1 }[i];
            r.active_task = i >= 1 && i <= 5;
            r.active_task_state = new int[] { 0, 1, 9, 4, 1, 1, 0, 0, 0 }[i];
            r.suspended_via_gui = i == 4;
            r.project_suspended_via_gui = i == 5;
            r.ready_to_report = i == 6 || i == 7;
            tasks.add(new TaskData(r));
        }
        TasksListAdapter adapter = new TasksListAdapter(activity, 0, tasks);
        for (int i = 0; i < expected.length; i++) {
            // Position i + 1 skips the header row the adapter shows first.
            View row = adapter.getView(i + 1, null, null);
            // The fraction 0.5 appears as 50 only where expected says so, and the other tasks show
            // 0.
            assertEquals(expected[i], ((TextView) row.findViewById(R.id.task_status)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.textPercentage1)).getText());
        }
    }

    @Test
    public void shareSendsCardWithComputingTime() throws Exception {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Compose";
        mail.nonLocalizedLabel = "Mail";
        // Exactly one app is registered for image/png ACTION_SEND, so the chooser lists one entry.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), mail);
        BOINCActivity main = main();
        monitor.setRunMode(3);
        AppHost.pass(Duration.ofSeconds(1));
        app.getSharedPreferences("HTC_ComputationTime", Context.MODE_PRIVATE).edit()
                .putLong("total", 2 * 86400000L + 3 * 3600000L + 4 * 60000L + 5000L).commit();
        // Menu.FIRST is the id of the share item.
        main.onOptionsItemSelected(menu(main).findItem(Menu.FIRST));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Share via", shadowOf(chooser).getTitle().toString());
        ListView apps = (ListView) shadowOf(chooser).getView();
        assertEquals(1, apps.getAdapter().getCount());
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        // The share intent is started later, so the test waits until an activity start is
        // recorded.
        AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("org.example.mail.Compose", sent.getComponent().getClassName());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("2 days, 3 hours and 4 minutes"));
        // The card is decoded from the stream URI's file path and must be 1080 pixels wide.
        Bitmap card = BitmapFactory.decodeFile(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertNotNull(card);
        assertEquals(1080, card.getWidth());
    }
}
