/*
 * Feeds scanned QR texts to the main menu and the settings screen, and checks what each one writes
 * to the shared preferences. A QR text holds six semicolon-separated fields: host, port, database,
 * user, password and waiter id. Each test starts by opening the test restaurant and clearing the
 * obvitia_mobile_settings preferences. The scanner is never run: scan takes the QrCodeActivity
 * launch the screen recorded and answers it with a result intent.
 */
package obvitia.br.infoluckmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.TestRestaurant;

@RunWith(RobolectricTestRunner.class)
public class QrCodeSettingsTest {

    /**
     * The last field, 2, is the waiter id that the loaded settings record as 2: followed by the
     * waiter's name.
     */
    private static final String QR_BRUNO = "127.0.0.1;" + TestRestaurant.PORT + ";infoluck;obvitia;obvitia;2";

    @Test
    public void mainMenuLoadsTheSettingsAndTheWaiterFromAScannedQrCode() throws Exception {
        SharedPreferences preferences = openWithoutSettings();
        InitialMenuActivity activity = Robolectric.buildActivity(InitialMenuActivity.class).setup().get();
        scanFromMenu(activity, QR_BRUNO);
        TestRestaurant.await(() -> "Configurações carregadas com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("BRUNO", ((TextView) activity.findViewById(R.id.tvUsername)).getText().toString());
        // The port comes from the QR text. The major entity MESA is not in the QR text, yet it is
        // still loaded.
        assertEquals(TestRestaurant.PORT, preferences.getString("server_port", null));
        assertEquals("MESA", preferences.getString("major_entity", null));
        assertEquals("2:BRUNO", preferences.getString("user", null));
    }

    @Test
    public void mainMenuRefusesAMalformedQrCode() throws Exception {
        SharedPreferences preferences = openWithoutSettings();
        InitialMenuActivity activity = Robolectric.buildActivity(InitialMenuActivity.class).setup().get();
        // With only five fields, the refusal toast appears without any wait, so it is raised
        // before any server call.
        scanFromMenu(activity, "127.0.0.1;" + TestRestaurant.PORT + ";infoluck;obvitia;obvitia");
        assertEquals("Não foi possível carregar as configurações. Por favor, verifique o QR Code.", ShadowToast.getTextOfLatestToast());
        scanFromMenu(activity, "127.0.0.1;" + TestRestaurant.PORT + ";infoluck;obvitia;obvitia;BRUNO");
        // A non-numeric waiter id is only refused asynchronously, after the other fields have
        // passed.
        TestRestaurant.await(() -> "ID do usuário inválido. Por favor, verifique o QR Code.".equals(ShadowToast.getTextOfLatestToast()));
        // Neither refused scan saves settings, not even the host from the first field.
        assertNull(preferences.getString("server_ip", null));
    }

    @Test
    public void settingsScreenLoadsTheSettingsFromAScannedQrCode() throws Exception {
        SharedPreferences preferences = openWithoutSettings();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("isManager", true)).setup().get();
        activity.findViewById(R.id.btOpenQRCode).performClick();
        scan(activity, QR_BRUNO);
        TestRestaurant.await(() -> "Configurações carregadas com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("BRUNO", ((TextView) activity.findViewById(R.id.tvUsername)).getText().toString());
        // The minor entity field is filled with COMANDA, which the QR text does not contain.
        assertEquals("COMANDA", ((EditText) activity.findViewById(R.id.etMinorEntity)).getText().toString());
        assertEquals(TestRestaurant.PORT, preferences.getString("server_port", null));
        assertEquals("2:BRUNO", preferences.getString("user", null));
    }

    private static SharedPreferences openWithoutSettings() throws Exception {
        TestRestaurant.open(RuntimeEnvironment.getApplication());
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("obvitia_mobile_settings", 0);
        // commit rather than apply, so the preferences are empty before the activity reads them.
        preferences.edit().clear().commit();
        return preferences;
    }

    private static void scanFromMenu(InitialMenuActivity activity, String text) {
        InitialMenuActivityTest.chooseMenu(activity, R.id.btQrCodeMenu);
        scan(activity, text);
    }

    /** The scanner's part: answers the scan the screen started with the scanned text. */
    private static void scan(Activity activity, String text) {
        // Robolectric does not launch the started activity, so its launch is taken from the
        // shadow, and the check confirms it targets QrCodeActivity.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QrCodeActivity.class.getName(), started.intent.getComponent().getClassName());
        // The result carries the scan's text and format, the same way as a real scanner's answer.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    }
}
