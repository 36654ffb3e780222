/*
 * Sends a fixed text body as it is, with no tags. The body goes either to the configured alert
 * number or, for consumer users, through one child per emergency contact. Its resendSms keeps
 * _alerts in place, unlike the base version, so a retry of a parent runs its children again
 * through runRequest.
 */
package com.prireria.logic.senddata.sms;

import android.app.PendingIntent;
import android.content.Context;

import com.prireria.entities.ContactModel;
import com.prireria.logic.Utils;
import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.data.DataStore;
import com.prireria.logic.logger.Logger;

import java.util.ArrayList;

public class GeneralSms extends SmsClass {
	static final String GENERAL = "GENERAL";
	private boolean _receiverRegistered;
	private boolean threadStopped = false;
	String _smsBody;
	private boolean _isResent;
	private int _resendCounter;

	public GeneralSms(Context context, String smsBody) {
		super(context);

		// Consumer users get one child per contact and no number of their own. Other users send to
		// the number saved in CallFrom preferences, falling back to the app setting.
		if (DataStore.getInstance().isConsumerUser()) {
			ArrayList<ContactModel> userContacts = Utils.getEmergencyContacts(_context.getSharedPreferences("CallFrom", Context.MODE_PRIVATE),
					"myEmergencyContacts");
			if (userContacts != null) {
				_alerts = new GeneralSms[userContacts.size()];
				for (int i = 0; i < userContacts.size(); i++)
					_alerts[i] = new GeneralSms(context, smsBody, userContacts.get(i).getPhoneNumber());
			} 
		} else {
			_number = context.getSharedPreferences("CallFrom", Context.MODE_PRIVATE).getString(
					"sms.number", SEAApplication.getInstance().getSettings().getSetting("sms.number"));

		}
		_smsBody = smsBody;
		_isResent = false;
		// Starts at the attempts setting, which the SendAlert constructor has already read.
		_resendCounter = _resends;
		registerReceiver();
	}
	/**
	 * Child constructor for one contact. _alerts is still null here, so registerReceivers adds
	 * only this alert's own receiver.
	 */
	public GeneralSms(Context context, String smsBody, String emergencyContact) {
		super(context);
		_smsBody = smsBody;
		_number = emergencyContact;
		_isResent = false;
		_resendCounter = _resends;
		registerReceivers();
	}

	@Override
	public Object prepareAlert() {
		return _smsBody;
	}

	@Override
	public void resendSms(final int delay) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Logger.log(Logger.LogLevel.INFO,"preforming resend with new function");
				runRequest();

			}
		}).start();
	}

	/**
	 * Overrides the base version: it unregisters the delivery receiver but interrupts no thread.
	 */
	public void stopResending() {
		threadStopped = true;
		unregisterReceiver();
	}

	public void unregisterReceiver() {
			// Unregistering a receiver that is not registered throws; the exception is caught and
			// logged here.
			try {
				_context.unregisterReceiver(_smsReceiver);
				_receiverRegistered = false;
			} catch (Exception e) {
				Logger.e(e, "Error trying to unregister SMS receiver " + GENERAL);
			}
	}

	@Override
	public boolean needsBetterLocation() {
		return false;
	}

	@Override
	public void showDialog() {

	}

	@Override
	public PendingIntent getPendingIntentForStatusBarInfo() {
		return null;
	}

	@Override
	protected boolean isSmsValid(String sms) {
		// Every body is accepted, because it is plain text with no tags to check.
		return true;
	}

}
