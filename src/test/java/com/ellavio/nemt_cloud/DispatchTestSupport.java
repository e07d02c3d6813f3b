package com.ellavio.nemt_cloud;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.ellavio.nemt_cloud.DataModels.SchedualListMangerDataModel.MySingleton;
import com.ellavio.nemt_cloud.SingletonClasses.UserDataSingleton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the stand-in dispatch server (stubs/dispatch-server) as its own process for each test class that
 * extends it, and plays the device's part: granted permissions, an ANDROID_ID, GPS on.
 */
public abstract class DispatchTestSupport {
    private static Process server;
    private static final List<String> output = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startDispatchServer() throws Exception {
        startServer(null);
    }

    @AfterClass
    public static void stopDispatchServer() throws Exception {
        stopServer();
    }

    /** Starts the server on the data file given, or on its own data when null, and waits until it listens. */
    public static void startServer(String dataFile) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "stubs/dispatch-server/DispatchServer.java", System.getProperty("dispatch.keystore"), "changeit"));
        if (dataFile != null) {
            command.add(dataFile);
        }
        output.clear();
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        Process started = server;
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(started.getInputStream()))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    System.out.println("[dispatch server] " + line);
                    output.add(line);
                }
            } catch (Exception ignored) {
                // the server was stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
        long deadline = System.currentTimeMillis() + 60000;
        while (!printed("listening")) {
            if (!server.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("the stand-in dispatch server did not start: " + output);
            }
            Thread.sleep(50);
        }
    }

    public static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    /** Whether the server has printed a line holding each of the texts since the test began. */
    public static boolean printed(String... texts) {
        for (String line : output) {
            boolean all = true;
            for (String text : texts) {
                all &= line.contains(text);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper, where the app's HTTP clients deliver their results, until the condition holds. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what + "; the server printed " + output);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the server prints a line holding each of the texts. */
    public static void awaitServer(String... texts) throws InterruptedException {
        await("the server to print " + String.join(", ", texts), () -> printed(texts));
    }

    /** A new device for each test: the app's singletons forgotten, permissions granted, GPS on. */
    public static Application prepareDevice() throws Exception {
        resetStatic(UserDataSingleton.class, "objUserDataSingleton");
        resetStatic(MySingleton.class, "mInstance");
        output.removeIf(line -> !line.startsWith("listening"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        setGps(true);
        return app;
    }

    public static void setGps(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** The next activity the activity started, passing over the device's permission requests. */
    public static Intent nextStarted(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    /** Stores a driver as a successful login does. */
    public static void storeLoggedInDriver(String drvCode, String fname, String lname) {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor editor = app.getSharedPreferences("com.ellavio.nemt_disptach_hospic.user", 0).edit();
        editor.putString("QST_DRIVER_CODE", drvCode);
        editor.putString("QST_DRIVER_F_NAME", fname);
        editor.putString("QST_DRIVER_L_NAME", lname);
        editor.putString("QST_DRIVER_DOMAIN", "localhost");
        editor.putBoolean("QST_DRIVER_LOGGEDIN_STATUS", true);
        editor.commit();
    }

    private static void resetStatic(Class<?> type, String field) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
