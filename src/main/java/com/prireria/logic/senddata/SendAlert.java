/*
 * Base for alerts that are sent, and retried, on background threads. The constructor reads the
 * retry limit and the per-retry delay from the application settings, so the context must belong to
 * SEAApplication and both settings must parse as integers. Subclasses do the actual sending in
 * runRequest and prepareAlert. tryToResend and resendSms each sleep on a new thread and then call
 * runRequest, while stopResending interrupts the timed retry and unregisters receivers.
 */
package com.prireria.logic.senddata;

import android.app.PendingIntent;
import android.content.Context;

import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.logger.Log;
import com.prireria.logic.logger.Logger;
import com.prireria.repositories.AppSettings;

import java.util.Timer;

public abstract class SendAlert {

	private final String TAG = "SendAlert";
	protected Context _context;
	/**
	 * Child alerts that subclasses fan a request out to, one per extra recipient; null when there
	 * are none.
	 */
	protected SendAlert[] _alerts;
	protected boolean _isResending;
	protected Thread _resendingThread;
	protected int _numberOfResending;
	protected int _resends;
	protected int _delay;
	protected static final Long SECOND_IN_MILISECONDS = 1000L;
	public static final int TIME_TO_SHOW_DIALOG = 5000;
	protected Timer _timer = null;
	protected AppSettings appsSettings;
	public SendAlert(Context context) {
		_context = context;
		_timer = null;
		appsSettings = ((SEAApplication) context.getApplicationContext()).getSettings();
		_resends = Integer.parseInt(appsSettings.getSetting("attempts"));
		_delay = Integer.parseInt(appsSettings.getSetting("attempt.delay"));
		_numberOfResending = 0;
	}
	
	public abstract PendingIntent getPendingIntentForStatusBarInfo();
	
	public abstract boolean needsBetterLocation();

	public Context getContext() {
		return _context;
	}

	public void setLatLon(String latLon) {

	};

	public abstract void showDialog();

	public void stopSendingAlerts() {
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
	}
	
	public void tryToResend() {
		// The flag is set before the thread starts, so a second call made in between is still
		// turned away.
		if ((_resendingThread != null && _resendingThread.isAlive()) || _isResending) {
			Log.d(TAG, "Already resending...");
			return;
		}
		
		// _numberOfResending counts only runs that got past the sleep, and no thread starts once
		// it reaches the attempts setting.
		if (_numberOfResending >= _resends) {
			Log.d(TAG, "Did enough resending... Stop resending");
			return;
		}
		
		_isResending = true;
		Log.d(TAG, "starting to resend the message");
		_resendingThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// _delay is in seconds; a delay of 5 sleeps 5000 ms. An interrupt from
					// stopResending cancels the resend.
					Thread.sleep(_delay * SECOND_IN_MILISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
				// The counter goes up only after the sleep ends, so an interrupted retry does not
				// use up an attempt.
				Log.d(TAG, "preforming resend number " + _numberOfResending++);
				runRequest();
			}
		});
		_resendingThread.start();
	}
	
	public void resendSms(final int delay) {
		// With the children cleared, the SmsClass runRequest sends only to this alert's own number
		// and not to every recipient again.
		_alerts = null;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// This delay is in milliseconds, unlike _delay. An interrupt is only logged,
					// and the send still goes ahead.
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Logger.log(Logger.LogLevel.INFO,"preforming resend with new function");
				runRequest();

			}
		}).start();
	};

	/**
	 * Interrupting cancels a timed resend that is still waiting.
	 */
	public void stopResending() {
		if (_resendingThread != null) {
			Log.d(TAG, "STOP resending");
			_resendingThread.interrupt();
			_resendingThread = null;
		}

		unRegisterReceivers();
	}
	
	public abstract void unRegisterReceivers(); 
	
	public abstract void registerReceivers();

	public abstract boolean isAvailableToSend();

	public abstract boolean runRequest();

	public abstract Object prepareAlert();

}
