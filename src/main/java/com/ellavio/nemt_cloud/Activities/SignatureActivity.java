package com.ellavio.nemt_cloud.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.ellavio.nemt_cloud.R;

/**
 * Opened by a successful pick when the driver's picksignature is "1": shows the pick it was handed.
 */
public class SignatureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.pickDetailsTV)).setText(intent.getStringExtra("trip_user") + "\n"
                + intent.getStringExtra("picklocation") + "\n" + intent.getStringExtra("pck_time"));
    }
}
