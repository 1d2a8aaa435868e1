package com.htc.ptg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.htc.ptg.attach.ProjectAttachService;
import com.htc.ptg.client.IMonitor;
import com.htc.ptg.client.Monitor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The host's part under Robolectric: the client folder, service binding and waiting. */
public final class AppHost {
    public static File clientDir() {
        return new File(Environment.getDataDirectory(), "data/com.htc.ptg/client");
    }

    /** Empties the client folder and writes the given client_state.xml (null: none). */
    public static void client(String clientState) throws IOException {
        delete(clientDir());
        clientDir().mkdirs();
        if (clientState != null) write("client_state.xml", clientState);
    }

    public static void write(String name, String content) throws IOException {
        File file = new File(clientDir(), name);
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(content);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /** Creates both services and registers their binders, as Android binds them; gives the Monitor. */
    public static IMonitor bindServices() {
        IBinder monitor = register(Monitor.class);
        register(ProjectAttachService.class);
        return IMonitor.Stub.asInterface(monitor);
    }

    private static IBinder register(Class<? extends Service> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, service);
        IBinder binder = Robolectric.buildService(service, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), binder);
        return binder;
    }

    /** Starts the activity the given one started last, as Android would; null when none. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) return null;
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper, letting background tasks work, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    /** Lets the given time pass on the app's clock, running what falls due. */
    public static void pass(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
