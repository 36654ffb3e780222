/*
 * Tracks pending UI events as bits in one integer, stored in shared data so they outlast the
 * process, and shows them either in the foreground activity or as one ongoing status bar
 * notification. startEvent sets a bit and then broadcasts to the foreground activity or posts the
 * notification. The activity later calls handleActivityEvent, which either handles the event in
 * place and clears its bit, or calls handleEvent to open the target activity and leaves the bit
 * set for it. mRedirectActivity is reset by startEvent and set by handleEvent, so the pass after a
 * redirect handles the event instead of redirecting again.
 */
package com.prireria.logic.events;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.prireria.R;
import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.data.Definitions;
import com.prireria.ui.AddUsersPhoneNumberActivity;
import com.prireria.ui.MainActivity;
import com.prireria.ui.ReactivateActivity;
import com.prireria.ui.base.AppCompatActivityBase;
import com.prireria.ui.base.BaseActivity;

/**
 * Keeps pending UI events and shows them in the foreground activity or as a status bar notification.
 */
public class TMUIEventManager {

    /**
     * Each event is a distinct power of two, so several can be pending at once in mStatus; for
     * example login plus claim gives 2 | 32 = 34.
     */
    public static final int GOTO_LOGIN_EVENT = 2;
    public static final int GOTO_REACTIVATE_EVENT = 4;
    public static final int STOP_ALERT_EVENT = 8;
    public static final int NO_NETWORK_ALERT_EVENT = 16;
    public static final int CLAIM_USER_EVENT = 32;

    /**
     * Bitmask of pending events; it is written to shared data under Definitions.cEventState after
     * every change.
     */
    private int mStatus;
    /**
     * True once handleEvent has started a redirect; startEvent sets it back to false so a new
     * event may redirect again.
     */
    private boolean mRedirectActivity;

    /**
     * One id for every event, so a newer notification replaces the one shown before and a single
     * cancel removes it.
     */
    private static final int NOTIFICATION_ID = 1; //can be any

    static TMUIEventManager mInstance;

    /**
     * Lazily created and synchronized, so concurrent first callers share one instance and one
     * status value.
     */
    public static synchronized TMUIEventManager getInstance(){
        if(mInstance == null){
            mInstance = new TMUIEventManager();
        }

        return mInstance;
    }

    private TMUIEventManager(){
        // Restores events left pending by an earlier process; 0 when nothing was stored.
        mStatus = SEAApplication.getInstance().getSharedData().getInt(Definitions.cEventState, 0);
    }

    public void startEvent(Context context, int event) {
        // An event already pending is ignored, so repeating it sends no second broadcast or
        // notification.
        if ((mStatus & event) == 0) {

            mStatus |= event;
            // commit writes synchronously, so the stored state matches mStatus before any receiver
            // reads it.
            SEAApplication.getInstance().getSharedData().edit().putInt(Definitions.cEventState, mStatus).commit();
            mRedirectActivity = false;

            if (BaseActivity.isOnForground){
                // let the foreground activity handle the event
                Intent intent = new Intent(Definitions.cEventActivityAction);
                context.sendBroadcast(intent);
            } else {
                // No activity is visible here, so the notification is the only signal the user
                // gets.
                showStatusBarNotification(context, event);
            }
        }
    }

    /**
     * At most one of login, reactivate, stop-alert and no-network is handled per call, in that
     * priority order; claim is checked on its own after them. syncUser forces the redirect branch
     * even after a redirect has already happened.
     */
    public void handleActivityEvent(AppCompatActivityBase activity, boolean syncUser){
        if (mStatus != 0) {

            NotificationManager notifyManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // The event is now being handled in an activity, so the ongoing notification is
            // removed.
            notifyManager.cancel(NOTIFICATION_ID);

            int handledEvents = 0;

            if ((mStatus & GOTO_LOGIN_EVENT) != 0) {
                // After handleEvent has redirected, the target activity reaches here with
                // mRedirectActivity true and handles the event in place.
                if (!syncUser && mRedirectActivity) {
                    // show login error popup and stay
                    activity.showGeneralAlertDialog(activity.getString(R.string.login_error_popup_title), activity.getString(R.string.login_error_popup_msg));
                    // Only the events that a branch handles are cleared. The redirect
                    // branches leave the bits set so the target activity can handle them again.
                    handledEvents |= GOTO_LOGIN_EVENT;
                } else {
                    // redirect
                    activity.finishAffinity();
                    // When mRedirectActivity is already true, handleEvent returns at once, so this
                    // branch then only closes the task's activities.
                    handleEvent();
                }

            } else if ((mStatus & GOTO_REACTIVATE_EVENT) != 0) {
                if (!syncUser && mRedirectActivity) {
                    // already redirected, stay
                    handledEvents |= GOTO_REACTIVATE_EVENT;
                } else {
                    // redirect
                    activity.finishAffinity();
                    handleEvent();
                }

            } else if ((mStatus & STOP_ALERT_EVENT) != 0) {

                handledEvents |= STOP_ALERT_EVENT;

                int minutesToReActivate = calculateTimeForPopUpStoppedAlerts(activity);
                // The message is filled with the whole number returned by
                // calculateTimeForPopUpStoppedAlerts.
                activity.showGeneralAlertDialog(activity.getString(R.string.alerts_stopped_popup_title), String.format(activity.getString(R.string.alerts_stopped_popup_msg), minutesToReActivate));

            }else if ((mStatus & NO_NETWORK_ALERT_EVENT) != 0) {

                handledEvents |= NO_NETWORK_ALERT_EVENT;
                activity.showAlertDialog(null, activity.getString(R.string.no_network_error));
            }

            if ((mStatus & CLAIM_USER_EVENT) != 0) {
                handledEvents |= CLAIM_USER_EVENT;
                // Claim sits outside the else-if chain, so it is handled even when a redirect
                // branch ran above.
                activity.handleClaim();
            }

            // Only the handled bits are cleared; the others stay for a later call or the
            // redirected activity.
            if (handledEvents != 0)
            {
                mStatus &= ~handledEvents;
                SEAApplication.getInstance().getSharedData().edit().putInt(Definitions.cEventState, mStatus).commit();
            }
        }
    }

