/*
 * Forwards sub-display notification posting and cancelling to a class looked up by name at run
 * time. The constructor loads that class through the system class loader and builds one instance
 * from a Context. cancel, cancelAll and notify then each find the matching public method by name
 * and exact parameter types, and invoke it on that instance. Failures at any step are logged and
 * swallowed, so callers never see an exception and get no sign that a call had no effect.
 */
package com.galmerio.basicphone.sublcd.api;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class SubLcdManager {
    public static final int PRIORITY_DEFAULT = 0;
    public static final int PRIORITY_EPTT = 1;
    public static final int PRIORITY_PHONE = 2;
    public static final int PRIORITY_SYSTEM_ALERT = 3;
    public static final int PRIORITY_KEYGUARD = 4;
    public static final int FLAG_FULLSCREEN = 0x10;
    public static final int VIEW_TYPE_DEFAULT = 0;
    public static final int VIEW_TYPE_BLINK = 1;

    /**
     * Joined with the class name, this gives com.galmerio.sublcd.proxy.ProxySubLcdManager, the
     * name passed to loadClass.
     */
    private static final String PROXYSUBLCDMANAGER_PACKAGE_NAME =
            "com.galmerio.sublcd.proxy";
    private static final String PROXYSUBLCDMANAGER_CLASS_NAME =
            "ProxySubLcdManager";
    /**
     * Each method name must match a public method on the loaded class exactly, or getMethod throws
     * NoSuchMethodException, which is caught and logged.
     */
    private static final String PROXYSUBLCDMANAGER_CANCEL_METHOD_NAME =
            "cancel";
    private static final String PROXYSUBLCDMANAGER_CANCELALL_METHOD_NAME =
            "cancelAll";
    private static final String PROXYSUBLCDMANAGER_NOTIFY_METHOD_NAME =
            "notify";

    private static final String TAG = "SubLcdManager";
    private static final boolean DBG = true;

    private final Context mContext;
    /**
     * Stays null if loading fails, and each later getMethod call then throws NullPointerException,
     * which that method's catch block logs.
     */
    private Class mClassProxySubLcdManager = null;
    /**
     * Stays null if construction fails. Invoking an instance method on a null target throws
     * NullPointerException, which is also caught and logged.
     */
    private Object mObjectProxySubLcdManager = null;

    public SubLcdManager(Context context) {
        mContext = context;
        // Only ClassNotFoundException is caught here, so any other exception or error from loading
        // propagates out of the constructor.
        try {
            /* Retrieve system's ClassLoader */
            ClassLoader classLoader = DexClassLoader.getSystemClassLoader();
            /* Load for ProxySubLcdManager */
            mClassProxySubLcdManager = classLoader.loadClass(getProxySubLcdManagerClassFullName());
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ProxySubLcdManager is not found.", e);
        }

        /* Create an instance of ProxySubLcdManager */
        if (mClassProxySubLcdManager != null) {
            // Needs a public constructor taking exactly one Context. A missing constructor, an
            // access error or an exception thrown inside it is caught here and leaves the instance
            // null.
            try {
                Class<?> classContext = Context.class;

                Constructor constructor =
                        mClassProxySubLcdManager.getConstructor(
                                new Class[] {classContext});
                mObjectProxySubLcdManager = constructor.newInstance(mContext);
            } catch (Exception e) {
                Log.e(TAG, "ProxySubLcdManager object creation error.", e);
            }
        }
    }

    public void cancel(int id) {
        /* Get a public method by reflection via
         * ProxySubLcdManager and then execute it. */
        try {
            // Looked up again on every call with the parameter list {int}. The id is boxed for
            // invoke and unboxed by reflection.
            Method methodCancel = mClassProxySubLcdManager.getMethod(
                    PROXYSUBLCDMANAGER_CANCEL_METHOD_NAME,new Class[] {int.class});

            methodCancel.invoke(mObjectProxySubLcdManager, id);
        } catch (Exception e) {
            Log.e(TAG, "cancel method execution error.", e);
        }
    }

    public void cancelAll() {
        /* Get a public method by reflection via
         * ProxySubLcdManager and then execute it. */
        try {
            Method methodCancelAll = mClassProxySubLcdManager.getMethod(
                    PROXYSUBLCDMANAGER_CANCELALL_METHOD_NAME, new Class[] {});

            methodCancelAll.invoke(mObjectProxySubLcdManager);
        } catch (Exception e) {
            Log.e(TAG, "cancelAll method execution error.", e);
        }
    }

    public void notify(int id, Notification notification) {
        /* Get a public method by reflection via
         * ProxySubLcdManager and then execute it. */
        try {
            // The target must declare notify(int, Notification) with Notification itself as the
            // parameter type, because getMethod matches types exactly.
            Method methodNotify = mClassProxySubLcdManager.getMethod(
                    PROXYSUBLCDMANAGER_NOTIFY_METHOD_NAME,
                    new Class[] {int.class, Notification.class});

            methodNotify.invoke(mObjectProxySubLcdManager, id, notification);
        } catch (Exception e) {
            Log.e(TAG, "notify method execution error.", e);
        }
    }

    private String getProxySubLcdManagerClassFullName(){
        return PROXYSUBLCDMANAGER_PACKAGE_NAME + "." +
            PROXYSUBLCDMANAGER_CLASS_NAME;
    }
}
