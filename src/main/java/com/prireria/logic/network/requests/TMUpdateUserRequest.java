/*
 * Sends a list of name/value user fields to the server and reports the outcome as a string: null
 * on success, or the server's description on failure. preRun turns the caller's extra data into
 * the JSON body. postRun reads the result code from the first element of the reply. Both log hooks
 * write an encrypted form of the payload rather than plain text.
 */
package com.prireria.logic.network.requests;

import android.content.Context;
import android.util.Pair;

import com.prireria.logic.UtilsBase;
import com.prireria.logic.logger.Log;
import com.prireria.logic.network.ITMNetorkManager;
import com.prireria.logic.network.ITMRequest;
import com.prireria.logic.network.TMRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TMUpdateUserRequest extends TMRequest {

	private static final String TAG = "TMUpdateUserRequest";

	public TMUpdateUserRequest(Context context, ITMRequest callback , ITMNetorkManager nm){
		super(context, callback , nm);
	}

	/**
	 * getExtraData must hold an ArrayList of String pairs; any other type fails the cast here with
	 * a ClassCastException. A pair ("FIRST_NAME", "Ann") becomes
	 * {"name":"FIRST_NAME","value":"Ann","class":"telemessage.web.services.UserField"}. The pairs
	 * keep their list order, and an empty list sends an empty array.
	 */
	@Override
	protected void preRun() throws Exception {
		JsonRequestBuilder requestBuilder = new JsonRequestBuilder(_context);

		JSONArray userFields = new JSONArray();
		for(Pair<String, String> pair : (ArrayList<Pair<String, String>>)getExtraData()) {
			JSONObject userField = new JSONObject();
			userField.put("name", pair.first);
			userField.put("value", pair.second);
			userField.put("class", "telemessage.web.services.UserField");
			userFields.put(userField);
		}
		requestBuilder.put(userFields);

		setPostString(requestBuilder.getRequest().toString());

	}

	/**
	 * A zero code leaves resultString null. A non-zero code requires "resultDescription" to be
	 * present, or getString throws.
	 */
	@Override
	protected void postRun() throws Exception {		
		//json Object Parsing
		// Get the array of android result (in our case will be only 1 object)
		JSONArray arr = new JSONArray(getResposneString());

		JSONObject androidResult = arr.getJSONObject(0);
		int resultCode = androidResult.getInt("resultCode");

		String resultString = null;
		if (resultCode != 0) {
			resultString = androidResult.getString("resultDescription");
		}
		setResult(resultString);
	}

	/**
	 * The post string is passed through UtilsBase.encryptIt before logging, so the request is
	 * never logged in plain text here.
	 */
	@Override
	protected void dumpPost() {
		String encryptedPost = UtilsBase.encryptIt(_postString);
		Log.v(getClass().getName(), "execute ; url =" + _url.toString() + " postString = " + encryptedPost);			
	}

	@Override
	protected String testResponse() {
		return null;
	}	



	@Override
	protected void dumpResponse() {
		Log.v(getClass().getName(), "execute ; response =" + UtilsBase.encryptIt((String)_messageData));	
	}
}
