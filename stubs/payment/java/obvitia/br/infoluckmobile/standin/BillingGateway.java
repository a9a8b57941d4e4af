// A stand-in for the payment gateway billing service: a WebSocket server on the loopback address that
// drives a charge through the SDK (Connection, MessagesHandler) the way the gateway does.
package obvitia.br.infoluckmobile.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;
import java.util.UUID;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

/**
 * Takes the charge frame (CHR), relays a card read (GCR) and an online check (GOC) to the terminal
 * through the SDK, and answers with the success frame (CPS) and a payment JSON built from the
 * charge, or with the failure frame (CPF) when the terminal reports an error or the charge is
 * not paid (unpaid unless a test sets {@link #paid}); then it ends the session (END). The key frame (GTK) of a first charge is taken and its socket closed.
 */
public class BillingGateway extends WebSocketListener {

    /** Explanation of the failure frame. */
    public static final String REFUSED = "Cartão recusado";

    /** Whether a charge that the terminal accepts is paid: false unless a test sets it. */
    public boolean paid;

    private static final int READ = 1, ONLINE = 2, RESULT = 3, END = 4;

    private final MockWebServer server = new MockWebServer();
    private int step;
    private long cents;
    private char type;
    private int installments;

    /**
     * Starts serving and returns the address to store as the SDK's parameter
     * "gatewayWebSocketEndpoint".
     */
    public String start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(BillingGateway.this);
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
        return "ws://" + server.getHostName() + ":" + server.getPort() + "/c/";
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        onMessage(ws, ByteString.encodeUtf8(text));
    }

    /**
     * CHR is "CHR", a 3-digit length, one byte, then type (1), installments (2), cents (12) and the
     * rest. Every other frame from the SDK is a reply: a status byte and the terminal's data.
     */
    @Override
    public synchronized void onMessage(WebSocket ws, ByteString frame) {
        String text = frame.utf8();
        if (text.startsWith("GTK")) {
            ws.close(1000, null);
        } else if (text.startsWith("CHR")) {
            type = text.charAt(7);
            installments = Integer.parseInt(text.substring(8, 10));
            cents = Long.parseLong(text.substring(10, 22));
            step = READ;
            ws.send(command("GCR", String.format(Locale.ROOT, "0099%012d%ty%<tm%<td%<tH%<tM%<tS", cents, System.currentTimeMillis())));
        } else {
            int status = frame.getByte(0);
            if (step == READ && status == 0) {
                step = ONLINE;
                ws.send(command("GOC", String.format(Locale.ROOT, "%012d%012d", cents, 0)));
            } else if (step == READ || step == ONLINE) {
                step = RESULT;
                ws.send(status == 0 && paid ? result("CPS", payment()) : result("CPF", "{\"error\":{\"i18n_checkout_message_explanation\":\""
                        + REFUSED + "\",\"message\":\"O terminal respondeu " + status + "\"}}"));
            } else if (step == RESULT) {
                step = END;
                ws.send("END");
            }
        }
    }

    @Override
    public void onClosing(WebSocket ws, int code, String reason) {
        ws.close(1000, null);
    }

    private String payment() {
        return String.format(Locale.ROOT, "{\"id\":\"%s\",\"status\":\"succeeded\",\"amount\":\"%d.%02d\","
                        + "\"payment_type\":\"%s\",\"installments\":%d,\"sales_receipt\":\"%s\"}",
                UUID.randomUUID(), cents / 100, cents % 100, type == '1' ? "debit" : "credit", installments, UUID.randomUUID());
    }

    private static String command(String name, String data) {
        return name + String.format(Locale.ROOT, "%03d", data.length()) + data;
    }

    private static String result(String name, String json) {
        return name + String.format(Locale.ROOT, "%06d", json.length()) + json;
    }
}
