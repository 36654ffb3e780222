/*
 * Starts a JSON array request whose first element is an authentication object built from
 * DataStore, and lets callers append further elements before reading the array back. Consumer
 * users authenticate with username and password; other users authenticate with the phone device
 * number and password. Each form carries its own class name. Request classes such as
 * GetAppSettingsRequest and ConfirmCommandRequest post getRequest().toString().
 */
package com.prireria.logic.network.requests;

import android.content.Context;
import android.util.Log;

import com.prireria.logic.data.DataStore;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonIPRequestBuilder {

	private Context mContext;
	private HashMap mParams;

	//set the current json request
	private JSONArray mJsonRequest = new JSONArray();

	public JsonIPRequestBuilder(Context context, HashMap params) {
		mParams = params;
		mContext = context;
		buildRequest();
	}

	public JsonIPRequestBuilder(Context context) {
		mContext = context;
		buildRequest();
	}

	/**
	 * Appending an array nests it as a single element instead of merging its items.
	 */
	public void put(JSONArray arr){
		mJsonRequest.put(arr);
	}

	public void put(JSONObject object){
		mJsonRequest.put(object);
	}

	public void put(Object object){
		mJsonRequest.put(object);
	}

	/**
	 * Each call appends a separate single-key object, so two calls give [auth, {k1:v1}, {k2:v2}].
	 */
	public void AddParam(String key,String value){
		try{
			JSONObject param = new JSONObject();
			param.put(key, value);
			mJsonRequest.put(param);
		}catch(Exception ex){
			Log.e("JsonRequestBuilder", "Exception in AddParam: " + ex.toString());
		}
	}

	/**
	 * Called from both constructors, so when it succeeds the authentication object is element 0; a
	 * failure is only logged and leaves the array empty.
	 */
	private void buildRequest() {
		//constract the json request
		try{
			String username = DataStore.getInstance().userName(); 
			String password = DataStore.getInstance().password();
			JSONObject authDetails = new JSONObject();
			if (DataStore.getInstance().isConsumerUser()){
				authDetails.put("username", username);
				authDetails.put("password", password);
				authDetails.putOpt("class", "telemessage.web.services.IPDeviceAuthenticationDetails");
			} else {
				authDetails.put("deviceValue", DataStore.getInstance().getPhoneDeviceNumber());
				authDetails.put("password", password);
				authDetails.putOpt("class", "telemessage.web.services.AuthorizedDeviceAuthenticationDetails");
			}
			mJsonRequest.put(authDetails);
		}catch(Exception e){
			Log.e("JsonRequestBuilder", "Exception in buildRequest: " + e.toString());
		}

	}

	/**
	 * Returns the builder's own array, so put calls made afterwards also show up in what was
	 * returned.
	 */
	public JSONArray getRequest(){
		return mJsonRequest;
	}
}
