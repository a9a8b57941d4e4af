package com.welvetix.zoopandroidsdk.sessions;

import android.app.Activity;

import java.util.Map;

import org.json.JSONObject;

/**
 * Session Checkout.
 * 
 * This class is singleton, use the getInstance() to obtain an instance of it
 */

public class ZoopSessionsCheckout {
	
	private static ZoopSessionsCheckout instance = null;
	private String baseUrl  ;
	
	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static ZoopSessionsCheckout getInstance() {
		// Lazy instantiation 
		if (instance == null) {
			instance = 	new ZoopSessionsCheckout();
		}
		
		return instance;
	}
	
	/**
	 * Sends a sync GEt request using the Retrofit API
	 * @param extraPath the extra path that will be added to the base URL, for example "/v1/checkouts". 
	 * The base URL is chosen by setBaseUrl()
	 * @param sellerID idnetifies your account
	 * @param activity and auxiliary activity to present dialogs
	 * @return the Json object in JSONObject format
	 * @throws Exception with all possible error messages 
	 */
	public JSONObject syncGet(String extraPath, 
			String sellerID,
			Activity activity) throws Exception{
		
		 // The host is worked out again from extraPath on every request, so the field always holds
		 // the host of the most recent call.
		 baseUrl = setBaseUrl(extraPath);
		
		return Retrofit.getInstance().syncGet(extraPath,baseUrl, sellerID, activity);

	}
	
	/**
	 * Sends a sync POST request using the Retrofit API
	 * @param extraPath the extra path that will be added to the base URL, for example "/v1/checkouts". 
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
    	// The last argument is null, so only the form params are sent, with no JSON map.
    	return Retrofit.getInstance().syncPost(extraPath,baseUrl, sellerID, params, activity, null);
    }
    
    /** Sends a sync DELETE request using the Retrofit API
	 * @param extraPath the extra path that will be added to the base URL, for example "/v1/checkouts". 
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
	 * Despite the name, this only returns the host and stores nothing. A "staging" anywhere in
	 * extraPath selects the staging host; the match is case-sensitive. "/staging/v1/checkouts"
	 * gives staging, and "/v1/checkouts" gives production. A null extraPath throws
	 * NullPointerException.
	 */
	public String setBaseUrl(String extraPath)
	{
		String baseUrl;
		if(extraPath.contains("staging"))
		{
			baseUrl = "https://checkout-api.staging.pagzoop.com";
		}
		else
		{
			baseUrl = "https://api.zoopcheckout.com";
		}
		
		return baseUrl;
	}


}
