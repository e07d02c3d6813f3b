/*
 * Tests the trip status dialog ShowCallUpdateInfo, shown over a MainFragmentActivity for a
 * logged-in driver, against the server DispatchTestSupport runs. Each test puts a trip in
 * CallDetailSingleton and shows the dialog, and the trip's status decides which options appear.
 * Acknowledging sends the new status to the server when a network is active and stores it in
 * trip_status with mode online. Without a network it only stores it, with mode offline. storedTrip
 * reads that row back as "status mode".
 */
package com.ellavio.nemt_cloud.Adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ellavio.nemt_cloud.Activities.MainFragmentActivity;
import com.ellavio.nemt_cloud.Activities.SignatureActivity;
import com.ellavio.nemt_cloud.DataBase.NEMTCloudDBHandler;
import com.ellavio.nemt_cloud.DataModels.SchedualListMangerDataModel.SchedualObjectDataModel;
import com.ellavio.nemt_cloud.DispatchTestSupport;
import com.ellavio.nemt_cloud.R;
import com.ellavio.nemt_cloud.SingletonClasses.CallDetailSingleton;
import com.ellavio.nemt_cloud.fcm.UserSessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowCallUpdateInfoTest extends DispatchTestSupport {
    private MainFragmentActivity screen;

    @Before
    public void setUp() throws Exception {
        prepareDevice();
        // A stored logged-in driver lets MainFragmentActivity fill its name view.
        storeLoggedInDriver("101", "John", "Carter");
        screen = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // With picksignature "1", a successful pick opens SignatureActivity, which the pick test
        // checks.
        new UserSessionManager().setmsg(screen, "picksignature", "1");
    }

    /** Opens the dialog for a trip as a screen does. */
    private ShowCallUpdateInfo open(String tdid, String status) {
        SchedualObjectDataModel trip = new SchedualObjectDataModel();
        trip.tdid = tdid;
        trip.status = status;
        // Expected back in the wait option's text for a trip with status 10.
        trip.WaitTime = "15 min";
        // Derived from tdid, for example c-5002 for trip 5002.
        trip.cluster_id = "c-" + tdid;
        trip.drp_add = "12 Clinic Rd";
        trip.pck_add = "3 Home St";
        trip.trip_user = "Ann Rider";
        trip.picklocation = "3 Home St";
        trip.pck_time = "09:30";
        // The constructor only takes the screen, so the trip reaches the dialog through
        // CallDetailSingleton and must be set first.
        CallDetailSingleton.getInstance().setSchedualObjectDataModel(trip);
        ShowCallUpdateInfo info = new ShowCallUpdateInfo(screen, screen);
        info.showDialog();
        return info;
    }

    private static int visibility(ShowCallUpdateInfo info, int id) {
        // Views are looked up inside the dialog's alert, not in the screen.
        return info.alert.findViewById(id).getVisibility();
    }

    /** The trip's row in the local database: status and mode. */
    private String storedTrip(String tdid) {
        // A new handler on the screen's context opens the same NEMTCloud.db the dialog wrote to.
        try (Cursor row = new NEMTCloudDBHandler(screen).getReadableDatabase()
                .rawQuery("SELECT status, mode FROM trip_status WHERE tdid = ?", new String[]{tdid})) {
            // Gives, for example, "6 online", or null when the trip has no row.
            return row.moveToFirst() ? row.getString(0) + " " + row.getString(1) : null;
        }
    }

    @Test
    public void optionsFollowTheTripsStatus() {
        // Status 5 offers only Arrived; mileage, comments, wait option and picked options stay
        // hidden.
        ShowCallUpdateInfo arriving = open("5001", "5");
        assertEquals(View.VISIBLE, visibility(arriving, R.id.radio_arrived));
        assertEquals(View.GONE, visibility(arriving, R.id.radio_picked));
        assertEquals(View.GONE, visibility(arriving, R.id.startmilage));
        assertEquals(View.GONE, visibility(arriving, R.id.commentsBoxET));
        assertEquals(View.GONE, visibility(arriving, R.id.wait_option));
        assertEquals(View.GONE, visibility(arriving, R.id.pickedStatusOptionsLinearLayout));

        // Status 10 preselects Picked, disables Arrived and shows the picked options, the no-show
        // button and the trip's wait time.
        ShowCallUpdateInfo arrived = open("5002", "10");
        assertTrue(((RadioButton) arrived.alert.findViewById(R.id.radio_picked)).isChecked());
        assertFalse(arrived.alert.findViewById(R.id.radio_arrived).isEnabled());
        assertEquals(View.VISIBLE, visibility(arrived, R.id.pickedStatusOptionsLinearLayout));
        assertEquals(View.VISIBLE, visibility(arrived, R.id.callNoshowButton));
        assertTrue(((TextView) arrived.alert.findViewById(R.id.wait_option)).getText().toString().contains("15 min"));

        // Any other status, here 6, shows Picked without the picked options or no-show.
        ShowCallUpdateInfo other = open("5003", "6");
        assertEquals(View.GONE, visibility(other, R.id.radio_arrived));
        assertEquals(View.VISIBLE, visibility(other, R.id.radio_picked));
        assertEquals(View.GONE, visibility(other, R.id.pickedStatusOptionsLinearLayout));
        assertEquals(View.GONE, visibility(other, R.id.callNoshowButton));
    }

    @Test
    public void commentsBoxTakesTheTimeFromThePicker() {
        ShowCallUpdateInfo info = open("5002", "10");
        EditText comments = info.alert.findViewById(R.id.commentsBoxET);
        // Clicking the comments box opens a TimePickerDialog. Its time is written back as hour and
        // minute with a two-digit minute, so 21 and 5 give "21:05".
        comments.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(21, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handling is posted to the main looper, so it must run before the text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("21:05", comments.getText().toString());
    }

    @Test
    public void acknowledgedPickReachesTheServerAndOpensTheSignature() throws Exception {
        ShowCallUpdateInfo info = open("5002", "10");
        ((CheckBox) info.alert.findViewById(R.id.paperWorkCheckBox)).setChecked(true);
        ((EditText) info.alert.findViewById(R.id.startmilage)).setText("1200");
        ((EditText) info.alert.findViewById(R.id.commentsBoxET)).setText("00:15");
        info.alert.findViewById(R.id.callAcknowledgeButton).performClick();

        // For trip 5002, status 10 becomes 6. The request carries paperwork yes, medication no
        // (left unchecked), the mileage and the comments. The second line shows the comments are
        // also sent as the driver's wait time.
        awaitServer("change trip 5002", "status=6", "paperwork=yes", "medication=no", "startMilage=1200", "comments=00:15");
        awaitServer("change trip 5002", "wait_time_by_driver=00:15");
        // The host screen finishes only after the server accepted the update.
        await("the screen to close", screen::isFinishing);
        assertEquals("Call status updated.", ShadowToast.getTextOfLatestToast());
        // An accepted update is stored with mode online.
        assertEquals("6 online", storedTrip("5002"));
        Intent signature = nextStarted(screen);
        assertEquals(SignatureActivity.class.getName(), signature.getComponent().getClassName());
        // Launching SignatureActivity with the started intent checks that trip_user, picklocation
        // and pck_time were passed as extras.
        SignatureActivity signatureScreen = Robolectric.buildActivity(SignatureActivity.class, signature).setup().get();
        assertEquals("Ann Rider\n3 Home St\n09:30",
                ((TextView) signatureScreen.findViewById(R.id.pickDetailsTV)).getText().toString());
    }

    @Test
    public void refusedUpdateShowsTheServersText() throws Exception {
        ShowCallUpdateInfo info = open("5004", "5");
        info.alert.findViewById(R.id.callAcknowledgeButton).performClick();

        // The server's reply text, leading space included, becomes the toast.
        await("the refusal", () -> " No such trip for this driver".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        // A refused update writes no row and leaves the screen open.
        assertEquals(null, storedTrip("5004"));
    }

    @Test
    public void acknowledgedOfflineIsStoredLocally() {
        // With no active network, acknowledging stores the status locally without contacting the
        // server.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShowCallUpdateInfo info = open("5001", "5");
        info.alert.findViewById(R.id.callAcknowledgeButton).performClick();

        // Arrived on status 5 is stored as 10.
        assertEquals("10 offline", storedTrip("5001"));
        assertTrue(screen.isFinishing());

        open("5002", "10").alert.findViewById(R.id.callAcknowledgeButton).performClick();
        // Picked on status 10 is stored as 6.
        assertEquals("6 offline", storedTrip("5002"));

        ShowCallUpdateInfo notGoing = open("5003", "6");
        notGoing.alert.findViewById(R.id.radio_notGoing).performClick();
        notGoing.alert.findViewById(R.id.callAcknowledgeButton).performClick();
        // Not going on status 6 is stored as 8.
        assertEquals("8 offline", storedTrip("5003"));
        // Since prepareDevice cleared earlier lines, no request line means none of the three
        // updates reached the server.
        assertFalse(printed("request"));
    }

    @Test
    public void acceptedOtherStatusIsStoredAsSent() throws Exception {
        ShowCallUpdateInfo info = open("5001", "5");
        // Not at home sends status 7 and, once accepted, stores it as online.
        info.alert.findViewById(R.id.radio_notAtHome).performClick();
        info.alert.findViewById(R.id.callAcknowledgeButton).performClick();

        awaitServer("change trip 5001", "status=7");
        await("the screen to close", screen::isFinishing);
        assertEquals("7 online", storedTrip("5001"));
    }

    @Test
    public void noShowNotifiesTheDispatcher() throws Exception {
        ShowCallUpdateInfo info = open("5002", "10");
        // No show also sends status 7, then swaps the dialog for a notice whose positive button
        // finishes the screen.
        info.alert.findViewById(R.id.callNoshowButton).performClick();

        awaitServer("change trip 5002", "status=7");
        // Waits until some dialog other than the trip dialog is the latest one shown.
        await("the notice", () -> ShadowDialog.getLatestDialog() != info.alert);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("We have notified the dispatcher please wait for a while",
                ((TextView) shadowOf(notice).getView()).getText().toString());
        assertFalse(info.alert.isShowing());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelClosesTheDialog() {
        ShowCallUpdateInfo info = open("5002", "10");
        // Cancel only dismisses the dialog: nothing is sent and the screen stays open.
        info.alert.findViewById(R.id.callCancelButton).performClick();
        assertFalse(info.alert.isShowing());
        assertFalse(screen.isFinishing());
    }
}
