/*
 * Requests a one-time PIN for the current user and reports the resultCode from the first response
 * object. Consumer users send their user name followed by two integers, the second being the SMS
 * code or the voice code when the constructor flag asks for voice. Other users send only the phone
 * device number. testResponse returns null, and dumpPost masks mua_-prefixed strings in the post
 * log.
 */
package com.prireria.logic.network.requests;

import android.content.Context;

import com.prireria.logic.data.DataStore;
import com.prireria.logic.logger.Log;
import com.prireria.logic.network.ITMNetorkManager;
import com.prireria.logic.network.ITMRequest;
import com.prireria.logic.network.TMRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends request for one time PIN (sms or voice).
 */
public class RetrieveOneTimePINRequest extends TMRequest {
	private static final int RETRIEVE_BY_SMS = 2;
	private static final int RETRIEVE_BY_VOICE_MOBILE = 8;
	private boolean _sendAsVoice = false;

	public RetrieveOneTimePINRequest(Context context, ITMRequest request, ITMNetorkManager networkMgr, boolean isSendAsVoice) {
		super(context, request, networkMgr);
		_sendAsVoice = isSendAsVoice;
	}

	@Override
	protected void preExecute() throws Exception {
		JSONArray requestArray = new JSONArray();

		if(DataStore.getInstance().isConsumerUser()){
			requestArray.put(DataStore.getInstance().userName());
			
			// The first integer is the SMS code whatever the flag says: a voice request posts
			// [name, 2, 8] and an SMS request [name, 2, 2].
			requestArray.put(Integer.valueOf(RETRIEVE_BY_SMS));
			int sendAs = RETRIEVE_BY_SMS;
			if (_sendAsVoice == true) {
				sendAs = RETRIEVE_BY_VOICE_MOBILE;
			}
			requestArray.put(Integer.valueOf(sendAs));
		} else {
			requestArray.put(DataStore.getInstance().getPhoneDeviceNumber());
		}
		setPostString(requestArray.toString());
	}

	@Override
	protected void postExecute() throws Exception {
		JSONArray arr = new JSONArray(getResposneString());
		JSONObject jObject = arr.getJSONObject(0);
		int resultCode = jObject.getInt("resultCode");
		setResult(Integer.valueOf(resultCode));
	}
	
	@Override
	protected String testResponse() {
		return null;
	}
	
	@Override
	protected void dumpPost() {
		// Only consumer requests are logged here; for other users this override writes nothing.
		if(DataStore.getInstance().isConsumerUser()){
			String postString = _postString;
			if(postString != null) {
				// The lazy match masks a quoted string that starts with mua_ (in any case) up to
				// the next quote, so "mua_123" becomes "****".
				Pattern p = Pattern.compile("\"(?i)(mua_.*?)\"");
				Matcher m = p.matcher(postString);
				postString = m.replaceAll("\"****\""); 
			}
			Log.v(this.getClass().getName(),"execute ; url =" + _url.toString() + " postString = " + postString);
		}
	} 
}
