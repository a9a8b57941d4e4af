/*
 * Checks the settings screen reached from the main menu with password 1234: the connection test
 * against the test database, and choosing a waiter and saving. The officer list is built in a
 * separate SelectOfficerActivity, and Robolectric does not route results between activities. For
 * that reason the test builds that activity from the recorded intent and passes its result back to
 * the settings screen by hand. After a save, the menu is paused and resumed to show that it
 * rereads the saved waiter.
 */
package obvitia.br.infoluckmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.TestRestaurant;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void testConnectionSaysWhetherTheDatabaseAnswers() throws Exception {
        TestRestaurant.open(RuntimeEnvironment.getApplication());
        // The settings activity is taken from the launch the menu recorded after the password was
        // accepted.
        SettingsActivity settings = InitialMenuActivityTest.settingsStartedBy(openSettings().get());

        settings.findViewById(R.id.btTestConnection).performClick();
        TestRestaurant.await(() -> "Conexão realizada com sucesso!".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) settings.findViewById(R.id.etDatabasePassword)).setText("errada");
        settings.findViewById(R.id.btTestConnection).performClick();
        TestRestaurant.await(() -> ShadowToast.getTextOfLatestToast().startsWith("Falha na conexão: "));
    }

    @Test
    public void chooseTheWaiterAndSave() throws Exception {
        TestRestaurant.open(RuntimeEnvironment.getApplication());
        ActivityController<InitialMenuActivity> menu = openSettings();
        SettingsActivity settings = InitialMenuActivityTest.settingsStartedBy(menu.get());

        settings.findViewById(R.id.btSelectOfficer).performClick();
        Intent selectIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        SelectOfficerActivity select = Robolectric.buildActivity(SelectOfficerActivity.class, selectIntent).setup().get();
        ListView officers = select.findViewById(R.id.lvOfficers);
        // The officer list loads asynchronously, so the adapter is null until the server answers.
        TestRestaurant.await(() -> officers.getAdapter() != null);
        ListAdapter names = officers.getAdapter();
        // Three waiters come back in name order, and the second is the one with id 2.
        assertEquals("[ANA, BRUNO, CARLA]", "[" + names.getItem(0) + ", " + names.getItem(1) + ", " + names.getItem(2) + "]");
        assertEquals(3, names.getCount());
        officers.setFilterText("B");
        // Filtering by B is applied asynchronously and leaves one waiter.
        TestRestaurant.await(() -> officers.getAdapter().getCount() == 1);
        shadowOf(officers).performItemClick(0);
        assertTrue(select.isFinishing());
        // The result code and intent the selection screen set before finishing are handed to the
        // settings screen as its activity result.
        shadowOf(settings).receiveResult(selectIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("BRUNO", ((TextView) settings.findViewById(R.id.tvUsername)).getText().toString());

        EditText port = settings.findViewById(R.id.etServerPort);
        port.setText("");
        settings.findViewById(R.id.btSaveConfig).performClick();
        // An empty port is refused with a toast, and the screen stays open.
        assertEquals("Por favor, digite uma porta válida (1 - 65535).", ShadowToast.getTextOfLatestToast());
        port.setText(TestRestaurant.PORT);
        settings.findViewById(R.id.btSaveConfig).performClick();
        assertEquals("Configurações salvas com sucesso!", ShadowToast.getTextOfLatestToast());
        // A successful save finishes the screen with result code 200.
        assertEquals(200, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
        SharedPreferences preferences = settings.getSharedPreferences("obvitia_mobile_settings", 0);
        assertEquals("2:BRUNO", preferences.getString("user", null));
        // The saved preferences also hold enable_close_card set to 2.
        assertEquals(2, preferences.getInt("enable_close_card", -1));
        assertEquals(TestRestaurant.PORT, preferences.getString("server_port", null));

        // The menu shows the new waiter only after a pause and resume, so it reads the preferences
        // on resume.
        menu.pause().resume();
        assertEquals("BRUNO", ((TextView) menu.get().findViewById(R.id.tvUsername)).getText().toString());
    }

    /** The main menu after the Settings item was given the password "1234". */
    private static ActivityController<InitialMenuActivity> openSettings() {
        ActivityController<InitialMenuActivity> menu = Robolectric.buildActivity(InitialMenuActivity.class).setup();
        InitialMenuActivityTest.enterPassword(menu.get(), "1234");
        return menu;
    }
}
