/*
 * Shows a dialog that lets a driver set the status of the current trip. It then sends that status
 * to the server or, when there is no network, saves it in the local database marked "offline". The
 * trip is taken from CallDetailSingleton when the object is built. showDialog inflates the layout,
 * initView adapts it to the trip's current status, and initActions maps each radio choice to a
 * numeric code kept in callUpdateStatus. The acknowledge button reads that shared code and the
 * check boxes, and doGetUpdateCallStatus sends them, records the result locally as "online" and,
 * for a pick, may open the signature screen and send the wait time. A separate no-show button
 * sends status 7 and ends with a closing popup.
 */
package com.ellavio.nemt_cloud.Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ellavio.nemt_cloud.Activities.SignatureActivity;
import com.ellavio.nemt_cloud.DataBase.NEMTCloudDBHandler;
import com.ellavio.nemt_cloud.DataModels.SchedualListMangerDataModel.SchedualObjectDataModel;
import com.ellavio.nemt_cloud.R;
import com.ellavio.nemt_cloud.Services.GET_CURRENT_LOCATION;
import com.ellavio.nemt_cloud.SingletonClasses.CallDetailSingleton;
import com.ellavio.nemt_cloud.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_cloud.WebserviceManger.AsyncHttpClient;
import com.ellavio.nemt_cloud.WebserviceManger.AsyncHttpResponseHandler;
import com.ellavio.nemt_cloud.WebserviceManger.RequestParams;
import com.ellavio.nemt_cloud.fcm.UserSessionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Silences deprecation warnings for the ProgressDialog and NetworkInfo calls used below.
 */
@SuppressWarnings("deprecation")
public class ShowCallUpdateInfo {
    private Context context;
    private AlertDialog.Builder alerView;
    public AlertDialog alert;
    private View CallStatusView = null;
    private LinearLayout pickedStatusOptionsLinearLayout;
    private RadioGroup callStatusRadioGroup;
    private RadioButton radio_arrived, radio_picked, radio_notAtHome, radio_notGoing, radio_tripCancle;
    private EditText commentsBoxET;
    private TextView commentsTX, wait_option;
    private TextView startMilage;
    private CheckBox paperWorkCheckBox, personalBelongingsCheckBox, medicationCheckBox;
    private Button callAcknowledgeButton, callCancelButton, callNoshowButton;
    private ProgressDialog progress;
    private AsyncHttpClient asHclient = new AsyncHttpClient();
    /**
     * Yes/no answers for the three pick check boxes. They start as "no" and are recomputed only
     * when acknowledging with status 6. Any other status sends these defaults in the URL, or the
     * values left from an earlier pick attempt in the same dialog.
     */
    private String paperWorkStr = "no", personalBelonggingsStr = "no", mediacationStr = "no";
    private CallDetailSingleton callDetailSingleton = CallDetailSingleton.getInstance();
    /**
     * Read from the singleton once, while the object is being built, so this dialog keeps the trip
     * that was current at construction.
     */
    private SchedualObjectDataModel schedualObjectDataModel = callDetailSingleton.getSchedualObjectDataModel();
    /**
     * Status code sent to the server. It starts at 10, the same code the arrived choice sets. It
     * changes through the radio listener in initActions, or in initView for trips already at
     * status "10".
     */
    private int callUpdateStatus = 10;
    /**
     * Location from the most recent status call; the pick flow also hands it to the signature
     * screen.
     */
    String Lati, Longi;
    private EditText etStartmilage;
    String milage="";
    /**
     * Session value stored under the key "picksignature". Only "1" opens the signature screen
     * after a successful pick.
     */
    String picksignature="";

    private Activity activity;

    /**
     * context serves inflation, the database and toasts, while activity owns the dialogs and is
     * finished once an update is done. The signature setting is read here, once per object.
     */
    public ShowCallUpdateInfo(Context context, Activity activity) {
        this.activity = activity;
        this.context = context;
        userSessionManager=new UserSessionManager();
        picksignature=userSessionManager.getmsg(context,"picksignature");
    }

