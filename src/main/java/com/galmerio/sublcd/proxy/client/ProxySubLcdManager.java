/*
 * Forwards sub-display operations to a class looked up by name at run time: notifications in
 * several overloads, cancellation, annunciator tray icons, waking the sub-display, two state
 * queries and callback registration. The constructor loads the target class through the system
 * class loader and creates one instance from the Context. Each public method then finds the
 * same-named public method by exact parameter types and invokes it on that instance. Any failure
 * is logged and swallowed, so void methods quietly do nothing and the two boolean queries return
 * false.
 */
package com.galmerio.sublcd.proxy.client;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

public class ProxySubLcdManager {
    /**
     * Category : Not specified
     */
    public static final int CATEGORY_NONE = 0;

    /**
     * Extra : For SubLCD
     */
    public static final String EXTRA_PRIORITY = "sublcd.driority";
    /**
     * The remaining extras keys share the sublcd. prefix used by EXTRA_PRIORITY above.
     */
    public static final String EXTRA_TITLE = "sublcd.title";
    public static final String EXTRA_TEXT = "sublcd.text";
    public static final String EXTRA_CATEGORY = "sublcd.category";
    public static final String EXTRA_ICON = "sublcd.icon";
    public static final String EXTRA_DURATION = "sublcd.duration";
    public static final String EXTRA_FLAGS = "sublcd.flags";
    public static final String EXTRA_PERSON = "sublcd.person";
    public static final String EXTRA_LAYOUT = "sublcd.layout";
    public static final String EXTRA_VIEW = "sublcd.view";

    // for Extender
    public static final String EXTRA_SUBLCD_EXTENSIONS = "sublcd.EXTENSIONS";

    /**
     * Priority values 0 to 4, equal to the PRIORITY constants in SubLcdManager.
     */
    public static final int PRIORITY_DEFAULT = 0;
    public static final int PRIORITY_EPTT = 1;
    public static final int PRIORITY_PHONE = 2;
    public static final int PRIORITY_SYSTEM_ALERT = 3;
    public static final int PRIORITY_KEYGUARD = 4;

    /**
     * Flags
     */
    public static final int FLAG_CANCEL_BY_SIDE_KEY = 0x1;
    /**
     * Flags are separate bits and can be ORed, so FLAG_CANCEL_BY_SIDE_KEY | FLAG_BLINK_TITLE is
     * 0x1 | 0x4 = 0x5. FLAG_FULLSCREEN has the same value, 0x10, as in SubLcdManager.
     */
    public static final int FLAG_BLINK_TEXT = 0x2;
    public static final int FLAG_BLINK_TITLE = 0x4;
    public static final int FLAG_FULLSCREEN = 0x10;

    /**
     * State
     */
    public static final int STATE_SCREEN_OFF = 0;
    /**
     * Screen states: 1 for on, with STATE_SCREEN_OFF as 0.
     */
    public static final int STATE_SCREEN_ON = 1;

    /**
     * InfomationSignData mask
     */
    public static final int INFOSIGN_FLAG_MASK = 0xFFFF0000;

    /**
     * Joined with the class name, this gives com.galmerio.sublcd.proxy.ProxySubLcdManager. That is
     * a different class from this one, which sits in the .client package, so calls go to the
     * loaded class rather than back here.
     */
    private static final String PROXYSUBLCDMANAGER_PACKAGE_NAME =
            "com.galmerio.sublcd.proxy";
    private static final String PROXYSUBLCDMANAGER_CLASS_NAME =
            "ProxySubLcdManager";
    /**
     * Each name must match a public method on the loaded class with the exact parameter types
     * given at its getMethod call. Otherwise NoSuchMethodException is caught and logged.
     */
    private static final String PROXYSUBLCDMANAGER_CANCEL_METHOD_NAME =
            "cancel";
    private static final String PROXYSUBLCDMANAGER_CANCELALL_METHOD_NAME =
            "cancelAll";
    private static final String PROXYSUBLCDMANAGER_NOTIFY_METHOD_NAME =
            "notify";
    private static final String PROXYSUBLCDMANAGER_NOTIFY_ICON_METHOD_NAME =
            "notifyIconToAnnunciatorTray";
    private static final String PROXYSUBLCDMANAGER_CANCEL_ICON_METHOD_NAME =
            "cancelAnnunciatorIconFromTray";
    private static final String PROXYSUBLCDMANAGER_WAKEUP_SUBLCD =
            "wakeUpSecDisplay";
    private static final String PROXYSUBLCDMANAGER_GET_PTT_CALL_STATE =
            "getPTTCallState";
    private static final String PROXYSUBLCDMANAGER_REGISTER_CALLBACK =
            "registerCallback";
    private static final String PROXYSUBLCDMANAGER_UNREGISTER_CALLBACK =
            "unregisterCallback";
    private static final String PROXYSUBLCDMANAGER_SUB_DISPLAY_IS_SCREEN_ON =
            "subdisplayIsScreenOn";

