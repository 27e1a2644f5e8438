/*
 * Picks a location to send in a chat. onCreate either calls locate() at once or first asks for
 * location permission, and onRequestPermissionsResult retries after the answer. locate() shows the
 * newest last-known fix of the enabled providers or, lacking one, registers the listener on each
 * of them until the first fix arrives. showLocation() stores the fix, shows its coordinates at
 * once, then geocodes on a worker thread and applies the address only if that fix is still
 * current. Send returns the stored fix, and onDestroy removes the listener.
 */
package com.talnoria.jpzclim.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.hyphenate.chatuidemo.ui.BaseActivity;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.utils.ThreadTool;
import com.talnoria.jpzclim.view.TitleBar;

import java.util.List;
import java.util.Locale;

/**
 * Picks the location to send in a chat. No map service is used: the position is the device's
 * newest known fix (or the first new fix), and the address comes from the platform geocoder when
 * there is one, else it is the coordinates as text. The right title button returns "latitude",
 * "longitude" and "address" with RESULT_OK.
 */
public class BaiduMapXActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the permission dialog; onRequestPermissionsResult ignores results with any
     * other code.
     */
    private static final int REQUEST_PERMISSION = 1;

    private TitleBar titleBar = null;
    private TextView tv_address;
    private TextView tv_latlng;
    private LocationManager locationManager;
    /**
     * The fix that Send returns. It is null until showLocation runs, and Send refuses with a toast
     * while it is null.
     */
    private Location location = null;
    /**
     * Text returned as "address". It starts as the coordinate string and is replaced only by a
     * geocoder result for the current fix.
     */
    private String address = "";

    /**
     * Registered on every enabled provider when no last-known fix exists. The first non-null fix
     * removes all registrations, so later fixes do not replace the one shown.
     */
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location loc) {
            if (loc != null) {
                stopUpdates();
                showLocation(loc);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidumapx);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("位置");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        titleBar.setRightTv("发送");
        titleBar.getRightLayout().setOnClickListener(this);
        tv_address = findViewById(R.id.tv_map_address);
        tv_latlng = findViewById(R.id.tv_map_latlng);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (hasPermission()) {
            locate();
        } else {
            // Both permissions are requested together, but hasPermission accepts either, so a
            // coarse-only grant is enough to locate.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION);
        }
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // hasPermission is checked again instead of reading grantResults, so a grant of either
        // permission counts even if the other was denied.
        if (requestCode == REQUEST_PERMISSION) {
            if (hasPermission()) {
                locate();
            } else {
                tv_address.setText(R.string.unable_to_get_loaction);
                showToast("授权失败,您需要去设置应用权限");
            }
        }
    }

    /**
     * Takes the newest last-known fix of the enabled providers; without one, waits for a new fix.
     */
    @SuppressLint("MissingPermission")
    private void locate() {
        if (locationManager == null) {
            tv_address.setText(R.string.unable_to_get_loaction);
            return;
        }
        Location best = null;
        try {
            // getProviders(true) lists only enabled providers. With a gps fix at time 1000 and a
            // network fix at 2000, the network fix wins because its getTime() is larger.
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                Location loc = locationManager.getLastKnownLocation(provider);
                if (loc != null && (best == null || loc.getTime() > best.getTime())) {
                    best = loc;
                }
            }
            if (best != null) {
                showLocation(best);
            } else if (!providers.isEmpty()) {
                for (String provider : providers) {
                    locationManager.requestLocationUpdates(provider, 0, 0, listener);
                }
            } else {
                // With no enabled provider there is nothing to wait on, so the failure text is
                // shown at once.
                tv_address.setText(R.string.unable_to_get_loaction);
            }
        } catch (Exception e) {
            e.printStackTrace();
            tv_address.setText(R.string.unable_to_get_loaction);
        }
    }

    /**
     * This is called both after the first fix and from onDestroy, so it can run when nothing is
     * registered; any exception is printed and swallowed.
     */
    private void stopUpdates() {
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLocation(final Location loc) {
        location = loc;
        // Locale.US forces '.' as the decimal separator whatever the device locale, with six
        // decimals: a latitude of 39.9 and a longitude of 116.4 show as "39.900000, 116.400000".
        final String coords = String.format(Locale.US, "%.6f, %.6f", loc.getLatitude(), loc.getLongitude());
        tv_latlng.setText(coords);
        // The coordinate string stands in as the address until geocoding succeeds, so Send never
        // returns an empty address once a fix exists.
        address = coords;
        tv_address.setText(coords);
        // With no geocoder backend on the device, the coordinate text stays as the address.
        if (!Geocoder.isPresent()) {
            return;
        }
        // The geocoder may block on the network, so it runs off the main thread.
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                String found = null;
                try {
                    List<Address> list = new Geocoder(BaiduMapXActivity.this, Locale.getDefault())
                            .getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                    if (list != null && !list.isEmpty()) {
                        Address a = list.get(0);
                        // The first full address line is preferred. Otherwise admin area, locality
                        // and thoroughfare are joined with no separator, skipping null parts; if
                        // all three are null, found stays null.
                        if (a.getMaxAddressLineIndex() >= 0 && !TextUtils.isEmpty(a.getAddressLine(0))) {
                            found = a.getAddressLine(0);
                        } else {
                            StringBuilder sb = new StringBuilder();
                            if (a.getAdminArea() != null) sb.append(a.getAdminArea());
                            if (a.getLocality() != null) sb.append(a.getLocality());
                            if (a.getThoroughfare() != null) sb.append(a.getThoroughfare());
                            if (sb.length() > 0) found = sb.toString();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String result = found;
                // A failed or empty lookup posts nothing, so the coordinate text remains.
                if (result != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The identity check drops a late result for an older fix when a newer
                            // fix has been shown in the meantime.
                            if (location == loc) {
                                address = result;
                                tv_address.setText(result);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            case R.id.right_layout:
                if (location == null) {
                    showToast(getString(R.string.unable_to_get_loaction));
                } else {
                    Intent intent = new Intent();
                    // Latitude and longitude go back as double extras and the address as a String,
                    // set together with RESULT_OK.
                    intent.putExtra("latitude", location.getLatitude());
                    intent.putExtra("longitude", location.getLongitude());
                    intent.putExtra("address", address);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the listener here keeps pending update requests that never delivered a fix from
        // outliving the screen.
        stopUpdates();
        super.onDestroy();
    }
}
