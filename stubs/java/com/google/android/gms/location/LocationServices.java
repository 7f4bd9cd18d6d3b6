/*
 * Stand-in for Google Play services' LocationServices and its fused location provider (the real
 * one needs the Play services app on a device). It answers with the device position from
 * android.location.LocationManager, so that a run can set it: the last known fix at once, then
 * every new fix of the GPS and network providers, until the listener is removed or the client
 * disconnects.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> requests =
                new HashMap<LocationListener, android.location.LocationListener>();

        public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                final LocationListener listener) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            final LocationManager manager = (LocationManager) client.getContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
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
            removeLocationUpdates(client, listener);
            requests.put(listener, forward);
            client.addDisconnectAction(new Runnable() {
                @Override
                public void run() {
                    removeLocationUpdates(client, listener);
                }
            });
            try {
                Location last = null;
                for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    if (manager.getAllProviders().contains(provider)) {
                        // Only the request's interval reaches the platform manager, with a minimum
                        // distance of 0; the fastest interval and priority set on the
                        // LocationRequest have no effect here, unlike in the real fused provider.
                        manager.requestLocationUpdates(provider, request.interval, 0, forward, Looper.getMainLooper());
                        Location fix = manager.getLastKnownLocation(provider);
                        if (fix != null && (last == null || fix.getTime() > last.getTime())) {
                            last = fix;
                        }
                    }
                }
                if (last != null) {
                    final Location first = last;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (requests.containsKey(listener)) {
                                listener.onLocationChanged(first);
                            }
                        }
                    });
                }
            } catch (SecurityException e) {
                // A missing location permission is swallowed here and the request is quietly
                // dropped, whereas the real fused provider throws the SecurityException to the
                // caller.
                requests.remove(listener);
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = requests.remove(listener);
            if (forward != null) {
                LocationManager manager = (LocationManager) client.getContext()
                        .getSystemService(Context.LOCATION_SERVICE);
                manager.removeUpdates(forward);
            }
        }
    }
}
