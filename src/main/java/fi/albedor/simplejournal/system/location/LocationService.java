/*
 * Service that asks the network and GPS providers for location updates, keeps the best fix by age,
 * accuracy and provider, and pushes each accepted fix to registered LocationUpdateListener
 * callbacks. Clients bind, get the instance from LocationBinder.getService, add listeners, and
 * read getLocation and getStatus. Updates are requested in onCreate, onBind and onRebind, but only
 * while the location-tags setting is on. Unbinding removes the provider updates and clears every
 * listener, so a client must add its listener again after it rebinds.
 */
package fi.albedor.simplejournal.system.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import app.settings.AppSettings;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class LocationService extends Service {

    /**
     * Per-provider request outcomes; getStatus folds the GPS and network values into one result.
     */
    public static int STATUS_NONE = 0;
    public static int STATUS_OK = 1;
    public static int STATUS_DENIED = 2;
    public static int STATUS_ERROR = 3;
    private LocationManager locationManager = null;
    private Location lastLocation = null;
    private Boolean bound = false;
    private int gpsStatus = STATUS_NONE;
    private int networkStatus = STATUS_NONE;
    List<LocationUpdateListener> listeners = new LinkedList<>();
    /**
     * Index 0 is GPS and index 1 is network, and requestLocationUpdates relies on that order. The
     * listeners and lastLocation fields are declared earlier, so they are already set when each
     * ProviderListener constructor calls updateLocation.
     */
    ProviderListener[] providerListeners = new ProviderListener[]{ new ProviderListener("gps"), new ProviderListener("network")};

    private final IBinder binder = new LocationBinder();

    /**
     * Calls listeners in the order they were added; a listener added twice is called twice.
     */
    private void notifyListeners(Location newLocation) {
        if (listeners == null) {
            return;
        }
        for (LocationUpdateListener listener : listeners) {
            listener.onLocationChanged(newLocation);
        }
    }

    private void ensureLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager)getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     * @return true when new better than current i.e. current should be updated
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        // Five minutes: a reading whose timestamp is older than this, measured against the device
        // clock, is never accepted.
        long maxAge = 5 * 60 * 1000; // millis

        new StringBuilder().append("  current ").append(currentBestLocation);
        new StringBuilder().append("  location ").append(location);

        // A reading at exactly 0,0 is rejected, and this check runs before the age test. The blank
        // Location each ProviderListener makes in its constructor has these coordinates, so it is
        // never stored.
        if (location.getLatitude() == 0.0 && location.getLongitude() == 0.0)
            return false;

        // Example: a fix stamped 6 minutes ago gives an age of 360000 ms, which is over 300000, so
        // the method returns false.
        long age = new Date().getTime() - location.getTime();
        new StringBuilder().append("time ").append(new Date())
                .append(", location time: ").append(new Date(location.getTime()));
        new StringBuilder().append("new location age is ").append(age);
        boolean tooOld = age > maxAge;
        if (tooOld) {
            new StringBuilder().append("new location is older than maxAge ").append(maxAge).append(" -> false");
            return false;
        }

        // Check whether the new location fix is newer or older
        if (currentBestLocation == null && !tooOld) {
            // A new location is always better than no location
            return true;
        }
        // Only reached when a current fix exists. More than 120000 ms newer wins outright, and
        // more than 120000 ms older loses outright.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 120000;
        boolean isSignificantlyOlder = timeDelta < -120000;
        boolean isNewer = timeDelta > 0;
        new StringBuilder().append("timeDelta ").append(timeDelta);
        if (isSignificantlyNewer) {
            // If it's been more than two minutes since the current location, use the new location
            return true;
            // If the new location is more than two minutes older, reject it
        } else if (isSignificantlyOlder) {
            return false;
        }
        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        // The accuracy values are radii, so a positive delta means the new fix is less accurate.
        // The float difference is truncated to int.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 100;
        new StringBuilder().append("accuracyDelta ").append(accuracyDelta);
        new StringBuilder().append("isLessAccurate ").append(isLessAccurate)
                .append(", isMoreAccurate ").append(isMoreAccurate).append(", isSignificantlyLessAccurate ").append(isSignificantlyLessAccurate);
        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness, age and accuracy
        if (isMoreAccurate) {
            // Example: a new accuracy of 50 against a current 20 gives a delta of 30. If the new
            // fix is 30 s newer, it passes only the third branch, and only when both fixes come
            // from the same provider. A delta of 130 exceeds 100, so that same fix would be
            // rejected.
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null provider names count as the same provider.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Uses the locationManager set in onCreate by ensureLocationManager.
     */
    private void removeLocationUpdates() {
        for (ProviderListener pl : providerListeners) {
            locationManager.removeUpdates(pl);
        }
    }

    /** Called by internal location providers when updates available
     * Callers: LocationManager -> ProviderListener (this)
     * This should update current location and notify UI or others */
    private void updateLocation(Location location) {
        new StringBuilder().append("updateCurrentLocation ").append(location);
        // Only fixes that beat the stored one replace it and reach listeners, so listeners never
        // see a rejected reading.
        if (isBetterLocation(location, lastLocation)) {
            lastLocation = location;
            notifyListeners(location);
        }
    }

    public Location getLocation() {
        new StringBuilder().append("getLocation() ").append(lastLocation);
        return lastLocation;
    }

    public int getStatus() {
        // Either provider being OK is enough. ERROR and DENIED need both providers in that state,
        // so a mix such as GPS denied and network error yields STATUS_NONE.
        if (gpsStatus == STATUS_OK || networkStatus == STATUS_OK) {
            return STATUS_OK;
        } else if ((networkStatus == STATUS_ERROR) && (gpsStatus == STATUS_ERROR)) {
            return STATUS_ERROR;
        } else if ((networkStatus == STATUS_DENIED) && (gpsStatus == STATUS_DENIED)) {
            return STATUS_DENIED;
        } else {
            return STATUS_NONE;
        }
    }

    public void removeListener(LocationUpdateListener listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }

    /**
     * No duplicate check is made; the same instance is returned so the caller can keep it for
     * removeListener.
     */
    public LocationUpdateListener addListener(LocationUpdateListener listener) {
        listeners.add(listener);
        return listener;
    }

    public void requestLocationUpdates() {
        // When location tags are off, the method returns before touching the statuses, so they
        // keep their previous values.
        AppSettings store = new AppSettings(this);
        // Disabled?
        if (! store.isLocationTags()) {
            return;
        }
        try {
            // Each provider is requested in its own try so that a failure on one does not stop the
            // other. A SecurityException, as thrown when location permission is missing, is
            // recorded as DENIED. Updates come at most every 10000 ms and after 10 m of movement.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, providerListeners[1]);
            networkStatus = STATUS_OK;
        } catch (SecurityException secException) {
            networkStatus = STATUS_DENIED;
        } catch (Exception ex) {
            networkStatus = STATUS_ERROR;
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, providerListeners[0]);
            gpsStatus = STATUS_OK;
        } catch (SecurityException secException) {
            gpsStatus = STATUS_DENIED;
        } catch (Exception ex) {
            gpsStatus = STATUS_ERROR;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Requests updates again on every bind, because onUnbind removes them.
        requestLocationUpdates();
        bound = true;
        return binder;
    }

    @Override
    public void onCreate() {
        ensureLocationManager();
        requestLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            // Each removal has its own try, so one failing listener does not skip the rest.
            for (int i = 0; i< providerListeners.length; i++) {
                try {
                    locationManager.removeUpdates(providerListeners[i]);
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
    }

    @Override
    public void onRebind(Intent intent) {
        requestLocationUpdates();
        bound = true;
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service if it is killed after being
        // started.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clearing listeners drops every client's callback, not just the one that unbound.
        removeLocationUpdates();
        listeners.clear();
        super.onUnbind(intent);
        bound = false;
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    /**
     * Returns the running service itself, so bound clients call its public methods directly in the
     * same process.
     */
    public class LocationBinder extends Binder {
        public LocationService getService(){
            return LocationService.this;
        }
    }

    public interface LocationUpdateListener {
        void onLocationChanged(Location location); // called by ProviderListener
    }

    /** Location listener for a single provider */
    private class ProviderListener implements LocationListener {
        /**
         * Holds this provider's latest raw reading, kept apart from the service's filtered
         * lastLocation.
         */
        private Location lastLocation;

        public ProviderListener(String provider) {
            new StringBuilder().append("LocationListener ").append(provider);
            // The blank Location has no coordinates, so updateLocation rejects it at the 0,0
            // check.
            lastLocation = new Location(provider);
            updateLocation(lastLocation); // initialize with blank location
        }

        @Override
        public void onLocationChanged(Location location) {

            lastLocation = location;
            new StringBuilder().append("New location: ").append(location.toString());

            // Notify clients
            updateLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            new StringBuilder().append("onProviderDisabled ").append(provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            new StringBuilder().append("onProviderEnabled ").append(provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

            new StringBuilder().append("onStatusChanged ").append(status).append(", extras ").append(extras);
        }
    }
}
