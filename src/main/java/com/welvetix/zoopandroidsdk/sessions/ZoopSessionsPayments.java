package com.welvetix.zoopandroidsdk.sessions;

import android.app.Activity;

import java.util.Map;

import org.json.JSONObject;

/**
 * Session Payments.
 * 
 * This class is singleton, use the getInstance() to obtain an instance of it
 */

public class ZoopSessionsPayments {
	
	private static ZoopSessionsPayments instance = null;
	private String  baseUrl;
	/**
	 * Obtains an instance of the class
	 */
	public static ZoopSessionsPayments getInstance() {
		// Lazy instantiation 
		if (instance == null) {
			instance = 	new ZoopSessionsPayments();
		}
		return instance;
	}
	
	/**
	 * Sends a sync GEt request using the Retrofit API
	 * @param extraPath the extra path that will be added to the base URL, for example "/v1/marketplaces/xxx". 
	 * The base URL is chosen by setBaseUrl()
	 * @param sellerID idnetifies your account
	 * @param activity and auxiliary activity to present dialogs
	 * @return the Json object in JSONObject format
	 * @throws Exception with all possible error messages 
	 */
	public JSONObject syncGet(String extraPath, 
			String sellerID,
			Activity activity) throws Exception{
		
		baseUrl = setBaseUrl(extraPath);
		
		return Retrofit.getInstance().syncGet(extraPath,baseUrl, sellerID, activity);

	}
	
	 /**
	 * Sends a sync POST request using the Retrofit API
	 * @param extraPath the extra path that will be added to the base URL, for example "/v1/marketplaces/xxx". 
	 * The base URL is chosen by setBaseUrl()
	 * @param sellerID idnetifies your account
	 * @param params data to be encoded and sent towards the server.
	 * @param activity and auxiliary activity to present dialogs
	 * @return the Json object in JSONObject format
	 * @throws Exception with all possible error messages 
	 */ 
    public JSONObject syncPost(String extraPath, 
    		String sellerID, Map<String, String> params, 
    		Activity activity) throws Exception{
    	baseUrl = setBaseUrl(extraPath);
    	// Passing null as the JSON map means only the form params are sent.
    	return Retrofit.getInstance().syncPost(extraPath,baseUrl, sellerID, params, activity, null);
    }
    
    /* Sends a sync DELETE request using the Retrofit API
	 * @param extraPath the extra path that will be added to the base URL, for example "/v1/marketplaces/xxx". 
	 * The base URL is chosen by setBaseUrl()
	 * @param sellerID idnetifies your account
	 * @param params data to be encoded and sent towards the server.
	 * @param activity and auxiliary activity to present dialogs
	 * @return the Json object in JSONObject format
	 * @throws Exception with all possible error messages 
	 */
    public JSONObject Delete(String extraPath, 
    		String sellerID, Map<String, String> params, 
    		Activity activity) throws Exception{
    	baseUrl = setBaseUrl(extraPath);
    	// The delete goes out with the form params and a null JSON map, like the other
    	// form-parameter calls.
    	return Retrofit.getInstance().syncDelete(extraPath,baseUrl,  sellerID, params, activity, null);
    }
	
    public JSONObject syncGetWithCookie(String extraPath, 
			String sellerID,
			Activity activity) throws Exception{
		
		 baseUrl = setBaseUrl(extraPath);
		
		return Retrofit.getInstance().syncGetWithCookie(extraPath,baseUrl, sellerID, activity);

	}
    public JSONObject syncPostWithCookie(String extraPath, 
    		String sellerID, Map<String, String> params, 
    		Activity activity) throws Exception{
    	baseUrl = setBaseUrl(extraPath);
    	return Retrofit.getInstance().syncPostWithCookie(extraPath,baseUrl, sellerID, params, activity, null);
    }
    
    public JSONObject syncDeleteWithCookie(String extraPath, 
    		String sellerID, Map<String, String> params, 
    		Activity activity) throws Exception{
    	baseUrl = setBaseUrl(extraPath);
    	return Retrofit.getInstance().syncDeleteWithCookie(extraPath,baseUrl,  sellerID, params, activity, null);
    }
    
    /**
	 * Sends a sync POST request using the Retrofit API, sending the json map instead of the post parameters.
	 * @param extraPath the extra path that will be added to the base URL, for example "/v1/marketplaces/xxx". 
	 * The base URL is chosen by setBaseUrl()
	 * @param sellerID idnetifies your account
	 * @param params post parameters; not sent, null is passed instead
	 * @param activity and auxiliary activity to present dialogs
	 * @param json data to be sent towards the server
	 * @return the Json object in JSONObject format
	 * @throws Exception with all possible error messages 
	 */
    public JSONObject syncPost(String extraPath, 
    		String sellerID, Map<String, String> params, 
    		Activity activity, Map<String, String> json) throws Exception{
    	baseUrl = setBaseUrl(extraPath);
    	// The params argument is ignored and null is sent in its place, so the json map is the
    	// only payload. A call with four arguments goes to the form-parameter syncPost instead.
    	return Retrofit.getInstance().syncPost(extraPath,baseUrl, sellerID, null, activity, json);
    }
    
    /**
     * This uses the same "staging" substring rule as the checkout sessions, but with different
     * hosts. The same extraPath therefore reaches a different server depending on which class
     * sends it.
     */
    public String setBaseUrl(String extraPath)
	{
		String baseUrl;
		if(extraPath.contains("staging"))
		{
			baseUrl = "https://api.staging.pagzoop.com";
		}
		else
		{
			baseUrl = "https://api.zoop.ws";
		}
		return baseUrl;
	}
    
}
