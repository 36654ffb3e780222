package com.prireria.logic.data;

import com.prireria.logic.logger.Log;

/**
 * This class represents data needed (and more that that).
 */
public class LocationHelperData {
    private LocationData locationData;

    private boolean isValidDataNow;

    private boolean isValidDataWhileSending;

    private boolean dataIsGoodEnoguh;

    private long lastTimstamp;

    // Here when we send notification we save the accurency
    private float accuracyWhileSend;

    /**
     * @return the locationData
     */
    public LocationData getLocationData ()
    {
        return locationData;
    }

    /**
     * @param locationData the locationData to set
     */
    public void setLocationData (LocationData locationData)
    {
        this.locationData = locationData;
    }

    /**
     * @return the isValidDataNow
     */
    public boolean isValidDataNow ()
    {
        return isValidDataNow;
    }

    /**
     * @param isValidDataNow the isValidDataNow to set
     */
    public void setValidDataNow (boolean isValidDataNow)
    {
        this.isValidDataNow = isValidDataNow;
    }

    /**
     * @return the isValidDataWhileSending
     */
    public boolean isValidDataWhileSending ()
    {
        return isValidDataWhileSending;
    }

    /**
     * @param isValidDataWhileSending the isValidDataWhileSending to set
     */
    public void setValidDataWhileSending (boolean isValidDataWhileSending)
    {
        this.isValidDataWhileSending = isValidDataWhileSending;
    }

    /**
     * @return the dataIsGoodEnoguh
     */
    public boolean isDataIsGoodEnoguh ()
    {
        return dataIsGoodEnoguh;
    }

    /**
     * @param dataIsGoodEnoguh the dataIsGoodEnoguh to set
     */
    public void setDataIsGoodEnoguh (boolean dataIsGoodEnoguh)
    {
        this.dataIsGoodEnoguh = dataIsGoodEnoguh;
    }

    /**
     * @return the lastTimstamp
     */
    public long getLastTimstamp ()
    {
        return lastTimstamp;
    }

    /**
     * @param lastTimstamp the lastTimstamp to set
     */
    public void setLastTimstamp (long lastTimstamp)
    {
        this.lastTimstamp = lastTimstamp;
    }

    /**
     * @return the accuracyWhileSend
     */
    public float getAccuracyWhileSend ()
    {
        return accuracyWhileSend;
    }

    /**
     * @param accuracyWhileSend the accuracyWhileSend to set
     */
    public void setAccuracyWhileSend (float accuracyWhileSend)
    {
        this.accuracyWhileSend = accuracyWhileSend;
    }

    /**
     * Reads the coordinates for sending and records whether they were usable at that moment.
     */
    public String getLatLon()
    {
        // Throws a NullPointerException if no LocationData has been set. An empty string means no
        // fix, and that outcome is stored as isValidDataWhileSending, so this getter also changes
        // state.
        String latLon = locationData.getLatLon();
        Log.d("LocationHelperData", "Accuracy is: "+locationData.getAccuracy());
        // Only the empty string counts as invalid. Any other text, however malformed, marks the
        // data valid while sending.
        if (latLon.equals(""))
        {
            isValidDataWhileSending = false;
        }
        else
        {
            isValidDataWhileSending = true;
        }
        return latLon;
    }
}
