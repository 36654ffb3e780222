/*
 * Exchanges validation data for the user's credentials and stores them in DataStore. preExecute
 * builds a JSON array from a String array extra: element 0, then elements 1 and 2 as integers for
 * consumer users only, then element 3. On resultCode 0, postExecute copies PASSWORD and USERNAME,
 * plus MOBILE for non-consumer users, into DataStore and sets a null result. A non-zero code or an
 * empty userFields array instead sets the invalid activation code message as the result.
 */
package com.prireria.logic.network.requests;

import android.content.Context;

import com.prireria.R;
import com.prireria.logic.data.DataStore;
import com.prireria.logic.logger.Log;
import com.prireria.logic.network.ITMNetorkManager;
import com.prireria.logic.network.ITMRequest;
import com.prireria.logic.network.TMRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Sends silent retrieve credentials request
 */
public class SilentRetrieveCredentialsRequest extends TMRequest {

	public SilentRetrieveCredentialsRequest(Context context, ITMRequest request, ITMNetorkManager networkMgr) {
		super(context, request, networkMgr);
	}

	@Override
	protected void preExecute() throws Exception {
		// The array needs at least four elements for every user type, because index 3 is always
		// read; for consumer users, elements 1 and 2 must parse as integers or
		// NumberFormatException stops the request.
		String [] validationArray  = getExtraData();
		
		JSONArray requestArray = new JSONArray();
		
		requestArray.put(validationArray[0]);
		
		if(DataStore.getInstance().isConsumerUser()){
			requestArray.put(Integer.parseInt(validationArray[1]));
			requestArray.put(Integer.parseInt(validationArray[2]));
		}
		requestArray.put(validationArray[3]);
		
		setPostString(requestArray.toString()); 
			
	}

	@Override
	protected void postExecute() throws Exception {

		JSONArray arr = new JSONArray(getResposneString());
		JSONObject jObject = arr.getJSONObject(0);
	  	int resultCode = jObject.getInt("resultCode");
		Log.v(this.getClass().getName(),"execute ; result =" + resultCode);
		
		if (resultCode != 0)
			setResult(_context.getString(R.string.invalid_activation_code));
		else {  //silent retrieve success
			
	  		// The cast throws ClassCastException if userFields is not an array, and get throws
	  		// JSONException if the key is missing.
	  		JSONArray userFieldsArr = (JSONArray) jObject.get("userFields");
	  		int numOfUserFields = userFieldsArr.length();	
			for (int i=0; i<numOfUserFields; i++) {  //get user and password values
				JSONObject currUserField = userFieldsArr.getJSONObject(i);
				// Only the first entry of each values array is used; field names not matched here
				// are ignored.
				if (currUserField.getString("name").equals("PASSWORD")) {
					DataStore.getInstance().setPassword(currUserField.getJSONArray("values").getString(0)); //password
				}
				else if (currUserField.getString("name").equals("USERNAME")) {
					DataStore.getInstance().setUserName(currUserField.getJSONArray("values").getString(0)); //username
				}
				else if (currUserField.getString("name").equals("MOBILE")){
					if(!DataStore.getInstance().isConsumerUser()){  //device user
						DataStore.getInstance().setPhoneDeviceNumber(currUserField.getJSONArray("values").getString(0)); //device number

					}
				}
			}
	  		
	  		// A zero code with no user fields counts as failure, so the caller gets the same
	  		// message as for a bad code.
	  		if (userFieldsArr == null || userFieldsArr.length() <= 0)
	  			setResult(_context.getString(R.string.invalid_activation_code));
	  		else {
	  			// A null result is how success is reported; failures carry a message string.
	  			setResult(null);
	  		}
		}
	}
	
	@Override
	protected String testResponse() {
		return null;
	}
	
	@Override
	protected void dumpPost() {
		//hide user info from logs
		String postString = _postString;
		if(DataStore.getInstance().isConsumerUser()){
			if(postString != null) {
				Pattern p = Pattern.compile("\"(?i)(mua_.*?)\"");
				Matcher m = p.matcher(postString);
				postString = m.replaceAll("\"****\""); 
			}
		} else {
			if(postString != null) {
				// For device users, the first quoted digit string of each adjacent pair is masked
				// and the second kept: ["5551234","998877"] is logged as ["****","998877"].
				Pattern p = Pattern.compile("\"(?i)(\\d*?)\",\"(\\d*?)\"");
				Matcher m = p.matcher(postString);
				postString = m.replaceAll("\"****\",\"$2\"");
			}
		}
		
		Log.v(this.getClass().getName(),"execute ; url =" + _url.toString() + " postString = " + postString);	
	}
	
	/**
	 * The response carries the PASSWORD and USERNAME fields read in postExecute, so nothing from
	 * it is logged.
	 */
	@Override
	protected void dumpResponse() {
		//no need to print response info
	}
	
}
