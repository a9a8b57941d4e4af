package com.welvetix.zoopandroidsdk.terminal;

import org.json.JSONObject;

import java.util.Vector;

/**
 * Receives the results of terminal (or printer) discovery and selection. Devices are the JSON
 * objects built by Extras (name, uri, communication, persistent, dateTimeDetected, manufacturer).
 */
public interface DeviceSelectionListener {

    /** Discovery needs Bluetooth, and it is off. */
    void bluetoothIsNotEnabledNotification();

    /**
     * A device was selected.
     *
     * @param selectedDevice the selected device
     * @param allDevices every device known so far
     * @param selectedDeviceIndex index of selectedDevice in allDevices
     */
    void deviceSelectedResult(JSONObject selectedDevice, Vector<JSONObject> allDevices, int selectedDeviceIndex);

    /** The initial list of devices, for the user to pick one. */
    void showDeviceListForUserSelection(Vector<JSONObject> allDevices);

    /**
     * A device was found after the initial list (the name keeps its historical spelling).
     *
     * @param newlyFoundDevice the new device
     * @param allDevices every device known so far, the new one included
     * @param newlyFoundDeviceIndex index of newlyFoundDevice in allDevices
     */
    void updateDeviceListForUserSelecion(JSONObject newlyFoundDevice, Vector<JSONObject> allDevices, int newlyFoundDeviceIndex);
}
