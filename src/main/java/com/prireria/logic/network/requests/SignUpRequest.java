/*
 * Registers a new user from a phone number passed as extra data. preExecute first sets the
 * DataStore user name to mua_ plus that number. It then posts a nested array of four user-field
 * objects, USER_TYPE, MOBILE, APP and USERNAME, each with the class name, a one-item values array
 * and a timestamp. postExecute reports the resultCode of the first response object. The dump
 * overrides mask the generated user name and the mobile number in the post log, and log only the
 * resultCode fragment of the response.
 */
package com.prireria.logic.network.requests;

import android.content.Context;

import com.prireria.logic.data.DataStore;
import com.prireria.logic.data.Definitions;
import com.prireria.logic.logger.Log;
import com.prireria.logic.network.ITMNetorkManager;
import com.prireria.logic.network.ITMRequest;
import com.prireria.logic.network.TMRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignUpRequest extends TMRequest {
	public static final String CLASS_NAME = "telemessage.web.services.UserField";
	public static final String JSON_CLASS = "class";
	public static final String JSON_NAME = "name";
	public static final String JSON_USERNAME = "USERNAME";
	public static final String JSON_USER_TYPE = "USER_TYPE";
	public static final String JSON_APP = "APP";
	public static final String JSON_MOBILE = "MOBILE";
	public static final String JSON_OPTIONS = "options";

	public static final String JSON_DATE = "date";


	public SignUpRequest(Context context, ITMRequest request,
			ITMNetorkManager networkMgr) {
		super(context, request, networkMgr);
	}

	@Override
	protected void preExecute() throws Exception {

		String phoneNumber = getExtraData();

		JSONObject userTypeObj = new JSONObject();

		JSONArray valuesArr = new JSONArray();
		valuesArr.put(Definitions.USER_TYPE);
		userTypeObj.put(JSON_CLASS, CLASS_NAME);
		userTypeObj.put(JSON_NAME, JSON_USER_TYPE);
		userTypeObj.put(JSON_OPTIONS, null);
		userTypeObj.put("values", valuesArr);
		// Each field makes its own System.currentTimeMillis call, so the four dates can differ by
		// a few milliseconds.
		userTypeObj.put(JSON_DATE,System.currentTimeMillis());

		JSONObject mobileObj = new JSONObject();

		JSONArray phoneValuesArr = new JSONArray();
		phoneValuesArr.put(phoneNumber);
		mobileObj.put(JSON_CLASS, CLASS_NAME);
		mobileObj.put(JSON_NAME, JSON_MOBILE);
		mobileObj.put(JSON_OPTIONS, null);
		mobileObj.put("values", phoneValuesArr);
		mobileObj.put(JSON_DATE,System.currentTimeMillis());
		
		JSONObject appObj = new JSONObject();

		JSONArray appValuesArr = new JSONArray();
		appValuesArr.put(Definitions.JSON_ANDROID_PHONE_APP);
		appObj.put(JSON_CLASS, CLASS_NAME);
		appObj.put(JSON_NAME, JSON_APP);
		appObj.put(JSON_OPTIONS, null);
		appObj.put("values", appValuesArr);
		appObj.put(JSON_DATE,System.currentTimeMillis());

		JSONObject userNameObj = new JSONObject();

		JSONArray userNameValuesArr = new JSONArray();
		// The user name is stored before the request is sent, so DataStore holds it even if
		// sign-up later fails; the values array reads it back from DataStore.
		DataStore.getInstance().setUserName("mua_"+phoneNumber);
		userNameValuesArr.put(DataStore.getInstance().userName());
		userNameObj.put(JSON_CLASS, CLASS_NAME);
		userNameObj.put(JSON_NAME, JSON_USERNAME);
		userNameObj.put(JSON_OPTIONS, null);
		userNameObj.put("values", userNameValuesArr);
		userNameObj.put(JSON_DATE,System.currentTimeMillis());

		JSONArray jObjArr = new JSONArray();
		jObjArr.put(userTypeObj);
		jObjArr.put(mobileObj);
		jObjArr.put(appObj);
		jObjArr.put(userNameObj);

		// Wrapping the four fields in an outer array gives a body shaped like [[userType, mobile,
		// app, userName]].
		JSONArray fullArr = new JSONArray();
		fullArr.put(jObjArr);

		setPostString(fullArr.toString());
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
		String postString = _postString;
		if(postString != null) {
			// Masks any quoted string starting with mua_ up to the next quote, which hides the
			// generated user name.
			Pattern p = Pattern.compile("\"(?i)(mua_.*?)\"");
			Matcher m = p.matcher(postString);
			String partialPostString = m.replaceAll("\"****\""); 
			
			// Matches "MOBILE","values":["<number>"] and rewrites it as "MOBILE":"****"; it only
			// fires when the values key directly follows the MOBILE name in the serialized text.
			p = Pattern.compile("\"(?i)(" + JSON_MOBILE + ")\",\"(values)\":\\[\"[\\w\\p{Punct}&&[^&]]*?\"\\]");
			m = p.matcher(partialPostString);
			postString = m.replaceAll("\"$1\":\"****\""); 
		}
		
		Log.v(this.getClass().getName(),"execute ; url =" + _url.toString() + " postString = " + postString);
	}
	
	@Override
	protected void dumpResponse() {

		String jsonResultCodeStr = "resultCode";
			
		// Logs only the fragment "resultCode":<value> up to the next comma; if no comma follows,
		// for example when resultCode is the last key, nothing is logged.
		Pattern p = Pattern.compile("\"(?i)(" + jsonResultCodeStr + ")\":[\\w\\p{Punct}&&[^&]]*?,");
		Matcher m = p.matcher((String) _messageData);
		if (m.find()) {
			String postString = m.group();
			Log.v(this.getClass().getName(),"execute ; response =" + postString);
		} 
	}
}
