/*
 * A JUnit rule used once per test. before starts the local server as a node process, makes
 * AsyncTasks run at once on the calling thread, and counts Volley requests still in flight. Tests
 * then act through launch, click and tapRow, each of which ends in run. run loops over the main
 * looper, outstanding requests, pending services, pending activity starts and finished activities
 * until a pass finds none. Activities live in stack as Robolectric controllers, the last being on
 * top, while started and callers track lifecycle state and who awaits a result. after stops the
 * server and resets the listed classes' static fields.
 */
package com.d6.lib;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Request;
import com.d6.lib.activities.LoadActivity;
import com.d6.lib.activities.MainActivity;
import com.d6.lib.ads.AdConfigCache;
import com.d6.lib.ads.AdImpressionLogger;
import com.d6.lib.daos.DaoSession;
import com.d6.lib.services.DataCache;
import com.d6.lib.services.DataService;
import com.d6.lib.services.DataServiceHelper;
import com.d6.lib.services.InstallationServiceHelper;
import com.d6.lib.utils.D6Util;
import com.d6.lib.utils.SharedPreferencesManager;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part for the app in Robolectric, its host, and no more: it starts the school server
 * stand-in, launches LoadActivity, starts each activity and service the app asks for (DataService
 * in order, on this thread), hands results back, delivers broadcasts and Volley's answers by
 * idling the main looper, and prints each screen it reaches until nothing is left to run. Between
 * tests it ends the app's process: the app's static state is cleared.
 */
public class Phone extends ExternalResource {
    /** The addresses the app opened in a browser. */
    public final List<String> opened = new ArrayList<>();
    /**
     * Controllers of live activities in the order they were started; the last one is the screen on
     * top.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * For an activity started for a result: the activity that started it, which may be null, and
     * the request code, used to hand back its result when it finishes.
     */
    private final Map<Activity, Object[]> callers = new HashMap<>();
    /**
     * Activities taken through start and resume and not yet stopped, so pause and stop happen once
     * each, and a screen is resumed only when it is not already started.
     */
    private final Set<Activity> started = new HashSet<>();
    /**
     * Volley requests queued but not yet finished; run keeps looping while this is above 0.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private Process server;
    /**
     * Last screen or dialog printed, so each is printed only when it changes.
     */
    private Object shown;

