package com.talralin.iforces;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.manager.VehicleDBHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import standin.IForcesServer;
import standin.Launcher;

import static org.junit.Assert.fail;

/**
 * Shared test plumbing: the host (REST stand-in, BLE, media, bound services), waiting for
 * results that come back on the main looper, and reading what a screen or dialog shows.
 */
public final class TestUtil {

    private static IForcesServer sServer;
    private static HttpServer sBadGateway;

    private TestUtil() {
    }

    /**
     * Prepares the host for one test and returns the REST stand-in; one server serves the whole
     * run.
     */
    public static IForcesServer host() throws IOException {
        if (sServer == null) {
            sServer = new IForcesServer().start();
        }
        System.setProperty("iforces.api.url", sServer.url());
        freshApp();
        Launcher.prepareHost(RuntimeEnvironment.getApplication());
        return sServer;
    }

    /**
     * Points the app at a gateway that answers every request with 502 and an HTML page, as a
     * proxy does when the server is down; the next host() points it back at the stand-in.
     */
    public static void badGateway() throws IOException {
        if (sBadGateway == null) {
            sBadGateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            sBadGateway.createContext("/", ex -> {
                byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes("UTF-8");
                ex.sendResponseHeaders(502, page.length);
                ex.getResponseBody().write(page);
                ex.close();
            });
            sBadGateway.start();
        }
        System.setProperty("iforces.api.url", "http://127.0.0.1:" + sBadGateway.getAddress().getPort() + "/");
    }

    /** Drops the app singletons (settings, database) bound to an earlier test's application. */
    public static void freshApp() {
        clearStatic(SettingsManager.class, "mSettingsManager");
        clearStatic(VehicleDBHelper.class, "sInstance");
    }

    /** Runs the main looper until the condition holds, at most 10 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Like waitFor, but fails when the main thread had an uncaught exception meanwhile, which
     * crashes the app on a device.
     */
    public static void waitWithoutCrash(String what, Callable<Boolean> condition) throws Exception {
        Thread main = Thread.currentThread();
        Thread.UncaughtExceptionHandler old = main.getUncaughtExceptionHandler();
        final Throwable[] crash = new Throwable[1];
        main.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            waitFor(what, () -> crash[0] != null || condition.call());
        } finally {
            main.setUncaughtExceptionHandler(old);
        }
        if (crash[0] != null) {
            throw new AssertionError("the app crashed", crash[0]);
        }
    }

    /** The latest dialog shown, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts of the shown TextViews under view, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.isShown()) {
            if (view instanceof TextView) {
                out.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }

    public static String texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    private static void clearStatic(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
