package com.prireria.repositories;

import android.content.Context;

import com.prireria.R;
import com.prireria.logic.logger.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Application settings shipped in res/raw/app_settings.properties, loaded once.
 */
public class AppSettings
{
    private static final String TAG = "AppSettings";

    private final Properties _properties = new Properties();

    public AppSettings(Context context)
    {
        InputStream inputStream = context.getResources().openRawResource(R.raw.app_settings);
        try {
            _properties.load(inputStream);
        } catch (IOException e) {
            Log.e(TAG, "failed to load settings", e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "failed to close settings", e);
            }
        }
    }

    /**
     * Returns the value of the key, or null when the file does not hold it.
     */
    public String getSetting(String key)
    {
        return _properties.getProperty(key);
    }
}
