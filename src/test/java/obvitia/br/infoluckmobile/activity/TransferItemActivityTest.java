/*
 * Moves items between cards through the item transfer screen, and calls the transfer services
 * directly to check the refusals. card5Items opens the screen via
 * TransferCardActivityTest.fromStart, loads card 5 and checks that it has three items. chooseItem
 * then marks one item by its text, and transfer confirms and waits for the expected toast.
 * CARD_5_ITEMS lists the short product names of one card in one attendance, sorted, so the checks
 * compare a single joined string.
 */
package obvitia.br.infoluckmobile.activity;

import static obvitia.br.infoluckmobile.activity.TransferCardActivityTest.fromStart;
import static obvitia.br.infoluckmobile.activity.TransferCardActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.TestRestaurant;
import obvitia.br.infoluckserver.service.GetAllProductsFromACard;
import obvitia.br.infoluckserver.service.TransferProduct;

@RunWith(RobolectricTestRunner.class)
public class TransferItemActivityTest {

    /**
     * Takes the attendance id and card id, in that order. The result is null when the card has no
     * items there.
     */
    private static final String CARD_5_ITEMS = "SELECT string_agg(p.dsc_short, ',' ORDER BY p.dsc_short) FROM atend_mobile_item ami"
            + " JOIN produto p ON p.id_produto = ami.id_produto WHERE ami.id_atend = ? AND ami.id_cartao = ?";

    @Test
    public void movesTheBurgerFromCard5ToCard8() throws Exception {
        TransferItemActivity activity = card5Items();
        // Card 5's items add up to 62.00: 12.00 in cans, 26.00 for the burger and 24.00 for the
        // salad.
        assertEquals("R$ 62,00", ((TextView) activity.findViewById(R.id.tvSubtotal)).getText().toString());
        chooseItem(activity, "X-BURGUER");

        activity.findViewById(R.id.btAddToCard).performClick();
        type(ShadowDialog.getLatestDialog(), "8");
        transfer(activity, "Produto(s) transferido(s) com sucesso!");

        // After the transfer, card 8 in attendance 1 holds only the burger.
        assertEquals("X-BURGUER", TestRestaurant.value(CARD_5_ITEMS, 1, 8));
    }

    @Test
    public void namesAnUnknownCardAndTheTableOfACardOpenElsewhere() throws Exception {
        TransferItemActivity activity = card5Items();
        chooseItem(activity, "X-BURGUER");

        activity.findViewById(R.id.btAddToCard).performClick();
        type(ShadowDialog.getLatestDialog(), "99");
        // An unknown card 99 is refused with a toast naming the card type.
        transfer(activity, "Este(a) Cartão não está disponível. Por favor, selecione outro(a) Cartão.");
        // the destination dialog opens again for another number
        type(ShadowDialog.getLatestDialog(), "7");
        // Card 7 already has an open order on table 2, and the message names that table.
        transfer(activity, "Este(a) Cartão já possui um ou mais pedidos em aberto associados á mesa \"2\"."
                + " Por favor selecione outro(a) Cartão para transferência.");
    }

    @Test
    public void transferProductRefusesAnUnknownOrForeignCardWithoutWriting() throws Exception {
        TestRestaurant.open(RuntimeEnvironment.getApplication());
        String h = TestRestaurant.HOST, p = TestRestaurant.PORT, d = TestRestaurant.DATABASE, u = TestRestaurant.USER, w = TestRestaurant.PASSWORD;
        String items = "[{\"atendItemId\":1},{\"atendItemId\":2}]";

        // Card 8 has nothing to list yet, so the service returns 2002.
        assertEquals("2002", new GetAllProductsFromACard().processRequest(h, p, d, u, w, 8));
        // The fourth argument tells whether the numbers are cards (true) or tables (false). Both
        // calls with 99 return 2000.
        assertEquals("2000", new TransferProduct().processRequest(h, p, d, u, w, 5, 99, true, items));
        // without cards the numbers are tables, and they must exist as cards too
        assertEquals("2000", new TransferProduct().processRequest(h, p, d, u, w, 1, 99, false, items));
        // The part after the colon is the table where card 7 is open, the same 2 the screen's
        // message shows.
        assertEquals("2005:2", new TransferProduct().processRequest(h, p, d, u, w, 5, 7, true, items));
        // None of the refused calls moved an item: card 5 still has its three.
        assertEquals("REFRI LATA,X-BURGUER,X-SALADA", TestRestaurant.value(CARD_5_ITEMS, 1, 5));
    }

    private static TransferItemActivity card5Items() throws Exception {
        TransferItemActivity activity = (TransferItemActivity) fromStart(R.id.btItemTransfer, TransferItemActivity.class);
        activity.findViewById(R.id.btAddFromCard).performClick();
        type(ShadowDialog.getLatestDialog(), "5");
        // The items load asynchronously, so the adapter stays null until they arrive.
        TestRestaurant.await(() -> ((ListView) activity.findViewById(R.id.lvSelectedItems)).getAdapter() != null);
        assertEquals(3, ((ListView) activity.findViewById(R.id.lvSelectedItems)).getAdapter().getCount());
        return activity;
    }

    private static void chooseItem(TransferItemActivity activity, String description) {
        ListView items = activity.findViewById(R.id.lvSelectedItems);
        // Rows must be laid out before clickFirstItemContainingText can find the item by its text.
        shadowOf(items).populateItems();
        shadowOf(items).clickFirstItemContainingText(description);
    }

    private static void transfer(TransferItemActivity activity, String toast) throws InterruptedException {
        activity.findViewById(R.id.btTransfer).performClick();
        // btGenericLeft accepts the confirmation dialog that the transfer button opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.btGenericLeft).performClick();
        TestRestaurant.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }
}
