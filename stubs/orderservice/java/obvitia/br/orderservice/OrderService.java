package obvitia.br.orderservice;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.postgresql.util.PSQLException;
import org.postgresql.util.ServerErrorMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the restaurant back office's order web service, which the waiter app reaches on
 * port 6970 (AddItemActivity posts each order, the main screen's menu checks the status). It is a
 * thin HTTP layer over the database stand-in (stubs/db): an order is stored by the database
 * function misterluck_insere_atendimento_mobile, and its pid_transacao is recorded in
 * atend_mobile_transacao in the same transaction.
 *
 *   GET  /status             200 "ok" when the database answers
 *   POST /atendimentomobile  201 stored; 208 this pid_transacao was stored before;
 *                            200 "code:message" when refused (2004 table, 2000 card, 2005 card
 *                            open on another table, 1900 anything else the order function refuses
 *                            or a body that is not an order); 500 when the database fails
 * Replies are text/plain in UTF-8.
 *
 * Run: OrderService [host [port [database [user [password]]]]], defaults from PGHOST, PGPORT,
 * PGDATABASE, PGUSER, PGPASSWORD, else 127.0.0.1, 5432, infoluck, obvitia, obvitia.
 */
public final class OrderService {

    public static final int PORT = 6970;

    private final String url;
    private final String user;
    private final String password;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private OrderService(String host, String port, String database, String user, String password) throws IOException {
        this.url = "jdbc:postgresql://" + host + ":" + port + "/" + database;
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(PORT), 0);
        server.createContext("/status", this::status);
        server.createContext("/atendimentomobile", this::order);
        server.setExecutor(executor);
    }

    /** Starts the service on port 6970 over the given database. */
    public static OrderService start(String host, String port, String database, String user, String password) throws IOException {
        OrderService service = new OrderService(host, port, database, user, password);
        service.server.start();
        return service;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        String host = arg(args, 0, "PGHOST", "127.0.0.1");
        String port = arg(args, 1, "PGPORT", "5432");
        String database = arg(args, 2, "PGDATABASE", "infoluck");
        start(host, port, database, arg(args, 3, "PGUSER", "obvitia"), arg(args, 4, "PGPASSWORD", "obvitia"));
        System.out.println("Order service on port " + PORT + ", database " + host + ":" + port + "/" + database);
    }

    private static String arg(String[] args, int i, String variable, String fallback) {
        return args.length > i ? args[i] : System.getenv().getOrDefault(variable, fallback);
    }

    private void status(HttpExchange exchange) throws IOException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.execute("SELECT 1");
            reply(exchange, 200, "ok");
        } catch (SQLException e) {
            reply(exchange, 500, "Banco de dados indisponível: " + e.getMessage());
        }
    }

    private void order(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "Use POST");
            return;
        }
        JsonObject order;
        String transaction;
        try (InputStream in = exchange.getRequestBody()) {
            JsonElement body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            order = body.getAsJsonObject();
            transaction = order.get("pid_transacao").getAsString();
        } catch (RuntimeException e) {
            reply(exchange, 200, "1900:PEDIDO INVALIDO");
            return;
        }
        try (Connection connection = connect()) {
            connection.setAutoCommit(false);
            boolean stored = store(connection, order, transaction);
            connection.commit();
            reply(exchange, stored ? 201 : 208, stored ? "1000:PEDIDO GRAVADO" : "1000:PEDIDO JA GRAVADO");
        } catch (PSQLException e) {
            ServerErrorMessage error = e.getServerErrorMessage();
            if (error != null && "P0001".equals(e.getSQLState())) {
                // The order function's refusal: the app's code in DETAIL, the message for the waiter.
                reply(exchange, 200, error.getDetail() + ":" + error.getMessage().replace(':', ' '));
            } else if ("23505".equals(e.getSQLState())) {
                // The same pid_transacao committed meanwhile by a concurrent retry.
                reply(exchange, 208, "1000:PEDIDO JA GRAVADO");
            } else {
                reply(exchange, 500, "Erro no banco de dados: " + e.getMessage());
            }
        } catch (SQLException e) {
            reply(exchange, 500, "Erro no banco de dados: " + e.getMessage());
        } catch (RuntimeException e) {
            // A key of the order missing or of the wrong type.
            reply(exchange, 200, "1900:PEDIDO INVALIDO");
        }
    }

    /** Stores the order; false, storing nothing, when its pid_transacao was stored before. */
    private static boolean store(Connection connection, JsonObject order, String transaction) throws SQLException {
        try (PreparedStatement seen = connection.prepareStatement(
                "SELECT 1 FROM atend_mobile_transacao WHERE pid_transacao = ?")) {
            seen.setString(1, transaction);
            try (ResultSet rs = seen.executeQuery()) {
                if (rs.next()) {
                    return false;
                }
            }
        }
        int attendance;
        try (PreparedStatement insert = connection.prepareStatement(
                "SELECT misterluck_insere_atendimento_mobile(?, ?, ?, ?, ?, ?::json, ?::json, ?, ?::json)")) {
            insert.setInt(1, order.get("pid_ent").getAsInt());
            insert.setInt(2, integer(order, "pid_cartao"));
            insert.setInt(3, order.get("pid_garcom").getAsInt());
            insert.setString(4, text(order, "pie_rg"));
            insert.setString(5, text(order, "pnome_cliente"));
            insert.setString(6, json(order, "pjsonitem"));
            insert.setString(7, json(order, "pjsonobs"));
            insert.setInt(8, integer(order, "pqtd_pessoas"));
            insert.setString(9, json(order, "pjsonresposta"));
            try (ResultSet rs = insert.executeQuery()) {
                rs.next();
                attendance = rs.getInt(1);
            }
        }
        try (PreparedStatement record = connection.prepareStatement(
                "INSERT INTO atend_mobile_transacao (pid_transacao, id_atend) VALUES (?, ?)")) {
            record.setString(1, transaction);
            record.setInt(2, attendance);
            record.executeUpdate();
        }
        return true;
    }

    private static int integer(JsonObject order, String key) {
        JsonElement value = order.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    private static String text(JsonObject order, String key) {
        JsonElement value = order.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String json(JsonObject order, String key) {
        JsonElement value = order.get(key);
        return value == null || value.isJsonNull() ? null : value.toString();
    }

    private Connection connect() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
