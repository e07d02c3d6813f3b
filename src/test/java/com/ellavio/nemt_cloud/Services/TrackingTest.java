/*
 * Robolectric tests of the driver tracking service, each starting with the device prepared and
 * driver 101, John Carter, stored as logged in. A test sets a GPS last-known location, moves the
 * main looper's clock on 50 seconds, then awaits the expected position change in the dispatch
 * server's output. The tests cover the start from the main screen, two positions in a row, a Stop
 * intent that ends reporting and releases the wake lock, and a restart with a null intent.
 */
package com.ellavio.nemt_cloud.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.ellavio.nemt_cloud.Activities.MainFragmentActivity;
import com.ellavio.nemt_cloud.DispatchTestSupport;
import com.ellavio.nemt_cloud.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends DispatchTestSupport {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = prepareDevice();
        storeLoggedInDriver("101", "John", "Carter");
    }

    /** The intent with which the main screen starts the tracking service. */
    private Intent openMainScreen() {
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        assertEquals("John Carter", ((TextView) main.findViewById(R.id.driverNameTV)).getText().toString());
        // Returns and removes the first intent the activity passed to startService, so a later
        // call sees only newer starts.
        return shadowOf(app).getNextStartedService();
    }

    private void placeDevice(double latitude, double longitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Advances Robolectric's paused main-looper clock by 50 seconds and runs the tasks due by
     * then, with no real wait.
     */
    private static void wait50Seconds() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
    }

    @Test
    public void mainScreenShowsTheDriverAndStartsTracking() {
        Intent intent = openMainScreen();
        assertEquals(TestServices.class.getName(), intent.getComponent().getClassName());
        assertFalse("Stop".equals(intent.getAction()));
    }

    @Test
    public void serviceSendsThePositionEvery50SecondsUntilStopped() throws Exception {
        ServiceController<TestServices> controller = Robolectric.buildService(TestServices.class, openMainScreen());
        // The main screen starts the service each time it opens; a second start must not add a second loop.
        TestServices service = controller.create().startCommand(0, 1).startCommand(0, 2).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        placeDevice(40.7128, -74.0060, 10f);
        wait50Seconds();
        // No position was sent before, so distance is 0.0; the longitude reads -74.006 because
        // Java prints -74.0060 without its trailing zero.
        awaitServer("change driver 101 position", "latitude=40.7128", "longitude=-74.006", "speed=22", "distance=0.0");

        // Only the latitude moves, by 0.029 degrees, which is about 3.2 km or 2.0 miles, matching
        // the distance=2.0 expected below.
        placeDevice(40.7418, -74.0060, 10f);
        wait50Seconds();
        awaitServer("change driver 101 position", "latitude=40.7418", "distance=2.0");

        service.onStartCommand(new Intent("Stop"), 0, 3);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        placeDevice(40.8, -74.0060, 10f);
        wait50Seconds();
        // The real sleep lets work off the main thread finish, and idle then runs anything it
        // posted, so a late send would be printed before the check.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(printed("latitude=40.8"));
    }

    @Test
    public void restartedByTheSystemGoesOnSendingThePosition() throws Exception {
        TestServices service = Robolectric.buildService(TestServices.class).create().get();
        // A null intent with START_FLAG_RETRY, as the system gives a service it recreates, must
        // still start the position loop.
        service.onStartCommand(null, Service.START_FLAG_RETRY, 1);

        placeDevice(40.7128, -74.0060, 10f);
        wait50Seconds();
        awaitServer("change driver 101 position", "latitude=40.7128");
    }
}
