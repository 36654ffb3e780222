/*
 * Keeps the last reported location together with the limits that decide whether it is still
 * usable. setLatLon always stores a new reading and reports whether its accuracy is good.
 * getLatLon returns the stored reading as "lat,lon" only while it is recent and accurate enough.
 * Otherwise it falls back to the device's last known GPS fix and then its network fix under the
 * same limits, and finally to an empty string.
 */
package com.prireria.logic.data;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;

import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.logger.Log;

public class LocationData
{
    private static final int SECONDS_IN_MILISCONDS = 1000;
    private static final int MINUTE_IN_SECOND = 60;

    private final String TAG = "LocationData";

    private String _longitude;
    private String _latitude;
    private Long _timeStamp;
    private Float _accuracy;

    private Long _maxValidTime;
    private Float _maxAccuracy;
    private Float _stopSendingAfterAccuracy;
    private Long _minLocationInterval;

    /**
     * Times come in as seconds and are kept in milliseconds to match System.currentTimeMillis, so
     * a maxValidTimeInSeconds of 120 becomes 120000. The stop-sending accuracy and the minimum
     * interval are only stored here and returned by their getters.
     */
    public LocationData(Long maxValidTimeInSeconds, float maxAccuracy, float stopSendingAfterAccuracy, long minLocationIntervalInSeconds)
    {
        _longitude  = "";
        _latitude   = "";
        _timeStamp = 0L;
        _accuracy = 0F;

        _maxValidTime = maxValidTimeInSeconds * SECONDS_IN_MILISCONDS;
        _maxAccuracy = maxAccuracy;
        _stopSendingAfterAccuracy = stopSendingAfterAccuracy;
        _minLocationInterval = minLocationIntervalInSeconds * SECONDS_IN_MILISCONDS;
    }

    public String getLongitude() {
        return _longitude;
    }

    public void setLongitude(String longitude) {
        _longitude = longitude;
    }

    public String getLatitude() {
        return _latitude;
    }

    public void setLatitude(String latitude) {
        this._latitude = latitude;
    }

    public Long getTimeStamp() {
        return _timeStamp;
    }

    public void setTimeStamp(Long timeStamp) {
        this._timeStamp = timeStamp;
    }

    public Float getAccuracy() {
        return _accuracy;
    }

    public void setAccuracy(Float accuracy) {
        this._accuracy = accuracy;
    }

    public float getStopSendingAfterAccuracy()
    {
        return _stopSendingAfterAccuracy;
    }

    public float getMaxAccuracy()
    {
        return _maxAccuracy;
    }

    public Long getMinLocationInterval()
    {
        return _minLocationInterval;
    }

    /**
     * The timestamp must be in epoch milliseconds, since getLatLon subtracts it from the current
     * time.
     */
    public boolean setLatLon(String latitude, String longitude, Float accuracy, long timeStamp)
    {
        Log.d(TAG,"starting set values to data. accuracy is: " + accuracy);

        _timeStamp = timeStamp;

        Log.d(TAG,"");

        _accuracy = accuracy;
        _latitude = latitude;
        _longitude = longitude;

        Log.d(TAG,"saving [lat,lon] = [" + _latitude + "," + _longitude + "]");
        Log.d(TAG,"Returning: " + (((accuracy < _maxAccuracy) && (accuracy > 0))));

        // Good means strictly between 0 and the maximum. With a maximum of 50, a reading of 30
        // returns true while 0, 50 and 60 return false, yet all of them are stored.
        if ((accuracy < _maxAccuracy) && (accuracy > 0F))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public String getLatLon()
    {
        long now = System.currentTimeMillis();
        Log.d(TAG,"time now is: " + now + " time of stamp is: " + _timeStamp);
        Log.d(TAG,"last time the lat/lon were store was " + ((now - _timeStamp)/ (SECONDS_IN_MILISCONDS * MINUTE_IN_SECOND)) + " ago...");
        Log.d(TAG,"Max Vaid time is: " + _maxValidTime);


        // A zero timestamp means nothing has been stored since construction. The accuracy test
        // here rejects only values above the maximum, so a reading equal to it, or of 0, is still
        // returned while fresh. Example: with a 120000 ms limit, a reading stored 130000 ms ago
        // goes to the fallback.
        if ((now - _timeStamp) > _maxValidTime || _timeStamp == 0 || (_accuracy > _maxAccuracy)) {
            Log.d(TAG, "BAD DATA AT LAT LON... TO OLD OR Not Accurate enough!!! returning nothing!");
            return getDeviceLastKnownLocation(now);
        } else {
            return _latitude + "," + _longitude;
        }
    }

    private String getDeviceLastKnownLocation(long now)
    {
        LocationManager locationManager = (LocationManager) SEAApplication.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        int accessFine = ActivityCompat.checkSelfPermission(SEAApplication.getInstance().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int accessCoarse = ActivityCompat.checkSelfPermission(SEAApplication.getInstance().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        Location gpsLocation= null;
        Location networkLocation = null;
        // Either permission is enough to query both providers; with neither granted, both fixes
        // stay null and an empty string is returned.
        if (accessFine == PackageManager.PERMISSION_GRANTED ||  accessCoarse == PackageManager.PERMISSION_GRANTED) {
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        // The GPS fix wins whenever it passes, even if the network fix is more accurate. Location
        // times are also epoch milliseconds, so the same age test applies.
        if (gpsLocation != null && ((now - gpsLocation.getTime()) <= _maxValidTime) && (gpsLocation.getTime() != 0) && !(gpsLocation.getAccuracy() > _maxAccuracy)) {
            Log.d(TAG, "Returning last good GPS data");
            return gpsLocation.getLatitude() + "," + gpsLocation.getLongitude();
        }
        if (networkLocation != null && ((now - networkLocation.getTime()) <= _maxValidTime) && (networkLocation.getTime() != 0) && !(networkLocation.getAccuracy() > _maxAccuracy)) {
            Log.d(TAG, "Returning last good NETWORK data");
            return networkLocation.getLatitude() + "," + networkLocation.getLongitude();
        }
        Log.d(TAG, "Device have no GPS updated data. returning nothing");
        return "";
    }

}
