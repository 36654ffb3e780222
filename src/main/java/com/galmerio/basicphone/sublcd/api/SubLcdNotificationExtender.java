/*
 * Notification.Extender with chainable setters for sub-display priority, flag, icons, texts,
 * duration and remote views. Each setter returns this without storing its argument. extend returns
 * the builder it was given unchanged, so applying this extender leaves the notification as it was.
 */
package com.galmerio.basicphone.sublcd.api;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

public class SubLcdNotificationExtender implements Notification.Extender {
    public SubLcdNotificationExtender(Context context) {
    }

    public SubLcdNotificationExtender setPriority(int priority) {
        return this;
    }

    public SubLcdNotificationExtender setFlag(int flag) {
        return this;
    }

    public SubLcdNotificationExtender setIconOne(int resId) {
        return this;
    }

    public SubLcdNotificationExtender setIconTwo(int resId) {
        return this;
    }

    public SubLcdNotificationExtender setTextOne(CharSequence text,int viewtype) {
        return this;
    }

    public SubLcdNotificationExtender setTextTwo(CharSequence text,int viewtype) {
        return this;
    }

    public SubLcdNotificationExtender setDuration(int duration) {
        return this;
    }

    public SubLcdNotificationExtender setRemoteViews(RemoteViews views){
        return this;
    }

    /**
     * Returning the same builder keeps chained Builder calls working.
     */
    @Override
    public Notification.Builder extend(Notification.Builder builder) {
        return builder;
    }
}
