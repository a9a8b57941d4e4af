package com.welvetix.zoopandroidsdk.commons;

/**
 * Switches for tests.
 */
public final class Configuration {

    /**
     * When not null, DeviceMonitor.logLocation logs this text as the device status on every call,
     * instead of the location fix. Null (the default) leaves the normal behaviour.
     */
    public static String sTestOutputAllDeviceInfoData = null;

    private Configuration() {
    }
}
