/*
 * Fetches the user's application settings with an authentication-only body from
 * JsonIPRequestBuilder and saves selected fields to the application's shared preferences. On
 * resultCode 0 it walks userFields: REGISTRATION_DATE is stored as a long, BILLING_ACTIVATE as an
 * int, and APP_COMMANDS is scanned for command id 5. The result is an Object array holding the
 * Integer result code and a Boolean that is true only when that command was listed. Any other code
 * skips parsing and reports false.
 */
package com.prireria.logic.network.requests;

import android.content.Context;
import android.content.SharedPreferences;

import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.logger.Log;
import com.prireria.logic.network.ITMNetorkManager;
import com.prireria.logic.network.ITMRequest;
import com.prireria.logic.network.TMRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAppSettingsRequest extends TMRequest {

	public GetAppSettingsRequest(Context context, ITMRequest request,
			ITMNetorkManager networkMgr) {
		super(context, request, networkMgr);
	}

	@Override
	protected void preExecute() throws Exception {
		JsonIPRequestBuilder jsonBuilder = new JsonIPRequestBuilder(_context);
		
		setPostString(jsonBuilder.getRequest().toString());
	}

	@Override
	protected void postExecute() throws Exception {

		JSONArray arr = new JSONArray(getResposneString());
		JSONObject jObject = arr.getJSONObject(0);
		int resultCode = jObject.getInt("resultCode");
		Boolean isHelpCommandExists = false;
		if (resultCode == 0) {
			JSONArray arr1 = new JSONArray();
			arr1 = jObject.getJSONArray("userFields");
			
			SharedPreferences prefs = SEAApplication.getInstance().getSharedData();
			for (int i = 0; i < arr1.length(); i++) {
				if (arr1.get(i) != null && arr1.getJSONObject(i) != null) {
					if (arr1.getJSONObject(i).getString("name")
							.equals("REGISTRATION_DATE")) {
						String sReg = arr1.getJSONObject(i).getString("value");
						// A literal "null" string is stored as 0; any other non-numeric text
						// throws NumberFormatException and ends postExecute without setting a
						// result.
						long reg = sReg.equalsIgnoreCase("null") ? 0 : Long.parseLong(sReg);
						// commit writes synchronously, so each preference is saved before the loop
						// moves on.
						prefs.edit().putLong("REGISTRATION_DATE",reg).commit();
						
					} else if (arr1.getJSONObject(i).getString("name")
							.equals("BILLING_ACTIVATE")) {
						// optString returns an empty string when value is missing, and
						// Integer.parseInt rejects that with NumberFormatException.
						String sBillingDate = arr1.getJSONObject(i).optString("value");
						int billingDate = sBillingDate.equalsIgnoreCase("null") ? 0 : Integer.parseInt(sBillingDate);
						prefs.edit().putInt("BILLING_ACTIVATE", billingDate).commit();
								
					}else if (arr1.getJSONObject(i).getString("name")
							.equals("APP_COMMANDS")) {
						JSONArray commandsArray = arr1.getJSONObject(i).getJSONArray("values");
						for (int j = 0; j < commandsArray.length(); j++) {
							Integer commandId = null;
							String commandIdString = commandsArray.getString(j);
							// Unlike the date fields, a non-numeric command id is only logged and
							// skipped, so one bad entry does not fail the whole response.
							try {
								commandId = Integer.parseInt(commandIdString);
							} catch (NumberFormatException ex) { 
								Log.e("GetAppSettingsRequest", "can't find command ID: ", ex); 
							}
							// command 5 is the help command
							if (commandId != null && commandId == 5){
								isHelpCommandExists = true;
							}
						}
					}
				}
			}

		}
		setResult(new Object[]{Integer.valueOf(resultCode), isHelpCommandExists});
	}
}
