/*
 * Finds payment terminals over Bluetooth and USB, keeps them in an in-memory list and in persisted
 * parameters, and records which one is selected. The constructor migrates legacy entries and reads
 * the interface masks and retry settings. startTerminalsDiscovery() then builds the first list
 * from bonded, saved and attached USB devices and registers receivers that append each newly found
 * device and report it to the DeviceSelectionListener. requestZoopDeviceSelection stores the
 * choice under the "szt" key, going through a USB permission broadcast first when needed, and
 * finishTerminalDiscovery stops discovery and releases the receivers. Saved terminals live under
 * "ZTL#" plus the terminal uri, and "szt" holds one such key, which getCurrentSelectedZoopTerminal
 * follows.
 */
package com.welvetix.zoopandroidsdk;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.welvetix.zoopandroidsdk.commons.APIParameters;
import com.welvetix.zoopandroidsdk.commons.Extras;
import com.welvetix.zoopandroidsdk.commons.ZLog;
import com.welvetix.zoopandroidsdk.terminal.DeviceSelectionListener;
import com.welvetix.zoopandroidsdk.terminal.ZoopTerminalException;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONObject;

public class TerminalListManager {
    private Context mContext;
    BroadcastReceiver mBluetoothReceiver = null;
    BroadcastReceiver mUsbReceiver = null;
    /**
     * Bitmask of INTERFACE_TYPE_* flags that startTerminalsDiscovery() tests; for example 3
     * enables the Bluetooth and USB branches.
     */
    int iDefaultInterfaceTypes = 0;
    /**
     * Bits set here are removed from any mask passed to startTerminalsDiscovery(int).
     */
    int iDeniedInterfaceTypes = 0;
    DeviceSelectionListener deviceSelectionListener;
    /**
     * Indices passed to the listener callbacks refer to positions in this vector. It is replaced
     * by a new object on each discovery start, so a reference handed out earlier keeps the old
     * list.
     */
    Vector<JSONObject> vectorZoopTerminals = new Vector<JSONObject>();
    /**
     * Action of the PendingIntent given to requestPermission. mUsbReceiver only receives it after
     * requestZoopDeviceSelection adds it to filterUSB.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Kept across discoveries and only ever gains actions, so a permission action added once stays
     * in later registrations.
     */
    IntentFilter filterUSB = null;
    TimerTask timerRestartBluetoothDiscoveryToFixAndroidSlowDiscovery = null;
    /**
     * Set when discovery is started and cleared only by finishTerminalDiscovery. Both the delayed
     * cancel and the delayed restart check it before touching the adapter.
     */
    boolean bBluetoothDiscoveryIsOn = false;
    /**
     * Remaining number of timed cancels. It is set only in the constructor and never restored, so
     * a second discovery on the same instance gets only the attempts left over from the first.
     */
    int iNumberOfDiscoveryOnOffAttempts = -1;
    /**
     * Delay before each timed cancel, already converted to milliseconds.
     */
    long lMillisecondsBetweenDiscoveryOnOffAttempts;

    /**
     * Set by requestZoopDeviceSelection and read later by the USB permission branch, so it must be
     * set before that broadcast arrives.
     */
    JSONObject joSelectedZoopDevice = null;
    
    public static final int INTERFACE_TYPE_BLUETOOTH = 1;
    public static final int INTERFACE_TYPE_USB = 2;
    public static final int INTERFACE_TYPE_WIFI = 4;
    /**
     * Union of the three flags above: 1 | 2 | 4 = 7.
     */
    public static final int INTERFACE_TYPE_ALL_AVAILABLE = 7;
    
    /**
     * Migration runs first, so legacy entries are already stored as "ZTL#" keys before any list is
     * built. Defaults for the numeric parameters are: all interfaces, none denied, 15 attempts,
     * and 8 seconds.
     */
    public TerminalListManager(DeviceSelectionListener pDeviceSelectionListener, Context pContext) {
        mContext = pContext;
        this.deviceSelectionListener = pDeviceSelectionListener;
        // update previous registry saved with the new data model
        migratePreviousDeviceListAndSelectionStorageToNewZPTerm2(APIParameters.getInstance());
        iDefaultInterfaceTypes = APIParameters.getInstance().getIntParameter(878483, INTERFACE_TYPE_ALL_AVAILABLE);
        iDeniedInterfaceTypes = APIParameters.getInstance().getIntParameter(878484, 0);
        iNumberOfDiscoveryOnOffAttempts = APIParameters.getInstance().getIntParameter(878487, 15);
        // The seconds value is multiplied by 1000 in int arithmetic and then widened to long; the
        // default 8 gives 8000.
        lMillisecondsBetweenDiscoveryOnOffAttempts = APIParameters.getInstance().getIntParameter(878488, 8) * 1000;
    }

