/*
 * Tagged SMS that reports a danger-mode status change. prepareAlert chooses the fields by status:
 * EVENT, LOC and DEV always; PTT unless stopping; and TIME for starting and check-in. The
 * status-bar intent reopens DangerModeActivity.
 */
package com.prireria.logic.senddata.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.prireria.logic.application.SEAApplication;
import com.prireria.ui.dangermode.DangerModeActivity;

import java.util.ArrayList;
import java.util.List;

public class DangerZoneSMS extends SmsClass {

	public static final String EVENT = "EVENT";
	public static final String TIME = "TIME";
	public static final String CHECK_IN = "CHECK IN";
	public static final String START_CHECK = "START CHECK";
	public static final String STOP_CHECK = "STOP CHECK";
	private UserStatus _status;
	/**
	 * Sent only after division by 60 in the TIME field. Integer division drops the remainder, so
	 * 150 gives "2".
	 */
	private long _totalTime;

	public enum UserStatus {
		START_CHECK, CHECK_IN, STOP_CHECK
	}

	public DangerZoneSMS(Context context, UserStatus status, long totalTime) {
		super(context);
		this._status = status;
		this._totalTime = totalTime;
		// Check-ins go to the alert SMS number, as ImmediateSMS's alerts do.
		_number = context.getSharedPreferences("CallFrom", Context.MODE_PRIVATE).getString("sms.number",
				SEAApplication.getInstance().getSettings().getSetting("sms.number"));
	}

	@Override
	public Object prepareAlert() {
		String latLon = "";

		List<SmsData> sms = new ArrayList<>();
		// The event text is the enum name, for example CHECK_IN with an underscore, not the spaced
		// constants above.
		sms.add(new SmsData(EVENT, _status.toString()));
		sms.add(new SmsData(LOCATION, latLon));
		// STOP_CHECK leaves out the sender's number and the time. START_CHECK and CHECK_IN carry
		// both.
		if (_status != UserStatus.STOP_CHECK)
			sms.add(new SmsData(PTT, getMyPhoneNumber()));
		if (_status == UserStatus.START_CHECK || _status == UserStatus.CHECK_IN)
			sms.add(new SmsData(TIME, String.valueOf(_totalTime / 60)));
		sms.add(new SmsData(DEV, ANDROID));
		return createSmsString(sms);
	}

	public void setStatus(UserStatus status) {
		this._status = status;

	}

	@Override
	protected boolean isSmsValid(String sms) {
		return !sms.contains(OPEN_TAG + LOCATION + CLOSE_TAG + OPEN_TAG + LOCATION + CLOSE_TAG);
	}

	@Override
	public boolean runRequest() {
		return super.runRequest();
	}

	@Override
	public PendingIntent getPendingIntentForStatusBarInfo() {
		Intent intent = new Intent(_context, DangerModeActivity.class);
		// SINGLE_TOP reuses DangerModeActivity if it is already on top rather than stacking a new
		// copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(_context, 0, intent, 0);
	}

	@Override
	public boolean needsBetterLocation() {
		return false;
	}

	@Override
	public void showDialog() {

	}

}
