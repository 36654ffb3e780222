/*
 * Subscribes one listener to every location provider the device reports, at a time interval given
 * in seconds. Each fix is passed to an ILocationFetcher as string latitude and longitude plus
 * accuracy and fix time. startGetLocation registers the listener on the main thread.
 * stopGettingLocation removes it from every provider in one call because the same listener object
 * is used for all of them.
 */
package com.prireria.logic.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;

import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.logger.Log;

import java.util.List;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * Listen for location changes and send interface function with the data.
 */
public class LocationFetcher {

    private ILocationFetcher mObserver;

    private Context _context;

    private LocationManager _locationManager;

    private List<String> _providers;

    private long _getLocationInterval;

    private final String TAG = LocationFetcher.class.getSimpleName();

    private static final int SECOND_IN_MILISECONDS = 1000;

    /**
     * A distance of 0 means updates are driven by time alone, with no minimum movement.
     */
    private static final int DISTANCE_INTERVAL = 0;




    public LocationFetcher (Context context, float getLocationInterval, ILocationFetcher observer)
    {
        _context = context;
        _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        mObserver = observer;
        // Multiplied before the cast, so fractional seconds count: 2.7 becomes 2700 ms.
        _getLocationInterval = (long) (getLocationInterval* SECOND_IN_MILISECONDS);
    }


    public void startGetLocation()
    {
        // location updates must be requested on the main looper
        Handler mainHandler = new Handler(_context.getMainLooper());

        // The provider list is read inside the runnable, so it reflects the moment the post runs
        // rather than the moment of the call.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run ()
            {
                // false includes disabled providers, so updates are requested for them too.
                _providers = _locationManager.getProviders(false);

                for (final String provider : _providers)
                {
                    // Either fine or coarse permission is enough; with neither, every provider is
                    // skipped and no updates are requested.
                    if ( ActivityCompat.checkSelfPermission( SEAApplication.getInstance().getApplicationContext(), ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission
                                    (SEAApplication.getInstance().getApplicationContext(), ACCESS_COARSE_LOCATION )  != PackageManager.PERMISSION_GRANTED)
                    {
                        // no location permission granted
                        continue;
                    }
                    _locationManager.requestLocationUpdates(provider, _getLocationInterval, DISTANCE_INTERVAL, _onLocationChange);
                }
                Log.d(TAG, "Start Getting Location");
            }

        });
    }


    public void stopGettingLocation()
    {
        _locationManager.removeUpdates(_onLocationChange);
        Log.d(TAG, "Stop Getting Location");
    }


    final LocationListener _onLocationChange = new LocationListener()
    {
        @Override
        public void onLocationChanged (final Location location)
        {
            Double latitude = location.getLatitude();
            Double longitude = location.getLongitude();
            // Latitude and longitude are sent as Double.toString text, so 32.1 becomes "32.1";
            // accuracy is boxed to Float.
            mObserver.setLatLon(latitude.toString(), longitude.toString(), location.getAccuracy(), location.getTime());
        }

        @Override
        public void onProviderDisabled (final String provider)
        {
            Log.d(TAG, "Disabling provider: " + provider);
        }

        @Override
        public void onProviderEnabled (final String provider)
        {
            // Logs only providers missing from the list read when fetching started.
            if (!_providers.contains(provider))
            {
                Log.d(TAG, "Enabling provider: " + provider);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

    };

    public interface ILocationFetcher {
        void setLatLon(String latitude, String longitude, Float accuracy, long timestamp);}


}
