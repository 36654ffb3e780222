/*
 * Watches incoming SMS and acts only while AlertManagerService reports an active alert. The
 * messages come from the platform helper on KitKat and later, and from the raw "pdus" extra on
 * older versions. Each message is checked on its own. When a body equals the stop-alert string and
 * the sender matches the stored server number, the alert service gets STOP_ALERT and a
 * "stop_alerting_after_n_times" broadcast is sent.
 */
package com.prireria.logic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.prireria.R;
import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.logger.Log;
import com.prireria.logic.service.AlertManagerService;

public class IncomingSmsReceiver extends BroadcastReceiver {

    final SmsManager sms = SmsManager.getDefault();
    private static final String TAG = "IncomingSmsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "onReceive");

        if (intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION))
        {
            //get info from intent
            if (AlertManagerService.inAlert()) {
                Log.v(TAG, "onReceive, SMS_RECEIVED_ACTION, inAlert");
                SmsMessage[] msgs = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                } else {
                    try {
                        Bundle bundle = intent.getExtras();           //---get the SMS message passed in---
                        if (bundle != null) {                    //---retrieve the SMS message received---
                            Object[] pdus = (Object[]) bundle.get("pdus");
                            // One SmsMessage is built per PDU, in the order the extra lists them.
                            msgs = new SmsMessage[pdus.length];
                            for (int i = 0; i < msgs.length; i++) {
                                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A multi-part SMS arrives as several messages, and each part is compared alone. A
                // stop text split across parts therefore matches none of them.
                for (SmsMessage msg : msgs) {
                    String messageBody = msg.getDisplayMessageBody();
                    Log.v(TAG, "message body: " + messageBody);

                    // Only the server, at the alert SMS number, may stop the alert.
                    String serverNumber = context.getSharedPreferences("CallFrom", Context.MODE_PRIVATE).getString("sms.number",
                            SEAApplication.getInstance().getSettings().getSetting("sms.number"));
                    // The body comparison is exact and case-sensitive. PhoneNumberUtils.compare
                    // tolerates formatting differences such as a leading country code.
                    if (messageBody.equals(context.getString(R.string.stop_alerts_sms_from_server))
                            && PhoneNumberUtils.compare(msg.getOriginatingAddress(), serverNumber)) {
                        Log.v(TAG, "message from server received, stopping alert!!!");

                        AlertManagerService.startService(context, AlertManagerService.STOP_ALERT);

                        // Sent after the service start so other components can also stop repeating
                        // the alert.
                        Intent stopAlertingIntent = new Intent("stop_alerting_after_n_times");
                        context.sendBroadcast(stopAlertingIntent);
                    }

                }

            }

        }
    }

}