    /**
     * String.matches needs the whole name to match the regex parameter, not just part of it. A
     * null name or regex throws, which the Bluetooth receiver's catch logs.
     */
    private boolean checkIfTerminalNameIsAZoopTerminal(String sBtName) {
        String regexTerminalsAccepted =
                APIParameters.getInstance().getStringParameter("AS.regexTerminalsAccepted");
        ZLog.t("pinpad"+sBtName);
        ZLog.t("regex"+regexTerminalsAccepted);
        return sBtName.matches(regexTerminalsAccepted);
    }

    /**
     * Only narrows and stores the mask; nothing is started until startTerminalsDiscovery() is
     * called. Example: with 2 (USB) denied and 7 requested, a warning is logged and 7 & ~2 = 5 is
     * kept, which is Bluetooth and Wi-Fi.
     */
    public void startTerminalsDiscovery(int piDiscoveryInterfaceTypes) {
        if ((iDeniedInterfaceTypes & piDiscoveryInterfaceTypes) != 0) {
            ZLog.warning(677587,piDiscoveryInterfaceTypes);
            piDiscoveryInterfaceTypes = piDiscoveryInterfaceTypes & ~iDeniedInterfaceTypes;
        }
        iDefaultInterfaceTypes = piDiscoveryInterfaceTypes;
    }

