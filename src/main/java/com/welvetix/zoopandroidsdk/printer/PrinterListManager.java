package com.welvetix.zoopandroidsdk.printer;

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

import com.welvetix.zoopandroidsdk.ZoopAPI;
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

/**
 * The PrinterListManager deals with printer selections. Its use is when the application needs to find a printer to be used.
 * The app passes an implementation of a listener to the constructor and calls startPrintersDiscovery to discover printers.
 * The PrinterListManager will call listener interfaces to deliver results.
 */
public class PrinterListManager {

	
	private static final String ACTION_USB_PERMISSION =
			"com.android.example.USB_PERMISSION";
	
	/**
	 * Interface types are bit flags so they can be combined. INTERFACE_TYPE_ALL_AVAILABLE is 1 | 2
	 * | 4 = 7.
	 */
	public static final int INTERFACE_TYPE_BLUETOOTH = 1;
	public static final int INTERFACE_TYPE_USB       = (1 << 1);
	public static final int INTERFACE_TYPE_WIFI      = (1 << 2);
	public static final int INTERFACE_TYPE_ALL_AVAILABLE = (INTERFACE_TYPE_BLUETOOTH | INTERFACE_TYPE_USB | INTERFACE_TYPE_WIFI);
	
	JSONObject joSelectedZoopDevice;

	DeviceSelectionListener deviceSelectionListener; 
	
	// an array list that caches bluetooth and usb printers.
	Vector<JSONObject> vectorZoopPrinters = null; 
	
	private Context mContext;
	
	IntentFilter filterUSB = null;
	BroadcastReceiver mBluetoothReceiver = null;
	BroadcastReceiver mUsbReceiver = null;

	
	int iDefaultInterfaceTypes = 0;
	int iDeniedInterfaceTypes = 0;

