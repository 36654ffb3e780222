/*
 * Asks the server to format a phone number and returns the formatted text. The body is an empty
 * JSON array. postExecute reads resultDescription from the first object of the response array as
 * the result. The two dump overrides log the request and response with credentials, the digits
 * after the format path in the URL, and the leading digits of the returned number masked.
 */
package com.prireria.logic.network.requests;

import android.content.Context;

import com.prireria.logic.logger.Log;
import com.prireria.logic.network.ITMNetorkManager;
import com.prireria.logic.network.ITMRequest;
import com.prireria.logic.network.TMRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Formats the received phone number
 */
public class FormatPhoneNumberRequest extends TMRequest {

	public FormatPhoneNumberRequest(Context context, ITMRequest request, ITMNetorkManager networkMgr) {
		super(context, request, networkMgr);
	}

	@Override
	protected void preExecute() throws Exception {
		// must send empty array
		JSONArray requestArray = new JSONArray();
		setPostString(requestArray.toString());
	}

	@Override
	protected void postExecute() throws Exception {

		JSONArray arr = new JSONArray(getResposneString());
		JSONObject jObject = arr.getJSONObject(0);
		String resultDescription = jObject.getString("resultDescription");
		setResult(resultDescription);
	}
	
	@Override
	protected void dumpPost() {
		String postString = _postString;
		String urlToLog = _url.toString();
		if(postString != null) {			
			//hide user credentials from logs
			Pattern p = Pattern.compile("\"(?i)(password|username)\":\"[\\w\\p{Punct}&&[^&]]*?\"");
			Matcher m = p.matcher(postString);
			postString = m.replaceAll("\"$1\":\"****\""); 
			
			//hide and remove phone number from logs
			p = Pattern.compile("(?i)(com/rest/phonenumber/format/)[+\\d]*");
			m = p.matcher(urlToLog);
			urlToLog = m.replaceAll("com/rest/phonenumber/format/****");
		}
		
		Log.v(this.getClass().getName(),"execute ; url =" + urlToLog + 
											" postString = " + postString);	
	}	
	@Override
	protected void dumpResponse() {
		// Hides the first seven digits and keeps the rest: "resultDescription":"123456789" is
		// logged as "resultDescription":"****89"; values with fewer than seven digits, or with
		// non-digits, are logged unchanged.
		Pattern p = Pattern.compile("\"(?i)(resultdescription)\":\"([0-9]{7})([0-9]*?)\"");
		Matcher m = p.matcher((String) _messageData);
		String responseString = m.replaceAll("\"$1\":\"****$3\""); 
		Log.v(this.getClass().getName(),"execute ; response =" + responseString);
	}	
}
