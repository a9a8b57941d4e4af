package obvitia.br.infoluckmobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.function.BooleanSupplier;

/**
 * The database stand-in that .ci/run starts with stubs/db/start.sh: each test reloads its schema and
 * the sample restaurant of stubs/db/seed.sql, and points the app's settings at it (port: PGPORT, as
 * for start.sh).
 */
public final class TestRestaurant {

    public static final String HOST = "127.0.0.1";
    public static final String PORT = System.getenv().getOrDefault("PGPORT", "5432");
    public static final String DATABASE = "infoluck";
    public static final String USER = "obvitia";
    public static final String PASSWORD = "obvitia";

    private TestRestaurant() {
    }

    /** Reloads schema and seed, and sets the app's settings for the waiter ANA (id 1). */
    public static void open(Context context) throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.execute("DROP SCHEMA IF EXISTS pagto_mobile CASCADE; DROP SCHEMA public CASCADE; CREATE SCHEMA public;");
            statement.execute(new String(Files.readAllBytes(Paths.get("stubs/db/schema.sql")), "UTF-8"));
            statement.execute(new String(Files.readAllBytes(Paths.get("stubs/db/seed.sql")), "UTF-8"));
        }
        useSettings(context);
    }

    /** Sets the app's settings for this database and the waiter ANA (id 1), without reloading it. */
    public static void useSettings(Context context) {
        context.getSharedPreferences("obvitia_mobile_settings", Context.MODE_PRIVATE).edit()
                .putString("server_ip", HOST)
                .putString("server_port", PORT)
                .putString("database_name", DATABASE)
                .putString("database_user", USER)
                .putString("database_password", PASSWORD)
                .putString("user", "1:ANA")
                .commit();
    }

    public static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/" + DATABASE, USER, PASSWORD);
    }

    /** The first column of the first row of a query, or null. */
    public static Object value(String sql, Object... parameters) throws Exception {
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /** Runs the main looper until the background work of a screen has posted what the test waits for. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