    private static final String TAG = "ProxySubLcdManager";
    private static final boolean DBG = true;


    /**
     * Used only to hand to the loaded class's constructor.
     */
    private final Context mContext;
    /**
     * Null if loading fails. Each later getMethod on it throws NullPointerException, caught and
     * logged by that method, so every call becomes a logged no-op and the queries return false.
     */
    private Class mClassProxySubLcdManager = null;
    /**
     * Null if construction fails. Invoking an instance method with a null target throws
     * NullPointerException, handled the same way.
     */
    private Object mObjectProxySubLcdManager = null;

    public ProxySubLcdManager(Context context) {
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
            try {
                Class<?> classContext = Context.class;

                // getConstructor only finds a public constructor whose single parameter is exactly
                // Context.
                Constructor constructor =
                        mClassProxySubLcdManager.getConstructor(
                                new Class[] {classContext});
                // An exception thrown inside that constructor arrives wrapped in
                // InvocationTargetException and is logged like a lookup error.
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
            // Every method repeats the lookup on each call, with no caching, and then invokes. The
            // int argument is boxed for invoke and unboxed by reflection to match the int
            // parameter.
            Method methodCancel = mClassProxySubLcdManager.getMethod(
                    PROXYSUBLCDMANAGER_CANCEL_METHOD_NAME,
                    new Class[] {int.class});
            methodCancel.invoke(mObjectProxySubLcdManager, id);
        } catch (Exception e) {
            Log.e(TAG, "cancel method execution error.", e);
        }
    }

    /**
     * Selects the target's (String, int) overload. A null tag is passed through unchanged as a
     * null argument.
     */
    public void cancel(String tag, int id) {
        /* Get a public method by reflection via
         * ProxySubLcdManager and then execute it. */
        try {
            Method methodCancel2 = mClassProxySubLcdManager.getMethod(
                    PROXYSUBLCDMANAGER_CANCEL_METHOD_NAME,
                    new Class[] {String.class, int.class});
            // An exception thrown by the target method arrives as InvocationTargetException and is
            // logged, not rethrown.
            methodCancel2.invoke(mObjectProxySubLcdManager, tag, id);
        } catch (Exception e) {
            Log.e(TAG, "cancel method execution error.", e);
        }
    }

    /**
     * The empty parameter list selects the no-argument cancelAll.
     */
    public void cancelAll() {
        /* Get a public method by reflection via
         * ProxySubLcdManager and then execute it. */
        try {
            Method methodCancelAll = mClassProxySubLcdManager.getMethod(
                    PROXYSUBLCDMANAGER_CANCELALL_METHOD_NAME,
                    new Class[] {});
            methodCancelAll.invoke(mObjectProxySubLcdManager);
        } catch (Exception e) {
            Log.e(TAG, "cancelAll method execution error.", e);
        }
    }

    public void notify(int id, Notification notification) {
        /* Get a public method by reflection via
         * ProxySubLcdManager and then execute it. */
        try {
            // The target needs notify(int, Notification) declared with Notification itself,
            // because parameter types are matched exactly.
            Method methodNotify = mClassProxySubLcdManager.getMethod(
                    PROXYSUBLCDMANAGER_NOTIFY_METHOD_NAME,
                    new Class[] {int.class, Notification.class});
            methodNotify.invoke(mObjectProxySubLcdManager, id, notification);
        } catch (Exception e) {
            Log.e(TAG, "notify method execution error.", e);
        }
    }

    /**
     * The caller's overload resolution picks the target. notify(1, n, 5L) lands here as a
     * duration, while notify(1, n, 5) goes to the int flags form.
     */
    public void notify(int id, Notification notification, long duration) {
        /* Get a public method by reflection via
         * ProxySubLcdManager and then execute it. */
        try {
            Method methodNotify2 = mClassProxySubLcdManager.getMethod(
                    PROXYSUBLCDMANAGER_NOTIFY_METHOD_NAME,
                    new Class[] {int.class, Notification.class, long.class});
            // The long duration is boxed to Long for invoke and unboxed to the target's long
            // parameter.
            methodNotify2.invoke(mObjectProxySubLcdManager, id, notification, duration);
        } catch (Exception e) {
            Log.e(TAG, "notify method execution error.", e);
        }
    }

    /**
     * Tagged form, with the tag first, matching the order in the type array.
     */
    public void notify(String tag, int id, Notification notification) {
        /* Get a public method by reflection via
         * ProxySubLcdManager and then execute it. */
        try {
            Method methodNotify3 = mClassProxySubLcdManager.getMethod(
                    PROXYSUBLCDMANAGER_NOTIFY_METHOD_NAME,
                    new Class[] {
                        String.class, int.class, Notification.class });
            methodNotify3.invoke(mObjectProxySubLcdManager, tag, id, notification);
        } catch (Exception e) {
            Log.e(TAG, "notify method execution error.", e);
        }
    }

