/*
 * Tests the host side of the terminal protocol and the discovery of terminals, with no device
 * attached. A fake Terminal records every byte the host writes and, on each write, queues the next
 * scripted answer for the host to read. Frames are built the same way the host builds them: SYN, a
 * UTF-8 payload and ETB, then a CRC taken over payload and ETB, high byte first. Tests that need
 * the SDK first call sdkWithTerminal, which clears the parameter store and selects a stored
 * terminal, so no test depends on state left by another.
 */
package com.welvetix.zoopandroidsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.welvetix.zoopandroidsdk.commons.APIParameters;
import com.welvetix.zoopandroidsdk.commons.Extras;
import com.welvetix.zoopandroidsdk.commons.ParameterStoreTest;
import com.welvetix.zoopandroidsdk.devices.IOConnection;
import com.welvetix.zoopandroidsdk.terminal.ApplicationDisplayListener;
import com.welvetix.zoopandroidsdk.terminal.DeviceSelectionListener;
import com.welvetix.zoopandroidsdk.terminal.TerminalMessageType;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the charge rests on: frames and their CRC, the terminal's replies, the notices of the
 * terminal (NTM) and of the gateway (DSB), the charge frame and its gateway connection, and the
 * discovery of terminals.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalProtocolTest {

    private static final byte ACK = 0x06, NAK = 0x15;

    @Test
    public void framesEndWithACrc16XmodemOfPayloadAndEtb() throws Exception {
        // 0x31C3 is the standard CRC-16/XMODEM check value for the ASCII digits 1 to 9, so
        // calcCRC16 is pinned to that variant.
        assertEquals(0x31C3, TerminalProtocolChannel.calcCRC16("123456789".getBytes()));

        // The ACK acknowledges the host's frame, and the frame after it is the terminal's reply.
        Terminal terminal = new Terminal(join(new byte[] {ACK}, frame("OPN000000")));
        assertEquals(PP.PP_OK, new TerminalProtocolChannel(terminal).terminalOpen());
        // The written command is SYN, the three command letters, ETB and two CRC bytes, with no
        // length field.
        assertArrayEquals(new byte[] {0x16, 'O', 'P', 'N', 0x17, (byte) 0xA8, (byte) 0xA9}, terminal.written.toByteArray());

        terminal = new Terminal(join(new byte[] {ACK}, frame("DSP000000")));
        assertEquals(PP.PP_OK, new TerminalProtocolChannel(terminal).terminalDisplay("Não"));
        // The declared length 004 counts UTF-8 bytes: "Não" is three characters but four bytes,
        // because ã takes two.
        assertArrayEquals(frame("DSP004Não"), terminal.written.toByteArray());
    }

    @Test
    public void repliesGiveTheirStatusAndTheirDeclaredLengthOfData() throws Exception {
        StringBuilder out = new StringBuilder();
        // The reply reads as command, a three-digit status (000) and a three-digit data length
        // (004). Only those four bytes reach out, so "tail" is dropped.
        assertEquals(0, channel(join(new byte[] {ACK}, frame("GDU000004KSN1tail"))).sendACommand("GDU003316", out, false));
        assertEquals("KSN1", out.toString());
        // A nonzero status such as 010 is returned as the int 10, and a null out is allowed.
        assertEquals(10, channel(join(new byte[] {ACK}, frame("GDU010000"))).sendACommand("GDU003317", null, false));
        // The reply declares nine data bytes but carries only four, which is reported as PP_RSPERR
        // instead of a short result.
        assertEquals(PP.PP_RSPERR, channel(join(new byte[] {ACK}, frame("GDU000009KSN1"))).sendACommand("GDU003316", null, false));

        // Read takes a reply whose SYN was already read.
        out.setLength(0);
        assertEquals(0, afterSyn(frame("GCR000002OKtail")).Read(out, false));
        assertEquals("OK", out.toString());
        assertEquals(13, afterSyn(frame("GCR013000")).Read(new StringBuilder(), false));

        byte[] damaged = frame("OPN000000");
        // Incrementing the last byte changes the low CRC byte, so the check must fail.
        damaged[damaged.length - 1]++;
        // The host's NAK is itself a write, so it pulls the second, intact copy of the frame.
        Terminal terminal = new Terminal(join(new byte[] {ACK}, damaged), frame("OPN000000"));
        assertEquals(PP.PP_OK, new TerminalProtocolChannel(terminal).terminalOpen());
        // The host's last byte is the NAK, after which it accepts the resent frame.
        assertEquals(NAK, terminal.written.toByteArray()[terminal.written.size() - 1]);
    }

    @Test
    public void noticesAreReadWithTheirOwnLengths() throws Exception {
        List<String> shown = new ArrayList<>();
        Terminal terminal = new Terminal(join(new byte[] {ACK}, frame("NTM000004Wait"), frame("GCR000002OK")));
        // The Connection shares the fake terminal, but these messages never reach the gateway.
        MessagesHandler handler = new MessagesHandler(new TerminalProtocolChannel(terminal), new Connection(null, terminal));
        handler.setApplicationDisplayListener(new ApplicationDisplayListener() {
            @Override
            public void showMessage(String message, TerminalMessageType type) {
                shown.add(message + "/" + type);
            }

            @Override
            public void showMessage(String message, TerminalMessageType type, String comment) {
                shown.add(message + "/" + type + "/" + comment);
            }
        });

        // Handling this server command yields the insert-card prompt, and the terminal then sends
        // an NTM notice before its GCR reply.
        handler.handleServerMessage("GCR0040099");
        // In a DSB notice each text is preceded by its own three-digit length, so "Hello" and
        // "Hi!" are cut out by 005 and 003.
        handler.handleServerMessage("DSB005Hello001003Hi!");

        // The order shows the NTM notice is shown while the GCR reply is awaited, before the DSB
        // notice is handled.
        assertEquals(Arrays.asList("Insira ou passe o Cartão/ACTION_INSERT_CARD", "Wait/WAIT", "Hello/WAIT_INITIALIZING/Hi!"), shown);
    }

    @Test
    public void chargeFramesDeclareTheBytesOfTheirMetadata() throws Exception {
        sdkWithTerminal("{\"name\":\"MPOS-1\"}");
        // "à" makes the metadata's UTF-8 length larger than its character count, so a count of
        // characters would fail both asserts.
        JSONObject metadata = new JSONObject().put("obs", "10% à vista");

        String charge = new ZoopTerminalPayment().paymentGatewayCharge(1234, 1, 1, "M", "S", "K", metadata, null);

        // The three digits after CHR are the byte length of everything after the first seven
        // characters.
        assertEquals(String.format("CHR%03dV", charge.getBytes(StandardCharsets.UTF_8).length - 7), charge.substring(0, 7));
        // The metadata is appended last, after a 1 and its UTF-8 byte length in five digits.
        assertTrue(charge.endsWith(String.format("1%05d", metadata.toString().getBytes(StandardCharsets.UTF_8).length) + metadata));
    }

    @Test
    public void aCancelledChargeStopsWaitingWhenItsGatewayIsUnreachable() throws Exception {
        sdkWithTerminal("{}");
        // Port 1 on the loopback address is not expected to accept a connection, so the connect
        // attempt fails.
        APIParameters.getInstance().putStringParameter("gatewayWebSocketEndpoint", "ws://127.0.0.1:1/");
        Connection connection = new Connection(null, new Terminal());
        connection.canceled = true;

        // Daemon, so a connect that never returns cannot keep the test JVM running after join
        // gives up at five seconds.
        Thread connecting = new Thread(connection::connect);
        connecting.setDaemon(true);
        connecting.start();
        connecting.join(5000);
        assertFalse(connecting.isAlive());
    }

    @Test
    public void discoveryListsNamedTerminalsOfTheAllowedInterfaces() throws Exception {
        Application app = sdkWithTerminal("{}");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice named = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(named).setName("MPOS-1");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(named, adapter.getRemoteDevice("00:11:22:33:44:66"))));
        // Only the bonded device with a name counts, so the unnamed second device is left out.
        assertEquals(1, TerminalListManager.getAvailableZoopTerminalDevices().size());

        TerminalListManager manager = new TerminalListManager(listener(), app);
        // Bluetooth and USB are both denied, so asking for Bluetooth must leave no default
        // interface type.
        manager.iDeniedInterfaceTypes = TerminalListManager.INTERFACE_TYPE_BLUETOOTH | TerminalListManager.INTERFACE_TYPE_USB;
        manager.startTerminalsDiscovery(TerminalListManager.INTERFACE_TYPE_BLUETOOTH);
        assertEquals(0, manager.iDefaultInterfaceTypes);
    }

    @Test
    public void discoveryRestartsWithoutBlockingAndReleasesEveryReceiver() throws Exception {
        Application app = sdkWithTerminal("{}");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The baseline lets the last assert prove that every receiver discovery registered is
        // released again.
        int registered = shadowOf(app).getRegisteredReceivers().size();
        TerminalListManager manager = new TerminalListManager(listener(), app);
        manager.startTerminalsDiscovery();
        manager.startTerminalsDiscovery();

        // With discovery stopped, the finished broadcast below must start a new scan.
        adapter.cancelDiscovery();
        long start = System.nanoTime();
        manager.mBluetoothReceiver.onReceive(app, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // onReceive must return within half a second, so the restart cannot block the caller.
        assertTrue(System.nanoTime() - start < 500_000_000L);
        // The restart runs on the main looper, so the scan is only running again after the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(adapter.isDiscovering());

        manager.finishTerminalDiscovery();
        assertEquals(registered, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void savedTerminalsAreListedWithBluetoothOffAndAnOldSelectionIsRestoredOnce() throws Exception {
        // The selected terminal is a saved Bluetooth pinpad, and Bluetooth is switched off below.
        Application app = sdkWithTerminal(Extras.getZoopTerminalJSONObjectForBluetoothPinpad("MPOS-0", "00:11:22:33:44:00", "now").toString());
        APIParameters ap = APIParameters.getInstance();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // These two entries are the old form of a saved terminal and of the seller's selected
        // address.
        ap.putStringParameter("ZPTerm00:11:22:33:44:55", "S1#MPOS-1");
        ap.putStringParameter("sbta" + ZoopAPI.sSellerId, "00:11:22:33:44:55");
        List<String> shown = new ArrayList<>();
        TerminalListManager manager = new TerminalListManager((DeviceSelectionListener) Proxy.newProxyInstance(
                DeviceSelectionListener.class.getClassLoader(), new Class<?>[] {DeviceSelectionListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("showDeviceListForUserSelection")) {
                        ((Vector<JSONObject>) args[0]).forEach(terminal -> shown.add(terminal.optString("name")));
                    }
                    return null;
                }), app);
        // Creating the manager has already turned the old selection into an entry keyed by its
        // btspp URI.
        assertEquals("ZTL#btspp://00:11:22:33:44:55", ap.getGlobalStringParameter("szt"));
        manager.startTerminalsDiscovery(TerminalListManager.INTERFACE_TYPE_BLUETOOTH);
        manager.startTerminalsDiscovery();
        // With Bluetooth off the saved MPOS-1 is still offered for selection.
        assertTrue(shown.contains("MPOS-1"));

        // The new selection replaces the restored one, and a second manager must not restore the
        // old address again.
        manager.setSelectedTerminal(new JSONObject(ap.getGlobalStringParameter("ZTL#t")).put("uri", "t2"));
        new TerminalListManager(listener(), app);
        assertEquals("ZTL#t2", ap.getGlobalStringParameter("szt"));
    }

    /**
     * The SDK over a fresh database of this test's application, as on a first start, with the
     * given terminal selected.
     */
    private static Application sdkWithTerminal(String terminal) throws Exception {
        ParameterStoreTest.dropStore();
        Application app = RuntimeEnvironment.getApplication();
        ZoopAPI.initialize(app);
        // The selection "szt" holds a key, and the terminal's JSON is stored under that key.
        APIParameters.getInstance().putGlobalStringParameter("ZTL#t", terminal);
        APIParameters.getInstance().putGlobalStringParameter("szt", "ZTL#t");
        return app;
    }

    private static DeviceSelectionListener listener() {
        return (DeviceSelectionListener) Proxy.newProxyInstance(DeviceSelectionListener.class.getClassLoader(),
                new Class<?>[] {DeviceSelectionListener.class}, (proxy, method, args) -> null);
    }

    private static TerminalProtocolChannel channel(byte[] answer) {
        return new TerminalProtocolChannel(new Terminal(answer));
    }

    /** A channel whose terminal has already sent the given frame, up to its SYN. */
    private static TerminalProtocolChannel afterSyn(byte[] frame) {
        Terminal terminal = new Terminal();
        // Index 0 is the SYN byte, so Read starts at the payload.
        for (int i = 1; i < frame.length; i++) {
            terminal.input.add(frame[i]);
        }
        return new TerminalProtocolChannel(terminal);
    }

    private static byte[] frame(String payload) {
        byte[] body = (payload + "\u0017").getBytes(StandardCharsets.UTF_8);
        int crc = TerminalProtocolChannel.calcCRC16(body);
        return join(new byte[] {0x16}, body, new byte[] {(byte) (crc >> 8), (byte) crc});
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** Answers each write of the host with the next of its answers. */
    private static class Terminal implements IOConnection {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        final ArrayDeque<byte[]> answers;
        final ArrayDeque<Byte> input = new ArrayDeque<>();

        Terminal(byte[]... answers) {
            this.answers = new ArrayDeque<>(Arrays.asList(answers));
        }

        @Override
        public void write(byte[] data) {
            written.write(data, 0, data.length);
            // When the answers run out, the write queues nothing.
            for (byte b : answers.isEmpty() ? new byte[0] : answers.poll()) {
                input.add(b);
            }
        }

        @Override
        public void write(int oneByte) {
            // A single byte such as an ACK or a NAK also takes the next answer.
            write(new byte[] {(byte) oneByte});
        }

        @Override
        public int read() {
            // Masking keeps bytes above 0x7F positive, as a stream's read returns them.
            return input.poll() & 0xFF;
        }

        @Override
        public int read(byte[] buffer) {
            // Any call to this method fails the test.
            throw new UnsupportedOperationException();
        }

        @Override
        public int available() {
            return input.size();
        }

        @Override
        public void openConnection(JSONObject terminal, ApplicationDisplayListener displayListener) {
        }

        @Override
        public void closeConnection() {
        }

        @Override
        public void cancelConnection() {
        }
    }
}
