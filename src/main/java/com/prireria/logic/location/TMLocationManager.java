/*
 * Keeps one cached location fix and serves it as a "lat,lon" string, filled either from live
 * updates or from the providers' last known fixes. initLocation builds the listener and must run
 * before startFetchLocation, which registers it with every provider. stopLocation unregisters it
 * and clears the listener, the cached fix and the observer. While updates run, the observer hears
 * of new fixes and is told to stop once a fix is accurate to under 30 metres.
 */
package com.prireria.logic.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.prireria.logic.UtilsBase;
import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.logger.Log;

import java.util.List;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class TMLocationManager {

    public interface ILocationListener{
        void onUpdateLocation(Location location);
        void onStopLocation();
    }

    /**
     * Created eagerly when the class loads, so the settings below are read at that moment.
     */
    public static TMLocationManager mInstance = new TMLocationManager();

    private ILocationListener mObserver;

    private LocationManager mLocationManager;

    private LocationListener mListener;

    private Location mLocation;

    //settings fields

    private final float mMinDistance;
    /**
     * Settings are read once; the parse methods throw NumberFormatException if a setting is not
     * numeric.
     */
    private final long mMinInterval;
    private final float mMinAccuracy;
    private final long mMaxAge;
    private final long mAgeForBest;

    private static final String TAG = "TMLocationManager";

    public static TMLocationManager getInstance() {
        return mInstance;
    }

    public TMLocationManager() {
        mLocationManager = (LocationManager) SEAApplication.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        mMinDistance = Float.parseFloat(SEAApplication.getInstance().getSettings().getSetting("location.min.distance"));
        // Seconds to milliseconds: a setting of 5 gives 5000.
        mMinInterval = Long.parseLong(SEAApplication.getInstance().getSettings().getSetting("location.inteval.in.seconds"))*1000;
        mMinAccuracy = Float.parseFloat(SEAApplication.getInstance().getSettings().getSetting("location.min.accuracy"));
        mMaxAge = Long.parseLong(SEAApplication.getInstance().getSettings().getSetting("location.valid.age"))*1000;
        // Minutes to milliseconds: a setting of 2 gives 120000.
        mAgeForBest = Long.parseLong(SEAApplication.getInstance().getSettings().getSetting("location.best.age"))*1000*60;
    }

    /**
     * A fix counts as final once its accuracy radius is under 30 metres.
     */
    private boolean toStopFetch(Location location) {
        return location.getAccuracy() < 30;
    }

    public void startFetchLocation() {
        List<String> providerList = mLocationManager.getProviders(false);

        for (String provider : providerList) {
            if ( ActivityCompat.checkSelfPermission( SEAApplication.getInstance().getApplicationContext(), ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission
                            (SEAApplication.getInstance().getApplicationContext(), ACCESS_COARSE_LOCATION )  != PackageManager.PERMISSION_GRANTED)
            {
                // no location permission granted
                continue;
            }
            // Distance 0, so updates come by time only, with mMinInterval as the minimum gap
            // between them.
            mLocationManager.requestLocationUpdates(provider, mMinInterval, 0, mListener);
        }
    }


    public void initLocation(ILocationListener observer) {
        mObserver = observer;
        mListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                // A callback that arrives after stopLocation sees mListener as null and is
                // ignored.
                if (mListener != null) {

                    Log.v(TAG, "onLocationChanged - location = " + UtilsBase.encryptIt(location.toString()));
                    Log.v(TAG, "getLocation - (time location) = " + (System.currentTimeMillis()-location.getTime()));

                    // Fixes with zero, negative or 500-metre-plus accuracy never reach the
                    // observer.
                    if (mObserver != null && isValidLocation(location)) {

                        // The first valid fix is always stored and reported, even a coarse one;
                        // fetching ends at once if it is already under 30 m.
                        if (mLocation == null){
                                mLocation = location;
                                observer.onUpdateLocation(mLocation);
                                if (toStopFetch(mLocation)){
                                    observer.onStopLocation();
                                }
                        }else{
                            // Later fixes count only when accurate; they replace the stored fix
                            // only if more than 50 m away, but stop is signalled either way.
                            // Example: a 12 m fix 80 m away is reported, then stop follows; one 20
                            // m away only triggers stop.
                            if (toStopFetch(location)){
                                float distance = location.distanceTo(mLocation);
                                float minDistance = 50;

                                if (distance>minDistance){
                                    mLocation = location;
                                    mObserver.onUpdateLocation(mLocation);
                                }

                                mObserver.onStopLocation();
                            }
                        }
                    }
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
    }

    /**
     * Accepts accuracy strictly between 0 and 500 metres; null fails the first test, so the
     * accuracy getters are never called on it.
     */
    private boolean isValidLocation(Location location) {
        return (location != null && location.getAccuracy()>0 && location.getAccuracy() < 500);
    }

    /**
     * Does nothing unless initLocation has run; afterwards initLocation is needed again before
     * startFetchLocation.
     */
    public void stopLocation(){
        if (mListener != null) {
            mLocationManager.removeUpdates(mListener);
            mListener = null;
            mLocation = null;
            mObserver = null;
        }
    }

    /**
     * Returns the cached fix; with none cached, it picks the most accurate valid last-known fix
     * younger than 10 minutes across all providers. Example: recent fixes of 40 m and 300 m give
     * the 40 m one. A null result leaves nothing cached, so the next call searches again.
     */
    public Location getLocation() {
        if (mLocation == null) {

            Location bestResult = null;

            for (String provider : mLocationManager.getProviders(false)) {


                Location location;
                if ( ActivityCompat.checkSelfPermission( SEAApplication.getInstance().getApplicationContext(), ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission
                                (SEAApplication.getInstance().getApplicationContext(), ACCESS_COARSE_LOCATION )  != PackageManager.PERMISSION_GRANTED)
                {
                    // no location permission granted
                    location = null;
                }else{
                    location = mLocationManager.getLastKnownLocation(provider);
                }

                if (location != null) {
                    Log.v(TAG, "getLocation - location =" + UtilsBase.encryptIt(location.toString()));

                    Log.v(TAG, "getLocation - (time location) = " + (System.currentTimeMillis()-location.getTime()));
                }

                // isValidLocation rejects null first, so getTime is only read for a real fix.
                if (isValidLocation(location) && (System.currentTimeMillis() - location.getTime() < 10 * 60 * 1000)) {

                    if (bestResult == null
                            || location.getAccuracy() < bestResult.getAccuracy()) {

                        bestResult = location;
                    }
                }
            }

            mLocation = bestResult;
        }
        return mLocation;
    }

    /**
     * Joins latitude and longitude with a comma, as in "32.1,34.8"; returns an empty string when
     * no fix is found.
     */
    public String getLatLon() {

        String latLon = "";

        Location location = getLocation();
        if (location != null) {
            Double lat = location.getLatitude();
            Double lon = location.getLongitude();
            latLon = String.valueOf(lat) + "," + String.valueOf(lon);
        }

        return latLon;
    }
}