    /**
     * The five arguments are matched by position, so their order in invoke must stay the same as
     * in the type array passed to getMethod.
     */
    public void notify(String tag, int id, Notification notification, long duration) {
        /* Get a public method by reflection via
         * ProxySubLcdManager and then execute it. */
        try {
            Method methodNotify4 = mClassProxySubLcdManager.getMethod(
                    PROXYSUBLCDMANAGER_NOTIFY_METHOD_NAME,
                    new Class[] {
                            String.class, int.class, Notification.class, long.class });
            methodNotify4.invoke(mObjectProxySubLcdManager, tag, id, notification, duration);
        } catch (Exception e) {
            Log.e(TAG, "notify method execution error.", e);
        }
    }

    /**
     * An int third argument means flags, not duration. For example, FLAG_BLINK_TEXT |
     * FLAG_FULLSCREEN passes 0x2 | 0x10 = 0x12.
     */
    public void notify(int id, Notification notification, int flags) {
        /* Get a public method by reflection via
         * ProxySubLcdManager and then execute it. */
        try {
            Method methodNotify5 = mClassProxySubLcdManager.getMethod(
                    PROXYSUBLCDMANAGER_NOTIFY_METHOD_NAME,
                    new Class[] {int.class, Notification.class, int.class});
            methodNotify5.invoke(mObjectProxySubLcdManager, id, notification, flags);
        } catch (Exception e) {
            Log.e(TAG, "notify method execution error.", e);
        }
    }

    /**
     * Duration comes before flags, so notify(1, n, 3000L, FLAG_BLINK_TEXT) lands here with
     * duration 3000 and flags 0x2.
     */
    public void notify(int id, Notification notification, long duration, int flags) {
        /* Get a public method by reflection via
         * ProxySubLcdManager and then execute it. */
        try {
            Method methodNotify6 = mClassProxySubLcdManager.getMethod(
                    PROXYSUBLCDMANAGER_NOTIFY_METHOD_NAME,
                    new Class[] {int.class, Notification.class, long.class, int.class});
            methodNotify6.invoke(mObjectProxySubLcdManager, id, notification, duration, flags);
        } catch (Exception e) {
            Log.e(TAG, "notify method execution error.", e);
        }
    }

    /**
     * Tag with flags. An int last argument selects this form over the long duration one.
     */
    public void notify(String tag, int id, Notification notification, int flags) {
        /* Get a public method by reflection via
         * ProxySubLcdManager and then execute it. */
        try {
            Method methodNotify7 = mClassProxySubLcdManager.getMethod(
                    PROXYSUBLCDMANAGER_NOTIFY_METHOD_NAME,
                    new Class[] {
                            String.class, int.class, Notification.class, int.class });
            methodNotify7.invoke(mObjectProxySubLcdManager, tag, id, notification, flags);
        } catch (Exception e) {
            Log.e(TAG, "notify method execution error.", e);
        }
    }

    /**
     * Takes all five arguments, and the target must declare the same (String, int, Notification,
     * long, int) list.
     */
    public void notify(String tag, int id, Notification notification, long duration, int flags) {
        /* Get a public method by reflection via
         * ProxySubLcdManager and then execute it. */
        try {
            Method methodNotify8 = mClassProxySubLcdManager.getMethod(
                    PROXYSUBLCDMANAGER_NOTIFY_METHOD_NAME,
                    new Class[] {
                            String.class, int.class, Notification.class, long.class, int.class });
            methodNotify8.invoke(mObjectProxySubLcdManager, tag, id, notification, duration, flags);
        } catch (Exception e) {
            Log.e(TAG, "notify method execution error.", e);
        }
    }

    /**
     * The raw List is passed as given. getMethod matches a target parameter declared as List, so a
     * target declaring ArrayList there would not be found.
     */
    public void notify(int id, List persons, String layout, String view, int driority) {
        /* Get a public method by reflection via
         * ProxySubLcdManager and then execute it. */
        try {
            Method methodNotify9 = mClassProxySubLcdManager.getMethod(
                    PROXYSUBLCDMANAGER_NOTIFY_METHOD_NAME,
                    new Class[] {
                            int.class, List.class,
                            String.class, String.class, int.class });
            methodNotify9.invoke(mObjectProxySubLcdManager, id, persons, layout, view, driority);
        } catch (Exception e) {
            Log.e(TAG, "notify method execution error.", e);
        }
    }

