/*
 * Keeps a single shared store of API settings that are seeded once per build and refreshed from a
 * remote endpoint. Build-scoped boolean flags, keyed by parameter name plus build number, tell
 * whether seeding from Resources.APIParametersInitialization has already run for the current
 * build. updateAPIParameters fetches settings changed since the stored api_settings_last_update
 * and saves the newest item time back into that parameter. The next fetch therefore asks only for
 * later changes. Storage goes through the database returned by getParameterSQLiteDatabase.
 */
package com.welvetix.zoopandroidsdk.commons;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import com.welvetix.zoopandroidsdk.api.Version;
import com.welvetix.zoopandroidsdk.sessions.ZoopSessionsPayments;

import java.util.Date;

import org.json.JSONObject;

public class APIParameters extends ZoopParameters {

    private static APIParameters instance = null;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static APIParameters getInstance() {

        if (instance == null) {
            instance = new APIParameters();
        }

        return instance;
    }

    /**
     * Only reads the current build's flag, so it keeps returning true until
     * processAPIParametersInitialization has run for this build.
     */
    public boolean checkIfAPIParametersFullInitializationIsNeeded(){
        return this.getParameterBooleanTrueIfNewVersionReadOnly("newVersionAPIParameters");
    }
    public void resetSetId(String psParametersSetId){
        parameterSetId=psParametersSetId;
    }

    public void processAPIParametersInitialization(String pParametersSetId){

        // The set id is assigned before any parameter is written, so the inserts below use the id
        // passed in.
        parameterSetId=pParametersSetId;
        // Sets the build flag as it checks it, so a second call within the same build skips the
        // seeding loop.
        boolean newVersion = getAndUpdateParameterBooleanTrueIfNewVersion("newVersionAPIParameters");
        if(true == newVersion){
            ZLog.localTrace(677325);
            try {
                for(int i = 0; i< Resources.APIParametersInitialization.length; i++) {
                    // Each row of the table supplies key, value and timestamp, in columns 0, 1 and
                    // 2.
                    this.updateOrInsertParameterWithTimestamp(Resources.APIParametersInitialization[i][0],
                            Resources.APIParametersInitialization[i][1],
                            Resources.APIParametersInitialization[i][2],
                            false,true);
                }
            }catch (Exception e){
                ZLog.localException(677272,e);
            }

        }else{
            ZLog.localTrace(677326);
        }

    }

    public boolean getAndUpdateParameterBooleanTrueIfNewVersion(String booleanParameterName){

        boolean isNewVersion = true;

        // With build number 42, the key is "newVersionAPIParameters42", so each new build starts
        // with an unset flag.
        String booleanParameterNameWithVersion = booleanParameterName+Version.getBuildNumber();

        // Missing flags read as false: the first call stores true and returns true, and later
        // calls in that build return false.
        if (false == getBooleanParameter(booleanParameterNameWithVersion,false)){
            putBooleanParameter(booleanParameterNameWithVersion,true);
        }else{
            isNewVersion=false;
        }

        return isNewVersion;

    }

    public boolean getParameterBooleanTrueIfNewVersionReadOnly(String booleanParameterName){

        boolean isNewVersion = true;
        String booleanParameterNameWithVersion = booleanParameterName+Version.getBuildNumber();

        if (false == getBooleanParameter(booleanParameterNameWithVersion,false)){
            isNewVersion = true;
        }else{
            isNewVersion=false;
        }

        return isNewVersion;
    }

    @Override
    public SQLiteDatabase getParameterSQLiteDatabase(){

        // Stays null, and the exception is logged, when the helper cannot supply a database.
        SQLiteDatabase db = null;

        try {
            ZoopAPIDBOpenHelper dbOpenHelper = ZoopAPIDBOpenHelper.getInstance();
            db = dbOpenHelper.getDB();
        }catch(Exception e){
            ZLog.exception(677320,e);
        }
        return db;
    }

    public void updateAPIParameters(Activity activity){

        try {
            long lastUpdate = APIParameters.getInstance().getLongParameter("api_settings_last_update", 0);
            APIParameters ap = APIParameters.getInstance();
            String sURL = Extras.getURL(878250);
            sURL = sURL.replace("MARKETPLACE_ID", APIParameters.getInstance().getStringParameter("marketplaceId"));
            sURL = sURL.replace("CUSTOMER_ID", APIParameters.getInstance().getStringParameter("sellerId"));
            // A stored value of 0 asks for settings changed since time zero.
            sURL = sURL.replace("LAST_UPDATE", Long.toString(lastUpdate));
            JSONObject joAPIParameters = ZoopSessionsPayments.getInstance().syncGet(sURL, APIParameters.getInstance().getStringParameter("publishableKey"), activity);

            // With no items, nothing is written and api_settings_last_update keeps its old value.
            int numberOfItems = joAPIParameters.getJSONArray("items").length();

            if (numberOfItems > 0) {
                JSONObject joKeyValue;
                String sMostRecentTimestamp = "0";
                for (int i = 0; i < numberOfItems; i++) {
                    joKeyValue = (JSONObject) joAPIParameters.getJSONArray("items").get(i);
                    // Plain string comparison picks the greatest updated_at, starting from "0".
                    if (sMostRecentTimestamp.compareTo(joKeyValue.getString("updated_at"))<0)
                        sMostRecentTimestamp = joKeyValue.getString("updated_at");
                    ap.updateOrInsertParameterWithTimestamp(joKeyValue.getString("key"), joKeyValue.getString("value"), joKeyValue.getString("updated_at"),false,true);
                }
                Date dateMostRecentTimestamp = Extras.getDateFromFullZoopAPITimestampString(sMostRecentTimestamp);
                // Stored in seconds since the epoch, as the next request's LAST_UPDATE value.
                long longMostRecentTimestamp = dateMostRecentTimestamp.getTime()/1000;
                ap.putLongParameter("api_settings_last_update",longMostRecentTimestamp);
            }

        }catch (Exception e){
            // Any failure ends the update, but items saved before it stay saved.
            ZLog.exception(21941374,e);
        }

    }


}
