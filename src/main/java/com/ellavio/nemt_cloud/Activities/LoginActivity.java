/*
 * Runs the driver sign-in screen in two button presses. The first press reads the username,
 * password and domain fields and fetches the vehicle list from that domain's server. The second
 * press, once a vehicle has been picked, registers the push token and sends the login request. A
 * successful login stores the driver's profile in shared preferences and opens
 * MainFragmentActivity. The login button's branch depends on vehicalListUpdated and selectVehical.
 * Remember-me values are saved on each press and restored into the fields on each resume, and a
 * resume with GPS enabled and an existing login skips straight to the main screen.
 */
package com.ellavio.nemt_cloud.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.ellavio.nemt_cloud.DataBase.NEMTCloudDBHandler;
import com.ellavio.nemt_cloud.DataModels.SchedualListMangerDataModel.MySingleton;
import com.ellavio.nemt_cloud.DataModels.VehicleObjectDataModel;
import com.ellavio.nemt_cloud.R;
import com.ellavio.nemt_cloud.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_cloud.WebserviceManger.AsyncHttpClient;
import com.ellavio.nemt_cloud.WebserviceManger.AsyncHttpResponseHandler;
import com.ellavio.nemt_cloud.WebserviceManger.RequestParams;
import com.ellavio.nemt_cloud.fcm.UserSessionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * The instance made in initView is replaced by ProgressDialog.show in doGetUserLogint and in
     * the vehicle request's onStart, so every dismiss or cancel acts on the dialog shown most
     * recently.
     */
    private ProgressDialog progress;
    private EditText userNameET;
    private EditText userPasswordET;
    private EditText userDomainET;
    private CheckBox rememberMeCheckButton;
    private Button loginButton;
    private Button hybridWebLinkButton;

    /**
     * Set to true only by updateVehicleList after the whole list parses. Together with
     * selectVehical, it decides whether the login button fetches vehicles or logs in.
     */
    private Boolean vehicalListUpdated = false;
    /**
     * Filled in the same order as vehicleStringList, so the index the picker stores in
     * selectVehical names the same vehicle in both.
     */
    private List<VehicleObjectDataModel> vehicleObjectDataModelList = new ArrayList<>();
    /**
     * Labels shown in the picker dialog, one per vehicle. This stays null until the vehicle list
     * has been parsed.
     */
    private CharSequence[] vehicleStringList;
    /**
     * This is a Button despite its name. It is made visible once the vehicle list arrives and then
     * shows the chosen vehicle's label.
     */
    private Button userVehicalET;

    /**
     * -1 means no vehicle has been chosen yet; otherwise it holds the index tapped in the picker.
     */
    private int selectVehical = -1;

    /**
     * These are filled by updateStrings from the fields or by updateTextFeildsRememberMe from
     * preferences. userDomainStr holds the URL-encoded form of the domain.
     */
    private String userNameStr = "";
    private String userPasswordStr = "";
    private String userDomainStr = "";
    /**
     * Stays empty until onResume sets it, and onResume leaves it empty when READ_PHONE_STATE is
     * not granted.
     */
    private String phoneIMINum = "";
    /**
     * One client is shared by the vehicle-list call and the push-token registration, and each of
     * them turns URL encoding off before sending.
     */
    private AsyncHttpClient asHclient = new AsyncHttpClient();
    /**
     * True for 2000 ms after the first back press, as set and reset in onBackPressed.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to
     * getPermissions.
     */
    private static final int PERMISSIONS_REQUEST = 100;
    LocationManager manager;
    UserSessionManager userSessionManager;
    /**
     * Stays null until the asynchronous Firebase instance-id task completes successfully.
     */
    String FCMToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FirebaseApp is initialized before FirebaseInstanceId is used. The window feature must be
        // requested before setContentView, and setContentView must run before initView can find
        // the views that initActions attaches listeners to.
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(LoginActivity.this);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login_screen);
        // The token arrives asynchronously, so the user can reach the login branch before it is
        // set; the click handler asks again in that case.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (task.isSuccessful()) {
                            FCMToken = task.getResult().getToken();
                        } else {
                            // On failure the exception text is logged and shown in a short toast,
                            // and FCMToken stays null.
                            Log.d("FCMException", task.getException().toString());
                            Toast.makeText(LoginActivity.this, "" + task.getException(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        userSessionManager = new UserSessionManager();
        manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        initView();
        initActions();
        // Runtime permission requests exist only from Marshmallow on; older versions grant the
        // manifest permissions at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getPermissions();
        }
        NEMTCloudDBHandler nemtCloudDBHandler = new NEMTCloudDBHandler(this);
    }


    @Override
    @SuppressLint("MissingPermission")
    protected void onResume() {
        super.onResume();
        // The auto-login check and the device id read sit in separate try blocks, so an exception
        // in the first still lets the id be read. Navigation needs both GPS enabled and the
        // singleton reporting a login, and finish keeps this screen off the back stack.
        try {
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) { // GPS available
                if (UserDataSingleton.getInstance(LoginActivity.this).isLoggedIn) {
                    Intent intent = new Intent(LoginActivity.this, MainFragmentActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Without READ_PHONE_STATE this returns early, which also skips
            // updateTextFeildsRememberMe, so remembered fields are not restored on that resume.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // From Oreo on, a random UUID is used instead of the device id, so each resume
            // produces a new value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                phoneIMINum = UUID.randomUUID().toString();
            } else {
                phoneIMINum = tm.getDeviceId().toString();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Refills the fields from the remember-me preferences on every resume, replacing whatever
        // is currently typed when the remembered flag is set.
        updateTextFeildsRememberMe();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void initView() {
        progress = new ProgressDialog(this);
        userNameET = findViewById(R.id.userNameET);
        userPasswordET = findViewById(R.id.userPasswordET);
        userDomainET = findViewById(R.id.userDomainET);
        rememberMeCheckButton = findViewById(R.id.rememberMeCheckButton);
        loginButton = findViewById(R.id.loginButton);
        hybridWebLinkButton = findViewById(R.id.hybridWebLinkButton);
        userVehicalET = findViewById(R.id.userVehicalET);
    }

    private void initActions() {
        // Location must be enabled for both phases; otherwise only the enable-GPS dialog appears.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    showAlertDialog();
                } else {
                    // First phase: no list loaded and no vehicle chosen. The fields are read and
                    // saved, then the vehicles are requested. After a successful load, later
                    // presses take the else branch.
                    if (vehicalListUpdated == false && selectVehical == -1) {
                        updateStrings();
                        rememberMeAction();
                        doGetVehicalList();
                    } else {
                        if (selectVehical == -1) {
                            Toast.makeText(LoginActivity.this, "Select a Vehicle First !", Toast.LENGTH_LONG).show();
                        } else {
                            // The token request here is asynchronous. Its result lands in FCMToken
                            // later, while the registration call below uses whatever FCMToken
                            // holds right now, which can be null.
                            if (FCMToken == null || FCMToken.isEmpty()) {

                                FirebaseInstanceId.getInstance().getInstanceId()
                                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                            @Override
                                            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                                if (task.isSuccessful()) {
                                                    FCMToken = task.getResult().getToken();
                                                } else {
                                                    Log.d("FCMException", task.getException().toString());
                                                    Toast.makeText(LoginActivity.this, "" + task.getException(), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                            }
                            Log.d("FMAINFRAGMENT", "" + FCMToken);
                            // Runs before updateStrings below, so the registration URL uses the
                            // domain captured at the previous press.
                            sendRegistrationIdToBackend1(FCMToken);

                            // Re-reads the fields so edits made between the two presses are used
                            // for the login and the remember-me save.
                            updateStrings();
                            rememberMeAction();
                            try {
                                doGetUserLogint();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
            }
        });

        userVehicalET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the picker from vehicleStringList each time it opens. The tapped index
                // becomes selectVehical, and its label is shown on the button.
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle("Pick a Vehicle");
                builder.setItems(vehicleStringList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        userVehicalET.setText(vehicleStringList[which]);
                        selectVehical = which;
                    }
                });

                builder.show();
            }
        });
    }

    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * The domain is trimmed and URL-encoded; the username and password are kept raw and encoded
     * later in doGetUserLogint. doGetUserLogint passes the domain through URLEncoder again, so a
     * character changed here is encoded twice: a space becomes "+" and then "%2B". Letters,
     * digits, dots and hyphens pass through both steps unchanged.
     */
    private void updateStrings() {
        userNameStr = userNameET.getText().toString();
        userPasswordStr = userPasswordET.getText().toString();
        userDomainStr = userDomainET.getText().toString().trim();
        try {
            userDomainStr = URLEncoder.encode(userDomainStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void rememberMeAction() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.ellavio.nemt_disptach_hospic", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // When checked, the flag and the three current values are stored. When unchecked, the flag
        // is cleared and the stored values are overwritten with empty strings. commit writes
        // synchronously before returning.
        if (rememberMeCheckButton.isChecked()) {
            editor.putBoolean("rememberMeAction", true);
            editor.putString("userNameStr", userNameStr);
            editor.putString("userPasswordStr", userPasswordStr);
            editor.putString("userDomainStr", userDomainStr);
            editor.commit();
        } else {
            editor.putBoolean("rememberMeAction", false);
            editor.putString("userNameStr", "");
            editor.putString("userPasswordStr", "");
            editor.putString("userDomainStr", "");
            editor.commit();
        }
    }


    private void updateTextFeildsRememberMe() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.ellavio.nemt_disptach_hospic", MODE_PRIVATE);
        // Nothing is restored unless the flag was saved as true. The domain shown is the stored
        // URL-encoded form.
        Boolean rememberMeVerify = sharedPreferences.getBoolean("rememberMeAction", false);
        if (rememberMeVerify == true) {
            userNameStr = sharedPreferences.getString("userNameStr", "");
            userPasswordStr = sharedPreferences.getString("userPasswordStr", "");
            userDomainStr = sharedPreferences.getString("userDomainStr", "");
            userNameET.setText(userNameStr);
            userPasswordET.setText(userPasswordStr);
            userDomainET.setText(userDomainStr);
            rememberMeCheckButton.setChecked(true);
        }
    }

    private void updateUserLogin(JSONObject jsonObject) {
        try {
            // Only the first element of "userdata" is read. A missing key or an empty array throws
            // JSONException, which is caught and printed, so the screen then stays open with no
            // message.
            JSONArray jsonArray = jsonObject.getJSONArray("userdata");
            JSONObject jsonObjectData = jsonArray.getJSONObject(0);
            String pickSignture = jsonObjectData.getString("picksignature");
            String dropSignature = jsonObjectData.getString("dropsignature");
            // The signature values go through UserSessionManager, while the driver code, name,
            // domain and logged-in flag go to a separate user preferences file.
            userSessionManager.setmsg(getApplicationContext(), "dropsignature", dropSignature);
            userSessionManager.setmsg(getApplicationContext(), "picksignature", pickSignture);
            String drv_code = jsonObjectData.getString("drv_code");
            String fname = jsonObjectData.getString("fname");
            String lname = jsonObjectData.getString("lname");
            SharedPreferences sharedPreferences = getSharedPreferences("com.ellavio.nemt_disptach_hospic.user", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("QST_DRIVER_CODE", drv_code);
            editor.putString("QST_DRIVER_F_NAME", fname);
            editor.putString("QST_DRIVER_L_NAME", lname);
            editor.putString("QST_DRIVER_DOMAIN", userDomainStr);
            editor.putBoolean("QST_DRIVER_LOGGEDIN_STATUS", true);
            // commit finishes writing before updateObjectOnLogin is called and the main screen is
            // started.
            editor.commit();
            UserDataSingleton.getInstance(LoginActivity.this).updateObjectOnLogin();
            Intent intent = new Intent(LoginActivity.this, MainFragmentActivity.class);
            startActivity(intent);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void doGetUserLogint() throws JSONException {
        // Precondition: selectVehical must be a valid index into vehicleObjectDataModelList, or
        // the get below throws before any request is queued.
        progress = ProgressDialog.show(LoginActivity.this, "Requesting for login", "Please wait...", true, true);
        String udiString = "";
        VehicleObjectDataModel vdm = vehicleObjectDataModelList.get(selectVehical);
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        RequestQueue queue = MySingleton.getInstance(LoginActivity.this).getRequestQueue();
        String url = "";

        try {
            // Every value is URL-encoded into a GET query string. If encoding throws, url stays
            // empty and the request is still queued with it.
            url = "https://" + URLEncoder.encode(userDomainStr, "UTF-8") + "/android/driver_login.php?" +
                    "action=login&username=" + URLEncoder.encode(userNameStr, "UTF-8") + "&password=" + URLEncoder.encode(userPasswordStr, "UTF-8") +
                    "&imei=" + URLEncoder.encode(phoneIMINum, "UTF-8")
                    + "&vname=" + URLEncoder.encode(vdm.vname, "UTF-8") +
                    "&vnumber=" + URLEncoder.encode(vdm.vnumber, "UTF-8") +
                    "&id=" + URLEncoder.encode(vdm.id, "UTF-8")
                    + "&udid=" + URLEncoder.encode(android_id, "UTF-8");
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }


        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject responseJsonObject = null;
                try {
                    responseJsonObject = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // The dialog is dismissed before parsing, so it closes even when parsing
                    // fails. A status of "true" in any letter case counts as success.
                    progress.dismiss();
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    if (status.equalsIgnoreCase("true")) {
                        // updateUserLogin finishes the activity, but the raw response is still
                        // saved afterwards under "UserLoginData" in the remember-me preferences
                        // file.
                        updateUserLogin(jsonObject);

                        SharedPreferences sharedPreferences = LoginActivity.this.getSharedPreferences("com.ellavio.nemt_disptach_hospic", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("UserLoginData", response);
                        editor.commit();

                    } else {
                        // If the server reports failure without an "error" field, getString throws
                        // and the catch only dismisses the dialog, so no toast appears.
                        String error = jsonObject.getString("error");
                        Toast.makeText(LoginActivity.this, "" + error, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progress.dismiss();
                }
                Log.d("ResNextDay", "" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Only the three listed error cases show a toast when the message is non-null; any
                // other error with a message closes the dialog silently. A null message gets the
                // generic server error toast.
                Log.d("Res", "" + error.toString());
                progress.dismiss();
                NetworkResponse response = error.networkResponse;
                if (error.getMessage() != null) {
                    if (error.toString().equalsIgnoreCase("com.android.volley.AuthFailureError")) {
                        Toast.makeText(LoginActivity.this, "Access is denied due to invalid credentials", Toast.LENGTH_SHORT).show();
                    } else if (error.getMessage().equalsIgnoreCase("java.io.IOException: No authentication challenges found")) {
                        Toast.makeText(LoginActivity.this, " Access is denied due to invalid credentials", Toast.LENGTH_SHORT).show();
                    } else if (response != null && response.statusCode == 401) {
                        Toast.makeText(LoginActivity.this, "" + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(LoginActivity.this, "Server end error please try again", Toast.LENGTH_SHORT).show();
                }


            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };
        // 15000 ms timeout with one retry. With Volley's default backoff multiplier of 1, the
        // retry's timeout grows to 15000 + 15000 × 1 = 30000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    private void updateVehicleList(JSONObject jsonObject) {
        // Each array element is mapped by Gson and labelled as vname, then vnumber in parentheses:
        // vname "Van" with vnumber "12" gives "Van ( 12 )". Any exception leaves
        // vehicalListUpdated false and the picker hidden, so the next press fetches again.
        Gson gson = new Gson();
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            vehicleStringList = new CharSequence[jsonArray.length()];
            for (int vehicleIndex = 0; vehicleIndex < jsonArray.length(); vehicleIndex++) {
                JSONObject jsonObjectData = jsonArray.getJSONObject(vehicleIndex);
                VehicleObjectDataModel vehicleObjectDataModel = gson.fromJson(jsonObjectData.toString(), VehicleObjectDataModel.class);
                vehicleObjectDataModelList.add(vehicleObjectDataModel);
                vehicleStringList[vehicleIndex] = vehicleObjectDataModel.vname + " ( " + vehicleObjectDataModel.vnumber + " )";
            }
            userVehicalET.setVisibility(View.VISIBLE);
            vehicalListUpdated = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void doGetVehicalList() {
        // The domain is inserted as already encoded by updateStrings. "action" appears both in the
        // URL and in params.
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", "getvehicles");
        asHclient.get("https://" + userDomainStr + "/android/driver_login.php?" +
                        "action=getvehicles"
                , params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        // called before request is started
                        progress = ProgressDialog.show(LoginActivity.this, "Checking Vehicle List", "Please wait...", true, true);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String s = null;
                        try {
                            s = new String(response, "UTF-8");
                            Log.d("Webservices", s);
                            JSONObject jsonObject = new JSONObject(s);
                            String resopnseStatus = jsonObject.getString("status");
                            if (resopnseStatus.equalsIgnoreCase("true")) {
                                updateVehicleList(jsonObject);
                            } else {
                                Toast.makeText(LoginActivity.this, "Vehicle List Not Available", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] errorResponse, Throwable e) {
                        // Uses cancel rather than dismiss, so a cancel listener on the dialog
                        // would also fire.
                        progress.cancel();
                        Toast.makeText(getApplicationContext(), "Internet/Domain Issue." + "" + "Try Again! ", Toast.LENGTH_LONG).show();
                        e.printStackTrace(System.out);
                    }

                    @Override
                    public void onFinish() {
                        // called when request is finished
                        if (progress.isShowing())
                            progress.dismiss();
                    }

                    @Override
                    public void onRetry(int retryNo) {
                        // called when request is retried
                    }

                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                        // called when a chunk of response is downloaded
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms of the first sends the user to the home screen and
        // finishes this activity. A press after that window only re-arms the flag.
        if (doubleBackToExitPressedOnce) {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
            finish();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        // Clears the flag 2000 ms later on the main thread, so a slower second press counts as a
        // new first press.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Static so the button listeners can reach the dialog created below. It always refers to the
     * most recently built dialog.
     */
    static AlertDialog alert;

    public void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        // Not cancelable, so the dialog only closes through a button. After the user returns from
        // location settings, onResume checks GPS again.
        builder.setMessage("You need to activate location service to use this feature. Please turn on network or GPS mode in location settings")
                .setTitle("Enable GPS")
                .setCancelable(false)
                .setPositiveButton("Settings",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                                alert.dismiss();
                            }
                        }
                )
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                alert.dismiss();
                            }
                        }
                );
        alert = builder.create();
        alert.show();
    }

    public void sendRegistrationIdToBackend1(String regId) {
        // The token and device id are put both into the URL and into params. A null regId is
        // concatenated as text, giving "reg_id=null" in the URL.
        String android_id = Settings.Secure.getString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("FCMTOKEN", "" + regId);
        Log.d("FCMUDID", "" + android_id);
        UserDataSingleton.getInstance(this);
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", "add_reg_id");
        params.put("reg_id", regId);
        params.put("udid", android_id);
        asHclient.get("https://" + userDomainStr + "/android/userRegistration.php?" +
                        "action=add_reg_id" + "&reg_id=" + regId + "&udid=" +
                        android_id
                , params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {

                    }

                    // The response is ignored and failures are only printed, so login goes ahead
                    // whatever this call returns.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] errorResponse, Throwable e) {
                        e.printStackTrace(System.out);
                    }

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onRetry(int retryNo) {
                        // called when request is retried
                    }
                });
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void getPermissions() {
        // the permission you want to check
        int hasFORGROUNDPermission = checkCallingOrSelfPermission(Manifest.permission.FOREGROUND_SERVICE);
        // Each permission is checked, and only those not granted are collected into one request.
        // Nothing is requested when all are granted. Normal permissions such as INTERNET are
        // granted at install, so only dangerous ones bring up a prompt.
        int hasACCESS_FINE_LOCATION = checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int hasACCESS_COARSE_LOCATION = checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        int hasACCESS_NETWORK_STATE = checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
        int hasINTERNET = checkCallingOrSelfPermission(Manifest.permission.INTERNET);
        int hasACCESS_WIFI_STATE = checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE);
        int hasCHANGE_WIFI_STATE = checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE);
        int hasWRITE_EXTERNAL_STORAGE = checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int hasCAMERA = checkCallingOrSelfPermission(Manifest.permission.CAMERA);
        int hasCHANGE_NETWORK_STATE = checkCallingOrSelfPermission(Manifest.permission.CHANGE_NETWORK_STATE);
        int hasGET_ACCOUNTS = checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS);
        int hasREAD_PHONE_STATE = checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE);
        int hasRECEIVE_BOOT_COMPLETED = checkCallingOrSelfPermission(android.Manifest.permission.RECEIVE_BOOT_COMPLETED);
        int hasREAD_EXTERNAL_STORAGE = checkCallingOrSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        int hasCALL_PHONE = checkCallingOrSelfPermission(android.Manifest.permission.CALL_PHONE);
        List<String> permissions = new ArrayList<String>();
        if (hasCALL_PHONE != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.CALL_PHONE);
        }
        if (hasFORGROUNDPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.FOREGROUND_SERVICE);
        }
        if (hasACCESS_FINE_LOCATION != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (hasREAD_PHONE_STATE != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.READ_PHONE_STATE);
        }


        if (hasACCESS_COARSE_LOCATION != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }


        if (hasACCESS_NETWORK_STATE != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }

        if (hasINTERNET != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.INTERNET);
        }

        if (hasACCESS_WIFI_STATE != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        }

        if (hasCHANGE_WIFI_STATE != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
        }

        if (hasWRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (hasRECEIVE_BOOT_COMPLETED != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        }
        if (hasREAD_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (hasCAMERA != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (hasCHANGE_NETWORK_STATE != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CHANGE_NETWORK_STATE);
        }
        if (hasGET_ACCOUNTS != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.GET_ACCOUNTS);
        }
        if (!permissions.isEmpty()) {
            requestPermissions(permissions.toArray(new String[permissions.size()]), PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for this request code are only logged per permission, and a denial changes
        // nothing else here. Other request codes go to the superclass.
        if (requestCode == PERMISSIONS_REQUEST) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Permissions", "Permission Granted: " + permissions[i]);
                } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Log.d("Permissions", "Permission Denied: " + permissions[i]);
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
