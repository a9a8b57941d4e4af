/*
 * Logs the device's last known location at a rate set by API parameters. A single shared instance
 * keeps the time of the last log between calls. A test string in Configuration, when set, is
 * logged instead of the location.
 */
package com.welvetix.zoopandroidsdk.commons;

import android.location.Location;

public class DeviceMonitor {

    public static DeviceMonitor instance = null;

    public static DeviceMonitor getInstance() {
        if (instance == null) {
            instance = new DeviceMonitor();
        }
        return instance;
    }

    private DeviceMonitor(){

    }

    /**
     * Milliseconds of the last location attempt; starts at 0, so the first allowed call always
     * logs.
     */
    long lastLog = 0;

    public void logLocation(){
        try {
            if (Configuration.sTestOutputAllDeviceInfoData != null) {
                ZLog.deviceStatus(677257, Configuration.sTestOutputAllDeviceInfoData);
            }else if (true == APIParameters.getInstance().getBooleanParameter("ldl", true)) {
                int logLocationEachXMinutes = APIParameters.getInstance().getIntParameter("llecm", 1);
                // "llecm" is in minutes: the default 1 gives 60000 ms, and 5 gives 300000 ms.
                if (System.currentTimeMillis() - lastLog > logLocationEachXMinutes * 60 * 1000) {
                    // Updated before the location is read, so a null location also waits a full
                    // interval before the next try.
                    lastLog = System.currentTimeMillis();
                    Location currentLocation = Extras.getLastBestLocation();
                    if(currentLocation != null){
                        // Format is latitude/longitude/accuracy/altitude/time/; missing accuracy
                        // or altitude leaves that field empty, e.g. "1.0/2.0///1700/".
                        StringBuffer sb = new StringBuffer();
                        sb.append(currentLocation.getLatitude());
                        sb.append('/');
                        sb.append(currentLocation.getLongitude());
                        sb.append('/');
                        if(currentLocation.hasAccuracy()){
                            sb.append(currentLocation.getAccuracy());
                        }
                        sb.append('/');
                        if(currentLocation.hasAltitude()){
                            sb.append(currentLocation.getAltitude());
                        }
                        sb.append('/');
                        sb.append(currentLocation.getTime());
                        sb.append('/');
                        ZLog.deviceStatus(677257, sb.toString());
                    } else {
                        ZLog.t(677487);
                    }
                }
            }
        }catch(Exception e){
                ZLog.exception(677424, e);
            }

    }

}