    /**
     * Must run before any button or network callback, because alert is assigned only here. The
     * steps run in a fixed order: inflate the layout, create a non-null progress so onStart can
     * test it, find and configure the views, attach listeners, then build and show the dialog.
     */
    public void showDialog() {

        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CallStatusView = inflater.inflate(R.layout.call_status_update_alert, null);
        progress = new ProgressDialog(activity);
        initView();
        initActions();
        alerView = new AlertDialog.Builder(this.activity);
        alerView.setView(CallStatusView);
        alert = alerView.create();
        alert.show();
    }

    private void initView() {
        pickedStatusOptionsLinearLayout = CallStatusView.findViewById(R.id.pickedStatusOptionsLinearLayout);
        callStatusRadioGroup = CallStatusView.findViewById(R.id.callStatusRadioGroup);
        radio_arrived = CallStatusView.findViewById(R.id.radio_arrived);
        radio_picked = CallStatusView.findViewById(R.id.radio_picked);
        radio_notAtHome = CallStatusView.findViewById(R.id.radio_notAtHome);
        radio_notGoing = CallStatusView.findViewById(R.id.radio_notGoing);
        radio_tripCancle = CallStatusView.findViewById(R.id.radio_tripCancle);
        commentsBoxET = CallStatusView.findViewById(R.id.commentsBoxET);
        etStartmilage = CallStatusView.findViewById(R.id.startmilage);
        startMilage=CallStatusView.findViewById(R.id.startmilageHeading);

        commentsTX = CallStatusView.findViewById(R.id.commentsTX);
        wait_option = CallStatusView.findViewById(R.id.wait_option);
        // The trip's wait time is shown next to a fixed label, for example "5" gives " Wait Time
        // Option    5".
        wait_option.setText(" Wait Time Option    "+schedualObjectDataModel.WaitTime);
        paperWorkCheckBox = CallStatusView.findViewById(R.id.paperWorkCheckBox);
        personalBelongingsCheckBox = CallStatusView.findViewById(R.id.personalBelongingsCheckBox);
        medicationCheckBox = CallStatusView.findViewById(R.id.medicationCheckBox);
        callAcknowledgeButton = CallStatusView.findViewById(R.id.callAcknowledgeButton);
        callCancelButton = CallStatusView.findViewById(R.id.callCancelButton);
        callNoshowButton = CallStatusView.findViewById(R.id.callNoshowButton);

        // The comments box holds the driver's wait time, picked with a time picker
        commentsBoxET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
                // The picker opens at the device's current hour and minute.
                Calendar c = Calendar.getInstance();
                int h = c.get(Calendar.HOUR_OF_DAY);
                int m = c.get(Calendar.MINUTE);


                // 24-hour picker. The result is zero-padded, so hour 9 and minute 5 are written
                // into the box as "09:05", the form WaitTime later sends.
                TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        commentsBoxET.setText(String.format("%02d:%02d", hourOfDay, minute));

                    }
                }, h, m, true
                );
                timePickerDialog.setTitle("Select Time");
                timePickerDialog.show();

            }

        });


        // A trip at status "5" offers only the arrived choice and hides mileage, the wait time box
        // and the wait label. Any other status offers pick instead and shows the wait time box.
        if (schedualObjectDataModel.status.equalsIgnoreCase("5")) {
            radio_arrived.setVisibility(View.VISIBLE);
            radio_picked.setVisibility(View.GONE);
            etStartmilage.setVisibility(View.GONE);
            startMilage.setVisibility(View.GONE);
            commentsTX.setVisibility(View.GONE);
            commentsBoxET.setVisibility(View.GONE);
            wait_option.setVisibility(View.GONE);
        } else {
            radio_arrived.setVisibility(View.GONE);
            radio_picked.setVisibility(View.VISIBLE);
            commentsBoxET.setVisibility(View.VISIBLE);
        }
        // setChecked here runs before initActions attaches the radio listener, so the listener
        // does not fire and callUpdateStatus must be set to 6 by hand. The no-show button appears
        // only if the device is online when the dialog opens, since the no-show call has no
        // offline path.
        if (schedualObjectDataModel.status.equalsIgnoreCase("10")) {

            radio_arrived.setEnabled(false);
            radio_picked.setChecked(true);
            callUpdateStatus = 6;
            if (isInternetAvailable(context)) {
                callNoshowButton.setVisibility(View.VISIBLE);
            }
        } else {
            // For statuses other than "10", the pick extras stay hidden until the pick radio is
            // chosen.
            pickedStatusOptionsLinearLayout.setVisibility(View.GONE);
        }
    }

    private void initActions() {
        // Maps each choice to the code sent to the server: arrived 10, picked 6, not at home 7,
        // not going 8, trip cancel 3. Only picked shows the extra options panel.
        callStatusRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {
                    case R.id.radio_arrived:
                        pickedStatusOptionsLinearLayout.setVisibility(View.GONE);
                        callUpdateStatus = 10;
                        break;

                    case R.id.radio_picked:
                        pickedStatusOptionsLinearLayout.setVisibility(View.VISIBLE);
                        callUpdateStatus = 6;
                        break;

                    case R.id.radio_notAtHome:
                        pickedStatusOptionsLinearLayout.setVisibility(View.GONE);
                        callUpdateStatus = 7;
                        break;

                    case R.id.radio_notGoing:
                        pickedStatusOptionsLinearLayout.setVisibility(View.GONE);
                        callUpdateStatus = 8;
                        break;

                    case R.id.radio_tripCancle:
                        pickedStatusOptionsLinearLayout.setVisibility(View.GONE);
                        callUpdateStatus = 3;
                        break;
                }
            }
        });

        callAcknowledgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // For a pick, the three check boxes are turned into "yes"/"no" strings before
                // sending or storing.
                if (callUpdateStatus == 6) {
                    if (paperWorkCheckBox.isChecked()) {
                        paperWorkStr = "yes";
                    } else {
                        paperWorkStr = "no";
                    }
                    if (personalBelongingsCheckBox.isChecked()) {
                        personalBelonggingsStr = "yes";
                    } else {
                        personalBelonggingsStr = "no";
                    }
                    if (medicationCheckBox.isChecked()) {
                        mediacationStr = "yes";
                    } else {
                        mediacationStr = "no";
                    }

                    // Both branches of this check do the same thing. Online, the pick goes to the
                    // server. Offline, it is stored locally with start mileage, the wait time
                    // text, a timestamp and the "offline" mark, and the activity closes without
                    // any server reply.
                    if (picksignature.equalsIgnoreCase("1")) {
                        if (isInternetAvailable(context)) {
                            doGetUpdateCallStatus();
                        } else {
                            String Timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                            NEMTCloudDBHandler dbcon = new NEMTCloudDBHandler(context);
                            dbcon.getWritableDatabase();
                            dbcon.UpdateDBTripPickStatus("6", schedualObjectDataModel.tdid, schedualObjectDataModel.cluster_id, schedualObjectDataModel.drp_add, etStartmilage.getText().toString(), "offline", Timestamp, commentsBoxET.getText().toString(), schedualObjectDataModel.pck_add,"");
                            activity.finish();
                        }
                    } else {
                        if (isInternetAvailable(context)) {
                            doGetUpdateCallStatus();
                        } else {
                            String Timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                            NEMTCloudDBHandler dbcon = new NEMTCloudDBHandler(context);
                            dbcon.getWritableDatabase();
                            dbcon.UpdateDBTripPickStatus("6", schedualObjectDataModel.tdid, schedualObjectDataModel.cluster_id, schedualObjectDataModel.drp_add, etStartmilage.getText().toString(), "offline", Timestamp, commentsBoxET.getText().toString(), schedualObjectDataModel.pck_add,"");
                            activity.finish();
                        }


                    }

                } else {

                    // Offline, any status other than pick is stored locally as the chosen status,
                    // marked "offline".
                    if (isInternetAvailable(context)) {
                        doGetUpdateCallStatus();
                    } else {
                        String Timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                        NEMTCloudDBHandler dbcon = new NEMTCloudDBHandler(context);
                        dbcon.getWritableDatabase();
                        // Every value is turned into a String by concatenating it with "". Unlike
                        // a pick, no mileage or wait time is stored.
                        dbcon.UpdateDBTripStatusArr("" + callUpdateStatus, "" + schedualObjectDataModel.tdid, "" + schedualObjectDataModel.cluster_id, "" + schedualObjectDataModel.drp_add, "offline", "" + Timestamp, schedualObjectDataModel.pck_add);
                        activity.finish();
                    }


                }
            }
        });

        callCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; nothing is sent or stored.
                alert.dismiss();
            }
        });

        callNoshowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status dialog closes first; the outcome of the no-show call is reported in
                // its own popup or toast.
                alert.dismiss();
                doGetUpdateCallStatusNoShow();
            }
        });

    }

    UserSessionManager userSessionManager;

    /**
     * Sends callUpdateStatus to the server and, on success, mirrors it in the local database
     * before finishing the activity. On any reply other than success, the dialog stays open so the
     * driver can retry.
     */
    public void doGetUpdateCallStatus() {

        // If reading the location throws, latitude and longitude are sent as empty strings rather
        // than aborting the update.
        GET_CURRENT_LOCATION gps = new GET_CURRENT_LOCATION(activity);
        try {
            Lati = String.valueOf(gps.getLatitude());
            Longi = String.valueOf(gps.getLongitude());
        } catch (Exception e) {

            Lati = "";
            Longi = "";
        }
        // Device-local time in the pattern "yyyy-MM-dd HH:mm:ss", with a space between date and
        // time.
        String Timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());


        UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(this.activity);
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", "updateCurrentTrip_Status");
        params.put("driverID", userDataSingleton.drv_code);
        params.put("tripID", schedualObjectDataModel.tdid);
        params.put("tripstatus", callUpdateStatus);
        params.put("lati", Lati);
        params.put("langi", Longi);
        params.put("timestamp", Timestamp);
        // The pick extras go into params only for status 6. The URL below always carries them,
        // along with the comments text, which is not in params at all.
        if (callUpdateStatus == 6) {
            params.put("paperwork", paperWorkStr);
            params.put("personal_belonging", personalBelonggingsStr);
            params.put("medication", mediacationStr);
            params.put("startMilage", etStartmilage.getText().toString());
        }
        // Uri.encode escapes every character outside the listed set. ":", "/", "?", "&" and "="
        // therefore survive and keep the URL's structure, while the space in the timestamp becomes
        // "%20". URL encoding on the client was switched off above, so this is the encoding the
        // request uses.
        String url = Uri.encode("https://" + userDataSingleton.domain + "/android/driver_schedule.php?action=updateCurrentTrip_Status&driverID=" + userDataSingleton.drv_code + "&tripID=" + schedualObjectDataModel.tdid + "&tripstatus=" + callUpdateStatus + "&comments="
                + commentsBoxET.getText().toString() + "&paperwork=" + paperWorkStr
                + "&lati=" + Lati + "&langi=" + Longi + "&timestamp=" + Timestamp + "&personal_belonging="+ personalBelonggingsStr+ "&medication=" + mediacationStr + "&startMilage=" + etStartmilage.getText().toString(), "@#&=*+-_.,:!?()/~'%");
        asHclient.get(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onRetry(int retryNo) { // called when request is retried
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The body is read as UTF-8 JSON. Invalid JSON or a missing "status" key
                    // throws, is only printed below, and leaves the dialog open with no message.
                    String response = new String(responseBody, "UTF-8");
                    Log.d("Webservices", "" + response);
                    JSONObject inner = new JSONObject(response);

                    if (inner.getString("status").equalsIgnoreCase("true")) {
                        Toast.makeText(activity, "Call status updated.", Toast.LENGTH_LONG).show();
                        alert.dismiss();
                        // For a pick with signatures enabled, the signature screen is started with
                        // the trip, mileage, wait time, check box answers and location. Execution
                        // then continues in either case: the pick is stored, the wait time is
                        // sent, and the activity is finished.
                        if (callUpdateStatus == 6) {
                            if(picksignature.equalsIgnoreCase("1")) {
                                Intent intent = new Intent(activity, SignatureActivity.class);
                                intent.putExtra("milage", etStartmilage.getText().toString());
                                intent.putExtra("DriverId", UserDataSingleton.getInstance(activity).drv_code);
                                intent.putExtra("DomainUrl", UserDataSingleton.getInstance(activity).domain);
                                intent.putExtra("TripId", schedualObjectDataModel.tdid);
                                intent.putExtra("Status", "Pick");
                                intent.putExtra("trip_user", schedualObjectDataModel.trip_user);
                                intent.putExtra("picklocation", schedualObjectDataModel.picklocation);
                                intent.putExtra("pck_time", schedualObjectDataModel.pck_time);
                                intent.putExtra("waittime", commentsBoxET.getText().toString());
                                intent.putExtra("mediacationStr", mediacationStr);
                                intent.putExtra("personalBelonggingsStr", personalBelonggingsStr);
                                intent.putExtra("paperWorkStr", paperWorkStr);
                                intent.putExtra("Lati", Lati);
                                intent.putExtra("Longi", Longi);
                                activity.startActivity(intent);
                                activity.finish();
                            }
                            String Timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                            NEMTCloudDBHandler dbcon = new NEMTCloudDBHandler(context);
                            dbcon.getWritableDatabase();
                            // Same local pick record as the offline path, but marked "online",
                            // with a fresh timestamp.
                            dbcon.UpdateDBTripPickStatus("6", schedualObjectDataModel.tdid, schedualObjectDataModel.cluster_id, schedualObjectDataModel.drp_add, etStartmilage.getText().toString(), "online", Timestamp, commentsBoxET.getText().toString(), schedualObjectDataModel.pck_add,"");

                            // The wait time goes to a separate "paymentinfo" call; its result only
                            // ever produces a toast.
                            WaitTime();
                            activity.finish();
                        } else {
                            // Statuses other than pick are stored with UpdateDBTripStatusArr,
                            // which takes no mileage or wait time.
                            String Timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                            NEMTCloudDBHandler dbcon = new NEMTCloudDBHandler(context);
                            dbcon.getWritableDatabase();
                            dbcon.UpdateDBTripStatusArr("" + callUpdateStatus, "" + schedualObjectDataModel.tdid, "" + schedualObjectDataModel.cluster_id, "" + schedualObjectDataModel.drp_add, "online", "" + Timestamp, schedualObjectDataModel.pck_add);

                            activity.finish();
                        }
                    } else {
                        // If the server explains a rejection in "userdata", that text is shown;
                        // otherwise a generic message asks the driver to refresh the list.
                        if (inner.has("userdata")) {
                            String userdata = inner.getString("userdata");
                            Toast.makeText(activity, " " + userdata, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(activity, "Call status not updated.Kindly go back and refresh call schedule list", Toast.LENGTH_LONG).show();
                        }
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();

                }
            }

            @Override
            public void onStart() {
                // The field is replaced with a new non-cancelable, indeterminate dialog only when
                // the current one is not showing, so a second start does not stack two dialogs.
                if (progress != null && progress.isShowing() == false) {
                    progress = ProgressDialog.show(activity, "Updating List", "Please wait...", true, false);
                }
            }

            @Override
            public void onFinish() {
                // Dismisses whichever progress dialog onStart left in the field.
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                   byte[] responseBody, Throwable error) {
                // On network or HTTP failure, only a toast is shown. Nothing is written locally,
                // unlike the no-network branch in the acknowledge handler.
                Toast.makeText(activity.getApplicationContext(), "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                error.printStackTrace(System.out);
            }

        });
    }

    /**
     * Sends the wait time from the comments box, for example "09:05", for the trip as
     * wait_time_by_driver. It is called only after a successful pick update.
     */
    private void WaitTime() {
        UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(context);
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", "paymentinfo");
        params.put("driverID", userDataSingleton.drv_code);
        params.put("tripID", schedualObjectDataModel.tdid);
        params.put("wait_time_by_driver", commentsBoxET.getText().toString());
        // This URL is not passed through Uri.encode, so the driver code, trip id and wait time are
        // inserted as they are.
        asHclient.get("https://" + userDataSingleton.domain + "/android/driver_schedule.php?action=paymentinfo&driverID=" + userDataSingleton.drv_code + "&tripID=" + schedualObjectDataModel.tdid + "&wait_time_by_driver=" + commentsBoxET.getText().toString(), params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    Log.d("Webservices", "" + response);
                    JSONObject inner_dict = new JSONObject(response);
                    String status = inner_dict.getString("status");
                    // A success reply does nothing. Any other status value shows a toast, and a
                    // missing key or bad JSON is only printed.
                    if (!status.equalsIgnoreCase("true")) {
                        Toast.makeText(context, "something went wrong please try again or contact support", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onRetry(int retryNo) { // called when request is retried
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                   byte[] responseBody, Throwable error) {
                Toast.makeText(context.getApplicationContext(), "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                error.printStackTrace(System.out);
            }
        });
    }

    /**
     * Returns true when there is an active network that is connected or still connecting. It
     * returns false when there is no active network at all. The result decides between the server
     * call and the offline database write.
     */
    public static boolean isInternetAvailable(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network != null && network.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Reports a no-show to the server as status 7, the same code the not-at-home choice uses. It
     * stores nothing locally.
     */
    public void doGetUpdateCallStatusNoShow() {


        UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(this.activity);
        GET_CURRENT_LOCATION gps = new GET_CURRENT_LOCATION(activity);
        try {
            Lati = String.valueOf(gps.getLatitude());
            Longi = String.valueOf(gps.getLongitude());
        } catch (Exception e) {

            // On a location error, empty strings are sent, as in doGetUpdateCallStatus.
            Lati = "";
            Longi = "";
        }
        // Removing the space joins date and time, so the 19 characters from the pattern become 18.
        // Since this URL does not go through Uri.encode, the raw query then contains no space.
        String Timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).replace(" ", "");

        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", "updateCurrentTrip_Status");
        params.put("driverID", userDataSingleton.drv_code);
        params.put("tripID", schedualObjectDataModel.tdid);
        params.put("tripstatus", "7");
        params.put("lati", Lati);
        params.put("langi", Longi);
        params.put("timestamp", Timestamp);

        // Status 7 is written both in the URL and in params.
        asHclient.get("https://" + userDataSingleton.domain + "/android/driver_schedule.php?action=updateCurrentTrip_Status&driverID=" + userDataSingleton.drv_code + "&tripID="
                + schedualObjectDataModel.tdid + "&tripstatus=7&lati=" + Lati + "&langi=" + Longi + "&timestamp=" + Timestamp, params, new AsyncHttpResponseHandler() {

            @Override
            public void onRetry(int retryNo) { // called when request is retried
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    Log.d("Webservices", "" + response);
                    JSONObject inner = new JSONObject(response);

                    // Success is shown as a non-cancelable popup whose OK button finishes the
                    // activity. Any other status only shows a toast.
                    if (inner.getString("status").equalsIgnoreCase("true")) {
                        alert.dismiss();
                        NoUpComingTrip_POPUP("We have notified the dispatcher please wait for a while");

                    } else {
                        Toast.makeText(activity, "Call status not updated.Kindly go back and refresh call schedule list", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();

                }
            }

            @Override
            public void onStart() {
                // Same single progress dialog handling as in doGetUpdateCallStatus.
                if (progress != null && progress.isShowing() == false) {
                    progress = ProgressDialog.show(activity, "Updating List", "Please wait...", true, false);
                }
            }

            @Override
            public void onFinish() {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                   byte[] responseBody, Throwable error) {
                Toast.makeText(activity.getApplicationContext(), "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                error.printStackTrace(System.out);
            }

        });
    }

    /**
     * Builds a non-cancelable message popup. Because back and outside taps are ignored, OK is the
     * only way out, and it dismisses the popup and finishes the activity.
     */
    public void NoUpComingTrip_POPUP(String Message) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        TextView t = new TextView(activity);
        t.setText(Message);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        // Leaves 5 pixels of space above the centered message.
        t.setPadding(0, 5, 0, 0);
        builder.setView(t);
        builder.setPositiveButton(" OK ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                activity.finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The OK button can be fetched only after show(), which is why its width is stretched to
        // the full dialog width at this point rather than on the builder.
        final Button OK = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) OK.getLayoutParams();
        positiveButtonLL.width = LinearLayout.LayoutParams.MATCH_PARENT;
        OK.setLayoutParams(positiveButtonLL);
    }

}
