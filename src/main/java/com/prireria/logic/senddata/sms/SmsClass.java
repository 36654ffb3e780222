/*
 * Sends an alert as an SMS and retries it on failure results. runRequest works off the calling
 * thread: it builds the text with prepareAlert, sends it to _number with a PendingIntent tagged by
 * this instance's requestId, and then calls runRequest on each child. The receiver from
 * registerReceiver matches results by that id, stops resending on success, and for the four listed
 * error codes schedules another send ten seconds later while counting down _resendCounter.
 * Subclasses choose the content and its validity rule.
 */
package com.prireria.logic.senddata.sms;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.prireria.logic.Utils;
import com.prireria.logic.UtilsBase;
import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.logger.Logger;
import com.prireria.logic.senddata.SendAlert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class SmsClass extends SendAlert {
	protected static final String ACTION_SMS_DELIVERED = "SMS_DELIVERED";
	protected static int counterRequest = 0;
	/**
	 * Used both as the broadcast extra and as the PendingIntent request code, so each alert gets
	 * its own PendingIntent and acts only on its own results.
	 */
	protected int requestId;
	private static final String REQUEST_CODE = "request_code";
	protected String _number;

	PendingIntent _deliveredPI = null;
	BroadcastReceiver _smsReceiver;
	static boolean _receiverRegistered;
	/**
	 * Retries left for this alert. It starts at the attempts setting and is refilled after a
	 * success.
	 */
	private int _resendCounter;

	/* CONST */
	public static final String MES = "MESSAGE";
	public static final String LOCATION = "LOC";
	public static final String PTT = "PTT#";
	public static final String DEV = "DEV";
	public static final String ANDROID = "A";

	public SmsClass(Context context) {
		super(context);
		_context = context;
		requestId = counterRequest;
		counterRequest++;

		_isResending = false;

		_resendCounter = _resends;
	}

	protected static final String OPEN_TAG = "<";
	protected static final String CLOSE_TAG = ">";

	public void registerReceiver() {
		// Without a number nothing is sent, so no receiver is created.
		if (_number != null) {
			_smsReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// Every registered alert hears every SMS_DELIVERED broadcast, so results for
					// other request ids are dropped here.
					if (intent.getIntExtra(REQUEST_CODE, -1) != requestId)
						return;
					try {
						int result = getResultCode();

						// When dismiss.sms.errors is "1", every result is treated as success.
						boolean pretendToBeOk = ((SEAApplication) getContext().getApplicationContext()).getSettings().getSetting("dismiss.sms.errors").equals("1");

						if (pretendToBeOk)
							result = Activity.RESULT_OK;

						// Once the counter is zero, results are ignored. With attempts at 3, three
						// failures each schedule a resend and bring the counter down to 3, 2 and
						// then 0 in steps of one; the fourth result is only logged.
						if (_resendCounter == 0) {
							Logger.log(Logger.LogLevel.INFO,"number: " + UtilsBase.encryptIt(_number) + " SMS RECEIVER : STOP RESENDING. TRIED ENOUGH and still failed");
							return;
						}

						switch (result) {

						case Activity.RESULT_OK:
							Logger.log(Logger.LogLevel.INFO,"number: " + UtilsBase.encryptIt(_number) + " SMS RECEIVER : OK");
							// stopResending unregisters this receiver, and the counter is refilled
							// for any later send.
							stopResending();
							_resendCounter = _resends;
							break;

						case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
							Logger.log(Logger.LogLevel.INFO,"number: " + UtilsBase.encryptIt(_number) + " SMS RECEIVER : RESULT_ERROR_GENERIC_FAILURE");
							// The argument is in milliseconds, so runRequest is called again after
							// ten seconds.
							resendSms(10000);
							_resendCounter--;
							Logger.log(Logger.LogLevel.INFO,"number: " + UtilsBase.encryptIt(_number) + " SMS RECEIVER : RESEND COUNTER IS = " + _resendCounter);
							break;
						case SmsManager.RESULT_ERROR_RADIO_OFF:
							Logger.log(Logger.LogLevel.INFO,"number: " + UtilsBase.encryptIt(_number) + " SMS RECEIVER : RESULT_ERROR_RADIO_OFF");
							resendSms(10000);
							_resendCounter--;
							Logger.log(Logger.LogLevel.INFO,"SMS RECEIVER : RESEND COUNTER IS = " + _resendCounter);
							break;
						case SmsManager.RESULT_ERROR_NULL_PDU:
							Logger.log(Logger.LogLevel.INFO,"number: " + UtilsBase.encryptIt(_number) + " SMS RECEIVER : RESULT_ERROR_NULL_PDU");
							resendSms(10000);
							_resendCounter--;
							Logger.log(Logger.LogLevel.INFO,"number: " + UtilsBase.encryptIt(_number) + " SMS RECEIVER : RESEND COUNTER IS = " + _resendCounter);

							break;
						case SmsManager.RESULT_ERROR_NO_SERVICE:
							Logger.log(Logger.LogLevel.INFO,"number: " + UtilsBase.encryptIt(_number) + " SMS RECEIVER : RESULT_ERROR_NO_SERVICE");
							resendSms(10000);
							_resendCounter--;
							Logger.log(Logger.LogLevel.INFO,"number: " + UtilsBase.encryptIt(_number) + " SMS RECEIVER : RESEND COUNTER IS = " + _resendCounter);
							break;
						// Any other result code is only logged and uses no retry.
						default:
							Logger.log(Logger.LogLevel.INFO,"SMS RECEIVER : DEFAULT = " + _resendCounter);

						}
					} catch (Exception e) {
						Logger.log(Logger.LogLevel.ERROR,"Error when receiving SMS");
					}

				}

			};

			Logger.log(Logger.LogLevel.INFO,"registering resend sms receiver");
			_context.registerReceiver(_smsReceiver, new IntentFilter(ACTION_SMS_DELIVERED));
		}

	}

	public void unregisterReceiver() {

		try {
			_context.unregisterReceiver(_smsReceiver);
		} catch (Exception e) {
			Logger.e(e, "Error trying to unregister SMS receiver");
		}

	}

	@Override
	public boolean runRequest() {

		// Returns false at once when Utils reports that sending is not possible. true means only
		// that the send thread started, not that the SMS went out.
		if (isAvailableToSend()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// A parent with no number skips its own send but still runs its children
						// below.
						if (_number != null) {
							SmsManager smsManager = SmsManager.getDefault();
							// prepareAlert must return a String here; otherwise the cast throws
							// and the error is logged below.
							String data = (String) prepareAlert();
							String encryptedData = UtilsBase.encryptIt(data);
							Logger.log(Logger.LogLevel.INFO,"number: " + UtilsBase.encryptIt(_number) + " DATA THAT SENT IS: " + encryptedData);
							Logger.log(Logger.LogLevel.INFO,"number: " + UtilsBase.encryptIt(_number) + " DATA THAT SENT IS - LENGTH: " + data.length());
							
							Intent intent = new Intent(ACTION_SMS_DELIVERED);
							intent.putExtra(REQUEST_CODE, requestId);
							PendingIntent deliveredPI = PendingIntent.getBroadcast(_context, requestId, intent, 0);

							// The PendingIntent is passed as the sent-intent argument, so the
							// receiver gets send results, not delivery reports. A text longer than
							// one SMS goes in parts; the last part's result stands for the message.
							ArrayList<String> parts = smsManager.divideMessage(data);
							if (parts.size() > 1) {
								// For a text split into three parts the list is null, null,
								// deliveredPI.
								ArrayList<PendingIntent> sentIntents = new ArrayList<>(Collections.nCopies(parts.size(), (PendingIntent) null));
								sentIntents.set(parts.size() - 1, deliveredPI);
								smsManager.sendMultipartTextMessage(_number, null, parts, sentIntents, null);
							} else {
								smsManager.sendTextMessage(_number, null, data, deliveredPI, null);
							}
						}
						// Each child runs on this background thread, and its runRequest starts a
						// send thread of its own.
						if (_alerts != null) {
							for (SendAlert p : _alerts) {
								p.runRequest();
							}
						}
					} catch (Exception e) {
						// Because the loop comes after the own send, an exception in this alert's
						// send skips all children.
						Logger.e(e, "Error sending SMS");
					}

				}
			}).start();
		} else {
			return false;
		}

		return true;

	}

	protected String createSmsString(List<SmsData> smsData) {
		StringBuilder sb = new StringBuilder();
		// Each field becomes tag, data, tag, with no separator between fields; LOC with "1,2"
		// gives "<LOC>1,2<LOC>".
		for (SmsData data : smsData)
			sb.append(OPEN_TAG).append(data.getTagName()).append(CLOSE_TAG)
					.append(data.getData())
					.append(OPEN_TAG).append(data.getTagName()).append(CLOSE_TAG);
		return sb.toString();
	}

	protected abstract boolean isSmsValid(String sms);

	protected String getMyPhoneNumber() {
		TelephonyManager telephonyManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);

		// Falls back to the number kept in shared data, or "", only when both phone-number
		// permissions are denied.
		if (ActivityCompat.checkSelfPermission(SEAApplication.getInstance().getApplicationContext(), Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(SEAApplication.getInstance().getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return ((SEAApplication) SEAApplication.getInstance().getApplicationContext()).getSharedData().getString("userNumberSplittedWithoutCountryCode", "");
		}
		return telephonyManager.getLine1Number();
	}

	@Override
	public void unRegisterReceivers() {
		unregisterReceiver();
	}

	@Override
	public void registerReceivers() {
		// Registers this alert's receiver, then each child's in turn, recursively.
		registerReceiver();
		if (_alerts != null) {
			for (SendAlert alert : _alerts)
				alert.registerReceivers();
		}
	}

	@Override
	public boolean isAvailableToSend() {
		return Utils.isAvailableToSend();
	}

	public String getLatLon() {
		return "";
	}
}