    /**
     * Opens the activity for the highest-priority pending event: login first, then reactivate,
     * then the main activity for the three remaining events. The flag lets only the first call
     * after startEvent redirect.
     */
    public void handleEvent() {
        if (!mRedirectActivity) {

            mRedirectActivity = true;

            // With no pending events the flag is still set, so later calls do nothing until
            // startEvent resets it.
            if (mStatus != 0) {
                Context context = SEAApplication.getInstance().getApplicationContext();

                Intent intent = null;

                if ((mStatus & GOTO_LOGIN_EVENT) != 0) {
                    intent = new Intent(context, AddUsersPhoneNumberActivity.class);
                } else if ((mStatus & GOTO_REACTIVATE_EVENT) != 0) {
                    intent = new Intent(context, ReactivateActivity.class);
                } else if ((mStatus & STOP_ALERT_EVENT) != 0
                        || (mStatus & NO_NETWORK_ALERT_EVENT) != 0
                        || (mStatus & CLAIM_USER_EVENT) != 0){
                    intent = new Intent(context, MainActivity.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                }

                if (intent != null) {
                    intent.setPackage(null);
                    // The application context has no task of its own, so NEW_TASK is needed to
                    // start an activity from it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);

                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Builds the title and text from the event value; a value matching no case gets neither. The
     * notification is ongoing and not auto-cancelled, so it stays until handleActivityEvent
     * cancels it.
     */
    public void showStatusBarNotification(Context context, int event) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = context.getString(R.string.chanel_id_tmui_manager);
        String channelName = context.getString(R.string.chanel_name_tmui_manager);

        // Notification channels exist only from Android O; on earlier versions the channel id
        // passed to the builder is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Tapping the notification broadcasts Definitions.cEventAction with the event number as an
        // extra.
        PendingIntent pendingIntent = getPendingIntentForStatusBarInfo(context, event);

        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context, channelId);
        notificationCompatBuilder.setAutoCancel(false);
        switch (event) {
            case GOTO_LOGIN_EVENT:
                notificationCompatBuilder.setContentTitle(context.getString(R.string.please_do_signup_title));
                notificationCompatBuilder.setContentText(context.getString(R.string.please_do_signup_message));
                break;
            case GOTO_REACTIVATE_EVENT:
                notificationCompatBuilder.setContentTitle(context.getString(R.string.reactivate_event_title));
                notificationCompatBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.reactivate_event_message)));
                break;
            case STOP_ALERT_EVENT:
                notificationCompatBuilder.setContentTitle(context.getString(R.string.alerts_stopped_popup_title));
                int minutesToReActivate = calculateTimeForPopUpStoppedAlerts(context);
                notificationCompatBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(context.getString(R.string.alerts_stopped_popup_message), minutesToReActivate)));
                break;

            case NO_NETWORK_ALERT_EVENT:
                notificationCompatBuilder.setContentTitle(context.getString(R.string.network_error));
                notificationCompatBuilder.setContentText(context.getString(R.string.no_network_error));
                break;
            case CLAIM_USER_EVENT:
                notificationCompatBuilder.setContentTitle(context.getString(R.string.notification_manager_claim_event_title));
                notificationCompatBuilder.setContentText(context.getString(R.string.notification_manager_claim_event_body));
                break;
        }

        notificationCompatBuilder.setSmallIcon(R.drawable.notification_icon);
        notificationCompatBuilder.setContentIntent(pendingIntent);
        notificationCompatBuilder.setOngoing(true);
        notificationManager.notify(NOTIFICATION_ID, notificationCompatBuilder.build());
    }

    /**
     * Uses integer division: 4 intervals of 30 give 120 / 60 = 2, while 3 intervals of 15 give 45
     * / 60 = 0. The count defaults to the first entry of countIntervalsToStopAlertsListValues; a
     * string that is not an integer makes parseInt throw NumberFormatException.
     */
    private static int calculateTimeForPopUpStoppedAlerts(Context context){

        Resources res = context.getResources();
        String[] countMinutesForAlertsStopButtonTitle = res.getStringArray(R.array.countIntervalsToStopAlertsListValues);

        // 1. get current interval value
        String intervalString = ((SEAApplication)context.getApplicationContext()).getSettings().getSetting("send.interval");
        int interval = Integer.parseInt(intervalString);

        // 2. get reactivation minutes
        String intervalsCountString = SEAApplication.getInstance().getSharedData().getString("intervalsToStopAlerts", countMinutesForAlertsStopButtonTitle[0]);
        int intervalsCount = Integer.parseInt(intervalsCountString);

        // period.stop.alerts.in.hour = intervalsCount * interval(min) / 60 (decimal count)
        return intervalsCount*interval/60;

    }

    private PendingIntent getPendingIntentForStatusBarInfo(Context context, int event) {
        Intent intent = new Intent(Definitions.cEventAction);
        intent.putExtra(Definitions.cExtraData, event);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
}
