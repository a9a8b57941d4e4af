package obvitia.br.infoluckmobile.activity;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.TestRestaurant;

@RunWith(RobolectricTestRunner.class)
public class InitialMenuActivityTest {

    @Test
    public void launcherShowsItsButtonsAndTheSettingsMenu() {
        InitialMenuActivity activity = Robolectric.buildActivity(InitialMenuActivity.class).setup().get();
        assertEquals("Novo Pedido", ((Button) activity.findViewById(R.id.btNewRequest)).getText().toString());
        assertEquals("Transferência", ((Button) activity.findViewById(R.id.btTransfer)).getText().toString());
        assertEquals("Sincronizar", ((Button) activity.findViewById(R.id.btSincronize)).getText().toString());
        assertEquals("Conferir Conta", ((Button) activity.findViewById(R.id.btCheckRequest)).getText().toString());
        assertEquals("Imprimir Conta", ((Button) activity.findViewById(R.id.btPrintRequest)).getText().toString());

        activity.findViewById(R.id.btCfg).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals(5, menu.size());
        assertEquals(R.id.btConfigMenu, menu.getItem(0).getItemId());
        assertEquals(R.id.btTestWebServices, menu.getItem(4).getItemId());
    }

    @Test
    public void reloadSettingsShowsTheWaitersName() throws Exception {
        InitialMenuActivity activity = Robolectric.buildActivity(InitialMenuActivity.class).setup().get();
        TestRestaurant.open(activity);
        chooseMenu(activity, R.id.btRefreshSettings);
        ShadowDialog.getLatestDialog().findViewById(R.id.btGenericLeft).performClick();
        TestRestaurant.await(() -> "Configurações carregadas com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ANA", ((TextView) activity.findViewById(R.id.tvUsername)).getText().toString());
        assertEquals("MESA", activity.getSharedPreferences("obvitia_mobile_settings", 0).getString("major_entity", null));
    }

    static void chooseMenu(InitialMenuActivity activity, int itemId) {
        activity.findViewById(R.id.btCfg).performClick();
        PopupMenu popupMenu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popupMenu).getOnMenuItemClickListener().onMenuItemClick(popupMenu.getMenu().findItem(itemId));
    }
}
