package com.dranozo.note.android.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dranozo.note.android.phone.app.ConfigCenter;
import com.dranozo.note.android.phone.app.NoteApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import noteserver.NoteServer;

/**
 * Test helper: starts the program as the launcher does (the launcher activity the manifest names),
 * with the stand-in note server from stubs/, and follows the screens it opens.
 */
public final class AppStart {
    public static final String EMAIL = "user@test.example";
    public static final String PASSWORD = "secret123";
    /** The uncaught-exception handler the program installed at its last start. */
    public static Thread.UncaughtExceptionHandler crashHandler;

    private AppStart() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stand-in server on a free port, with one account, and the program pointed at it. */
    public static NoteServer server() throws IOException {
        NoteServer server = NoteServer.start(0);
        server.addAccount(EMAIL, PASSWORD);
        ConfigCenter.serverRoot = server.getRoot();
        return server;
    }

    /** The state a login leaves: terms agreed, the account stored, auto login on; services started. */
    public static void signedIn() {
        // without a stand-in server the program is pointed at a closed port on this machine
        if (!ConfigCenter.serverRoot.startsWith("http://127.0.0.1:")) ConfigCenter.serverRoot = "http://127.0.0.1:9/";
        ConfigCenter config = new ConfigCenter();
        config.setAgreeTerm(true);
        config.setUserEmail(EMAIL);
        config.saveUserPassword(PASSWORD);
        config.setAutoLogin(true);
        NoteApp.initServices();
        startupThreadEnded();
        // the crash handler the program installed ends the process: kept here for UpdateTest, and
        // taken off so that a stray failure on a thread a test left running can't end the test run
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Builds the launcher activity from the manifest and returns the screen it opens next. */
    public static Activity launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Robolectric.buildActivity(launcherClass(launcher), launcher).setup();
        return next();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launcherClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Builds, starts and shows the activity the program started last; null when none. */
    public static Activity next() {
        startupThreadEnded(); // the terms agreed on a screen start it too
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null) return null;
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(launcherClass(intent), intent).setup();
        idle();
        return controller.get();
    }

    /**
     * Waits for the thread each fresh start runs (ConfigCenter.runNoteSystemInBackground): its index
     * rebuild wipes the index and refills it from the notes, so a note written meanwhile is indexed twice.
     */
    private static void startupThreadEnded() {
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            Thread pending = null;
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                StackTraceElement[] stack = entry.getValue();
                // a thread that is started but doesn't run yet shows no frames
                if (stack.length == 0 && entry.getKey().getThreadGroup() == group
                        || Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("runNoteSystemTask"))) {
                    pending = entry.getKey();
                }
            }
            if (pending == null) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                pending.join(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background HTTP answers on it). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
