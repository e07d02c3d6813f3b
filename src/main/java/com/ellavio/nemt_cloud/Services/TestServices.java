/*
 * Runs a location-reporting service that, on API 26 and later, stays in the foreground, holds a
 * partial wake lock, and every 50 seconds reads the device location and reports it to a
 * driver-location endpoint. onStartCommand starts, restarts or stops the loop built by
 * startLocationLoop. Each run of that loop reconnects a GoogleApiClient through startTracking when
 * needed, reads a fix through GET_CURRENT_LOCATION and passes it to sendLocationDataToWebsite.
 * That method keeps a running distance and the previous coordinates in shared preferences and
 * builds the request fields, and doGetSendLocation adds driver fields from UserDataSingleton and
 * issues an HTTP GET. Once the client connects, onConnected also requests fused updates every 40
 * seconds, which are only logged. onDestroy disconnects the client, releases the wake lock and
 * cancels the pending run.
 */
package com.ellavio.nemt_cloud.Services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.ellavio.nemt_cloud.R;
import com.ellavio.nemt_cloud.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_cloud.WebserviceManger.AsyncHttpClient;
import com.ellavio.nemt_cloud.WebserviceManger.AsyncHttpResponseHandler;
import com.ellavio.nemt_cloud.WebserviceManger.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONObject;

