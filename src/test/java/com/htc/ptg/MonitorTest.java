/*
 * Checks the bound IMonitor against the CoreClient behind it: reading projects and tasks, status
 * broadcasts each second, computation time, project and task operations, project icons and
 * accounts. setUp prepares the client, binds the services and blocks until the background count of
 * tasks done reaches 7 (3 for GPUGRID, 4 for Einstein), so every test starts after the first
 * status update. Many checks read client_state.xml through clientState() to prove that a monitor
 * call reached the client and was saved there.
 */
package com.htc.ptg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import boinc.CoreClient;

import com.htc.ptg.client.IMonitor;
import com.htc.ptg.htc.Utils.ProjectInformation;
import com.htc.ptg.rpc.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** The Monitor over the client stand-in, as the app binds it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MonitorTest {
    /**
     * Must match the saved master_url exactly, trailing slash included, since CoreClient finds
     * projects with equals.
     */
    private static final String GPU = "http://www.gpugrid.net/";
    private static final String EINSTEIN = "http://einstein.phys.uwm.edu/";

    private final Context app = RuntimeEnvironment.getApplication();
    private IMonitor monitor;

    /**
     * Order matters: the client and the done-count check are prepared before the services bind,
     * because the wait below relies on the first status update they send.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.client();
        AppHost.resetTaskDoneCheck();
        monitor = AppHost.bindServices();
        // the first status update counts the tasks done in the background
        AppHost.waitFor(() -> ProjectInformation.getTotalTaskDoneCount() == 7);
    }

    /**
     * Reads the whole file on each call, so it shows the last state CoreClient saved.
     */
    private static String clientState() throws Exception {
        return new String(Files.readAllBytes(new File(AppHost.clientDir(), "client_state.xml").toPath()));
    }

    @Test
    public void readsClientAndSendsStatusEachSecond() throws Exception {
        assertEquals(2, monitor.getProjects().size());
        assertEquals(3, monitor.getTasks().size());
        // A one-element array, because the anonymous receiver cannot assign to a captured local.
        final int[] broadcasts = { 0 };
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter("com.htc.ptg.clientstatuschange"));
        // With one status broadcast a second, three seconds give at least three; the check uses >=
        // because timing may add one more.
        AppHost.pass(Duration.ofSeconds(3));
        assertTrue(broadcasts[0] >= 3);
        // The total is the sum of the per-project counts below: 3 + 4 = 7.
        assertEquals(7, ProjectInformation.getTotalTaskDoneCount());
        assertEquals(3, ProjectInformation.getProjectTaskDoneCount(GPU));
        assertEquals(4, ProjectInformation.getProjectTaskDoneCount(EINSTEIN));
        // a first start fills the project facts from the attachable list
        assertEquals("Biology and Medicine", ProjectInformation.getProjectCategory(GPU));
        assertEquals("Milwaukee", ProjectInformation.getProjectHome(EINSTEIN));
        // Einstein carries a status that maps to this string; GPUGRID has none, so its text is
        // empty.
        assertEquals(app.getString(R.string.projects_status_dontrequestmorework), monitor.getProjectStatus(EINSTEIN));
        assertEquals("", monitor.getProjectStatus(GPU));
    }

    @Test
    public void computingTimeGrowsOnlyWhileComputing() throws Exception {
        // 3 is the computing status, which needs at least one active task in the executing state.
        assertEquals(3, monitor.getComputingStatus());
        long before = ProjectInformation.getComputationTime();
        AppHost.pass(Duration.ofSeconds(5));
        // Allows one second of slack: with before = 10000 ms, any value from 14000 to 16000
        // passes.
        assertEquals(before + 5000, ProjectInformation.getComputationTime(), 1000);
        // Mode 3 stops computing: CoreClient suspends the executing tasks (state 9), saves them,
        // and reports status 0.
        assertTrue(monitor.setRunMode(3));
        assertEquals(0, monitor.getComputingStatus());
        assertTrue(clientState().contains("<active_task_state>9</active_task_state>"));
        // One second passes first, so a status update can see the suspension before the time is
        // sampled.
        AppHost.pass(Duration.ofSeconds(1));
        long suspended = ProjectInformation.getComputationTime();
        AppHost.pass(Duration.ofSeconds(5));
        assertEquals(suspended, ProjectInformation.getComputationTime());
        // Mode 2 resumes the tasks that were not suspended through the GUI, so the status is
        // computing again.
        monitor.setRunMode(2);
        assertEquals(3, monitor.getComputingStatus());
    }

    /**
     * Linear search by name; null means the client no longer lists the task, as after an update,
     * reset or detach.
     */
    private Result task(String name) throws Exception {
        for (Result r : monitor.getTasks()) {
            if (r.name.equals(name)) return r;
        }
        return null;
    }

    @Test
    public void projectAndTaskOperationsChangeTheClient() throws Exception {
        // Op 1 is an update: the GPUGRID results that are ready to report are dropped, and the
        // ones not aborted are counted into njobs_success, which gives 4. The prefix check also
        // fixes save's order: run_mode, network_mode, then the projects.
        assertTrue(monitor.projectOp(1, GPU));
        assertNull(task("gpu_2"));
        assertTrue(clientState().startsWith("<client_state>\n<run_mode>2</run_mode>\n<network_mode>2</network_mode>\n"
                + "<project>\n<master_url>http://www.gpugrid.net/</master_url>\n<project_name>GPUGRID</project_name>\n"
                + "<host_total_credit>1234.9</host_total_credit>\n<njobs_success>4</njobs_success>"));
        // The done count follows njobs_success only after a later status update reads it, hence
        // the wait.
        AppHost.waitFor(() -> ProjectInformation.getProjectTaskDoneCount(GPU) == 4);

        // Op 12 aborts the task: its state becomes 6 and it is no longer active.
        assertTrue(monitor.resultOp(12, GPU, "gpu_1"));
        assertEquals(6, task("gpu_1").state);
        assertFalse(task("gpu_1").active_task);

        // Op 7 resets the project: all its tasks go, from memory and from the saved file, but the
        // project stays.
        assertTrue(monitor.projectOp(7, EINSTEIN));
        assertNull(task("ein_1"));
        assertFalse(clientState().contains("ein_1"));

        // Op 6 detaches the project and its tasks; a URL no project has gives false.
        assertTrue(monitor.projectOp(6, GPU));
        List<?> projects = monitor.getProjects();
        assertEquals(1, projects.size());
        assertFalse(clientState().contains(GPU));
        assertFalse(monitor.projectOp(6, "http://unknown/"));
    }

    @Test
    public void projectIconComesFromTheClientFolder() throws Exception {
        assertNull(monitor.getProjectIcon(GPU));
        File icon = new File(AppHost.clientDir(), "projects/www.gpugrid.net/stat_icon");
        icon.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap bitmap = monitor.getProjectIcon(GPU);
        assertNotNull(bitmap);
        assertEquals(8, bitmap.getWidth());
    }

    @Test
    public void clientRefusesWrongAccountsAndUnknownProjects() throws Exception {
        // A URL missing from the list of attachable projects has no server to answer, so both
        // calls fail.
        assertEquals(CoreClient.ERR_NOT_FOUND, monitor.createAccount("http://unknown/", "a@b.c", "A", "pw").error_num);
        assertNull(monitor.getProjectConfig("http://unknown/"));
        assertEquals("GPUGRID", monitor.getProjectConfig(GPU).name);
        String authenticator = monitor.createAccount(GPU, "a@b.c", "A", "pw").authenticator;
        assertEquals(CoreClient.ERR_DB_NOT_UNIQUE, monitor.createAccount(GPU, "A@B.C", "A", "other").error_num);
        assertEquals(CoreClient.ERR_DB_NOT_FOUND, monitor.lookupCredentials(GPU, "x@b.c", "pw").error_num);
        assertEquals(CoreClient.ERR_BAD_PASSWD, monitor.lookupCredentials(GPU, "a@b.c", "wrong").error_num);
        assertEquals(authenticator, monitor.lookupCredentials(GPU, "a@b.c", "pw").authenticator);
        // The authenticator was issued for GPUGRID, and CoreClient only accepts it for the URL it
        // was created for.
        assertFalse(monitor.attachProject(EINSTEIN, "Einstein@Home", authenticator));
        assertTrue(monitor.attachProject("http://boinc.bakerlab.org/rosetta/", "Rosetta@home",
                monitor.createAccount("http://boinc.bakerlab.org/rosetta/", "a@b.c", "A", "pw").authenticator));
        assertTrue(clientState().contains("<project_name>Rosetta@home</project_name>"));
    }
}