    /**
     * The resource id and notification go to the target's (int, Notification) method in that
     * order.
     */
    public void notifyIconToAnnunciatorTray(int resourceId, Notification notification) {
        /* Get a public method by reflection via
         * ProxySubLcdManager and then execute it. */
        try {
            Method methodNotifyIcon = mClassProxySubLcdManager.getMethod(
                    PROXYSUBLCDMANAGER_NOTIFY_ICON_METHOD_NAME,
                    new Class[] {int.class, Notification.class});
            methodNotifyIcon.invoke(mObjectProxySubLcdManager,resourceId,notification);
        } catch (Exception e) {
            Log.e(TAG, "notifyIconToAnnunciatorTray method execution error.", e);
        }
    }

    /**
     * The single int is the only parameter matched, so the target needs
     * cancelAnnunciatorIconFromTray(int).
     */
    public void cancelAnnunciatorIconFromTray(int resourceId) {
        /* Get a public method by reflection via
         * ProxySubLcdManager and then execute it. */
        try {
            Method methodCancelIcon = mClassProxySubLcdManager.getMethod(
                    PROXYSUBLCDMANAGER_CANCEL_ICON_METHOD_NAME,
                    new Class[] {int.class});
            methodCancelIcon.invoke(mObjectProxySubLcdManager,resourceId);
        } catch (Exception e) {
            Log.e(TAG, "cancelAnnunciatorIconFromTray method execution error.", e);
        }
    }

    /**
     * The boolean is boxed for invoke and matched against a primitive boolean parameter.
     */
    public void wakeUpSecDisplay(boolean turnSublcdOn) {
        try {
            Method methodWakeUpSubDisplay = mClassProxySubLcdManager.getMethod(
                    PROXYSUBLCDMANAGER_WAKEUP_SUBLCD,
                    new Class[] { boolean.class });
            methodWakeUpSubDisplay.invoke(mObjectProxySubLcdManager, turnSublcdOn);
        } catch (Exception e) {
            Log.e(TAG, "wakeUpSecDisplay method execution error.", e);
        }
    }

    /**
     * Starts as false, so any failure, including a missing class or method, yields false. A false
     * result cannot be told apart from a failed call.
     */
    public boolean getPTTCallState() {
        boolean result = false;
        try {
            Method methodGetPTTCallState = mClassProxySubLcdManager.getMethod(
                    PROXYSUBLCDMANAGER_GET_PTT_CALL_STATE,
                    new Class[] {});
            // The cast expects a Boolean. A null result unboxes into NullPointerException and
            // another type gives ClassCastException; both are caught, leaving result false.
            result = (Boolean) methodGetPTTCallState.invoke(mObjectProxySubLcdManager);
        } catch (Exception e) {
            Log.e(TAG, "getPTTCallState method execution error.", e);
        }
            return result;
    }

    /**
     * Follows the same pattern as getPTTCallState: it returns false both when the target reports
     * false and when the call fails.
     */
    public boolean subdisplayIsScreenOn() {
        boolean result = false;
        try {
            Method methodGetSubDisplayState  = mClassProxySubLcdManager.getMethod(
                    PROXYSUBLCDMANAGER_SUB_DISPLAY_IS_SCREEN_ON,
                    new Class[] {});
            result = (Boolean) methodGetSubDisplayState.invoke(mObjectProxySubLcdManager);
        } catch (Exception e) {
            Log.e(TAG, "subdisplayIsScreenOn method execution error.", e);
        }
        return result;
    }

    public void registerCallback(ISubLcdCallback callback) {
        try {
            // Looked up with parameter type Object, not ISubLcdCallback, so the target must
            // declare registerCallback(Object), and the callback is passed as that Object.
            Method methodRegisterCallback = mClassProxySubLcdManager.getMethod(
                    PROXYSUBLCDMANAGER_REGISTER_CALLBACK,
                    new Class[] { Object.class });
            methodRegisterCallback.invoke(mObjectProxySubLcdManager, callback);
        } catch (Exception e) {
            Log.e(TAG, "registerCallback method execution error.", e);
        }
    }

    /**
     * No argument is passed, and this class keeps no reference to the callback it registered.
     */
    public void unregisterCallback() {
        try {
            Method methodUnregisterCallback  = mClassProxySubLcdManager.getMethod(
                    PROXYSUBLCDMANAGER_UNREGISTER_CALLBACK,
                    new Class[] {});
            methodUnregisterCallback.invoke(mObjectProxySubLcdManager);
        } catch (Exception e) {
            Log.e(TAG, "unregisterCallback method execution error.", e);
        }
    }

    /**
     * Concatenates the package and simple name with a dot.
     */
    private String getProxySubLcdManagerClassFullName(){
        return PROXYSUBLCDMANAGER_PACKAGE_NAME + "." +
            PROXYSUBLCDMANAGER_CLASS_NAME;
    }
}