public class TestServices extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest locationRequest;
    private boolean currentlyProcessingLocation = false;
    FusedLocationProviderClient mFusedLocationClient;
    GET_CURRENT_LOCATION location;
    Handler handler = new Handler();
    Runnable locationRunnable;
    double latitude,longitude;
    /**
     * Binding is not supported: any bind request throws, so the service is driven only through
     * start intents handled by onStartCommand.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    PowerManager.WakeLock wakeLock;
    CountDownTimer timer;
    /**
     * Runs once per service instance before any onStartCommand; on API 26 and later it moves the
     * service to the foreground with the channel notification, while older versions keep it a
     * plain started service.
     */
    @Override
    public void onCreate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(12345678, getNotification());
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "myapp:MyWakeLock");
        // Acquired without a timeout, so the CPU stays awake for the service's whole life until
        // onDestroy releases it.
        wakeLock.acquire();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification getNotification() {

        // Creating a channel with an id that already exists does not add a second channel, so
        // calling this on every onCreate is harmless.
        NotificationChannel channel = new NotificationChannel("channel_01",
                "My Channel", NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

        Notification.Builder builder = new Notification.Builder(getApplicationContext(), "channel_01").setAutoCancel(true).setSmallIcon(R.drawable.ic_launcher);

        builder.setPriority(Notification.PRIORITY_MIN);
        return builder.build();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as delivered when START_STICKY restarts the service, starts the location
        // loop again. "Stop" ends the service, and any other action starts the location loop.
        if (intent == null) {
            startLocationLoop();
        } else if (intent.getAction() != null) {
            if (intent.getAction().equals("Stop")) {
                stopForeground(true);
                stopSelf();
            } else {
                startLocationLoop();
            }
        }
        return START_STICKY;
    }
    /**
     * Each call makes a new fused client and, only when Play services report SUCCESS, a new
     * GoogleApiClient that connects asynchronously; the outcome arrives later in onConnected or
     * onConnectionFailed, so the caller does not wait for it.
     */
    private void startTracking() {
        Log.d("Tracking", "startTracking");
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) ==
                ConnectionResult.SUCCESS) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            if (mGoogleApiClient != null)
                mGoogleApiClient.connect();
        } else {
            Log.e("Tracking", "unable to connect to google play services.");
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each resource is checked for null because onDestroy can run before startTracking or
        // startLocationLoop ever created it; removing the runnable stops the 50 second loop from
        // posting again.
        if (mGoogleApiClient != null)
        mGoogleApiClient.disconnect();
        if(wakeLock!=null)
        wakeLock.release();
        if(locationRunnable!=null&&handler!=null)
        {
            handler.removeCallbacks(locationRunnable);
        }

    }

    /**
     * Receives the fused updates requested in onConnected and only logs the newest fix; it does
     * not feed the upload done by the loop.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            List<Location> locationList = locationResult.getLocations();
            // An empty batch is skipped.
            if (locationList.size() > 0) {
                //The last location in the list is the newest
                Location location = locationList.get(locationList.size() - 1);
                Location mLastLocation = locationResult.getLastLocation();
                Log.i("MapsActivity", "Location: " + mLastLocation.getLatitude() + " " + mLastLocation.getLongitude());

            }
        }
    };

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d("onConnected", "onConnected");
        // Fused updates every 40 seconds at high accuracy, separate from the 50 second upload
        // loop.
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(40000);
        locationRequest.setFastestInterval(40000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // With neither fine nor coarse permission granted, no updates are requested, and only the
        // loop's own reads continue.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Looper.myLooper() delivers the callback on the thread that ran onConnected.
        mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback,
                Looper.myLooper());

    }
    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e("Failed","onConnectionFailed");
        // Stopping the service on failure runs onDestroy, which ends the upload loop as well.
        stopSelf();
    }

    @Override
    public void onLocationChanged(Location location) {

        Log.e("IsLoc","position: " + location.getLatitude() + ", "
                + location.getLongitude() + " accuracy: " + location.getAccuracy());
    }

    public void startLocationLoop() {

        try {
            // A later start replaces the running loop instead of adding a second one.
            if (locationRunnable != null)
                handler.removeCallbacks(locationRunnable);
           // Each run reconnects if needed, reads and uploads one fix, then reposts itself, so
           // uploads are spaced 50 seconds from the end of one run to the next.
           locationRunnable = new Runnable() {
                public void run() {
                    // startTracking builds the client the first time and reconnects it once it
                    // has dropped.
                    if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
                        startTracking();
                    }
                    // A new helper bound to this service is created on each tick; this local hides
                    // the field of the same name.
                    GET_CURRENT_LOCATION location = new GET_CURRENT_LOCATION(TestServices.this);
                    Log.d("Locc", String.valueOf(location.getLatitude()) + " " + String.valueOf(location.getLongitude()));
                    // Inside sendLocationDataToWebsite every read of the location is wrapped in a
                    // try block, so a failing read drops those fields but the request is still
                    // sent.
                    sendLocationDataToWebsite(location.getLocation());
                    if(handler!=null)
                       handler.postDelayed(this,50000);
                }
            };

            // The first run waits 50 seconds; nothing is sent at the moment the loop starts.
            handler.postDelayed(locationRunnable,50000);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }




    /**
     * Updates the stored running distance and previous coordinates, then builds the request fields
     * from the fix and hands them to doGetSendLocation.
     */
    protected void sendLocationDataToWebsite(Location location) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getDefault());
        Date date = new Date();
        SharedPreferences prefs=getSharedPreferences("com.websmithing.gpstracker.prefs",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        float totalDistanceInMeters = prefs.getFloat("totalDistanceInMeters", 0f);
        boolean firstTimeGettingPosition = prefs.getBoolean("firstTimeGettingPosition", true);

        // On the very first fix there is no stored previous point, so only the flag is cleared and
        // no distance is added.
        if (firstTimeGettingPosition) {
            editor.putBoolean("firstTimeGettingPosition", false);
        } else {
            Location previousLocation = new Location("");

            // Coordinates are stored as floats, whose step for latitudes between 32 and 64 degrees
            // is 2^-18, about 3.8e-6 degrees, so the previous point comes back slightly rounded.
            previousLocation.setLatitude(prefs.getFloat("previousLatitude", 0f));
            previousLocation.setLongitude(prefs.getFloat("previousLongitude", 0f));

            try {
                totalDistanceInMeters += location.distanceTo(previousLocation);
                editor.putFloat("totalDistanceInMeters", totalDistanceInMeters);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        try {
            editor.putFloat("previousLatitude", (float)location.getLatitude());
            editor.putFloat("previousLongitude", (float)location.getLongitude());
            // apply writes the flag, distance and coordinates together in the background.
            editor.apply();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        RequestParams params = new RequestParams();

        try {
            params.put("latitude", Double.toString(location.getLatitude()));
            params.put("longitude", Double.toString(location.getLongitude()));

            double speed = location.getSpeed();
            // Metres per second to miles per hour, truncated below: 10 m/s gives 22.369 and is
            // sent as 22.
            double speedMPH = speed * 2.2369;

            params.put("speed", Integer.toString((int) speedMPH));

        } catch(Exception ex) {
            ex.printStackTrace();
        }

        try {
            // The local-time timestamp is URL-encoded here, so the space becomes + and each colon
            // %3A; UTF-8 is a required charset on every Java platform, so the empty catch is never
            // reached.
            params.put("date", URLEncoder.encode(dateFormat.format(date), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }

        try {
            params.put("location_method", location.getProvider());
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        if (totalDistanceInMeters > 0) {
            // Divides by 1609 metres per mile and keeps one decimal: 4827 m gives 3.0;
            // String.format uses the default locale, so the separator may be a comma.
            float totalDistanceInMiles = totalDistanceInMeters / 1609;
            params.put("distance", String.format("%.1f", totalDistanceInMiles));

        } else {
            params.put("distance", "0.0");
        }

        // Missing preferences are sent as empty strings.
        params.put("username", prefs.getString("userName", ""));
        params.put("phonenumber", prefs.getString("appID", ""));
        params.put("sessionid", prefs.getString("sessionID", ""));

        try {
            float accuracyInMeters = location.getAccuracy();

            // Metres to feet by 3.28, truncated: an accuracy of 15 m gives 49.2 and is sent as
            // 49Percentage.
            double accuracyInFeet = accuracyInMeters * 3.28;

            params.put("accuracy", Integer.toString((int) accuracyInFeet)+"Percentage");

            // Altitude is converted the same way and sent as extrainfo; the bearing below is
            // truncated to whole degrees.
            double altitudeInFeet = location.getAltitude() * 3.28;

            params.put("extrainfo", Integer.toString((int) altitudeInFeet));

            params.put("eventtype", "android");

            params.put("direction", Integer.toString((int) location.getBearing()));

        } catch(Exception ex) {
            ex.printStackTrace();
        }
        doGetSendLocation(params);

    }
    public void doGetSendLocation(RequestParams params){
        AsyncHttpClient client = new AsyncHttpClient();
        // Driver code and domain come from the singleton's cached values, which change only
        // through updateObjectOnLogin.
        UserDataSingleton objUserDataSingleton=  UserDataSingleton.getInstance(getApplicationContext());
        // URL encoding is turned off on this client; of the params only the date was encoded
        // before being added.
        client.setURLEncodingEnabled(false);
        params.put("driverID",objUserDataSingleton.drv_code);
        params.put("action","updateCurrentUserLocation");
        client.get("https://" + objUserDataSingleton.domain + "/android/driver_location.php?action="+"updateCurrentUserLocation"+"&driverID="+objUserDataSingleton.drv_code, params ,new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    Log.d("WebservicesLoc",response);
                    Log.d("LocService","Runing");
                    // The reply must be JSON with a status field; non-JSON text or a missing key
                    // throws and is logged by the catch.
                    JSONObject jsonObjectStatus=new JSONObject(response);

                    String status =jsonObjectStatus.getString("status");
                    if(status.equalsIgnoreCase("true")){
                        Log.d("ResLocTrur","TRue");
                    }else {

                        Log.d("ResLoc","False");
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.d("ExpLoc",e.getMessage().toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failures are only logged; the next tick sends a fresh fix regardless.
                error.printStackTrace(System.out);
                Log.d("ExpLocF",System.out.toString());
            }

            @Override
            public void onRetry(int retryNo) {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }

        });


    }




}
