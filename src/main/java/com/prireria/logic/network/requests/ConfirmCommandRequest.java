/*
 * Acknowledges a server command whose operation id is passed as Integer extra data. preExecute
 * appends an object holding opId and a class name after the authentication element from
 * JsonIPRequestBuilder, and postRun reports the resultCode. A status set beforehand through
 * setStatus switches the class name and adds the status field. The request allows three tries.
 */
package com.prireria.logic.network.requests;

import android.content.Context;

import com.prireria.logic.network.ITMNetorkManager;
import com.prireria.logic.network.ITMRequest;
import com.prireria.logic.network.TMRequest;

import org.json.JSONObject;

public class ConfirmCommandRequest extends TMRequest {

	/**
	 * Only values of 1 or more are sent; 0 and the default -1 both produce the plain command
	 * object without a status.
	 */
	int status = -1; //-1 means don't send.
	int opId = 0;

	public ConfirmCommandRequest(Context context, ITMRequest request,
			ITMNetorkManager networkMgr) {
		super(context, request, networkMgr);
	}

	@Override
	protected void preExecute() throws Exception {

		// If no extra data was set, unboxing the null Integer throws NullPointerException before
		// anything is built.
		opId = (Integer) getExtraData();

		JsonIPRequestBuilder jsonBuilder = new JsonIPRequestBuilder(_context);
		JSONObject jSonMessage = new JSONObject();
		try {
			jSonMessage.put("opId", opId);

			if (status >= 1) {
				jSonMessage.put("class",
						"telemessage.web.services.settings.ClaimUserCommand");
				jSonMessage.put("status", status);
			} else {
				jSonMessage.put("class",
						"telemessage.web.services.settings.UserCommand");
			}

		} catch (Exception ex) {
		}

		jsonBuilder.put(jSonMessage);
		setPostString(jsonBuilder.getRequest().toString());
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public int getStatus(){
		return status;
	}
	
	@Override
	protected void postRun() throws Exception {
		JSONObject jObject = getJasonObject();
		// Stays -1 when no JSON object could be read from the response.
		int resultCode = -1;
		if (jObject != null)
			resultCode = jObject.getInt("resultCode");

		setResult(Integer.valueOf(resultCode));
	}
	
	public int getCommandId(){
		return opId;
	}
	
	
	@Override
	public int getNumberOfTries(){
		return 3;
	}
}
