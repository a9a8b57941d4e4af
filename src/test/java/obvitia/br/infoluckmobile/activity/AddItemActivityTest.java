/*
 * Drives the new-order screen end to end. Each test syncs the menu from the main screen, opens the
 * order activity from the new-order button, and answers its chain of numpad dialogs for table,
 * item code, quantity and card. Every step acts on whichever dialog was shown last, because each
 * confirm opens the next dialog before the click returns. An order service runs against the test
 * database for each test and is stopped afterwards. Outcomes are read from toasts, from the
 * dialogs left on screen, and from the server's tables through TestRestaurant.value.
 */
package obvitia.br.infoluckmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import com.android.volley.NetworkDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.TestRestaurant;
import obvitia.br.infoluckmobile.vo.RemarkVO;
import obvitia.br.orderservice.OrderService;

/** The order job, from the main menu's new-order button, against the order web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AddItemActivityTest {

    /**
     * Indexed by digit value, so type maps a character c to DIGITS[c - '0']; the order must stay
     * zero to nine, and any non-digit character would index out of bounds.
     */
    private static final int[] DIGITS = {R.id.btZero, R.id.btOne, R.id.btTwo, R.id.btThree, R.id.btFour,
            R.id.btFive, R.id.btSix, R.id.btSeven, R.id.btEight, R.id.btNine};

    /**
     * Started fresh in openRestaurant and stopped in stopService, so no test inherits another's
     * running service.
     */
    private OrderService service;

    @Before
    public void openRestaurant() throws Exception {
        TestRestaurant.open(RuntimeEnvironment.getApplication());
        // Started after TestRestaurant.open and given the same host, port, database and
        // credentials that TestRestaurant exposes, so the orders land where the assertions query.
        service = OrderService.start(TestRestaurant.HOST, TestRestaurant.PORT, TestRestaurant.DATABASE,
                TestRestaurant.USER, TestRestaurant.PASSWORD);
    }

    @After
    public void stopService() {
        service.stop();
    }

    @Test
    public void orderOfARemarkedItemAndAHalfIsStored() throws Exception {
        // The number of Volley dispatcher threads before the order; the later await waits for the
        // count to fall back to it, which shows the queue created for sending has been stopped.
        long dispatchers = volleyDispatchers();
        AddItemActivity activity = newOrder();
        ok(type(latest(), "4"));                                 // table 4
        ok(type(latest(), "11"));                                // X-SALADA
        // Kept because the remarks dialog will cover it, and the add click must still go to this
        // quantity dialog.
        Dialog quantity = latest();
        quantity.findViewById(R.id.btRemarks).performClick();
        Dialog remarks = latest();
        ListView list = remarks.findViewById(R.id.lvGenList);
        // Searches the list for TOMATE by description instead of using a fixed position, so the
        // test does not depend on the remark order.
        for (int i = 0; i < list.getCount(); i++) {
            if ("TOMATE".equals(((RemarkVO) list.getItemAtPosition(i)).getShortDescription())) {
                shadowOf(list).performItemClick(i);             // without tomato
            }
        }
        remarks.findViewById(R.id.btGeneric).performClick();
        // Adds the remarked item; the second item is then started from the activity's own add
        // button.
        quantity.findViewById(R.id.btAddAndCheck).performClick();
        activity.findViewById(R.id.btAdd).performClick();
        Dialog code = type(latest(), "20");
        ((CheckBox) code.findViewById(R.id.ckP)).setChecked(true);
        ok(code);                                                // 20P, CALABRESA P
        quantity = latest();
        // One press below the starting quantity gives the half that the later total of 17.50
        // reflects.
        quantity.findViewById(R.id.btMinus).performClick();      // 1/2
        quantity.findViewById(R.id.btSend).performClick();
        ok(type(latest(), "8"));                                 // card 8
        // The send runs asynchronously, so the test polls for the success toast instead of
        // asserting straight after the click.
        TestRestaurant.await(() -> "Pedido enviado com sucesso!".equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(activity.isFinishing());
        TestRestaurant.await(() -> volleyDispatchers() == dispatchers);    // the send's queue is stopped
        // The query closes card 8 of table 4 through encerra_comandas and keeps rows with
        // dscordenacao 'A'. For each item it writes the description, then ' SEM ' with the
        // unselected remarks, then the total rounded to two places. Rows are joined by ', ' in
        // item id order, so one string checks both items, the tomato removal and both prices.
        assertEquals("X-SALADA SEM TOMATE 24.00, CALABRESA P 17.50", TestRestaurant.value("SELECT string_agg(e.dsc"
                + " || coalesce(' SEM ' || (SELECT string_agg(o.dsc_full, ',') FROM atend_item_obs aio JOIN obs o"
                + " USING (id_obs) WHERE aio.id_atend_item = e.id_atend_item AND NOT aio.selecao), '')"
                + " || ' ' || round(e.total, 2), ', ' ORDER BY e.id_atend_item)"
                + " FROM encerra_comandas(?, ?) e WHERE e.dscordenacao = 'A'", 4, 8));
    }

    @Test
    public void unknownTableIsRefusedAndItsFieldCleared() throws Exception {
        AddItemActivity activity = newOrder();
        // Table 99 passes the local prompt; the refusal comes from the server only after the order
        // is sent.
        ok(type(latest(), "99"));
        ok(type(latest(), "3"));                                 // AGUA
        latest().findViewById(R.id.btSend).performClick();
        Dialog card = latest();
        // Confirming with no digits typed sends the order without a card number.
        ok(card);                                                // no card
        // The refusal arrives asynchronously, so this waits for a dialog other than the card
        // prompt that has a description view.
        TestRestaurant.await(() -> latest() != card && latest().findViewById(R.id.tvDescription) != null);
        Dialog refusal = latest();
        assertEquals("MESA 99 NAO DISPONIVEL", ((TextView) refusal.findViewById(R.id.tvDescription)).getText().toString());
        refusal.findViewById(R.id.btGenericLeft).performClick();
        // After the refusal is dismissed, the table field is emptied and the table prompt is shown
        // again.
        assertEquals("", ((TextView) activity.findViewById(R.id.tvEntityNumber)).getText().toString());
        assertEquals("Número Mesa", shadowOf(latest()).getTitle().toString());
        // No transaction row is written for the refused order.
        assertEquals(0L, TestRestaurant.value("SELECT count(*) FROM atend_mobile_transacao"));
    }

    @Test
    public void answeringTheQuestionsAgainKeepsOneFreeTextRemark() throws Exception {
        // Adds question 3 (one answer required, at most one) with answer 7, linked to product 2.
        // Each insert ends in RETURNING so that it yields a value, as the other queries do.
        TestRestaurant.value("INSERT INTO produto_pergunta (id_pergunta, descricao, tipo, resp_min, resp_max) VALUES (?, 'GELO', 0, 1, 1) RETURNING 1", 3);
        TestRestaurant.value("INSERT INTO produto_resposta (id_resposta, id_pergunta, observacao, valor, ativo) VALUES (?, 3, 'SEM GELO', 0, true) RETURNING 1", 7);
        TestRestaurant.value("INSERT INTO produto_versus_pergunta (id_produto, id_pergunta, seq) VALUES (?, 3, 1) RETURNING 1", 2);
        newOrder();
        ok(type(latest(), "4"));                                 // table 4
        ok(type(latest(), "2"));                                 // SUCO LARANJA: its question opens at once
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The question dialog opens right after the quantity dialog, so the quantity dialog is
        // second to last in the shown list, not the latest.
        Dialog quantity = shown.get(shown.size() - 2);
        // Selects the only answer inserted above.
        shadowOf((ListView) latest().findViewById(R.id.lvGenList)).performItemClick(0);
        latest().findViewById(R.id.btGeneric).performClick();
        // Reopening the remarks answers the question a second time; the final assertion expects
        // the free-text remark once, not repeated.
        quantity.findViewById(R.id.btRemarks).performClick();    // answered again
        latest().findViewById(R.id.btGeneric).performClick();
        quantity.findViewById(R.id.btSend).performClick();
        ok(type(latest(), "8"));                                 // card 8
        TestRestaurant.await(() -> "Pedido enviado com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        // Reads the newest item row for product 2, which is the one just sent.
        assertEquals("SEM GELO", TestRestaurant.value("SELECT obs FROM atend_mobile_item WHERE id_produto = ? ORDER BY id_atend_item DESC LIMIT 1", 2));
    }

    /**
     * Counts live threads that are Volley NetworkDispatcher instances; a running request queue
     * holds such threads, so the count rises while one is open.
     */
    static long volleyDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    /** The main screen: the menu synced from the database, then the new-order button. */
    private static AddItemActivity newOrder() throws Exception {
        // Builds a fresh launcher, grants storage-write permission, confirms the sync and waits
        // for its toast. This ensures the products used by the tests exist on the device before
        // ordering.
        InitialMenuActivity menu = Robolectric.buildActivity(InitialMenuActivity.class).setup().get();
        shadowOf(menu.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu.findViewById(R.id.btSincronize).performClick();
        latest().findViewById(R.id.btGenericLeft).performClick();
        TestRestaurant.await(() -> "Lista de produtos sincronizada com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        menu.findViewById(R.id.btNewRequest).performClick();
        // Robolectric records started activities without launching them, so the order activity is
        // built from the intent the button produced.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        return Robolectric.buildActivity(AddItemActivity.class, intent).setup().get();
    }

    /**
     * Returns the dialog shown most recently; the tests rely on each click opening its dialog
     * before the click returns.
     */
    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the digits on the dialog's numpad. */
    private static Dialog type(Dialog dialog, String digits) {
        for (char c : digits.toCharArray()) {
            // Characters map to their digit button by numeric value, for example '4' to DIGITS[4].
            dialog.findViewById(DIGITS[c - '0']).performClick();
        }
        return dialog;
    }

    private static void ok(Dialog dialog) {
        // Confirms the dialog, which typically opens the next dialog in the chain.
        dialog.findViewById(R.id.btOk).performClick();
    }
}
