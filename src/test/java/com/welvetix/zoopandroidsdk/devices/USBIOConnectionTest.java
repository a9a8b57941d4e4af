package com.welvetix.zoopandroidsdk.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * A USB CDC terminal (vendor 1234, product 5): interface 0 takes the control requests, interface 1
 * has a bulk IN and a bulk OUT endpoint. What the terminal sends is served to the reader thread a
 * chunk per bulk read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = USBIOConnectionTest.TerminalLink.class)
public class USBIOConnectionTest {

    static final List<int[]> controls = new ArrayList<>();
    static final List<byte[]> controlData = new ArrayList<>();
    static final BlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
    /** Released each time the reader thread comes back for more after storing a chunk. */
    static final Semaphore stored = new Semaphore(0);
    static boolean delivered;

    private final Application app = RuntimeEnvironment.getApplication();
    private final JSONObject terminal = new JSONObject().put("uri", "zusb://1234:5");
    private final USBIOConnection connection = new USBIOConnection(app);

    public USBIOConnectionTest() throws Exception {
    }

    @Before
    public void reset() {
        controls.clear();
        controlData.clear();
        incoming.clear();
        stored.drainPermits();
        delivered = false;
    }

    @After
    public void close() {
        connection.closeConnection();
    }

    @Test
    public void lineIsSetUpByClassRequestsToTheInterface() throws Exception {
        attach(true);
        connection.openConnection(terminal, null);
        connection.setDTR(true);

        // SET_LINE_CODING: 19200 baud, 1 stop bit (0), no parity, 8 data bits; then DTR on.
        assertArrayEquals(new int[] {0x21, 0x20, 0}, controls.get(0));
        assertArrayEquals(new byte[] {0x00, 0x4B, 0x00, 0x00, 0, 0, 8}, controlData.get(0));
        assertArrayEquals(new int[] {0x21, 0x22, 1}, controls.get(1));
    }

    @Test
    public void everyByteReceivedIsReadOnceAcrossTheEndOfTheBuffer() throws Exception {
        attach(true);
        connection.openConnection(terminal, null);

        receive(bytes(10, 0));
        assertEquals(10, connection.available());
        assertArrayEquals(bytes(10, 0), read());

        receive(bytes(1000, 1), bytes(1000, 2), bytes(1000, 3), bytes(1000, 4));
        assertEquals(4000, read().length);

        // 4010 bytes came before these 200, so they run past the 4096-byte buffer's end.
        receive(bytes(200, 5));
        assertEquals(200, connection.available());
        assertArrayEquals(bytes(200, 5), read());
        assertEquals(-1, connection.read(new byte[4096]));
    }

    @Test
    public void aTerminalMissingOrNotPermittedIsNotOpened() throws Exception {
        assertThrows(Exception.class, () -> connection.openConnection(terminal, null));
        attach(false);
        assertThrows(Exception.class, () -> connection.openConnection(terminal, null));
        connection.closeConnection();
    }

    private void attach(boolean permitted) {
        UsbInterface control = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        UsbInterface data = new UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {control, data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1234, 5, 0, 0, 0, "Maker", "Terminal", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
    }

    private static void receive(byte[]... chunks) throws InterruptedException {
        incoming.addAll(Arrays.asList(chunks));
        assertTrue(stored.tryAcquire(chunks.length, 5, TimeUnit.SECONDS));
    }

    private byte[] read() {
        byte[] buffer = new byte[4096];
        return Arrays.copyOf(buffer, connection.read(buffer));
    }

    private static byte[] bytes(int count, int seed) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = (byte) (seed * 31 + i);
        }
        return bytes;
    }

    @Implements(UsbDeviceConnection.class)
    public static class TerminalLink extends ShadowUsbDeviceConnection {

        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            controls.add(new int[] {requestType, request, value});
            controlData.add(buffer == null ? null : Arrays.copyOf(buffer, length));
            return length;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                return length;
            }
            if (delivered) {
                stored.release();
            }
            byte[] chunk = null;
            try {
                chunk = incoming.poll(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // the connection is closing
            }
            delivered = chunk != null;
            if (chunk == null) {
                return -1;
            }
            System.arraycopy(chunk, 0, buffer, 0, chunk.length);
            return chunk.length;
        }
    }
}
