/*
 * Builds an account activation request and reports its outcome. The user name and password come in
 * as extra data and are posted as a one-element JSON array through BillingAuthenticationReq. The
 * response's resultCode becomes the Integer result, or -1 when no JSON object was parsed.
 */
package com.prireria.logic.network.requests;

import android.content.Context;

import com.prireria.logic.network.ITMNetorkManager;
import com.prireria.logic.network.ITMRequest;
import com.prireria.logic.network.TMRequest;

import org.json.JSONObject;

public class ActivateUserRequest extends TMRequest {

	public ActivateUserRequest(Context context, ITMRequest request,
			ITMNetorkManager networkMgr) {
		super(context, request, networkMgr);
	}

	@Override
	protected void preExecute() throws Exception {
		// Extra data must be a String array with the user name at index 0 and the password at
		// index 1; a shorter array throws ArrayIndexOutOfBoundsException.
		String[] extras = (String[])getExtraData();
		BillingAuthenticationReq auth = new BillingAuthenticationReq(extras[0],extras[1]);
		
		setPostString(auth.toJson());
	}

	@Override
	protected void postExecute() throws Exception {
		JSONObject jObject = getJasonObject();
		int resultCode =-1;
		if(jObject!=null){
			resultCode = jObject.getInt("resultCode"); 
		}
		setResult(Integer.valueOf(resultCode));
	}

}
