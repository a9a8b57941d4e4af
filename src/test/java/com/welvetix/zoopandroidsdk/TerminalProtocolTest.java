package com.welvetix.zoopandroidsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welvetix.zoopandroidsdk.devices.IOConnection;
import com.welvetix.zoopandroidsdk.terminal.ApplicationDisplayListener;
import com.welvetix.zoopandroidsdk.terminal.TerminalMessageType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the charge rests on: frames and their CRC, the terminal's replies, and the notices of
 * the terminal (NTM) and of the gateway (DSB).
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalProtocolTest {

    private static final byte ACK = 0x06, NAK = 0x15;

    @Test
    public void framesEndWithACrc16XmodemOfPayloadAndEtb() throws Exception {
        assertEquals(0x31C3, TerminalProtocolChannel.calcCRC16("123456789".getBytes()));

        Terminal terminal = new Terminal(join(new byte[] {ACK}, frame("OPN000000")));
        assertEquals(PP.PP_OK, new TerminalProtocolChannel(terminal).terminalOpen());
        assertArrayEquals(new byte[] {0x16, 'O', 'P', 'N', 0x17, (byte) 0xA8, (byte) 0xA9}, terminal.written.toByteArray());
    }

    @Test
    public void repliesGiveTheirStatusAndTheirDeclaredLengthOfData() throws Exception {
        StringBuilder out = new StringBuilder();
        assertEquals(0, channel(join(new byte[] {ACK}, frame("GDU000004KSN1tail"))).sendACommand("GDU003316", out, false));
        assertEquals("KSN1", out.toString());
        assertEquals(10, channel(join(new byte[] {ACK}, frame("GDU010000"))).sendACommand("GDU003317", null, false));
        assertEquals(PP.PP_RSPERR, channel(join(new byte[] {ACK}, frame("GDU000009KSN1"))).sendACommand("GDU003316", null, false));

        byte[] damaged = frame("OPN000000");
        damaged[damaged.length - 1]++;
        Terminal terminal = new Terminal(join(new byte[] {ACK}, damaged), frame("OPN000000"));
        assertEquals(PP.PP_OK, new TerminalProtocolChannel(terminal).terminalOpen());
        assertEquals(NAK, terminal.written.toByteArray()[terminal.written.size() - 1]);
    }

    @Test
    public void noticesAreReadWithTheirOwnLengths() throws Exception {
        List<String> shown = new ArrayList<>();
        Terminal terminal = new Terminal(join(new byte[] {ACK}, frame("NTM000004Wait"), frame("GCR000002OK")));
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

        handler.handleServerMessage("GCR0040099");
        handler.handleServerMessage("DSB005Hello001003Hi!");

        assertEquals(Arrays.asList("Insira ou passe o Cartão/ACTION_INSERT_CARD", "Wait/WAIT", "Hello/WAIT_INITIALIZING/Hi!"), shown);
    }

    private static TerminalProtocolChannel channel(byte[] answer) {
        return new TerminalProtocolChannel(new Terminal(answer));
    }

    private static byte[] frame(String payload) {
        byte[] body = (payload + "\u0017").getBytes(StandardCharsets.US_ASCII);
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
            for (byte b : answers.isEmpty() ? new byte[0] : answers.poll()) {
                input.add(b);
            }
        }

        @Override
        public void write(int oneByte) {
            write(new byte[] {(byte) oneByte});
        }

        @Override
        public int read() {
            return input.poll() & 0xFF;
        }

        @Override
        public int read(byte[] buffer) {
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
