/*
 * Sets up the SDK's shared static state: the application context, common services, the logging
 * database and stored API parameters. check() throws until one of the two initializers has run.
 * basicInitialize also records an application id and, only on a first run, when no stored
 * "clientId" exists, creates and stores one and logs device details.
 */
package com.welvetix.zoopandroidsdk;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.welvetix.zoopandroidsdk.commons.APIParameters;
import com.welvetix.zoopandroidsdk.commons.ZLog;
import com.welvetix.zoopandroidsdk.commons.ZoopAPIDBOpenHelper;
import com.welvetix.zoopandroidsdk.commons.ZoopCommons;

public class ZoopAPI {

	static Boolean initialized = false;
	public static String macAddress;
	public static String ip;
	public static int port;
	public static String sMarketplaceId=null;
	public static String sPublishableKey=null;
	public static String sSellerId=null;
	public static Context applicationContext = null;

	private static byte applicationId=-1;



	public static void initialize(Application activity) throws Exception {

		ZLog.traceText("Zoop initialized");

		// ZoopCommons.initialize reads the context through getApplicationContext(), so the context
		// must be stored first.
		initialized = true;
		ZoopAPI.applicationContext = activity;
		setApplicationContext(activity);

		ZoopCommons.initialize(ZoopAPI.getApplicationContext());

		ZLog.setLoggingDB(ZoopAPIDBOpenHelper.getInstance());

		APIParameters.getInstance().processAPIParametersInitialization(null);



	}
	
	public static Context getApplicationContext() {
		return applicationContext;
	}

	public static void setApplicationContext(Context applicationContext) {
		ZoopAPI.applicationContext = applicationContext;
	}

	public static void check() throws Exception {

		ZLog.traceText("Zoop checking...");

		if (!initialized) {

			ZLog.traceText("could not check. Not initialized yet.");

			throw new Exception("ZoopAPI not properly initialized");
		}

		ZLog.traceText("checked!");

	}

	
	
	public static void basicInitialize(
										Application pApplication,
										byte pIdentifiedZoopAndroidSDKApplicationId) throws Exception {
		applicationContext=pApplication;

		initialized = true;
		applicationId=pIdentifiedZoopAndroidSDKApplicationId;
 
		// The device's ANDROID_ID is passed to the logger as its unique id in both branches below.
		String androidId=Settings.Secure.getString(applicationContext.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);


		ZoopCommons.initialize(ZoopAPI.getApplicationContext());

		ZLog.setLoggingDB(ZoopAPIDBOpenHelper.getInstance());

		APIParameters.getInstance().processAPIParametersInitialization(null);
		
		Long clientId=APIParameters.getInstance().getLongParameter("clientId");
		
		if(clientId==null) {
			
			// Client id: application id in the top byte, current time in the lower bits
			clientId=(long) pIdentifiedZoopAndroidSDKApplicationId;
			
			// The application id fills the top 8 bits, and the current time in milliseconds is
			// added below. For id 2 the value starts from 0x0200000000000000. A negative id makes
			// the whole value negative.
			clientId=clientId << 56;
			
			clientId=clientId + System.currentTimeMillis();

			APIParameters.getInstance().putLongParameter("clientId" ,clientId);

			ZLog.setLoggingUniqueId(androidId);
			
			ZLog.traceMessage(677356, Long.toString(clientId));
			
			// Device and build details are logged only on this first run, right after the new
			// client id is stored.
			ZLog.traceTextNumber(677350, Build.VERSION.INCREMENTAL, Build.VERSION.SDK_INT);

			ZLog.traceMessage(677358, Build.VERSION.CODENAME);
			ZLog.traceMessage(677360, Build.MANUFACTURER);
			ZLog.traceMessage(677359, Build.MODEL);
			ZLog.traceMessage(677351, Build.HARDWARE);
			ZLog.traceMessage(677352, Build.BRAND);
			ZLog.traceMessage(677353, Build.DEVICE);
			ZLog.traceMessage(677354, Build.FINGERPRINT);
			ZLog.traceMessage(677355, Build.ID);
			ZLog.traceMessage(677382, androidId);
			
		} else {
			
			ZLog.setLoggingUniqueId(androidId);
			
		}


	}
	
	
	public static void resetApplicationContext(Context pApplicationContext){
		applicationContext=pApplicationContext;
	}
	
	public static String getVersion()
	{
		return "Zoop Android SDK 1.9.1_b75_api5";
	}

	
}
