/*
 * Holds a user name and password and turns them into a JSON authentication object tagged with a
 * class name. toJson wraps that object in a one-element array, which is the post body
 * ActivateUserRequest sends.
 */
package com.prireria.logic.network.requests;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingAuthenticationReq {

	protected String _userName;
	protected String _password;
	//json params
	public static final String AUTH_CLASS_NAME = "telemessage.web.services.AuthenticationDetails";
	public static final String JSON_CLASS = "class";
	private static final String JSON_USER_NAME_TYPE = "username";
	private static final String JSON_PASSWORD = "password";
	
	public BillingAuthenticationReq(String userName,String password){
		_userName = userName;
		_password = password;
	}
	
	/**
	 * Produces text shaped like [{"class":...,"username":...,"password":...}], or null when
	 * getJsonObject could not build the object.
	 */
	public String toJson(){
		String result = null;
		JSONObject jobj = getJsonObject();
		if(jobj!=null){
			JSONArray arr = new JSONArray();
			arr.put(jobj);
			result = arr.toString();
		}
		
		return result;
	}
	
	/**
	 * Any exception from put is printed and swallowed, so callers get null instead of a thrown
	 * error.
	 */
	public JSONObject getJsonObject(){
		JSONObject result = null;
		try{
			JSONObject billingJsObj = new JSONObject();
			
			// set object details
			billingJsObj.put(JSON_CLASS, AUTH_CLASS_NAME);
			billingJsObj.put(JSON_USER_NAME_TYPE, _userName);
			billingJsObj.put(JSON_PASSWORD,_password);
			result = billingJsObj;
		}
		catch(Exception exp){
			exp.printStackTrace();
		}
		
		return result;
	}
}