    /**
     * Order of steps: release any earlier receivers, build and publish the first list, then
     * register the Bluetooth receiver and start discovery, then register the USB receiver. Devices
     * found later are appended to the same vector and reported with index size - 1.
     */
    public void startTerminalsDiscovery() {
        // The receivers of an earlier discovery are released before they are replaced below.
        if (mBluetoothReceiver != null || mUsbReceiver != null) {
            finishTerminalDiscovery();
        }
        mBluetoothReceiver = null;
        // initializeArrayListWithAvailableTerminals may replace this again with the vector of
        // bonded devices.
        vectorZoopTerminals = new Vector<JSONObject>();
        APIParameters.getInstance();
        
        initializeArrayListWithAvailableTerminals();
        
        if ((iDefaultInterfaceTypes & INTERFACE_TYPE_BLUETOOTH) != 0) {
            // Handles four actions: a found device is listed, Bluetooth turning on starts
            // discovery, a discovery start schedules a timed cancel, and a finished discovery is
            // restarted.
            mBluetoothReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        String action = intent.getAction();
                        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                            // Extract the device metadatas;
                            BluetoothDevice btDevice =
                                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            // A found device whose name is still null is skipped, since the name
                            // test needs a string.
                            if (btDevice.getName() != null) {
                                // Check if it looks as a Zoop Pin-Pad
                                if (checkIfTerminalNameIsAZoopTerminal(btDevice.getName())) {
                                    // Check if the device is already listed...
                                    if (!isBluetoothDeviceByMACAddressAlreadyInTheDevicesList(btDevice.getAddress())) {
                                        // Adds it to the list and show to the user...
                                        String sDateTimeDetected =
                                                DateFormat.getDateTimeInstance().format(new Date());
                                        JSONObject joZoopTerminal =
                                                Extras.getZoopTerminalJSONObjectFromBluetoothDevice(btDevice, sDateTimeDetected);
                                        // Persisted as soon as it is found, so it is among the
                                        // saved terminals on the next discovery even if it is
                                        // never selected.
                                        APIParameters.getInstance().putGlobalStringParameter("ZTL#" +
                                                joZoopTerminal.getString("uri"),
                                                joZoopTerminal.toString());
                                        vectorZoopTerminals.add(joZoopTerminal);
                                        ZLog.t(677543,joZoopTerminal.toString(3));
                                        // The index passed is the position of the element just
                                        // appended.
                                        deviceSelectionListener.updateDeviceListForUserSelecion(joZoopTerminal,
                                                vectorZoopTerminals,
                                                vectorZoopTerminals.size() - 1);
                                    }
                                }
                            }
                        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                            int state =
                                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                            // Other states are ignored; Bluetooth turning off leaves
                            // bBluetoothDiscoveryIsOn unchanged.
                            if (BluetoothAdapter.STATE_ON == state) {
                                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                mBluetoothAdapter.startDiscovery();
                                bBluetoothDiscoveryIsOn = true;
                            }
                        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                            // While attempts remain, each discovery start schedules one cancel
                            // after lMillisecondsBetweenDiscoveryOnOffAttempts. That cancel
                            // produces ACTION_DISCOVERY_FINISHED, and the branch below restarts
                            // discovery. Once the counter reaches 0, discovery runs until the
                            // adapter ends it.
                            if (iNumberOfDiscoveryOnOffAttempts > 0) {
                                iNumberOfDiscoveryOnOffAttempts--;
                                ZLog.t(300054, iNumberOfDiscoveryOnOffAttempts);
                                timerRestartBluetoothDiscoveryToFixAndroidSlowDiscovery = new TimerTask() {

                                    @Override
                                    public void run() {
                                        // Skips the cancel if finishTerminalDiscovery ran during
                                        // the wait. cancel() stops this TimerTask itself.
                                        if (true == bBluetoothDiscoveryIsOn) {
                                            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                            mBluetoothAdapter.cancelDiscovery();
                                            cancel();
                                        }
                                    }

                                };
                                // Each attempt uses its own Timer for one run of the task.
                                Timer timer = new Timer();
                                timer.schedule(timerRestartBluetoothDiscoveryToFixAndroidSlowDiscovery, lMillisecondsBetweenDiscoveryOnOffAttempts);
                            }
                        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                            ZLog.t(300055,iNumberOfDiscoveryOnOffAttempts);
                            // The flag is set once discovery starts and is cleared only by
                            // finishTerminalDiscovery, so every finished discovery is restarted
                            // until then. With the defaults of 15 attempts and 8 seconds, the
                            // cycle runs about 15 times at roughly 9 seconds each: 8 seconds
                            // before the cancel, plus the 1 second pause. The pause is a delayed
                            // restart, since this receiver runs on the main thread.
                            if (bBluetoothDiscoveryIsOn) {
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Rechecked because finishTerminalDiscovery may have run
                                        // during the one-second delay.
                                        if (bBluetoothDiscoveryIsOn) {
                                            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                            mBluetoothAdapter.startDiscovery();
                                        }
                                    }
                                }, 1000);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, such as a missing "uri" or an exception from the listener,
                        // drops only this broadcast; the receiver stays registered.
                        ZLog.exception(677537, e);
                    }
                }
            };

            // Registers the receiver for when a device is found.
            IntentFilter filterBluetooth = new IntentFilter();
            filterBluetooth.addAction(BluetoothDevice.ACTION_FOUND);
            filterBluetooth.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filterBluetooth.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filterBluetooth.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The receiver is registered before the enabled check so that ACTION_STATE_CHANGED is
            // caught if the user turns Bluetooth on later. That broadcast then starts discovery.
            // Registered on the context that finishTerminalDiscovery unregisters it from.
            mContext.registerReceiver(mBluetoothReceiver, filterBluetooth);

            // Gets the local Bluetooth adapter and starts the discovery
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.startDiscovery();
                bBluetoothDiscoveryIsOn = true;
            } else {
                // Discovery then waits for ACTION_STATE_CHANGED, which
                // enableDeviceBluetoothAdapter or the user can trigger.
                deviceSelectionListener.bluetoothIsNotEnabledNotification();
            }
        }

        if ((iDefaultInterfaceTypes & INTERFACE_TYPE_USB) != 0) {
            // Handles device attach, the permission result for ACTION_USB_PERMISSION, and device
            // detach.
            mUsbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        String action = intent.getAction();
                        APIParameters.getInstance();

                        // The USB device was attached
                        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                            ZLog.t("Zoop ACTION_USB_DEVICE_ATTACHED");
                            UsbDevice deviceUSBPinpad =
                                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            ZLog.t("Found USB Device: " + deviceUSBPinpad.describeContents());
                            // Queries for a user-friendly vendor name
                            String sUSBVendorName = getVendorNameForVendorId(deviceUSBPinpad.getVendorId());
                            // Queries for a user-friendly product name
                            String sUSBProductName =
                                    getProductNameForVendorIdAndProductId(deviceUSBPinpad.getVendorId(),
                                            deviceUSBPinpad.getProductId());
                            String sDateTimeDetected =
                                    DateFormat.getDateTimeInstance().format(new Date());
                            // An attached device is listed only when both names are stored under
                            // "USBV" keys. Unlike the first list, there is no vendor or product id
                            // filter and no duplicate check, so each attach appends a new entry.
                            if (sUSBProductName != null && sUSBVendorName != null) {
                                new Random();

                                JSONObject joZoopTerminal =
                                        Extras.getZoopTerminalJSONObjectForUSBPinpad(sUSBVendorName,
                                                sUSBProductName,
                                                deviceUSBPinpad.getVendorId(),
                                                deviceUSBPinpad.getProductId(),
                                                sDateTimeDetected);
                                // Here the listener sees the entry before it is persisted, the
                                // reverse of the Bluetooth branch.
                                vectorZoopTerminals.add(joZoopTerminal);
                                // Callback for show the new device on the list.
                                deviceSelectionListener.updateDeviceListForUserSelecion(joZoopTerminal,
                                        vectorZoopTerminals,
                                        vectorZoopTerminals.size() - 1);
                                APIParameters.getInstance().putGlobalStringParameter("ZTL#" +
                                        joZoopTerminal.getString("uri"),
                                        joZoopTerminal.toString());
                            }
                        }

                        // The permission was granted.
                        else if (ACTION_USB_PERMISSION.equals(action)) {
                            // Locks on the receiver object itself.
                            synchronized (this) {
                                UsbDevice usbDeviceGranted =
                                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                                // A denied permission stores nothing and calls no callback.
                                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                    if (usbDeviceGranted != null) {
                                        // Gets the list index for the selected device.
                                        int iSelectedZoopDeviceIndex =
                                                getIndexForZoopDevice(joSelectedZoopDevice);
                                        // The selected entry is persisted under its uri, and "szt"
                                        // is pointed at that key before the listener is told. The
                                        // index comes from getIndexForZoopDevice and is -1 when
                                        // that object is not in the current vector.
                                        APIParameters.getInstance().putGlobalStringParameter("ZTL#" +
                                                joSelectedZoopDevice.getString("uri"),
                                                joSelectedZoopDevice.toString());
                                        APIParameters.getInstance().putGlobalStringParameter("szt",
                                                "ZTL#" +
                                                        joSelectedZoopDevice.getString("uri"));
                                        // Callback after user selects a USB Zoop Device.
                                        deviceSelectionListener.deviceSelectedResult(joSelectedZoopDevice,
                                                vectorZoopTerminals,
                                                iSelectedZoopDeviceIndex);
                                    }
                                }
                            }
                        }

                        // The USB device was disconnected
                        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                            ZLog.t("Zoop ACTION_USB_DEVICE_DETACHED");
                        }
                    } catch (Exception e) {
                        ZLog.exception(677592, e);
                    }
                }
            };

            // Registers the receiver for USB attach and detach events
            if (filterUSB == null) {
                filterUSB = new IntentFilter();
            }
            filterUSB.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filterUSB.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // filterUSB may already contain ACTION_USB_PERMISSION from an earlier
            // requestZoopDeviceSelection call.
            mContext.registerReceiver(mUsbReceiver, filterUSB);
        }
    }

    /**
     * enable() returns before the adapter is on. The result arrives as ACTION_STATE_CHANGED, which
     * the Bluetooth receiver uses to start discovery while it is registered.
     */
    public void enableDeviceBluetoothAdapter() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }
    
    /**
     * Example: vendor id 1234 reads key "USBV1234". A null result excludes the device from both
     * USB listings.
     */
    public String getVendorNameForVendorId(int iVendorId) {
        return APIParameters.getInstance().getGlobalStringParameter("USBV" + iVendorId);
    }
    
    /**
     * Example: vendor 1234 and product 5 read key "USBV1234P5".
     */
    public String getProductNameForVendorIdAndProductId(int iVendorId,int iProductId) {
        return APIParameters.getInstance().getGlobalStringParameter("USBV" + iVendorId + "P"
                + iProductId);
    }
    
    /**
     * Returns true at the first entry whose address part, from Extras.getMACAddressFromURI, equals
     * that of the given uri; an empty list gives false. The initial list also runs it for saved
     * entries. A JSONException from an entry without "uri" propagates to the caller.
     */
    private boolean isBluetoothDeviceByMACAddressAlreadyInTheDevicesList(String uri) throws Exception {
        boolean btdevicefound = false;

        // Goes through the device list to check if the item is already there.
        for (JSONObject joZoopTerminal : vectorZoopTerminals) {
            String sMACAddressForNewDevice = Extras.getMACAddressFromURI(uri);
            String sBTDeviceAlreadyStored = Extras.getMACAddressFromURI(joZoopTerminal.getString("uri"));
            // The device was found on the list...
            if (sBTDeviceAlreadyStored.compareTo(sMACAddressForNewDevice) == 0) {
                btdevicefound = true;
                break;
            }
        }
       
        return btdevicefound;
    }

    /**
     * The Bluetooth receiver is unregistered only if present. The USB unregister is wrapped
     * because mUsbReceiver may be null or not registered; that exception is only logged.
     */
    public void finishTerminalDiscovery() {
        if (mBluetoothReceiver != null) {
            mContext.unregisterReceiver(mBluetoothReceiver);
            mBluetoothReceiver = null;
        }
        // Clearing the flag makes any pending timed cancel or delayed restart do nothing when it
        // fires.
        bBluetoothDiscoveryIsOn = false;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.cancelDiscovery();
        
        try {
            mContext.unregisterReceiver(mUsbReceiver);
        } catch (Exception e) {
            ZLog.exception(677602,e);
        }
    }
    
    /**
     * Old entries are keyed "ZPTerm" plus the Bluetooth address, with a value of "model#name". A
     * value without '#' makes substring(0, -1) throw, and the catch below then ends the whole
     * migration. This runs on every construction; each old key is removed once it is migrated, so
     * it is migrated only once.
     */
    public void migratePreviousDeviceListAndSelectionStorageToNewZPTerm2(APIParameters ap) {
        try {
            // Gets the legacy parameter names that contain "ZPTerm".
            String[] terminalParameterKeys = ap.getParameterNamesByString("ZPTerm",true);
            for (int i=0;i<terminalParameterKeys.length;i++) {
                String sDeviceDetails = ap.getStringParameter(terminalParameterKeys[i]);
                // Removes every "ZPTerm" in the key; for example "ZPTermAA:BB" becomes "AA:BB".
                String sbtAddress = terminalParameterKeys[i].replace("ZPTerm","");
                // Text before the first '#' is the model part.
                String sModelName = sDeviceDetails.substring(0,sDeviceDetails.indexOf('#'));
                // Everything after the first '#' becomes the device name, so later '#' characters
                // stay in the name.
                String sDeviceName = sDeviceDetails.substring(sDeviceDetails.indexOf('#')+1);
                String sDateTimeDetected = DateFormat.getDateTimeInstance().format(new Date());
                JSONObject joZoopTerminal =
                        Extras.getZoopTerminalJSONObjectForBluetoothPinpad(sDeviceName,
                                                                              sbtAddress,
                                                                              sDateTimeDetected);
                // The old key is deleted only after this line. If building the JSON throws, the
                // old key survives for the next run, while a save failure is only logged inside
                // saveZoopTerminal.
                saveZoopTerminal(joZoopTerminal);
                ap.deleteGlobalParameter(terminalParameterKeys[i]);
            }
            
            // Restores the previous-selected bluetooth terminal for compatibility with previous installations
            String sSelectedBluetoothTerminalAddress = ap.getStringParameter("sbta"+ZoopAPI.sSellerId);
            if (sSelectedBluetoothTerminalAddress != null) {
                // The old address is a bare Bluetooth address, as in the old keys, so the new key
                // holds it as a btspp:// uri. If no such entry exists, parsing null throws and the
                // catch logs it. It is restored once, so a later selection is not overwritten.
                JSONObject joCurrentlySelectedTerminal = new JSONObject(ap.getStringParameter("ZTL#btspp://"+sSelectedBluetoothTerminalAddress));
                // setSelectedTerminal logs a deprecation warning, may add "manufacturer" to the
                // object, and writes "szt".
                setSelectedTerminal(joCurrentlySelectedTerminal);
                // Reached only if the restore above did not throw.
                ap.deleteGlobalParameter("sbta"+ZoopAPI.sSellerId);
                ZLog.t(677554,joCurrentlySelectedTerminal.toString(3));
            }
        } catch (Exception e) {
            ZLog.exception(677539,e);
        }
    }

    /*
     * returns a vector with all paired Bluetooth devices that match the regex for the zoop
     * terminals.
     */
    public static Vector<JSONObject> getAvailableZoopTerminalDevices() throws Exception {
        // Built fresh on each call, with one entry per bonded device whose name matches.
        Vector<JSONObject> vectorZoopTerminalDevices = new Vector<JSONObject>();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The bonded set is read before the enabled check, so a disabled adapter still ends in the
        // exception below.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        // initializeArrayListWithAvailableTerminals checks isEnabled itself and so never reaches
        // this throw.
        if (!mBluetoothAdapter.isEnabled()) {
            throw new ZoopTerminalException(677001,
                    8781022, 0,
                        APIParameters.getInstance().getStringParameter(9659479));
        }
        ZLog.t(677169);
        for (BluetoothDevice bt : pairedDevices) {
            ZLog.t(677170,
                    bt.getName() + "/ "
                            + bt.getAddress(), bt.getBondState());
            // Uses the same full-match regex test as checkIfTerminalNameIsAZoopTerminal.
            if (bt.getName() != null && bt.getName().matches(
                    APIParameters.getInstance().getStringParameter(
                            "AS.regexTerminalsAccepted"))) {
                ZLog.t(677276,bt.getName());
                // Adds it to the list...
                String sDateTimeDetected = DateFormat.getDateTimeInstance().format(new Date());
                vectorZoopTerminalDevices.add(Extras.getZoopTerminalJSONObjectFromBluetoothDevice(bt, sDateTimeDetected));
            }
        }
        return vectorZoopTerminalDevices;
    }
    
    /**
     * Only the bonded devices need Bluetooth enabled. With Bluetooth off the saved and USB
     * terminals are still listed, and showDeviceListForUserSelection still gets the list.
     */
    private void initializeArrayListWithAvailableTerminals() {
        
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        {
            APIParameters ap = APIParameters.getInstance();
            try {
                // When Bluetooth is off, the vector stays as startTerminalsDiscovery left it,
                // which is empty.
                if (mBluetoothAdapter.isEnabled()) {
                    // Replaces the vector with a new one holding only the bonded terminals.
                    vectorZoopTerminals = getAvailableZoopTerminalDevices();
                }
                // ...adds all registered devices to the list...
                String[] terminalParameterKeys = getKnownZoopTerminalDevices();
                // A saved entry is skipped when its address part matches one already listed, so a
                // bonded device that is also saved appears once, as its bonded version.
                for (int i=0;i<terminalParameterKeys.length;i++) {
                    JSONObject joZoopTerminal =
                            new JSONObject(ap.getGlobalStringParameter(terminalParameterKeys[i]));
                    if (!isBluetoothDeviceByMACAddressAlreadyInTheDevicesList(joZoopTerminal.getString("uri"))) {
                        vectorZoopTerminals.add(joZoopTerminal);
                    }
                }
                // ... and adds all USB devices.
                UsbManager mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                HashMap<String, UsbDevice> mDeviceList = mUsbManager.getDeviceList();
                Iterator<UsbDevice> mDeviceIterator = mDeviceList.values().iterator();
                while (mDeviceIterator.hasNext()) {
                    UsbDevice deviceUSBPinpad = mDeviceIterator.next();
                    // Vendor id and product id are each checked against their own comma-separated
                    // parameter list, independently. Example: vendors "10,20" and products "1,2"
                    // accept a device with vendor 20 and product 1.
                    if (true == Extras
                            .inStringList(
                                    ap.getStringParameter(878485),
                                    ',',
                                    deviceUSBPinpad.getVendorId())) {
                        if (true == Extras.inStringList(
                                ap.getStringParameter(878486),
                                ',',
                                deviceUSBPinpad.getProductId())) {
                            // Each device has its own try, so one failing device does not stop the
                            // others.
                            try {
                                ZLog.t("Found USB Device: " + deviceUSBPinpad.describeContents());
                                // Queries for a user-friendly vendor name
                                String sUSBVendorName =
                                        getVendorNameForVendorId(deviceUSBPinpad.getVendorId());
                                // Queries for a user-friendly product name
                                String sUSBProductName =
                                        getProductNameForVendorIdAndProductId(deviceUSBPinpad.getVendorId(),
                                                deviceUSBPinpad.getProductId());
                                String sDateTimeDetected =
                                        DateFormat.getDateTimeInstance().format(new Date());
                                if (sUSBProductName != null && sUSBVendorName != null) {
                                    JSONObject joZoopTerminal =
                                            Extras.getZoopTerminalJSONObjectForUSBPinpad(sUSBVendorName,
                                                    sUSBProductName,
                                                    deviceUSBPinpad.getVendorId(),
                                                    deviceUSBPinpad.getProductId(),
                                                    sDateTimeDetected);
                                    vectorZoopTerminals.add(joZoopTerminal);
                                }
                            } catch (Exception e) {
                                ZLog.exception(677591, e);
                            }
                        }
                    }
                }
                // After adding all devices, provide the device list to the developer for showing the
                // user...
                deviceSelectionListener.showDeviceListForUserSelection(vectorZoopTerminals);
            } catch (Exception e) {
                // An exception anywhere above skips showDeviceListForUserSelection, so the
                // listener gets no first list.
                ZLog.exception(677538, e);
            }
        }
    }
    
    /**
     * Clears only the pointer; the saved "ZTL#" entries stay.
     */
    public static void resetSelectedTerminal() throws Exception {
        APIParameters.getInstance().deleteGlobalParameter("szt");
    }
    
    /**
     * Two lookups: "szt" gives a "ZTL#" key, and that key gives the stored JSON. Any failure along
     * the way is logged and null is returned, for example when nothing is selected.
     */
    public static JSONObject getCurrentSelectedZoopTerminal() {
        JSONObject joSelectedZoopTerminal = null;
        try {
            APIParameters ap = APIParameters.getInstance();
            try {
            String szt = ap.getGlobalStringParameter("szt"); 
            String sJSONSelectedZoopTerminal = ap.getGlobalStringParameter(szt);
            joSelectedZoopTerminal = new JSONObject(sJSONSelectedZoopTerminal);
            } catch (Exception e2) {
                ZLog.exception(677556,e2);
            }
        } catch (Exception e) {
            ZLog.exception(677485, e);
        }
        return joSelectedZoopTerminal;
    }
    
    @Deprecated
    public void setSelectedTerminal(JSONObject pjoZoopTerminal) throws Exception {
        ZLog.warning(677599,"DEPRECATED METHOD CALLED");
        APIParameters ap = APIParameters.getInstance();
        // The manufacturer is derived from the terminal name. When found, it is written into the
        // caller's object; the fallback value is kept only in the local variable.
        String sZoopTerminalManufacturer = Extras.getZoopTerminalManufacturerByTerminalName(pjoZoopTerminal.getString("name"));
        if (sZoopTerminalManufacturer == null) {
            ZLog.warning(677451, pjoZoopTerminal.getString("name"));
            sZoopTerminalManufacturer = ap.getGlobalStringParameter(878218);
        } else {
            pjoZoopTerminal.put("manufacturer", sZoopTerminalManufacturer);
        }
        
        // USB terminals are refused after "manufacturer" may already be added; "szt" is left
        // unchanged.
        if (pjoZoopTerminal.getString("communication").compareTo("USB") == 0) {
            throw new ZoopTerminalException(677599, 8781033, 0);
        }
        
        APIParameters.getInstance().putGlobalStringParameter("szt", "ZTL#"+pjoZoopTerminal.getString("uri"));
    }

    /*
     * Register the intention for selecting a Zoop Device from a list provided to the user. The result
     * will be given with the method implemented in the callback interface.
     */
    public void requestZoopDeviceSelection(JSONObject pjoSelectedZoopDevice) {
        // Stores the selected Zoop Device.
        joSelectedZoopDevice = pjoSelectedZoopDevice;
        try {

            APIParameters ap = APIParameters.getInstance();

            // Queries for an already allowed device
            if (joSelectedZoopDevice.getString("communication").compareTo("USB") == 0) {
                UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                // Extras.getZoopUSBTerminals returns the attached UsbDevice for this entry, whose
                // permission is then checked.
                UsbDevice usbDeviceFound =
                        Extras.getZoopUSBTerminals(mContext, usbManager, joSelectedZoopDevice);
                if (!usbManager.hasPermission(usbDeviceFound)) {
                    PendingIntent mPermissionIntent =
                            PendingIntent.getBroadcast(mContext,
                                    0,
                                    new Intent(ACTION_USB_PERMISSION),
                                    0);
                    if (filterUSB == null) {
                        filterUSB = new IntentFilter();
                    }
                    filterUSB.addAction(ACTION_USB_PERMISSION);
                    // The receiver is registered again with the widened filter so that the
                    // permission result broadcast reaches it.
                    mContext.registerReceiver(mUsbReceiver, filterUSB);
                    usbManager.requestPermission(usbDeviceFound, mPermissionIntent);
                } else {
                    // Gets the list index for the selected device.
                    int iSelectedZoopDeviceIndex = getIndexForZoopDevice(joSelectedZoopDevice);
                    // Adds it to the user device list if it is not on the list by now...
                    if (!isZoopDeviceSaved(joSelectedZoopDevice)) {
                        // Saved only when the "ZTL#" key is missing, so an existing entry is not
                        // overwritten.
                        saveZoopTerminal(joSelectedZoopDevice);
                    }
                    // "szt" stores the full key rather than the uri;
                    // getCurrentSelectedZoopTerminal reads it back as a key.
                    ap.putGlobalStringParameter("szt", "ZTL#" +joSelectedZoopDevice.getString("uri"));
                    // Callback after user selects a USB Zoop Device.
                    deviceSelectionListener.deviceSelectedResult(joSelectedZoopDevice,
                            vectorZoopTerminals,
                            iSelectedZoopDeviceIndex);
                }
            } else {
                // Gets the list index for the selected device.
                int iSelectedZoopDeviceIndex = getIndexForZoopDevice(joSelectedZoopDevice);
                // Adds it to the user device list if it is not on the list by now...
                if (!isZoopDeviceSaved(joSelectedZoopDevice)) {
                    saveZoopTerminal(joSelectedZoopDevice);
                }
                ap.putGlobalStringParameter("szt", "ZTL#" +joSelectedZoopDevice.getString("uri"));
                // Same result path as the permitted USB case; the index may be -1.
                deviceSelectionListener.deviceSelectedResult(joSelectedZoopDevice,
                        vectorZoopTerminals,
                        iSelectedZoopDeviceIndex);
            }
        } catch (Exception e) {
            ZLog.exception(677600, e);
        }
    }

    private String[] getKnownZoopTerminalDevices() {
        // Returns every saved-terminal key, each "ZTL#" followed by a uri.
        return  APIParameters.getInstance().getParameterNamesByString("ZTL#",true);
    }

    private boolean isZoopDeviceSaved(JSONObject joZoopDevice) {
        try {
            // A missing value means not saved; any exception, such as a missing "uri", is also
            // treated as not saved.
            return (APIParameters.getInstance().getGlobalStringParameter("ZTL#"+joZoopDevice.getString("uri")) == null) ? false : true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * JSONObject does not override equals, so only the same object instance taken from the vector
     * matches. Equal content in a copy gives -1.
     */
    private int getIndexForZoopDevice(JSONObject joSelectedZoopDevice) {
        int i;
        for (i = 0; i < vectorZoopTerminals.size(); i++) {
            JSONObject joZoopDevice = vectorZoopTerminals.get(i);
            if (joSelectedZoopDevice.equals(joZoopDevice)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Declares ZoopTerminalException but catches everything itself; a missing "uri" or a failed
     * store is only logged.
     */
    public static void saveZoopTerminal(JSONObject pjoZoopTerminal) throws ZoopTerminalException {
        try {
            APIParameters.getInstance().putGlobalStringParameter("ZTL#"+pjoZoopTerminal.getString("uri"),
                    pjoZoopTerminal.toString());
        } catch (Exception e) {
            ZLog.exception(677546, e);
        }
    }

    public static void deleteTerminalFromList(JSONObject pjoZoopTerminal) throws Exception {
    }

}
