/*
 * Builds a JSON array request whose first element is a username and password authentication object
 * read from DataStore; callers append further elements after it. Unlike JsonIPRequestBuilder, it
 * uses a single credential form regardless of user type.
 */
package com.prireria.logic.network.requests;

import android.content.Context;
import android.util.Log;

import com.prireria.logic.data.DataStore;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonRequestBuilder {

	private Context mContext;
	private HashMap mParams;

	//set the current json request
	private JSONArray mJsonRequest = new JSONArray();

	public JsonRequestBuilder(Context context, HashMap params) {
		mParams = params;
		mContext = context;
		buildRequest();
	}

	public JsonRequestBuilder(Context context) {
		mContext = context;
		buildRequest();
	}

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
	 * Each call appends its own one-key object after the authentication element rather than adding
	 * a key to that element.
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
	 * Runs in both constructors, so anything appended later follows the authentication object; an
	 * exception is only logged and leaves the array without it.
	 */
	private void buildRequest() {
		//constract the json request
		try{
			String username = DataStore.getInstance().userName(); 
			String password = DataStore.getInstance().password();
			JSONObject authDetails = new JSONObject();
			authDetails.put("username", username);
			authDetails.put("password", password);
			authDetails.putOpt("class", "telemessage.web.services.AuthenticationDetails");
			mJsonRequest.put(authDetails);
		}catch(Exception e){
			Log.e("JsonRequestBuilder", "Exception in buildRequest: " + e.toString());
		}

	}

	/**
	 * Returns the builder's own array, so later appends change what callers already hold.
	 */
	public JSONArray getRequest(){
		return mJsonRequest;
	}
}
