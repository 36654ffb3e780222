/*
 * Tagged SMS that carries the current location and the sender's phone number to an alert number.
 * With no number given, it uses the number saved in CallFrom preferences and falls back to the app
 * setting. setLatLon pushes a new position down to any child alerts, so they all report the same
 * location.
 */
package com.prireria.logic.senddata.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.prireria.logic.UtilsBase;
import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.logger.Logger;
import com.prireria.logic.senddata.SendAlert;
import com.prireria.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class ImmediateSMS extends SmsClass {

	protected Long _sendInterval;
	private boolean _firstSend;
	private String mLatLon;

	public ImmediateSMS(Context context, Long interval, String latlon, String number) {
		super(context);
		_number = number;
		_sendInterval = interval;
		_firstSend = true;
		mLatLon = latlon; 
		
	}

	public ImmediateSMS(Context context, Long interval, String latlon) {
		this(context, interval, latlon, context.getSharedPreferences("CallFrom", Context.MODE_PRIVATE).getString("sms.number",
				SEAApplication.getInstance().getSettings().getSetting("sms.number")));
	}


	public String getLatLon() {
		return mLatLon;
	}

	@Override
	public void setLatLon(String latLon) {
		this.mLatLon = latLon;
		if (_alerts == null)
			return;
		for (SendAlert alert : _alerts)
			alert.setLatLon(latLon);
	}

	@Override
	public Object prepareAlert() {
		String latLon = getLatLon();
		// The coordinates reach the log only in encrypted form.
		Logger.log(Logger.LogLevel.INFO,"Lat Lon is: " + UtilsBase.encryptIt(latLon));

		List<SmsData> sms = new ArrayList<>();
		// The result has the shape "<LOC>position<LOC><PTT#>number<PTT#>".
		sms.add(new SmsData(LOCATION, latLon));
		sms.add(new SmsData(PTT, getMyPhoneNumber()));
		return createSmsString(sms);
	}

	@Override
	public boolean needsBetterLocation() {
		return true;
	}

	@Override
	public void showDialog() {
	}

	@Override
	protected boolean isSmsValid(String sms) {
		// An empty location produces "<LOC><LOC>" in the text, which this check rejects.
		return !sms.contains(OPEN_TAG + LOCATION + CLOSE_TAG + OPEN_TAG + LOCATION + CLOSE_TAG);
	}

	@Override
	public PendingIntent getPendingIntentForStatusBarInfo() {
		Intent intent = new Intent(_context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(_context, 0, intent, 0);
	}
}
