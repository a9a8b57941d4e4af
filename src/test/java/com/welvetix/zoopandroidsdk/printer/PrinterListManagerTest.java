/*
 * Drives PrinterListManager under Robolectric with a shadowed Bluetooth adapter and the ZoopAPI
 * parameter store. The tests check which interfaces a discovery uses, what the first device list
 * holds, how discovery restarts after it finishes, and how a selection kept under older keys is
 * carried over. Each test builds managers through manager(), which starts a Bluetooth-only
 * discovery and records the names of the first list shown into shown. Bluetooth is on before every
 * test, and the parameters written by the tests or the manager are deleted after each one.
 */
package com.welvetix.zoopandroidsdk.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.welvetix.zoopandroidsdk.ZoopAPI;
import com.welvetix.zoopandroidsdk.commons.APIParameters;
import com.welvetix.zoopandroidsdk.commons.Extras;
import com.welvetix.zoopandroidsdk.terminal.DeviceSelectionListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Finding printers: the interfaces searched, the first list shown, the Bluetooth discovery's
 * restarts, and the selection kept from an older installation.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterListManagerTest {

    private static final String OLD = "AA:00:00:00:00:01", NEW = "AA:00:00:00:00:02";

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final APIParameters ap;
    /**
     * Filled by the listener's showDeviceListForUserSelection; it stays null if no list is ever
     * shown.
     */
    private List<String> shown;

    public PrinterListManagerTest() throws Exception {
        ZoopAPI.initialize(app);
        ap = APIParameters.getInstance();
    }

    @Before
    public void switchOn() {
        // One test turns the adapter off again itself to reach the stored-printer path.
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void forget() {
        // Deletes the names found for ZPL# and the fixed keys the tests or the manager write, szp
        // among them, so one test's saved printer cannot appear in the next.
        for (String key : ap.getParameterNamesByString("ZPL#", true)) {
            ap.deleteGlobalParameter(key);
        }
        for (String key : new String[] {"szp", "878484", "ZPTerm" + OLD, "sbta" + ZoopAPI.sSellerId}) {
            ap.deleteGlobalParameter(key);
        }
    }

    @Test
    public void aDeniedInterfaceThatWasNotRequestedStaysOff() {
        // Key 878484 holds Bluetooth|USB and the request is Bluetooth|WiFi, so the expected
        // default is WiFi alone. Bluetooth is dropped because it is stored, and USB is not added
        // because it was not requested.
        ap.putStringParameter("878484", Integer.toString(PrinterListManager.INTERFACE_TYPE_BLUETOOTH | PrinterListManager.INTERFACE_TYPE_USB));
        PrinterListManager manager = manager();
        manager.startPrintersDiscovery(PrinterListManager.INTERFACE_TYPE_BLUETOOTH | PrinterListManager.INTERFACE_TYPE_WIFI);
        assertEquals(PrinterListManager.INTERFACE_TYPE_WIFI, manager.iDefaultInterfaceTypes);
    }

    @Test
    public void theFirstListHoldsTheBondedPrintersAndNoTerminal() {
        BluetoothDevice printer = bonded(OLD, "PRINTER-1");
        // MPOS-1 is bonded too, yet the expected first list leaves it out.
        BluetoothDevice terminal = bonded(NEW, "MPOS-1");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(printer, terminal)));
        manager().startPrintersDiscovery();
        assertEquals(Arrays.asList("PRINTER-1"), shown);
    }

    @Test
    public void theFirstListHoldsTheSavedPrintersWithBluetoothOff() throws Exception {
        // The printer exists only as a saved terminal, so with the adapter off it can reach the
        // first list only from storage.
        PrinterListManager.saveZoopTerminal(Extras.getZoopTerminalJSONObjectForBluetoothPinpad("PRINTER-1", OLD, "now"));
        shadowOf(adapter).setEnabled(false);
        manager().startPrintersDiscovery();
        assertEquals(Arrays.asList("PRINTER-1"), shown);
    }

    @Test
    public void discoveryStartsAgainASecondAfterItFinishesWithoutHoldingTheMainThread() {
        manager().startPrintersDiscovery();
        // Stops the shadow discovery, so isDiscovering stays false until the manager starts it
        // again after the finished broadcast.
        adapter.cancelDiscovery();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Idling must return within half a second and leave discovery off, so the restart is
        // posted with a delay rather than waited for on the main thread. Discovery runs again only
        // after one more second of looper time.
        long start = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.nanoTime() - start < 500_000_000L);
        assertFalse(adapter.isDiscovering());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void aSelectionKeptFromAnOlderInstallationIsRestoredOnlyOnce() throws Exception {
        // Keys of an older installation: a terminal entry for OLD and the seller's Bluetooth
        // address. Building a manager is expected to turn them into szp pointing at OLD.
        ap.putStringParameter("ZPTerm" + OLD, "S1#PRINTER-1");
        ap.putStringParameter("sbta" + ZoopAPI.sSellerId, OLD);
        PrinterListManager manager = manager();
        assertEquals("ZPL#btspp://" + OLD, ap.getGlobalStringParameter("szp"));

        manager.startPrintersDiscovery();
        manager.requestZoopDeviceSelection(Extras.getZoopTerminalJSONObjectForBluetoothPinpad("PRINTER-2", NEW, "now"));
        // The old keys are not deleted here, yet szp must stay on NEW, so the old selection is
        // restored only the first time.
        manager();
        assertEquals("ZPL#btspp://" + NEW, ap.getGlobalStringParameter("szp"));
    }

    private BluetoothDevice bonded(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    /** A manager for Bluetooth alone, whose first list's names go to shown. */
    private PrinterListManager manager() {
        PrinterListManager manager = new PrinterListManager(new DeviceSelectionListener() {
            @Override
            public void bluetoothIsNotEnabledNotification() {
            }

            @Override
            public void deviceSelectedResult(JSONObject selectedDevice, Vector<JSONObject> allDevices, int selectedDeviceIndex) {
            }

            @Override
            public void showDeviceListForUserSelection(Vector<JSONObject> allDevices) {
                // Rebuilt on each call, so a test reads the most recent list; optString gives an
                // empty name to a device without one.
                shown = new ArrayList<>();
                for (JSONObject device : allDevices) {
                    shown.add(device.optString("name"));
                }
            }

            @Override
            public void updateDeviceListForUserSelecion(JSONObject newlyFoundDevice, Vector<JSONObject> allDevices, int newlyFoundDeviceIndex) {
            }
        }, app);
        // Tests that call startPrintersDiscovery again start a second discovery on this same
        // manager.
        manager.startPrintersDiscovery(PrinterListManager.INTERFACE_TYPE_BLUETOOTH);
        return manager;
    }
}
