/*
 * Builds a user-details request from the context, then parses the server's JSON reply. On a zero
 * result code it copies the first and last name from the returned user fields into the
 * application's shared preferences. preRun must run before the send because it fills the post
 * string, and postRun reads the response afterwards. Both log hooks mask sensitive values in the
 * post string before writing it to the verbose log.
 */
package com.prireria.logic.network.requests;

import android.content.Context;
import android.content.SharedPreferences;

import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.logger.Log;
import com.prireria.logic.network.ITMNetorkManager;
import com.prireria.logic.network.ITMRequest;
import com.prireria.logic.network.TMRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * command to retrieve the user details and store the user's first and last name
 * 
 *
 */

public class TMGetUserDetails extends TMRequest {

	public TMGetUserDetails(Context context, ITMRequest callback , ITMNetorkManager nm){
		super(context, callback , nm);
	}

	/**
	 * The whole request body comes from JsonIPRequestBuilder; this class adds no fields of its
	 * own.
	 */
	protected void preRun() throws Exception{

		JsonIPRequestBuilder requestBuilder = new JsonIPRequestBuilder(_context);		
		setPostString(requestBuilder.getRequest().toString());
	}
	
	/**
	 * Only the first element of the response array is read. getInt throws if resultCode is
	 * missing. setResult receives the raw code whether or not it is zero, so callers see failures
	 * as non-zero values.
	 */
	protected void postRun() throws Exception{


		//json Object Parsing
		// Get the array of android result (in our case will be only 1 object)
		JSONArray arr = new JSONArray(getResposneString());

		JSONObject androidResult = arr.getJSONObject(0);

		int result = androidResult.getInt("resultCode");

		if (result == 0) {
			JSONArray userFields = new JSONArray();

			userFields = androidResult.getJSONArray("userFields");

			SharedPreferences preferences = SEAApplication.getInstance().getSharedData();

			for (int i = 0; i <userFields.length() ; i++) {
				try {
					// Each element is handled inside its own try block. An element that is not an
					// object, or has no "name", throws a JSONException; the exception is logged
					// and the loop moves on to the next field.
					if (userFields.get(i) != null &&  userFields.getJSONObject(i) != null) {
						if (userFields.getJSONObject(i).getString("name").equals("MOBILE")) {
							userFields.getJSONObject(i).getString("value");
						}
						if (userFields.getJSONObject(i).getString("name").equals("FIRST_NAME")) {
							String firstName =  userFields.getJSONObject(i).getString("value");
							// A value spelled "null" in any case is stored as an empty string.
							// commit writes synchronously, so the name is saved before setResult
							// runs.
							preferences.edit().putString("FirstName", firstName.equalsIgnoreCase("null") ? "" : firstName).commit();
						}
						if (userFields.getJSONObject(i).getString("name").equals("LAST_NAME")) {
							// optString yields an empty string when "value" is absent, where the
							// first-name branch would throw and skip the field.
							String lastName =  userFields.getJSONObject(i).optString("value");
							preferences.edit().putString("LastName", lastName.equalsIgnoreCase("null") ? "" : lastName ).commit();
						}
					}
				}

				catch (JSONException ex) {
					Log.d("TMGetUserDetails" , "null value in json array");
				}


			}


		}
		setResult(result);
	}
	
	@Override
	protected void dumpResponse() {
		// mask passwords and user ids before logging
		String postString = _postString;
		if (postString != null) {
			// Any quoted string starting with mua_, case-insensitively, is replaced whole;
			// "MUA_x1" becomes "****". The lazy match stops at the first closing quote.
			Pattern p1 = Pattern.compile("\"(?i)(mua_.*?)\"");
			Matcher m1 = p1.matcher(postString);
			postString = m1.replaceAll("\"****\"");
			// Masks only the value of the password, username and deviceValue keys. For example
			// "password":"abc" becomes "password":"****"; values that contain an ampersand do not
			// match and stay unmasked.
			Pattern p2 = Pattern.compile("\"(?i)(password|username|deviceValue)\":\"[\\w\\p{Punct}&&[^&]]*?\"");
			Matcher m2 = p2.matcher(postString);
			postString = m2.replaceAll("\"$1\":\"****\"");
		}
		Log.v(getClass().getName(), "execute ;  response = " + postString);			
	}
	

	@Override
	protected void dumpPost() {
		String postString = _postString;
		if (postString != null) {
			// Unlike dumpResponse, this masks only the three keys and leaves mua_ strings as they
			// are. The character class accepts any non-Greek character except an ampersand.
			Pattern p2 = Pattern.compile("\"(?i)(password|username|deviceValue)\":\"[\\w\\p{Punct}\\P{InGreek}&&[^&]]*?\"");
			Matcher m2 = p2.matcher(postString);
			postString = m2.replaceAll("\"$1\":\"****\"");
		}
		Log.v(getClass().getName(), "execute ; url =" + _url.toString() + " postString = " + postString);			
	}

}
