/*
 * Drives the app the way a device and user would, for Robolectric tests. startServer runs a Python
 * HTTP server on the app's login port with edited data, and start goes through the launcher into
 * Login. type and clickLogin fill and submit the form, and waitFor runs the main looper while the
 * app's background requests finish. server and screen are static, so their state lasts until
 * stopServer or the next login; tests call stopServer after each run.
 */
package com.belrevik.yuntyrj;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the device and its user do in the tests: the server stand-in, the start, typing, waiting. */
class Host {
    /**
     * The running server process, or null; stopServer clears it.
     */
    static Process server;
    /** The Main2Activity that login built last, for pausing and rotating it. */
    static org.robolectric.android.controller.ActivityController<Main2Activity> screen;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts stubs/vendor_server.py on the port of R.string.lurl with a copy of its data, changed by changes. */
    static void startServer(String changes) throws Exception {
        // Each top-level key of changes replaces the same key of the base data, e.g.
        // {"version":2.5} changes only version and leaves the rest.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/vendor_data.json")), StandardCharsets.UTF_8));
        JSONObject change = new JSONObject(changes);
        for (Iterator<String> keys = change.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, change.get(key));
        }
        // The edited data goes to a temp file that is removed when the JVM exits, so the base file
        // is never changed.
        File copy = File.createTempFile("vendor_data", ".json");
        copy.deleteOnExit();
        Files.write(copy.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        int port = Uri.parse(app().getString(R.string.lurl)).getPort();
        // Server output and errors go to a log file under target.
        server = new ProcessBuilder("python3", "stubs/vendor_server.py", "" + port, copy.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/vendor_server.log")).start();
        // Polls up to 100 times, 50 ms apart (about 5 s), and returns on the first connection that
        // succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        fail("the server stand-in did not start");
    }

    static void stopServer() throws Exception {
        if (server != null) {
            // Waits for the exit so the port is free before the next startServer; a call with no
            // server does nothing.
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    static void idle() {
        // Runs every task due now on the paused main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        // Moves the looper clock forward by ms and runs the delayed tasks that fall due, e.g. 2000
        // for a tip shown after a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until cond holds, while the app's request threads talk to the server. */
    static void waitFor(Callable<Boolean> cond) throws Exception {
        // Up to 500 rounds with 20 ms real sleeps, about 10 s. The sleep lets request threads
        // finish and post; idle then delivers their messages before cond is checked.
        for (int i = 0; i < 500; i++) {
            idle();
            if (cond.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static Intent nextStarted() {
        // Removes the intent it returns, so each started activity is seen once.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The app's own start: the launcher, then the Login it starts. */
    static Login start(boolean granted) {
        if (granted) {
            // Granted before MainActivity starts, so Login already sees the permissions when it is
            // built.
            shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = nextStarted();
        assertNotNull(intent);
        shadowOf(main).clearNextStartedActivities();
        // Login is built from the intent MainActivity started, so it gets the version extra
        // exactly as set.
        return Robolectric.buildActivity(Login.class, intent).setup().get();
    }

    static void type(Login login, String user, String pwd, String gpwd) {
        ((EditText) login.findViewById(R.id.edt1)).setText(user);
        ((EditText) login.findViewById(R.id.edt2)).setText(pwd);
        ((EditText) login.findViewById(R.id.edt3)).setText(gpwd);
    }

    static void clickLogin(Login login, String user, String pwd, String gpwd) {
        type(login, user, pwd, gpwd);
        login.findViewById(R.id.bt1).performClick();
    }

    /** Logs in and builds the Main2Activity that Login starts with the reply. */
    static Main2Activity login(final Login login) throws Exception {
        // Always logs in as tao with pw1 and gp1, then waits until Login starts an activity for a
        // result.
        clickLogin(login, "tao", "pw1", "gp1");
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        // The controller is kept in screen so tests can pause or recreate the activity; idle then
        // runs the show posted in onCreate.
        screen = Robolectric.buildActivity(Main2Activity.class, intent).setup();
        idle();
        return screen.get();
    }

    /** Packs text as the server packs a page's data: gzip of the gb2312 bytes, Base64 without line breaks. */
    static String pack(String text) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The stream is closed before the bytes are read, which writes the gzip trailer; without
        // it the data would be cut short.
        try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(out)) {
            gz.write(text.getBytes("gb2312"));
        }
        // The basic encoder adds no line breaks, matching the NO_WRAP decode in jmcls.
        return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
    }

    static String toast() {
        // Null when no toast has been shown since the last reset.
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** Every text that the views under root show. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // Depth first, with a parent's text before its children's; empty texts are skipped.
        // Buttons and edit fields are TextViews too, so their texts count.
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
        }
        return out;
    }

    /** The texts of the windows that are showing, popups included. */
    static List<String> windowTexts() {
        // Idles first so views posted to show are attached before the search.
        idle();
        List<String> out = new ArrayList<>();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v.isAttachedToWindow()) out.addAll(texts(v));
        }
        return out;
    }

    /** Whether a showing window other than an activity's holds a view of type cls. */
    static boolean popupShows(Class<?> cls) {
        idle();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Any window type other than a base activity window counts as a popup, e.g. a dialog
            // or popup window.
            boolean popup = ((android.view.WindowManager.LayoutParams) v.getLayoutParams()).type
                    != android.view.WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
            if (v.isAttachedToWindow() && popup && find(v, cls::isInstance) != null) return true;
        }
        return false;
    }

    /** The view under root that shows text. */
    static View withText(View root, String text) {
        // Matches the whole text exactly and returns the first hit in depth-first order, or null.
        return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    static View find(View root, Predicate<View> what) {
        // Tests root itself before its children and stops at the first match.
        if (what.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), what);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks a button of an AlertDialog, also one whose label is blank and so not shown. */
    static void click(android.app.Dialog dialog, int which) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        // Idles so that work the click posts, such as closing the dialog, runs before the test
        // goes on.
        idle();
    }
}