	/* 
	 **************************************************************************************
	 * 
	 * ANDROID SLOW DISCOVERY FIX variables
	 * 
	 *************************************************************************************
	 */
	// Bluetooth discovery is cancelled and started again a limited number of times
	// to work around slow discovery on the Android bluetooth driver.
	// ---------------------------------
	TimerTask timerRestartBluetoothDiscoveryToFixAndroidSlowDiscovery = null;
	boolean bBluetoothDiscoveryIsOn = false;
	// Remaining discovery off/on restarts.
	int iNumberOfDiscoveryOnOffAttempts = -1; 
	long lMillisecondsBetweenDiscoveryOnOffAttempts;
	// *******************************************************************************************************

	
	public PrinterListManager(DeviceSelectionListener pDeviceSelectionListener, Context pContext)
	{
		mContext = pContext;
		deviceSelectionListener = pDeviceSelectionListener;
		
		////////////////////////////////////////
		// Devices are stored with the MAC address as key;
		// previously saved devices are migrated to the new format.
		migratePreviousDeviceListAndSelectionStorageToNewZPTerm2(APIParameters.getInstance());
		// ---------------------------------------------
		
		iDefaultInterfaceTypes = APIParameters.getInstance().getIntParameter(878483, PrinterListManager.INTERFACE_TYPE_ALL_AVAILABLE);
		iDeniedInterfaceTypes = APIParameters.getInstance().getIntParameter(878484, 0);
		
		// The restart budget defaults to 15. It is counted down on every discovery start and is
		// never refilled by this class.
		iNumberOfDiscoveryOnOffAttempts = APIParameters.getInstance().getIntParameter(878487, 15);
		// Seconds are converted to milliseconds. With the default of 8, each discovery runs about
		// 8000 ms before it is cancelled and restarted.
		lMillisecondsBetweenDiscoveryOnOffAttempts = APIParameters.getInstance().getIntParameter(878488, 8) * 1000;

	}
	
	
	private boolean checkIfTerminalNameIsAZoopTerminal(final String sBtName)
	{
        String regexTerminalsAccepted = APIParameters.getInstance().getStringParameter("AS.regexTerminalsAccepted");
        return sBtName.matches(regexTerminalsAccepted);
	}
	
	
	/**
	 * Sets the interface types used by the printers discovery, without the denied ones.
	 */
	public void startPrintersDiscovery(int piDiscoveryInterfaceTypes) {
		
		// Denied types are only adjusted when at least one of them was requested.
		if( (iDeniedInterfaceTypes & piDiscoveryInterfaceTypes) != 0) {
			// Some requested interfaces are denied
			ZLog.warning(677587, piDiscoveryInterfaceTypes);
			// Remove the deny flag.
			piDiscoveryInterfaceTypes = piDiscoveryInterfaceTypes & ~iDeniedInterfaceTypes;
		}
		// This only stores the mask that startPrintersDiscovery() reads later. It does not start
		// any discovery itself.
		iDefaultInterfaceTypes = piDiscoveryInterfaceTypes;
	}
	
	
	public void startPrintersDiscovery() {
		// Register the BroadcastReceiver
		mBluetoothReceiver = null;
		
		vectorZoopPrinters = new Vector<JSONObject>();
		
		APIParameters ap = APIParameters.getInstance();

		// The list is filled with bonded and saved devices before the receivers are registered, so
		// the duplicate check on ACTION_FOUND already sees them.
		initializeArrayListWithAvailableTerminals();
		
		///////////////////////////////////////////////////////////////////////
		// Bluetooth discovery	
		if( (iDefaultInterfaceTypes & INTERFACE_TYPE_BLUETOOTH) != 0
				) {
			mBluetoothReceiver = new BroadcastReceiver() {
		        
		        @Override
		        public void onReceive(Context context, Intent intent) {
		        	
		    			try {
			                String action = intent.getAction();
			                
			                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			                	
			                	// Discovery has found a device. Get the BluetoothDevice
			                    // object and its info from the Intent.
			                    BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			                    
			                    // Devices whose name is not a terminal name are taken as printers.
			                    if(btDevice.getName() != null && checkIfTerminalNameIsAZoopTerminal( btDevice.getName() ) == false )
			                    {
			                    	// Devices with a MAC address already in the list are skipped.
			                    	if(isBluetoothDeviceByMACAddressAlreadyInTheDevicesList(btDevice.getAddress()) == false ) {
			                    		
			                    		String sDateTimeDetected = DateFormat.getDateTimeInstance().format(new Date());
					                    JSONObject joZoopPrinter = Extras.getZoopTerminalJSONObjectFromBluetoothDevice(btDevice, sDateTimeDetected);
				        				// Found printers are stored under "ZPL#" + uri, so later
				        				// discoveries reload them through
				        				// getKnownZoopTerminalDevices().
				        				APIParameters.getInstance().putGlobalStringParameter("ZPL#" + joZoopPrinter.getString("uri"),
				        						joZoopPrinter.toString());
				        				
				        				vectorZoopPrinters.add(joZoopPrinter);
				        				
				        				ZLog.t(677543, joZoopPrinter.toString(3));
				        				
				        				// The index passed is the position of the printer just
				        				// appended.
				        				deviceSelectionListener.updateDeviceListForUserSelecion(joZoopPrinter, vectorZoopPrinters, vectorZoopPrinters.size() - 1);
			                    	}
			                    }
			                 
			                } else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			                	
			                	int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
			                			BluetoothAdapter.ERROR);
			                	// A missing state extra reads as ERROR and is ignored. Only
			                	// STATE_ON starts discovery.
			                	if(BluetoothAdapter.STATE_ON == state) {
			                		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			                		mBluetoothAdapter.startDiscovery();
			                		bBluetoothDiscoveryIsOn = true;
			                	}
			                } else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
			                	// Schedule a cancel of this discovery; it is started again when it finishes.

			    				if(iNumberOfDiscoveryOnOffAttempts > 0) {
			    					// Every start, including each restart from
			    					// ACTION_DISCOVERY_FINISHED, uses one attempt. With the
			    					// defaults there are 15 forced cycles of about 8 s plus the 1
			    					// s pause, roughly 135 s, before discovery is left to finish
			    					// on its own.
			    					iNumberOfDiscoveryOnOffAttempts--;

			    					ZLog.t(300054, iNumberOfDiscoveryOnOffAttempts);

			    					timerRestartBluetoothDiscoveryToFixAndroidSlowDiscovery = new TimerTask() {
										
										@Override
										public void run() {
											// Cancelling discovery makes the adapter send
											// ACTION_DISCOVERY_FINISHED, and that branch starts
											// discovery again.
											if(true == bBluetoothDiscoveryIsOn) {
												BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
												mBluetoothAdapter.cancelDiscovery();
												cancel();
											}
										}
									};
									
									// A new Timer is created for every scheduled cancel.
									java.util.Timer timer = new Timer();
		    						timer.schedule(timerRestartBluetoothDiscoveryToFixAndroidSlowDiscovery, lMillisecondsBetweenDiscoveryOnOffAttempts);

			    				}
			                	
			                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

		    					ZLog.t(300055, iNumberOfDiscoveryOnOffAttempts);

		    					// This flag is cleared only by finishTerminalDiscovery(). Until
		    					// then every finish triggers a new start.
		    					if(bBluetoothDiscoveryIsOn) {

		    						// Discovery is restarted one second later, without holding up
		    						// the receiver's (main) thread, unless it was finished meanwhile.
		    						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
		    							@Override
		    							public void run() {
		    								if(bBluetoothDiscoveryIsOn) {
		    									// Doing another search
		    									BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		    									mBluetoothAdapter.startDiscovery();
		    								}
		    							}
		    						}, 1000);
			    				}

			                }
			                
			    		} catch (Exception e) {
			    			ZLog.exception(677537, e);
			    		}
		        }
		    };
			    
		    
		    // Register the BroadcastReceiver
		    IntentFilter filterBluetooth = new IntentFilter();
		    filterBluetooth.addAction(BluetoothDevice.ACTION_FOUND);
		    filterBluetooth.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); // Don't forget to unregister during onDestroy
		    filterBluetooth.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED); // Don't forget to unregister during onDestroy
		    filterBluetooth.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); // Don't forget to unregister during onDestroy
		    
		    // The receiver is registered before the adapter check, so a later STATE_ON broadcast
		    // can still start discovery when Bluetooth is off at this point.
		    ZoopAPI.getApplicationContext().registerReceiver(mBluetoothReceiver, filterBluetooth);  

		    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// When Bluetooth is off, the listener is told and discovery waits for
			// ACTION_STATE_CHANGED.
			if( mBluetoothAdapter.isEnabled() ) {
				mBluetoothAdapter.startDiscovery();
				bBluetoothDiscoveryIsOn = true;
			} else {
				deviceSelectionListener.bluetoothIsNotEnabledNotification();
			}
	    
		}
	    
	    ///////////////////////////////////////////////////////////////////////
		// USB discovery
		if( (iDefaultInterfaceTypes & INTERFACE_TYPE_USB) != 0 
				) {
			
			mUsbReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					try {
					
						String action = intent.getAction();
						APIParameters ap = APIParameters.getInstance();
						
						if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
							ZLog.t("Zoop ACTION_USB_DEVICE_ATTACHED");
							
							UsbDevice deviceUSBPinpad = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
							
							ZLog.t("Found USB Device: " + deviceUSBPinpad.describeContents());
							
							// An attached device is only listed when both names are stored. For
							// example, vendor 1234 and product 5 need the keys "USBV1234" and
							// "USBV1234P5".
							String sUSBVendorName = getVendorNameForVendorId(deviceUSBPinpad.getVendorId());
							String sUSBProductName = getProductNameForVendorIdAndProductId( deviceUSBPinpad.getVendorId(),
									deviceUSBPinpad.getProductId());
							String sDateTimeDetected = DateFormat.getDateTimeInstance().format(new Date());
							
							if(sUSBProductName != null && sUSBVendorName != null)
							{
								Random r = new Random();
								
								JSONObject joZoopTerminal = Extras.getZoopTerminalJSONObjectForUSBPinpad(
										sUSBVendorName,
										sUSBProductName,
										deviceUSBPinpad.getVendorId(), 
										deviceUSBPinpad.getProductId(), 
										sDateTimeDetected);
								
								vectorZoopPrinters.add(joZoopTerminal);
								deviceSelectionListener.updateDeviceListForUserSelecion(joZoopTerminal, vectorZoopPrinters, vectorZoopPrinters.size() - 1);
								APIParameters.getInstance().putGlobalStringParameter("ZPL#" + joZoopTerminal.getString("uri"),
										joZoopTerminal.toString());
							}
						} else if (ACTION_USB_PERMISSION.equals(action)) {
							synchronized (this) {
								
								UsbDevice usbDeviceGranted = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
								
						        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
									if (usbDeviceGranted != null) {

										// The permission result is applied to the device chosen in
										// requestZoopDeviceSelection(). The granted device is only
										// checked for null.
										int iSelectedZoopDeviceIndex = getIndexForZoopDevice( joSelectedZoopDevice );
										
										APIParameters.getInstance().putGlobalStringParameter("ZPL#" + joSelectedZoopDevice.getString("uri"),
												joSelectedZoopDevice.toString());

										// "szp" holds the parameter key ("ZPL#" + uri), not the
										// JSON. getCurrentSelectedZoopTerminal() resolves it in
										// two lookups.
										APIParameters.getInstance().putGlobalStringParameter("szp", "ZPL#" + joSelectedZoopDevice.getString("uri"));
										
										deviceSelectionListener.deviceSelectedResult(joSelectedZoopDevice, vectorZoopPrinters, iSelectedZoopDeviceIndex);
										
									}
								}
							}
						}
						else {
							if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
								ZLog.t("Zoop ACTION_USB_DEVICE_DETACHED");
							
							}
							
						}
						
					} catch(Exception e) {
						ZLog.exception(677592, e);
					}
				}
			};
			
			// Registering an action in the filter.
			if( null == filterUSB )
			{
				filterUSB = new IntentFilter();
			}
	
			filterUSB.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filterUSB.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			// The same filter object is reused. requestZoopDeviceSelection() adds the permission
			// action to it and registers the receiver again.
			mContext.registerReceiver(mUsbReceiver, filterUSB);   
			
		}
	}




	public void enableDeviceBluetoothAdapter() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter.isEnabled() == false) {
			mBluetoothAdapter.enable();
		}
	}
	
	public String getVendorNameForVendorId( int iVendorId ) 
	{
		APIParameters ap = APIParameters.getInstance();
		return ap.getGlobalStringParameter("USBV"+iVendorId);
	}
	
	public String getProductNameForVendorIdAndProductId( int iVendorId, int iProductId ) 
	{
		APIParameters ap = APIParameters.getInstance();
		
		return ap.getGlobalStringParameter("USBV"+iVendorId+ "P" + iProductId);
	}
	
	
	/**
	 * Checks whether a device with the MAC address of the given uri is already in the devices list.
	 *
	 * @param uri
	 * @return
	 * @throws Exception
	 */
	private boolean isBluetoothDeviceByMACAddressAlreadyInTheDevicesList(String uri) throws Exception {
		
		// An empty list returns false. Devices are compared by the MAC address taken from each
		// uri, not by the whole uri.
		for(JSONObject joZoopTerminal : vectorZoopPrinters) {
			
			String sMACAddressForNewDevice = Extras.getMACAddressFromURI(uri);
			String sBTDeviceAlreadyStored = Extras.getMACAddressFromURI(joZoopTerminal.getString("uri"));
			if(sBTDeviceAlreadyStored.compareTo(sMACAddressForNewDevice) == 0) {
				return true;
			}
		}
		
		return false;
	}
	
	
	
	/**
	 * Finish the discovery process: unregisters the receivers and cancels the bluetooth discovery.
	 */
	public void finishTerminalDiscovery() {
		// Unregister Bluetooth discovery ACtion.
		if( null != mBluetoothReceiver )
		{
			// Only the Bluetooth receiver is null-checked. unregisterReceiver() throws when a
			// receiver is not registered, so the USB call is wrapped instead. The Bluetooth
			// receiver was registered on the application context, not on mContext.
			ZoopAPI.getApplicationContext().unregisterReceiver(mBluetoothReceiver);
		}
		
		// Also make sure it is canceled, and that a restart still pending does not start it again
		bBluetoothDiscoveryIsOn = false;
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.cancelDiscovery();

		// Unregister USB receiver
		try {
			mContext.unregisterReceiver(mUsbReceiver);
		}catch(Exception e){
			
			ZLog.exception(677602, e);
		}
	
	}

	
	public void migratePreviousDeviceListAndSelectionStorageToNewZPTerm2(APIParameters ap) {
		try {
			
			// Old keys have the form "ZPTerm<address>" with the value "<sellerId>#<name>". For
			// example, "ZPTerm00:11:22:33:44:55" = "S1#Printer" gives the address
			// "00:11:22:33:44:55" and the name "Printer".
			String[] terminalParameterKeys = ap.getParameterNamesByString("ZPTerm", true);
			
			for(int i=0; i< terminalParameterKeys.length; i++) {
				
				String sDeviceDetails = ap.getStringParameter(terminalParameterKeys[i]);
        		String sbtAddress = terminalParameterKeys[i].replace("ZPTerm", "");
        		
        		// A value without '#' makes substring() throw. The catch below then stops the
        		// migration of all remaining keys.
        		String sSellerId = sDeviceDetails.substring(0, sDeviceDetails.indexOf('#'));
        		String sDeviceName = sDeviceDetails.substring(sDeviceDetails.indexOf('#') + 1);
				String sDateTimeDetected = DateFormat.getDateTimeInstance().format(new Date());
        		
                JSONObject joZoopTerminal = Extras.getZoopTerminalJSONObjectForBluetoothPinpad(sDeviceName, 
                			sbtAddress,
                			sDateTimeDetected);
                saveZoopTerminal(joZoopTerminal);
                // Migrated once: the old key is removed so later constructions do not redo it.
                ap.deleteGlobalParameter(terminalParameterKeys[i]);
			}
    		
    		{
    			// The old selection is looked up as "ZPL#btspp://" + address, so it must already
    			// exist in the new format when this block runs. It is restored once: its key is then
    			// removed, so a later selection is not overwritten.
    			String sSelectedBluetoothTerminalAddress = ap.getStringParameter("sbta" + ZoopAPI.sSellerId);
    			if( null != sSelectedBluetoothTerminalAddress )
    			{
    				JSONObject joCurrentlySelectedTerminal = new JSONObject(ap.getStringParameter("ZPL#btspp://"+sSelectedBluetoothTerminalAddress));
    				 
    				setSelectedTerminal(joCurrentlySelectedTerminal);
    				ap.deleteGlobalParameter("sbta" + ZoopAPI.sSellerId);
    				
    				ZLog.t(677554, joCurrentlySelectedTerminal.toString(3));
    			}
    		}
            
            
		} catch (Exception e) {
			ZLog.exception(677539, e);
		}
    }
	
	
	/**
	 * Return the bonded bluetooth devices whose name does not match the accepted terminals: the
	 * bonded printers.
	 */
	public static Vector<JSONObject> getAvailableZoopTerminalDevices() throws Exception {

		Vector<JSONObject> vectorZoopTerminalDevices = new Vector<JSONObject>();

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Only bonded devices are returned. Nothing here waits for discovery.
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

		if(mBluetoothAdapter.isEnabled() == false) {
			
			throw new ZoopTerminalException(677001, 8781022, 0, APIParameters.getInstance().getStringParameter(9659479));
			
		} else { 
			
			ZLog.t(677169);
			for (BluetoothDevice bt : pairedDevices) {
				
				ZLog.t(677170, bt.getName() + "/ " + bt.getAddress(), bt.getBondState());
				
				// Check if the terminal name matches the regular expression of the accepted terminal names.
				String regexTerminalsAccepted = APIParameters.getInstance().getStringParameter("AS.regexTerminalsAccepted");
	        	// A name that the pattern matches whole (String.matches() anchors both ends) is a
	        	// terminal and is skipped, and so are unnamed devices.
	        	if( bt.getName() != null && bt.getName().matches(regexTerminalsAccepted) == false)
				{
					ZLog.t(677276, bt.getName());	

					String sDateTimeDetected = DateFormat.getDateTimeInstance().format(new Date());
					vectorZoopTerminalDevices.add(Extras.getZoopTerminalJSONObjectFromBluetoothDevice(bt, sDateTimeDetected));
				}
			}
		}
		
		return vectorZoopTerminalDevices;
	}
	
	
	/*
	 *  ************************************************************************
	 *  Zoop generic printing functions and utility functions
	 *  ************************************************************************
	 */
	

	private void initializeArrayListWithAvailableTerminals( ) {
		
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// With Bluetooth off, only the bonded devices are skipped: the saved and USB devices are
		// still loaded, and showDeviceListForUserSelection() still gets the list.
		{
			
			APIParameters ap = APIParameters.getInstance();
			String[] terminalParameterKeys = null;
			try {
		    	
		    	// 1. Get all BONDED pairs
				// Get bonded devices.
				if( mBluetoothAdapter.isEnabled() ) {
		    		vectorZoopPrinters = getAvailableZoopTerminalDevices();
				}
		    	
		    	// 2. Get all SAVED terminal parameters and add those not in the BONDED Devices.
		    	terminalParameterKeys = getKnownZoopTerminalDevices();
		    	
		    	for(int i = 0;i < terminalParameterKeys.length;i++) {

		    		JSONObject joZoopTerminal = new JSONObject( ap.getGlobalStringParameter(terminalParameterKeys[i]) );
	        		// Bonded devices come first. A saved entry with the same MAC address is
	        		// dropped, not merged.
	        		if(isBluetoothDeviceByMACAddressAlreadyInTheDevicesList(joZoopTerminal.getString("uri")) == false) {
	        			vectorZoopPrinters.add(joZoopTerminal);
	        		} 
		    	}
		    	
		    	// 3. Add the USB devices
				UsbManager mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

				HashMap<String, UsbDevice> mDeviceList = mUsbManager.getDeviceList();

				Iterator<UsbDevice> mDeviceIterator = mDeviceList.values().iterator();

				while( mDeviceIterator.hasNext() ) {
					// A USB device is kept only when its vendor id is in the comma-separated list
					// in parameter 878485 and its product id is in the list in 878486.
					UsbDevice deviceUSBPinpad = mDeviceIterator.next();
					
					// VERIFY IF THE VENDOR ID IS IN THE LIST OF ACCEPTABLE
					// VENDOR NAME/PRODUCT NAME
					// FILTER OUT IF THE DEVICE IS NOT AMONG THE LIST OF ACCEPTABLE DEVICES
					if(     true ==  Extras.inStringList(ap.getStringParameter(878485), ',', deviceUSBPinpad.getVendorId())
						 && true ==	Extras.inStringList(ap.getStringParameter(878486), ',', deviceUSBPinpad.getProductId())
						) {
							
						try {
							
							ZLog.t("Found USB Device: " + deviceUSBPinpad.describeContents());
							
							String sUSBVendorName = getVendorNameForVendorId(deviceUSBPinpad.getVendorId());
							String sUSBProductName = getProductNameForVendorIdAndProductId( deviceUSBPinpad.getVendorId(),
																							deviceUSBPinpad.getProductId());
							String sDateTimeDetected = DateFormat.getDateTimeInstance().format(new Date());
							
							// Devices without both stored names are skipped silently, even when
							// they pass the id filters.
							if(sUSBProductName != null && sUSBVendorName != null)
							{
								
								JSONObject joZoopTerminal = Extras.getZoopTerminalJSONObjectForUSBPinpad(
										sUSBVendorName,
										sUSBProductName,
										deviceUSBPinpad.getVendorId(), 
										deviceUSBPinpad.getProductId(), 
										sDateTimeDetected);
								vectorZoopPrinters.add(joZoopTerminal);
							}
							
						}catch(Exception e) {
							ZLog.exception(677591, e);
						}
					}
				}
				
				// The listener receives the full initial list once. Later finds arrive through
				// updateDeviceListForUserSelecion().
				deviceSelectionListener.showDeviceListForUserSelection(vectorZoopPrinters);
		    	
			} catch(Exception e) {
				ZLog.exception(677538, e);
			}
		}
	}
	

	
	
	public static void resetSelectedTerminal() throws Exception {
		
		APIParameters.getInstance().deleteGlobalParameter("szp");
	}
	
	/**
	 * This function will return your current selected Pinpad
	 * 
	 * @return
	 */
	public static JSONObject getCurrentSelectedZoopTerminal() {
		// Returns null when no selection is stored or when the stored JSON cannot be read.
		JSONObject joSelectedZoopTerminal = null;
		
		try {
		
			APIParameters ap = APIParameters.getInstance();
			
			try {
				String szp = ap.getGlobalStringParameter("szp");
				String sJSONSelectedZoopTerminal = ap.getGlobalStringParameter(szp);
					
				joSelectedZoopTerminal = new JSONObject(sJSONSelectedZoopTerminal);
			} catch (Exception e) {
				ZLog.exception(677556, e);
			}
		
		} catch(Exception e) {
			ZLog.exception(677485, e);
		}
		
		return joSelectedZoopTerminal;
	}
	

	@Deprecated
	public void setSelectedTerminal(JSONObject pjoZoopTerminal) throws Exception {
		ZLog.warning(677599, "DEPRECATED METHOD CALLED");
		
		APIParameters ap = APIParameters.getInstance();
		
		String sZoopTerminalManufacturer = Extras.getZoopTerminalManufacturerByTerminalName( pjoZoopTerminal.getString("name") );
		if(null == sZoopTerminalManufacturer ) {
			
			ZLog.warning(677451, pjoZoopTerminal.getString("name"));
			
			// An unknown name falls back to the manufacturer in parameter 878218. Only a
			// recognised manufacturer is written into the caller's object.
			sZoopTerminalManufacturer = ap.getGlobalStringParameter(878218);
		} else {
			pjoZoopTerminal.put("manufacturer", sZoopTerminalManufacturer);
		}
		
		// USB terminals are rejected after the manufacturer has already been put into the caller's
		// object.
		if(pjoZoopTerminal.getString("communication").compareTo("USB") == 0 ) {
			throw new ZoopTerminalException(677599, 8781033, 0);
		}
		ap.putGlobalStringParameter("szp", "ZPL#" + pjoZoopTerminal.getString("uri")); // Same for bluetooth and USB is the URI
		
	}
	
	
	
	public void requestZoopDeviceSelection(JSONObject pjoSelectedZoopDevice) {
		
		joSelectedZoopDevice = pjoSelectedZoopDevice;
		
		try {
			APIParameters ap = APIParameters.getInstance();
			
			if(joSelectedZoopDevice.getString("communication").compareTo("USB") == 0) {

				UsbManager usbManager = (UsbManager) (mContext.getSystemService(Context.USB_SERVICE));
		    	
				UsbDevice usbDeviceFound = Extras.getZoopUSBTerminals(mContext, usbManager, joSelectedZoopDevice);
				
				if(usbManager.hasPermission(usbDeviceFound) == false) {

					// For USB without permission, the result arrives later through mUsbReceiver.
					// That path stores the selection and calls the listener, so nothing is
					// reported here.
					PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
					//If the IntentFilter is null for it may lead to a null pointer exception
					if( null == filterUSB )
					{
						filterUSB = new IntentFilter();
					}
					filterUSB.addAction(ACTION_USB_PERMISSION);
					mContext.registerReceiver(mUsbReceiver, filterUSB);
					
					usbManager.requestPermission(usbDeviceFound, mPermissionIntent);
					
				} else {
					
					// If this device is new to Zoop, add it to its list too! We have to guarantee that the device is stored!
					// And notify the listener!!!!
					int iSelectedZoopDeviceIndex = getIndexForZoopDevice( joSelectedZoopDevice );
					
					// An existing stored entry is never overwritten here. Only new devices are
					// saved.
					if(this.isZoopDeviceSaved(this.joSelectedZoopDevice) == false ) {
						this.saveZoopTerminal(joSelectedZoopDevice);
					}
					
					// Save this current Zoop Selected Device in Global parameters!
					APIParameters.getInstance().putGlobalStringParameter("szp", "ZPL#" + joSelectedZoopDevice.getString("uri"));
					
					deviceSelectionListener.deviceSelectedResult(joSelectedZoopDevice, vectorZoopPrinters, iSelectedZoopDeviceIndex);
				}
				
			} else {
				
				// If this device is new to Zoop, add it to its list too! We have to guarantee that the device is stored!
				// And notify the listener!!!!
				int iSelectedZoopDeviceIndex = getIndexForZoopDevice( joSelectedZoopDevice );
				
				if(this.isZoopDeviceSaved(this.joSelectedZoopDevice) == false ) {
					this.saveZoopTerminal(joSelectedZoopDevice);
				}
				
				
				// Save this current Zoop Selected Device in Global parameters!
				APIParameters.getInstance().putGlobalStringParameter("szp", "ZPL#" + joSelectedZoopDevice.getString("uri"));
				

				deviceSelectionListener.deviceSelectedResult(joSelectedZoopDevice, vectorZoopPrinters, iSelectedZoopDeviceIndex);

			}
		} catch(Exception e) {
			ZLog.exception(677600, e);
		}
		
	}
	
	
	
	/*
	 * All devices / terminals registered on Zoop has a list of parameters for each device in the format "ZPL#" + JSONObject.get("uri")
	 *  
	 */
	private String[] getKnownZoopTerminalDevices()
	{
		return APIParameters.getInstance().getParameterNamesByString("ZPL#", true);
	}
	
	private boolean isZoopDeviceSaved(JSONObject joZoopDevice)
	{
		boolean bRet = false;
		
		try {
			String sZoopDeviceData = APIParameters.getInstance().getGlobalStringParameter("ZPL#" + joZoopDevice.getString("uri"));
			if( null != sZoopDeviceData )
			{
				bRet = true; // Found saved device
			}
		} catch(Exception e) {
			// Acceptable error ... we need the catch() clause to return FALSE
			
		}
		
		return bRet;
	}
	
	private int getIndexForZoopDevice( JSONObject joSelectedZoopDevice )
	{
		// Assumes startPrintersDiscovery() has created the list.
		for(int i=0; i<vectorZoopPrinters.size(); i++) {
			
			JSONObject joZoopDevice = vectorZoopPrinters.get(i);
			
			// org.json JSONObject does not override equals(), so only the same instance matches. A
			// copy with equal content gives -1.
			if( joSelectedZoopDevice.equals(joZoopDevice) ) {
				return i;
			}

		}
		
		return -1;
	}
	
	
	public static void saveZoopTerminal( JSONObject pjoZoopPrinter ) throws ZoopTerminalException
	{
		try {
			// Saving again under the same uri replaces the earlier entry. Errors are logged and
			// never rethrown, despite the declared exception.
			APIParameters.getInstance().putGlobalStringParameter("ZPL#" + pjoZoopPrinter.getString("uri"), pjoZoopPrinter.toString());
		} catch (Exception e) {
			ZLog.exception(677546, e);
		}
	}
	
	public static void deleteTerminalFromList( JSONObject pjoZoopTerminal ) throws Exception
	{
	}
	

}
