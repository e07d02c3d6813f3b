/*
 * Tests LoginActivity under Robolectric against the dispatch server process that
 * DispatchTestSupport runs, taking the server's printed lines as proof of what arrived. Login
 * takes two presses. The first press, with domain, user and password, fetches the vehicle list and
 * reveals the vehicle button. The second press, made after a vehicle is picked, logs in. The
 * helpers openAndType, fetchVehicles and login build that sequence. await keeps the main looper
 * running because HTTP results are delivered there.
 */
package com.ellavio.nemt_cloud.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ellavio.nemt_cloud.DispatchTestSupport;
import com.ellavio.nemt_cloud.R;
import com.ellavio.nemt_cloud.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_cloud.fcm.UserSessionManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Extending DispatchTestSupport starts the server once for the class and stops it after the last
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends DispatchTestSupport {

    @Before
    public void setUp() throws Exception {
        // Forgets the UserDataSingleton and MySingleton instances and the previous test's server
        // lines. It also grants location and phone-state permissions, sets ANDROID_ID to device-1
        // and turns GPS on.
        prepareDevice();
    }

    private static LoginActivity open() {
        // setup() takes the activity through create, start and resume, so its start-up work has
        // run before a test looks.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static LoginActivity openAndType(String user, String password) {
        LoginActivity activity = open();
        ((EditText) activity.findViewById(R.id.userDomainET)).setText("localhost");
        ((EditText) activity.findViewById(R.id.userNameET)).setText(user);
        ((EditText) activity.findViewById(R.id.userPasswordET)).setText(password);
        return activity;
    }

    /** The first Login press, which fetches the vehicle list. */
    private static Button fetchVehicles(LoginActivity activity) throws InterruptedException {
        Button vehicle = activity.findViewById(R.id.userVehicalET);
        activity.findViewById(R.id.loginButton).performClick();
        // The button only becomes visible once the vehicle list response is handled on the main
        // looper, which await keeps running.
        await("the vehicle button", () -> vehicle.getVisibility() == View.VISIBLE);
        return vehicle;
    }

    /** Types the credentials, picks the vehicle from the list and presses Login. */
    private static LoginActivity login(String password, int vehicle) throws InterruptedException {
        LoginActivity activity = openAndType("jdriver", password);
        fetchVehicles(activity).performClick();
        // clickOnItem takes a list index. In the list asserted below, 0 is the wheelchair van and
        // 1 the sedan.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(vehicle);
        // This second press sends the actual login.
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    @Test
    public void opensTheLoginFormAsksForPermissionsAndGetsThePushToken() {
        LoginActivity activity = open();

        assertTrue(activity.findViewById(R.id.userDomainET) instanceof EditText);
        assertTrue(activity.findViewById(R.id.userNameET) instanceof EditText);
        assertTrue(activity.findViewById(R.id.userPasswordET) instanceof EditText);
        assertTrue(activity.findViewById(R.id.rememberMeCheckButton) instanceof CheckBox);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.userVehicalET).getVisibility());
        // Only the last permission request is inspected: it must hold the boot and storage
        // permissions but not fine location.
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.RECEIVE_BOOT_COMPLETED));
        assertTrue(asked.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertFalse(asked.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertNotNull(activity.FCMToken);
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesTheApp() {
        LoginActivity activity = open();

        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        // Idling 2.1 seconds lets the two-second window from the first press lapse. The next press
        // therefore counts as a new first press and must not finish the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // This press falls inside the window the previous one opened, so the activity finishes and
        // starts the home screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(nextStarted(activity).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void loginWithGpsOffAsksToEnableIt() {
        setGps(false);
        LoginActivity activity = open();

        activity.findViewById(R.id.loginButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Enable GPS", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click handling posted to the main looper before the started intent and
        // the dismissal are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(activity).getAction());
        assertFalse(dialog.isShowing());

        activity.findViewById(R.id.loginButton).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The negative button only dismisses the dialog; nextStarted skips permission requests, so
        // null means nothing else was started.
        assertNull(nextStarted(activity));
    }

    @Test
    public void firstLoginPressListsTheVehiclesAndOneMustBePicked() throws Exception {
        LoginActivity activity = openAndType("jdriver", "ride2care");
        Button vehicle = fetchVehicles(activity);
        // Confirms the vehicle request reached the server, not only that the button appeared.
        awaitServer("action=getvehicles");

        // A second press with no vehicle picked must be refused with a toast instead of logging
        // in.
        activity.findViewById(R.id.loginButton).performClick();
        assertEquals("Select a Vehicle First !", ShadowToast.getTextOfLatestToast());

        vehicle.performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Pick a Vehicle", shadowOf(picker).getTitle());
        // Each item is the vehicle name followed by its number in parentheses; for example, Sedan
        // and SD-2008 give "Sedan ( SD-2008 )".
        assertArrayEquals(new CharSequence[]{"Wheelchair Van ( WV-1007 )", "Sedan ( SD-2008 )"}, shadowOf(picker).getItems());
    }

    @Test
    public void unreachableOrRefusedVehicleListIsReported() throws Exception {
        // With nothing listening, the request fails. The failure toast, trailing space included,
        // must match exactly.
        stopServer();
        try {
            LoginActivity activity = openAndType("jdriver", "ride2care");
            activity.findViewById(R.id.loginButton).performClick();
            await("the failure", () -> "Internet/Domain Issue.Try Again! ".equals(ShadowToast.getTextOfLatestToast()));

            // Restarted on another data file, the server answers, the app reports no vehicle list
            // and keeps the vehicle button hidden.
            startServer("src/test/resources/no-vehicles.txt");
            activity.findViewById(R.id.loginButton).performClick();
            await("the refusal", () -> "Vehicle List Not Available".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, activity.findViewById(R.id.userVehicalET).getVisibility());
        } finally {
            // Restores a server on default data even if an assertion failed, so later tests in
            // this class still find one listening.
            stopServer();
            startServer(null);
        }
    }

    @Test
    public void loginWithAVehicleSendsThePushTokenAndOpensTheMainScreen() throws Exception {
        // Index 1 picks the sedan, which the server logs as vehicle 8.
        LoginActivity activity = login("ride2care", 1);

        // Two server lines are awaited in turn: the push token stored for ANDROID_ID device-1,
        // then the driver's login with the chosen vehicle.
        awaitServer("change device device-1 push token " + activity.FCMToken);
        awaitServer("change driver 101 logged in with vehicle 8 (Sedan, SD-2008) from device device-1");
        await("the main screen", activity::isFinishing);
        assertEquals(MainFragmentActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        UserDataSingleton driver = UserDataSingleton.getInstance(activity);
        assertEquals("101", driver.drv_code);
        assertEquals("localhost", driver.domain);
        assertTrue(driver.isLoggedIn);
        // After this login, picksignature must be "1" in UserSessionManager's preferences.
        assertEquals("1", new UserSessionManager().getmsg(activity, "picksignature"));
        // A JSON string holding drv_code 101 must also be saved under UserLoginData.
        assertTrue(activity.getSharedPreferences("com.ellavio.nemt_disptach_hospic", 0)
                .getString("UserLoginData", "").contains("\"drv_code\":\"101\""));
    }

    @Test
    public void refusedLoginShowsTheServersError() throws Exception {
        // Index 0 picks the wheelchair van. The wrong password makes the server refuse, and its
        // error text is shown as a toast.
        LoginActivity activity = login("wrong", 0);

        await("the refusal", () -> "Invalid user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // A refused login must leave the driver marked as logged out.
        assertFalse(UserDataSingleton.getInstance(activity).isLoggedIn);
    }

    @Test
    public void rememberMeKeepsTheCredentialsAndUncheckedClearsThem() throws Exception {
        LoginActivity activity = openAndType("jdriver", "ride2care");
        ((CheckBox) activity.findViewById(R.id.rememberMeCheckButton)).setChecked(true);
        fetchVehicles(activity);

        // A fresh activity must restore the user, password, domain and checkbox.
        LoginActivity next = open();
        assertEquals("jdriver", ((EditText) next.findViewById(R.id.userNameET)).getText().toString());
        assertEquals("ride2care", ((EditText) next.findViewById(R.id.userPasswordET)).getText().toString());
        assertEquals("localhost", ((EditText) next.findViewById(R.id.userDomainET)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.rememberMeCheckButton)).isChecked());

        ((CheckBox) next.findViewById(R.id.rememberMeCheckButton)).setChecked(false);
        // Pressing again with the box unchecked clears what was saved, so the next activity opens
        // empty and unchecked.
        fetchVehicles(next);
        LoginActivity last = open();
        assertEquals("", ((EditText) last.findViewById(R.id.userNameET)).getText().toString());
        assertFalse(((CheckBox) last.findViewById(R.id.rememberMeCheckButton)).isChecked());
    }

    @Test
    public void loggedInDriverGoesStraightToTheMainScreenWhenGpsIsOn() {
        // Writes the preferences a login leaves behind, so opening the activity skips the form.
        storeLoggedInDriver("101", "John", "Carter");
        LoginActivity activity = open();
        assertEquals(MainFragmentActivity.class.getName(),
                nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // With GPS off, the stored login is not used: the activity stays open and starts nothing.
        setGps(false);
        LoginActivity withGpsOff = open();
        assertNull(nextStarted(withGpsOff));
        assertFalse(withGpsOff.isFinishing());
    }
}
