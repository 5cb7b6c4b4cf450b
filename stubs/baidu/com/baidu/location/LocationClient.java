// Stand-in for Baidu's location SDK: reports Android's last known location (GPS, then network),
// with an address from android.location.Geocoder, once per start()/requestLocation().
package com.baidu.location;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        // the options change nothing here
    }

    public void start() {
        started = true;
        report();
    }

    public void requestLocation() {
        report();
    }

    public void stop() {
        started = false;
    }

    private void report() {
        if (!started) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location loc;
        try {
            loc = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null) {
                loc = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            loc = null; // no location permission: nothing to report
        }
        if (loc == null) {
            return; // no known location: no report
        }
        Address address = new Address();
        try {
            List<android.location.Address> found =
                    new Geocoder(context).getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            if (found != null && !found.isEmpty()) {
                android.location.Address a = found.get(0);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                    String line = a.getAddressLine(i);
                    if (line != null) {
                        sb.append(line);
                    }
                }
                address.address = sb.toString();
            }
        } catch (IOException e) {
            // geocoder unavailable: the address stays ""
        }
        final BDLocation location = new BDLocation(loc.getLatitude(), loc.getLongitude(), address);
        handler.post(() -> {
            if (!started) {
                return; // stopped before delivery
            }
            for (BDLocationListener l : new ArrayList<>(listeners)) {
                l.onReceiveLocation(location);
            }
        });
    }
}
