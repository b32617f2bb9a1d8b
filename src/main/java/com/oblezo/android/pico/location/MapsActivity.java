/*
 * Builds a small screen in code with a text view and a send button, asks the fused location
 * provider for its last fix, and shows the latitude and longitude once one arrives. Send puts the
 * coordinates in an intent and, when a "path" extra is given, writes a PNG of the screen to that
 * file. It broadcasts the intent inside this app when "addContact" is set, and in every case
 * returns it as the result and finishes.
 */
package com.oblezo.android.pico.location;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Picks the user's current location (the fused provider's last fix) to share. For a contact's
 * address ("addContact") the location goes out in the broadcast "android.intent.action.mvlocation";
 * for a chat it is the activity's result, with a picture of the screen written to the "path" extra
 * ("bitmapUri"). Extras: "lat", "lon".
 */
public class MapsActivity extends Activity {

    private static final String TAG = "MapsActivity";
    public static final String ACTION_LOCATION = "android.intent.action.mvlocation";

    private Location location;
    private TextView position;
    private Button send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.location_title);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        position = new TextView(this);
        send = new Button(this);
        send.setText(R.string.sms_send);
        // Stays off until showLocation stores a fix, since sendLocation reads location without a
        // null check.
        send.setEnabled(false);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLocation();
            }
        });
        layout.addView(position);
        layout.addView(send);
        setContentView(layout);

        // getLastLocation throws SecurityException without location permission; it is only logged
        // and the button stays disabled.
        try {
            LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location fix) {
                            showLocation(fix);
                        }
                    });
        } catch (SecurityException e) {
            Log.e(TAG, "no location permission", e);
        }
    }

    void showLocation(Location fix) {
        // The last fix can be null when the device has none cached; the screen then stays
        // unchanged.
        if (fix == null) {
            return;
        }
        location = fix;
        position.setText(fix.getLatitude() + ", " + fix.getLongitude());
        send.setEnabled(true);
    }

    private void sendLocation() {
        Intent data = new Intent(ACTION_LOCATION);
        data.putExtra("lat", location.getLatitude());
        data.putExtra("lon", location.getLongitude());
        String path = getIntent().getStringExtra("path");
        if (path != null) {
            data.putExtra("bitmapUri", Uri.fromFile(writePicture(new File(path))));
        }
        if (getIntent().getBooleanExtra("addContact", false)) {
            // Restricts the broadcast to receivers in this app's package.
            data.setPackage(getPackageName());
            sendBroadcast(data);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    private File writePicture(File file) {
        View view = position.getRootView();
        // At least 1×1, because createBitmap rejects a zero width or height, as a root that is not
        // yet laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect; a write error is only
            // logged and the file is still returned.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.e(TAG, "picture not written", e);
        }
        return file;
    }
}
