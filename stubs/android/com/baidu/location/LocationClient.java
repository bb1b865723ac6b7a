// Stand-in for the Baidu location SDK (com.baidu.location.LocationClient), which cannot be had here.
// It hands on to Android's LocationManager for real fixes.
package com.baidu.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Asks Android's LocationManager for fixes and passes each one, as a BDLocation, to the
 * registered listeners on the main thread.
 * <ul>
 * <li>Providers: "network" unless the mode is Device_Sensors; "gps" when the mode is
 * Device_Sensors or setOpenGps(true). Only providers that exist and are enabled are used.</li>
 * <li>start(): first the newest last-known fix of those providers (type TypeCacheLocation), then
 * live fixes: TypeGpsLocation from "gps", TypeNetWorkLocation from the others. With a scan span
 * below 1000 ms one fix is delivered and updates stop until requestLocation(); otherwise updates
 * come at most every scan span.</li>
 * <li>When the option asks for an address, Android's Geocoder gives it (its address lines
 * joined); none found, none set.</li>
 * <li>When no provider can be used (none enabled, or the location permission is missing) nothing
 * is delivered: the stand-in makes no error fixes.</li>
 * </ul>
 */
public class LocationClient {
    private static final String TAG = "LocationClient";

    private final Context context;
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<BDAbstractLocationListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<LocationListener> active = new ArrayList<LocationListener>();

    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private BDLocation lastLocation;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public LocationClient(Context context, LocationClientOption option) {
        this(context);
        setLocOption(option);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    /** Takes a copy of the option; a started client switches to it at once. */
    public synchronized void setLocOption(LocationClientOption newOption) {
        option = newOption == null ? new LocationClientOption() : new LocationClientOption(newOption);
        if (started) {
            removeUpdates();
            requestUpdates(true);
        }
    }

    public synchronized LocationClientOption getLocOption() {
        return option;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        requestUpdates(true);
    }

    public synchronized void stop() {
        started = false;
        removeUpdates();
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * Asks for one more fix. Returns 0 when asked, 1 when the client is not started, 2 when there
     * is no listener.
     */
    public synchronized int requestLocation() {
        if (!started) {
            return 1;
        }
        if (listeners.isEmpty()) {
            return 2;
        }
        removeUpdates();
        requestUpdates(false);
        return 0;
    }

    /** The last fix handed to the listeners, or null. */
    public synchronized BDLocation getLastKnownLocation() {
        return lastLocation;
    }

    // ---------------------------------------------------------------------------------------

    private List<String> providers(LocationManager lm) {
        List<String> wanted = new ArrayList<String>();
        LocationClientOption.LocationMode mode = option.getLocationMode();
        if (mode == LocationClientOption.LocationMode.Device_Sensors || option.isOpenGps()) {
            wanted.add(LocationManager.GPS_PROVIDER);
        }
        if (mode != LocationClientOption.LocationMode.Device_Sensors) {
            wanted.add(LocationManager.NETWORK_PROVIDER);
        }
        List<String> usable = new ArrayList<String>();
        List<String> all = lm.getAllProviders();
        for (String p : wanted) {
            try {
                if (all != null && all.contains(p) && lm.isProviderEnabled(p)) {
                    usable.add(p);
                }
            } catch (RuntimeException e) {
                Log.d(TAG, "provider " + p + " not usable: " + e);
            }
        }
        return usable;
    }

    @SuppressLint("MissingPermission")
    private void requestUpdates(boolean withLastKnown) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            Log.d(TAG, "no LocationManager");
            return;
        }
        List<String> usable = providers(lm);
        if (usable.isEmpty()) {
            Log.d(TAG, "no enabled location provider");
            return;
        }
        final boolean single = option.getScanSpan() < 1000;
        long minTime = single ? 0 : option.getScanSpan();

        if (withLastKnown) {
            Location best = null;
            for (String p : usable) {
                try {
                    Location l = lm.getLastKnownLocation(p);
                    if (l != null && (best == null || l.getTime() > best.getTime())) {
                        best = l;
                    }
                } catch (SecurityException e) {
                    Log.d(TAG, "no permission for " + p);
                }
            }
            if (best != null) {
                final BDLocation cached = convert(best, BDLocation.TypeCacheLocation);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(cached, false);
                    }
                });
                if (single) {
                    // the one fix asked for is the cached one
                    return;
                }
            }
        }

        for (final String p : usable) {
            LocationListener l = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    int type = LocationManager.GPS_PROVIDER.equals(p)
                            ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
                    deliver(convert(location, type), single);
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
            try {
                lm.requestLocationUpdates(p, minTime, 0f, l, Looper.getMainLooper());
                active.add(l);
            } catch (SecurityException e) {
                Log.d(TAG, "no permission for " + p);
            } catch (RuntimeException e) {
                Log.d(TAG, "updates from " + p + " refused: " + e);
            }
        }
    }

    private void removeUpdates() {
        if (active.isEmpty()) {
            return;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (LocationListener l : active) {
            try {
                if (lm != null) {
                    lm.removeUpdates(l);
                }
            } catch (RuntimeException e) {
                Log.d(TAG, "removeUpdates: " + e);
            }
        }
        active.clear();
    }

    private void deliver(BDLocation location, boolean stopAfter) {
        synchronized (this) {
            if (!started) {
                return;
            }
            lastLocation = location;
            if (stopAfter) {
                removeUpdates();
            }
        }
        for (BDAbstractLocationListener listener : listeners) {
            listener.onReceiveLocation(location);
        }
    }

    private BDLocation convert(Location l, int type) {
        BDLocation b = new BDLocation();
        b.setLocType(type);
        b.setLatitude(l.getLatitude());
        b.setLongitude(l.getLongitude());
        b.setRadius(l.hasAccuracy() ? l.getAccuracy() : 0f);
        if (l.hasSpeed()) {
            b.setSpeed(l.getSpeed() * 3.6f);
        }
        if (l.hasBearing()) {
            b.setDirection(l.getBearing());
        }
        if (option.isNeedAltitude() && l.hasAltitude()) {
            b.setAltitude(l.getAltitude());
        }
        b.setTimeMillis(l.getTime() > 0 ? l.getTime() : System.currentTimeMillis());
        b.setCoorType("wgs84");
        if (option.isNeedAddress() && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(l.getLatitude(), l.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    StringBuilder addr = new StringBuilder();
                    for (int i = 0; i <= found.get(0).getMaxAddressLineIndex(); i++) {
                        addr.append(found.get(0).getAddressLine(i));
                    }
                    b.setAddrStr(addr.length() > 0 ? addr.toString() : null);
                }
            } catch (IOException | RuntimeException e) {
                Log.d(TAG, "no address: " + e);
            }
        }
        return b;
    }
}
