package com.htc.ptg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.htc.ptg.attach.ProjectAttachService;
import com.htc.ptg.client.IMonitor;
import com.htc.ptg.client.Monitor;
import com.htc.ptg.htc.PTGApplication;
import com.htc.ptg.htc.Utils.TaskDoneAsyncTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** The host's part under Robolectric: the client folder, service binding and waiting. */
public final class AppHost {
    /** Two projects (3 and 4 tasks done), three tasks: one runs, one is ready to report. */
    public static final String STATE = "<client_state>\n"
            + "<project><master_url>http://www.gpugrid.net/</master_url><project_name>GPUGRID</project_name>"
            + "<host_total_credit>1234.9</host_total_credit><njobs_success>3</njobs_success></project>\n"
            + "<project><master_url>http://einstein.phys.uwm.edu/</master_url><project_name>Einstein@Home</project_name>"
            + "<njobs_success>4</njobs_success><dont_request_more_work/></project>\n"
            + "<result><name>gpu_1</name><project_url>http://www.gpugrid.net/</project_url><app_name>ACEMD</app_name>"
            + "<state>2</state><active_task><active_task_state>1</active_task_state><fraction_done>0.25</fraction_done>"
            + "<elapsed_time>3725</elapsed_time></active_task></result>\n"
            + "<result><name>gpu_2</name><project_url>http://www.gpugrid.net/</project_url><app_name>ACEMD</app_name>"
            + "<state>5</state><final_elapsed_time>90000</final_elapsed_time><ready_to_report/></result>\n"
            + "<result><name>ein_1</name><project_url>http://einstein.phys.uwm.edu/</project_url><app_name>Pulsar search</app_name>"
            + "<state>2</state></result>\n"
            + "</client_state>\n";

    /** The attachable projects: the two above and one whose URL is not HTTPS-safe. */
    public static final String LIST = "<projects>\n"
            + project("GPUGRID", "http://www.gpugrid.net/", "Biology and Medicine", "Barcelona")
            + project("Einstein@Home", "http://einstein.phys.uwm.edu/", "Physical Science", "Milwaukee")
            + project("Rosetta@home", "http://boinc.bakerlab.org/rosetta/", "Biology and Medicine", "Seattle")
            + project("Local", "http://127.0.0.1:9/local/", "Earth Sciences", "Here")
            + "</projects>\n";

    /**
     * The image points to a file: URL under the client folder. Tests that write logo.png there get
     * an icon without any network access.
     */
    private static String project(String name, String url, String area, String home) {
        return "<project><name>" + name + "</name><url>" + url + "</url><general_area>" + area + "</general_area><home>"
                + home + "</home><description>About " + name + "</description><image>file:" + clientDir()
                + "/logo.png</image></project>\n";
    }

    /** The client folder with STATE and LIST. */
    public static void client() throws IOException {
        // Writes client_state.xml and then the project list.
        client(STATE);
        write("all_projects_list.xml", LIST);
    }
    public static File clientDir() {
        // Under the emulated data directory, so the app and the tests see the same files.
        return new File(Environment.getDataDirectory(), "data/com.htc.ptg/client");
    }

    /** Empties the client folder and writes the given client_state.xml (null: none). */
    public static void client(String clientState) throws IOException {
        // Removes everything, so no file left by an earlier test carries over.
        delete(clientDir());
        clientDir().mkdirs();
        // With null the folder stays empty, so the Monitor starts with no projects.
        if (clientState != null) write("client_state.xml", clientState);
    }

    public static void write(String name, String content) throws IOException {
        File file = new File(clientDir(), name);
        // Lets a name include subfolders.
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(content);
        }
    }

    private static void delete(File f) {
        // listFiles() is null for a plain file or a missing path. Children go first because
        // File.delete fails on a folder that is not empty.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /** Creates both services and registers their binders, as Android binds them; gives the Monitor. */
    public static IMonitor bindServices() {
        // Both must be registered before any activity binds. The Monitor's binder is kept for the
        // tests.
        IBinder monitor = register(Monitor.class);
        register(ProjectAttachService.class);
        // On a binder from the same process, asInterface returns the local object, so calls made
        // through it are direct.
        return IMonitor.Stub.asInterface(monitor);
    }

    private static IBinder register(Class<? extends Service> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, service);
        // onBind runs after create(), as in a real bind.
        IBinder binder = Robolectric.buildService(service, intent).create().get().onBind(intent);
        // From now on, bindService for this intent hands the app this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), binder);
        return binder;
    }

    /** Starts the activity the given one started last, as Android would; null when none. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity takes the intent off the queue, so each started activity is
        // followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) return null;
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        // Runs the work the new screen posted during setup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Runs the main looper, letting the app's clock and background tasks go on, until the condition
     * holds (10 s at most).
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds give 25 s on the app clock. The 20 ms real sleep in each round, about 10 s in
        // total, lets background threads advance.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            pass(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // One last run, so work finished on the final round shows in the UI before the check.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    /**
     * Forgets the task-done check of earlier tests in this sandbox (its state is static) and the
     * counts they left. A parse an earlier test started can outlive it and, through the app's
     * static application, write its counts into this test's: so it is waited for first.
     */
    public static void resetTaskDoneCheck() throws ReflectiveOperationException, InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits at most about 10 s for queued and running AsyncTasks to drain.
        for (int i = 0; i < 500 && (!tasks.getQueue().isEmpty() || tasks.getActiveCount() > 0); i++) Thread.sleep(20);
        // commit() writes synchronously, so the clear has happened before the next test reads the
        // counts.
        PTGApplication.getAppContext().getSharedPreferences("HTC_ProjectTaskDoneCount", Context.MODE_MULTI_PROCESS).edit().clear().commit();
        for (String name : new String[] { "sTaskRunning", "sLastTaskSize", "sLastProjectSize" }) {
            Field field = TaskDoneAsyncTask.class.getDeclaredField(name);
            field.setAccessible(true);
            // The boxed value must match each field's type: Boolean for sTaskRunning, Integer for
            // the two int sizes.
            field.set(null, name.equals("sTaskRunning") ? (Object) false : (Object) 0);
        }
    }

    /** Lets the given time pass on the app's clock, running what falls due. */
    public static void pass(Duration duration) {
        // Only the main looper moves; background threads run on real time.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
