/*
 * Application entry that sets up shared state before anything else runs. attachBaseContext stores
 * the static instance, the logger and the CallFrom preferences. onCreate then loads settings,
 * picks the server base URL, starts the alert and authorization services for an activated user and
 * creates the CallsReceiver singleton. DataStore and other callers reach the preferences and
 * settings through getInstance.
 */
package com.prireria.logic.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.multidex.MultiDex;

import com.prireria.logic.data.DataStore;
import com.prireria.logic.data.Definitions;
import com.prireria.logic.logger.Log;
import com.prireria.logic.receiver.CallsReceiver;
import com.prireria.logic.service.AlertManagerService;
import com.prireria.logic.service.AuthorizeCheckerService;
import com.prireria.repositories.AppSettings;

public class SEAApplication extends Application
{
    private static SEAApplication _instance;
    private SharedPreferences _sharedData;

    private AppSettings _settingData;

    @Override
    public void onCreate()
    {
        super.onCreate();
        //do it once at app start

        if (_settingData == null) {
            _settingData = new AppSettings(getApplicationContext());
        }

        // An empty stored value counts as unset and selects the production host. Either way, the
        // endpoint bases in Definitions are filled here, before any request uses them.
        String baseUrl = _sharedData.getString(Definitions.cBaseUrl, "");
        if (!baseUrl.equals(""))
            Definitions.setBaseUrl(baseUrl);
        else
            Definitions.setBaseUrl(Definitions.ArthurProduction);


        // The first call to DataStore.getInstance reads _sharedData, which attachBaseContext has
        // already set because it runs before onCreate.
        if (DataStore.getInstance().isUserActivated())
        {
            Intent alertsService = new Intent(this, AlertManagerService.class);
            // From API 26 a background start must use startForegroundService, and each service
            // then has to call startForeground soon after.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                startForegroundService(alertsService);
            else
                startService(alertsService);

            Intent authorizeService = new Intent(this, AuthorizeCheckerService.class);
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(authorizeService);
            } else {
                startService(authorizeService);
            }
        }

        CallsReceiver.getInstance();

    }

    public static SEAApplication getInstance()
    {
        return _instance;
    }

    public AppSettings getSettings()
    {
        return _settingData;
    }
    public SharedPreferences getSharedData()
    {
        return _sharedData;
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);

        MultiDex.install(this);
        _instance = this;

        Log.createInstance(_instance);
        Log.v("SEAApplication", "*************************** start application *******************");
        _sharedData = getSharedPreferences("CallFrom", Context.MODE_PRIVATE);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        CallsReceiver.getInstance().unregisterListener(this);
    }
}
