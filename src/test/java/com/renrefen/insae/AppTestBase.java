package com.renrefen.insae;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.renrefen.insae.escaner.ScannerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.ApiServer;

/** Starts the server stand-in on loopback, points the app's fixed base URL at it and trusts it, and launches MainActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String SIM = "8934071234567890123";
    protected ApiServer server;
    protected MainActivity activity;
    /** Drives the life of the activity launched last. */
    protected static ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer(new File("stubs/data"), 0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        HttpsURLConnection.setDefaultSSLSocketFactory(server.tls.getSocketFactory());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /** Launches the app as a phone would, with READ_PHONE_STATE granted and the given SIM. */
    public static MainActivity launch(String sim) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(sim);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        return activity;
    }

    /** Logs in with the registered SIM and waits for the tools list. */
    protected void login() {
        activity = launch(SIM);
        click(R.id.blogin);
        waitFor(() -> texts().contains(activity.getString(R.string.toolsm)));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a second pass on the app's clock, as between a person's actions. */
    public static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper until the condition holds, while the app's background tasks work. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met");
    }

    /** Holds the app's background tasks, such as its server calls, until the test runs them. */
    public static PausedExecutorService holdTasks() {
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        return tasks;
    }

    /** Taps the side menu's option with the given title. */
    protected void tapOption(String title) {
        ViewGroup options = (ViewGroup) find(R.id.options);
        for (int i = 0; i < options.getChildCount(); i++) {
            if (texts(options.getChildAt(i)).contains(title)) options.getChildAt(i).performClick();
        }
        idle();
    }

    /** Opens the scanner from the menu, with the camera and storage permissions granted. */
    protected ScannerFragment openScanner() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapOption(activity.getString(R.string.scanear));
        return (ScannerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainlayout);
    }

    /** Scans the code of a record. */
    protected void scanRecord(int id, int kind) {
        openScanner().handleResult(new Result("{\"a\":1,\"h\":" + id + ",\"t\":" + kind + "}", null, null, BarcodeFormat.QR_CODE));
    }

    /** Scans the code of a record and waits until its detail has loaded. */
    protected void openRecord(int id, int kind) {
        scanRecord(id, kind);
        waitForDetail();
    }

    /** Waits until the record's detail screen has finished loading. */
    protected void waitForDetail() {
        waitFor(() -> find(R.id.pprogress) != null && find(R.id.pprogress).getVisibility() == View.INVISIBLE);
    }

    /** The message of the dialog shown last, or null. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The view with the id on the screen shown on top, else anywhere in the activity. */
    protected View find(int id) {
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.mainlayout);
        View found = top == null || top.getView() == null ? null : top.getView().findViewById(id);
        return found != null ? found : activity.findViewById(id);
    }

    protected void click(int id) {
        find(id).performClick();
        idle();
    }

    protected List<String> texts() {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the visible text views under the view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view == null || !view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