    @Override
    protected void before() throws Exception {
        startServer();
        // AsyncTask work then runs at once on the calling thread, so run never has to wait for it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A queued event adds one and a finished event takes one off, leaving the number Volley
        // still has in flight.
        app().getRequestQueue().addRequestEventListener(new RequestQueue.RequestEventListener() {
            @Override
            public void onRequestEvent(Request<?> request, int event) {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) requests.incrementAndGet();
                if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) requests.decrementAndGet();
            }
        });
    }

    @Override
    protected void after() {
        stopServer();
        // Each non-final static field of these classes goes back to false if boolean and to null
        // otherwise, so the next test finds their singletons and cached state unset.
        for (Class<?> c : new Class<?>[]{SharedPreferencesManager.class, D6Util.class, DataServiceHelper.class, DataCache.class,
                InstallationServiceHelper.class, AdConfigCache.class, AdImpressionLogger.class, DataService.class, MainActivity.class}) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    try {
                        field.set(null, field.getType() == boolean.class ? (Object) false : null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    public void startServer() throws Exception {
        // The script is given the port the app and the tests use; stderr is merged into stdout so
        // one reader sees all output.
        server = new ProcessBuilder("node", "stubs/server/server.js", "8086").redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so no request goes out before it has
        // started.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    public void stopServer() {
        server.destroy();
        try {
            // Waiting until the process has exited frees the port for the next test's server.
            server.waitFor();
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than losing it.
            Thread.currentThread().interrupt();
        }
    }

    /** The server stand-in's registrations, logins and ad log. */
    public JSONObject serverState() throws Exception {
        // The \A delimiter makes next() return the whole response body as one token.
        return new JSONObject(new Scanner(new URL("http://127.0.0.1:8086/state").openStream()).useDelimiter("\\A").next());
    }

    public D6CommunicatorApplication app() {
        return (D6CommunicatorApplication) RuntimeEnvironment.getApplication();
    }

    public DaoSession db() {
        return app().getDaoSession();
    }

    /** Starts the app from its launcher screen and runs it until nothing is left to run. */
    public Phone launch() {
        // An application context can start an activity only with FLAG_ACTIVITY_NEW_TASK.
        app().startActivity(new Intent(app(), LoadActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return run();
    }

    /**
     * Returns null when no activity is on the stack.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T top() {
        return stack.isEmpty() ? null : (T) stack.get(stack.size() - 1).get();
    }

    /**
     * Needs at least one activity on the stack.
     */
    public ActivityController<? extends Activity> controller() {
        return stack.get(stack.size() - 1);
    }

    /**
     * Looks the id up among the top screen's views; the cast to the caller's type is unchecked, so
     * a wrong type fails only where the result is used.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        return (T) top().findViewById(id);
    }

    /** Clicks a view of the screen on top, then runs the app. */
    public Phone click(int id) {
        top().findViewById(id).performClick();
        return run();
    }

    /** Taps a row of a list on the screen on top, then runs the app. */
    public Phone tapRow(int listId, int row) {
        ListView list = view(listId);
        // row indexes the list's child views, so it matches the adapter position only while the
        // list is scrolled to its top.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        return run();
    }

    /**
     * Unlike click and tapRow, it does not run the app afterwards.
     */
    public Phone type(int id, String text) {
        ((TextView) top().findViewById(id)).setText(text);
        return this;
    }

    /**
     * Each pass idles the main looper for 100 ms of virtual time, then checks, in this order, for
     * requests in flight, a service to run, an activity to start and finished activities to end.
     * The loop stops on the first pass that finds none of these.
     */
    public Phone run() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Short-circuiting means at most one service or activity start per pass, so each gets
            // a looper idle before the next.
            busy = requests.get() > 0 || startService() || startActivity() || endActivities();
            if (requests.get() > 0) {
                // Volley's network threads work in real time, so the thread sleeps 10 ms to give
                // their answers time before the looper is idled again.
                sleep();
            }
            print();
        }
        return this;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs at most one pending service start, through create, handleIntent and destroy, so its
     * work is done before run goes on.
     */
    @SuppressWarnings("unchecked")
    private boolean startService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) {
            return false;
        }
        try {
            // The intent's component names the class, which must be an IntentService.
            Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /**
     * Takes the next pending activity start. An intent naming no component is only recorded in
     * opened. Otherwise the current top is paused and stopped, and the new activity is pushed and
     * taken through its lifecycle.
     */
    @SuppressWarnings("unchecked")
    private boolean startActivity() {
        IntentForResult next = shadowOf(app()).getNextStartedActivityForResult();
        if (next == null) {
            return false;
        }
        if (next.intent.getComponent() == null) {
            opened.add(next.intent.getDataString());
            System.out.println("== opens " + next.intent.getDataString());
            return true;
        }
        // Null when the first screen is started from the application context.
        Activity caller = top();
        if (started.remove(caller)) {
            controller().pause().stop();
        }
        try {
            Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, next.intent);
            stack.add(controller);
            // A negative request code means no result is expected, so no caller is recorded.
            if (next.requestCode >= 0) {
                callers.put(controller.get(), new Object[]{caller, next.requestCode});
            }
            controller.create();
            // An activity that finishes inside onCreate skips start and resume; endActivities
            // destroys it on a later pass.
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
                started.add(controller.get());
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** Destroys the finished screens, hands their results back, and shows the one then on top. */
    private boolean endActivities() {
        // Returns whether any activity ended, which tells run to keep going.
        boolean ended = false;
        // Iterates over a copy because entries are removed from stack inside the loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            Activity activity = controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            // Taken before removal, because top() changes once the controller is gone.
            boolean wasTop = activity == top();
            stack.remove(controller);
            if (started.remove(activity)) {
                controller.pause().stop();
            }
            controller.destroy();
            ended = true;
            Object[] caller = callers.remove(activity);
            // Hands the result code and intent to the caller recorded at start; an activity with
            // no recorded or null caller hands back nothing.
            if (caller != null && caller[0] != null) {
                shadowOf((Activity) caller[0]).callOnActivityResult((int) caller[1], shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
            // started.add is false for a screen that is already started, so the new top is
            // restarted and resumed only once.
            if (wasTop && top() != null && !top().isFinishing() && started.add(top())) {
                controller().restart().resume();
            }
        }
        return ended;
    }

    /** Prints the screen on top, or the dialog over it, when it is new: its name, title and visible texts. */
    private void print() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Activity activity = top();
        // A showing dialog takes precedence over the activity beneath it.
        Object screen = dialog != null && dialog.isShowing() ? dialog : activity;
        // Skips when there is nothing to show, when the screen was printed last time, or when the
        // activity is finishing.
        if (screen == null || screen == shown || (activity != null && activity.isFinishing() && screen == activity)) {
            return;
        }
        shown = screen;
        // Texts are gathered from the decor view of the dialog's or the activity's window.
        View root = dialog == screen ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        CharSequence title = dialog == screen ? "dialog"
                : activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("== " + (dialog == screen ? "Dialog" : activity.getClass().getSimpleName()) + ": " + title + "\n   " + texts);
    }

    /**
     * Walks the view tree depth first, parents before children, adding each non-empty TextView
     * that is shown and has some visible area.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect()) && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
