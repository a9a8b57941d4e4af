/*
 * Tests the launcher screen: its buttons and settings popup, reloading settings, the
 * manager-password gate to the settings screen, menu sync into the device database and icon
 * folder, and bill printing. Popup items are fired through the shadow popup's listener, and
 * dialogs are taken as the latest shown. Asynchronous work is awaited by its success toast. Each
 * result is then checked in shared preferences, DatabaseHelper queries, files on external storage
 * or the server's tables.
 */
package obvitia.br.infoluckmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.TestRestaurant;
import obvitia.br.infoluckmobile.model.DatabaseHelper;
import obvitia.br.infoluckmobile.model.bean.Item;
import obvitia.br.infoluckmobile.model.bean.Remark;
import obvitia.br.infoluckserver.vo.ProductQuestionVO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
        // The settings popup holds five items, with settings first and the web-service test last.
        assertEquals(5, menu.size());
        assertEquals(R.id.btConfigMenu, menu.getItem(0).getItemId());
        assertEquals(R.id.btTestWebServices, menu.getItem(4).getItemId());
    }

    @Test
    public void reloadSettingsShowsTheWaitersName() throws Exception {
        InitialMenuActivity activity = Robolectric.buildActivity(InitialMenuActivity.class).setup().get();
        TestRestaurant.open(activity);
        chooseMenu(activity, R.id.btRefreshSettings);
        // Reloading asks for confirmation before it runs.
        ShadowDialog.getLatestDialog().findViewById(R.id.btGenericLeft).performClick();
        TestRestaurant.await(() -> "Configurações carregadas com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ANA", ((TextView) activity.findViewById(R.id.tvUsername)).getText().toString());
        // The reload also stores the restaurant's entity name in preferences.
        assertEquals("MESA", activity.getSharedPreferences("obvitia_mobile_settings", 0).getString("major_entity", null));
    }

    @Test
    public void managerPasswordOpensSettings() throws Exception {
        TestRestaurant.open(RuntimeEnvironment.getApplication());
        // Adds a manager LUCIA whose password is 4321.
        TestRestaurant.value("INSERT INTO gerente (nome, senha) VALUES (?, ?) RETURNING nome", "LUCIA", 4321);
        InitialMenuActivity activity = Robolectric.buildActivity(InitialMenuActivity.class).setup().get();

        // 1234 still opens settings, but with the manager options hidden; the inserted manager's
        // password shows them.
        enterPassword(activity, "1234");
        assertEquals(View.GONE, settingsStartedBy(activity).findViewById(R.id.llManagerOptions).getVisibility());

        enterPassword(activity, "4321");
        // The manager check is asynchronous, so the test waits for the settings start to be
        // recorded.
        TestRestaurant.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(View.VISIBLE, settingsStartedBy(activity).findViewById(R.id.llManagerOptions).getVisibility());

        // An unknown password gives the invalid-password toast and a new password dialog, and no
        // settings screen is started.
        Dialog passwordDialog = enterPassword(activity, "9999");
        TestRestaurant.await(() -> "Senha inválida. Por favor, tente novamente.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotSame(passwordDialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tvPassword));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void syncStoresTheMenuOnTheDevice() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        TestRestaurant.open(application);
        // the burger's first question has no answers yet; the salad's own question must still arrive
        TestRestaurant.value("INSERT INTO produto_pergunta (id_pergunta, descricao, tipo, resp_min, resp_max) VALUES (?, 'MOLHO', 0, 0, 1) RETURNING 1", 3);
        // Links question 3 to product 10 at sequence 0, and question 1 to product 11 at sequence
        // 1.
        TestRestaurant.value("INSERT INTO produto_versus_pergunta (id_produto, id_pergunta, seq) VALUES (?, 3, 0), (?, 1, 1) RETURNING 1", 10, 11);
        // tomato comes on the burger without being a default of it
        TestRestaurant.value("INSERT INTO produto_obs (id_produto, id_obs, selecao, valor, padrao) VALUES (?, 1, true, 0, false) RETURNING 1", 10);
        // Lets the sync write product icons to external storage.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        InitialMenuActivity activity = Robolectric.buildActivity(InitialMenuActivity.class).setup().get();
        activity.findViewById(R.id.btSincronize).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btGenericLeft).performClick();
        TestRestaurant.await(() -> "Lista de produtos sincronizada com sucesso!".equals(ShadowToast.getTextOfLatestToast()));

        DatabaseHelper db = new DatabaseHelper(activity);
        List<String> groups = new ArrayList<>();
        db.findAllGroups().forEach(group -> groups.add(group.getCode() + " " + group.getShortDescription()));
        // Groups come back as code and description; the double space means the favorites
        // description itself begins with a space.
        assertEquals("[-1  FAVORITOS, 1 BEBIDAS, 5 COMBOS, 2 LANCHES, 3 PIZZAS, 4 PORCOES]", groups.toString());

        // Code "20g" resolves to item 22 priced 55.0, flagged both as half and as fraction.
        Item pizza = db.findItemFromACode("20g");
        assertEquals(22, pizza.getCode());
        assertEquals(55.0, pizza.getPrice(), 0);
        assertTrue(pizza.isHalf() && pizza.getIsFraction());

        List<String> remarks = new ArrayList<>();
        for (Remark remark : db.findRemarksFromAItemCode(10)) {
            remarks.add(remark.getShortDescription() + " " + remark.getPrice());
        }
        // Remarks of product 10 with their prices, the tomato from the insert above listed first.
        assertEquals("[TOMATE 0.0, AO PONTO 0.0, BACON 4.0, BEM PASSADO 0.0, MAL PASSADO 0.0]", remarks.toString());

        // Product 40 is a combo: its parts are fries and the burger, and it carries two questions,
        // the second with two answers.
        List<Item> combo = db.findItemCompositionsFromCodeItem(40);
        assertEquals("BATATA FRITA", combo.get(0).getShortDescription());
        assertEquals("X-BURGUER", combo.get(1).getShortDescription());
        List<ProductQuestionVO> questions = db.findItemFromACode("40").getProductQuestionList();
        assertEquals(2, questions.size());
        assertEquals("PONTO DA CARNE", questions.get(0).getQuestionsAnswersVOList().get(0).getDescription());
        assertEquals(2, questions.get(1).getQuestionsAnswersVOList().size());
        assertEquals("SUCO LARANJA", questions.get(1).getQuestionsAnswersVOList().get(1).getShortDescription());
        // Product 11 keeps its own question even though product 10's first question has no
        // answers.
        assertEquals(1, db.findItemFromACode("11").getProductQuestionList().size());

        File icons = new File(Environment.getExternalStorageDirectory(), "obvitia_mobile/icons");
        // An icon file is written for product 1 but none for product 2.
        assertTrue(new File(icons, "1.png").exists());
        assertFalse(new File(icons, "2.png").exists());
        // The sync also stores the product sizes as one pipe-separated preference.
        assertEquals("P|M|G", activity.getSharedPreferences("obvitia_mobile_settings", 0).getString("product_sizes", null));
    }

    @Test
    public void printAsksTheServerToPrintTheTablesBill() throws Exception {
        TestRestaurant.open(RuntimeEnvironment.getApplication());
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("obvitia_mobile_settings", 0);
        // The stored user is kept aside, removed to get the refusal, and then restored for the
        // second run.
        String user = preferences.getString("user", null);
        preferences.edit().remove("user").commit();
        printTableOneForThree(Robolectric.buildActivity(InitialMenuActivity.class).setup().get());
        assertEquals("Por favor, selecione um usuário antes de continuar.", ShadowToast.getTextOfLatestToast());

        preferences.edit().putString("user", user).commit();
        printTableOneForThree(Robolectric.buildActivity(InitialMenuActivity.class).setup().get());
        TestRestaurant.await(() -> "Solicitação realizada com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        // A successful print queues one row for table 1 and user 1 with three people, tied to the
        // table's open attendance.
        assertEquals(3, TestRestaurant.value("SELECT f.qtde_pessoas FROM fila_impressao f JOIN atend_mobile am"
                + " ON am.id_atend = f.id_atend AND am.status = 'A' WHERE f.id_ent = ? AND f.id_user = ?", 1, 1));
    }

    /**
     * Enters table 1 and three people, checks the confirmation text and confirms it.
     */
    private static void printTableOneForThree(InitialMenuActivity activity) {
        activity.findViewById(R.id.btPrintRequest).performClick();
        Dialog tableDialog = ShadowDialog.getLatestDialog();
        tableDialog.findViewById(R.id.btOne).performClick();
        tableDialog.findViewById(R.id.btOk).performClick();
        Dialog peopleDialog = ShadowDialog.getLatestDialog();
        peopleDialog.findViewById(R.id.btThree).performClick();
        peopleDialog.findViewById(R.id.btOk).performClick();
        Dialog confirmation = ShadowDialog.getLatestDialog();
        assertEquals("Confirma a impressão da conta do(a) Mesa \"1\"?",
                ((TextView) confirmation.findViewById(R.id.tvDescription)).getText().toString());
        confirmation.findViewById(R.id.btGenericLeft).performClick();
    }

    /** Types a password into the dialog of the menu's Settings item and confirms it. */
    static Dialog enterPassword(InitialMenuActivity activity, String password) {
        chooseMenu(activity, R.id.btConfigMenu);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.tvPassword)).setText(password);
        dialog.findViewById(R.id.btOk).performClick();
        return dialog;
    }

    /** The settings screen the menu has just started, with the intent it was started with. */
    static SettingsActivity settingsStartedBy(InitialMenuActivity activity) {
        // Settings are started for a result; this removes the recorded start and builds the screen
        // from its intent.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    static void chooseMenu(InitialMenuActivity activity, int itemId) {
        activity.findViewById(R.id.btCfg).performClick();
        PopupMenu popupMenu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the item, since the shadow popup does not dispatch
        // menu clicks.
        shadowOf(popupMenu).getOnMenuItemClickListener().onMenuItemClick(popupMenu.getMenu().findItem(itemId));
    }
}
