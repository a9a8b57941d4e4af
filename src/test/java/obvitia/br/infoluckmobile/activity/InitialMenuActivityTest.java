package obvitia.br.infoluckmobile.activity;

import static org.junit.Assert.assertEquals;

import android.view.Menu;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import obvitia.br.infoluckmobile.R;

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
}
