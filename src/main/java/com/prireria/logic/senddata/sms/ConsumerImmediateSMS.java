/*
 * Immediate alert for consumer users that sends a plain emergency message, optionally followed by
 * a map link, with no tags. Built without a number, it creates one child per saved emergency
 * contact and has no number of its own, so runRequest sends only through those children.
 */
package com.prireria.logic.senddata.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prireria.R;
import com.prireria.entities.ContactModel;
import com.prireria.logic.Utils;
import com.prireria.logic.UtilsBase;
import com.prireria.logic.data.DataStore;
import com.prireria.logic.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class ConsumerImmediateSMS extends ImmediateSMS {
	private static final String GOOGLE_MAPS_URL = "http://maps.google.com/?q=";

	public ConsumerImmediateSMS(Context context, Long interval, String latlon, String number) {
		super(context, interval, latlon, number);
	}

	public ConsumerImmediateSMS(Context context, Long interval, String latlon) {
		super(context, interval, latlon, null);

		// Contacts come from the CallFrom preferences. A null list leaves _alerts null, and the
		// alert then has nobody to send to.
		ArrayList<ContactModel> userContacts = Utils.getEmergencyContacts(_context.getSharedPreferences("CallFrom", Context.MODE_PRIVATE),
				"myEmergencyContacts");
		if (userContacts != null) {
			_alerts = new ConsumerImmediateSMS[userContacts.size()];
			for (int i = 0; i < userContacts.size(); i++)
				_alerts[i] = new ConsumerImmediateSMS(context, interval, latlon, userContacts.get(i).getPhoneNumber());
		}
	}

	@Override
	public Object prepareAlert() {
		String latLon = getLatLon();
		Logger.log(Logger.LogLevel.INFO,"Lat Lon is: " + UtilsBase.encryptIt(latLon));

		SharedPreferences sharedPrefs = _context.getSharedPreferences("CallFrom", Context.MODE_PRIVATE);
		String emergencyMessage = sharedPrefs.getString(_context.getString(R.string.template_emergency_message_key), _context.getString(R.string.template_emergency_message_default));
		boolean addLocation = DataStore.getInstance().isAddLocation();

		List<SmsData> sms = new ArrayList<>();
		sms.add(new SmsData(MES, emergencyMessage));
		// The link is added only when adding locations is enabled and a position string is
		// present.
		if (addLocation && !TextUtils.isEmpty(latLon)) {
			sms.add(new SmsData(LOCATION, GOOGLE_MAPS_URL + latLon));
		}

		return createSmsString(sms);
	}

	@Override
	protected String createSmsString(List<SmsData> smsData) {
		StringBuilder sb = new StringBuilder();
		// Parts are joined by single spaces and the trailing space is trimmed, giving "message
		// link" with none of the base class's tags.
		for (SmsData data : smsData)
			sb.append(data.getData()).append(" ");
		return sb.toString().trim();
	}
}
