/*
 * Keeps an in-memory copy of user and alert flags, read once from the app's CallFrom preferences
 * and handed out as a lazily built singleton. Each setter writes its key with a blocking commit
 * and updates the cached field, so reads never touch disk. A value that other code changes in
 * these preferences is not seen until destory drops the instance and the next getInstance reads
 * the file again.
 */
package com.prireria.logic.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.prireria.R;
import com.prireria.logic.application.SEAApplication;

public class DataStore
{
    private static DataStore ourInstance = null;
    private SharedPreferences mSharedPreferences;
    private boolean userActivated;
    private String phoneDeviceNumber;
    private boolean isConsumerUser;

    private String userName;
    private String password;
    private boolean showOverLockScreenPopup;
    private boolean addLocation;
    private int startAlertFromEvent;
    private boolean screenOnEvent;

    /**
     * Synchronized so that two threads can't both build an instance. Building one needs
     * SEAApplication to have attached its context, because the constructor reads its preferences
     * and resources.
     */
    public static synchronized DataStore getInstance()
    {
        if (ourInstance == null)
            ourInstance = new DataStore();

        return ourInstance;
    }

    public synchronized void destory()
    {
        ourInstance = null;
    }

    /**
     * Missing keys default to false, null or 0, so a fresh install reads as not activated and
     * non-consumer, with no credentials and no start event.
     */
    private DataStore()
    {
        mSharedPreferences = SEAApplication.getInstance().getSharedData();
        userActivated = mSharedPreferences.getBoolean("isUserActivate",false);
        phoneDeviceNumber = mSharedPreferences.getString(Definitions.cPhoneDeviceNumber, null);
        isConsumerUser = mSharedPreferences.getBoolean(Definitions.cIsConsumerUser,false);

        userName = mSharedPreferences.getString(Definitions.cUserName, null);
        password = mSharedPreferences.getString(Definitions.cPassword,null);

        showOverLockScreenPopup = mSharedPreferences.getBoolean("ShowLockscreenPopup", false);

        Context applicationContext = SEAApplication.getInstance().getApplicationContext();
        // The key for this flag comes from a string resource rather than from Definitions, and
        // setAddLocation resolves the same resource.
        addLocation = mSharedPreferences.getBoolean(applicationContext.getString(R.string.consumer_add_location), false);

        startAlertFromEvent = mSharedPreferences.getInt(Definitions.cStartAlertFromEvent,0);

        screenOnEvent = mSharedPreferences.getBoolean(Definitions.cScreenOnEvent, false);
    }

    public boolean isShowOverLockScreenPopup() {
        return showOverLockScreenPopup;
    }

    public void setShowOverLockScreenPopup(boolean showOverLockScreenPopup) {
        // commit writes synchronously and returns only after the write has finished, unlike apply.
        mSharedPreferences.edit().putBoolean("ShowLockscreenPopup", showOverLockScreenPopup).commit();
        this.showOverLockScreenPopup = showOverLockScreenPopup;
    }

    public boolean isUserActivated() {
        return userActivated;
    }

    public void setUserActivated(boolean userActivated) {
        mSharedPreferences.edit().putBoolean("isUserActivate", userActivated).commit();
        this.userActivated = userActivated;
    }

    public String getPhoneDeviceNumber() {
        return phoneDeviceNumber;
    }

    public void setPhoneDeviceNumber(String phoneDeviceNumber) {
        mSharedPreferences.edit().putString(Definitions.cPhoneDeviceNumber, phoneDeviceNumber).commit();
        this.phoneDeviceNumber = phoneDeviceNumber;
    }

    public boolean isConsumerUser() {
        return isConsumerUser;
    }

    public void setConsumerUser(boolean consumerUser) {
        mSharedPreferences.edit().putBoolean(Definitions.cIsConsumerUser, consumerUser).commit();
        isConsumerUser = consumerUser;
    }


    public String userName() {
        return userName;
    }

    public void setUserName(String userName)
    {
        mSharedPreferences.edit().putString(Definitions.cUserName, userName).commit();
        this.userName = userName;
    }

    public String password(){
        return password;
    }

    public void setPassword(String password) {
        mSharedPreferences.edit().putString(Definitions.cPassword,password).commit();
        this.password = password;
    }

    public boolean isAddLocation() {
        return addLocation;
    }

    public void setAddLocation(boolean addLocation) {
        this.addLocation = addLocation;
        mSharedPreferences.edit().putBoolean(SEAApplication.getInstance().getApplicationContext()
                .getString(R.string.consumer_add_location), addLocation).commit();
    }

    public int getStartAlertFromEvent() {
        return startAlertFromEvent;
    }

    /**
     * 0 means no event; the positive codes are the alert start event types in Definitions, 1 to 5.
     */
    public boolean isStartAlertFromEvent() {
        return startAlertFromEvent>0;
    }

    public void setStartAlertFromEvent(int event) {
        startAlertFromEvent = event;
        mSharedPreferences.edit().putInt(Definitions.cStartAlertFromEvent, event).commit();
    }

    public boolean isScreenOnEvent() {
        return screenOnEvent;
    }

    public void setScreenOnEvent(boolean isScreenOnEvent) {
        screenOnEvent = isScreenOnEvent;
        mSharedPreferences.edit().putBoolean(Definitions.cScreenOnEvent, isScreenOnEvent).commit();
    }

    /**
     * Location is needed whenever the user opted in or is not a consumer user: a non-consumer
     * always gets it, and a consumer only with addLocation set.
     */
    public boolean needAddLocation(){
        return isAddLocation() || !isConsumerUser();
    }
}
