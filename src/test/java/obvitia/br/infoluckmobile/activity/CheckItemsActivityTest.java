/*
 * Tests the check-bill screen reached from the launcher. Each test stores a waiter ("id:name") and
 * a close-card mode in the app's preferences, presses the check button, and builds the activity
 * that was started. It then types a one-digit table number and waits for the loading dialog to
 * close. The assertions read the header texts and the adapter rows. For closes, they read the
 * toast and the server tables. The package-visible helpers next, text, enterTable and the starters
 * are written so other tests in this package can reuse them.
 */
package obvitia.br.infoluckmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.TestRestaurant;

@RunWith(RobolectricTestRunner.class)
public class CheckItemsActivityTest {

    @Test
    public void checkingATableShowsItsBillAndClosingSendsItToTheCashier() throws Exception {
        // ANA with close mode 1; table 3 holds two items.
        CheckItemsActivity check = openCheckItems("1:ANA", 1);
        enterTable(check, R.id.btThree);
        assertEquals("Item(s): 2", text(check, R.id.tvQtdTotal));
        assertEquals("1 x 18,00 = 18,00", row(check, 0, R.id.tvPrice));
        assertEquals("R$ 19,80", text(check, R.id.tvSubtotal));

        check.findViewById(R.id.btCloseRequest).performClick();
        // Confirms the close in the dialog that the close button opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.btGenericLeft).performClick();
        TestRestaurant.await(() -> "Solicitação realizada com sucesso".equals(ShadowToast.getTextOfLatestToast()));
        // After the close succeeds, the screen's item list is emptied.
        assertEquals("Item(s): 0", text(check, R.id.tvQtdTotal));
        // The attendance is marked 'F' and the cashier queue row asks for the bill to be closed.
        assertEquals("F", TestRestaurant.value("SELECT status FROM atend_mobile WHERE id_ent = ?", 3));
        assertEquals(true, TestRestaurant.value("SELECT fechar_conta FROM fila_caixa WHERE id_ent = ?", 3));
    }

    @Test
    public void lineTotalsAddUpToTheSubtotals() throws Exception {
        CheckItemsActivity check = openCheckItems("1:ANA", 1);
        enterTable(check, R.id.btOne);
        assertEquals("Item(s): 7", text(check, R.id.tvQtdTotal));
        // A line total can exceed quantity times price, as in 1 x 22,00 = 26,00, so the shown
        // total is not recomputed from the other two figures.
        assertEquals("1 x 22,00 = 26,00", row(check, 1, R.id.tvPrice));
        assertEquals("2 x 6,00 = 12,00", row(check, 2, R.id.tvPrice));
        assertEquals("Cartão 6 - SUCO LARANJA", row(check, 5, R.id.tvDescription));
        assertEquals("1 x 3,00 = 3,00", row(check, 5, R.id.tvPrice));
        assertEquals("1 x 12,10 = 12,10", row(check, 6, R.id.tvPrice));
        // Product subtotal 121,00 plus service 12,10 (a tenth of it) gives 133,10; unticking the
        // service rate drops the subtotal back to 121,00.
        assertEquals("R$ 121,00", text(check, R.id.tvSubtotalProduct));
        assertEquals("R$ 12,10", text(check, R.id.tvSubtotalService));
        assertEquals("R$ 133,10", text(check, R.id.tvSubtotal));
        check.findViewById(R.id.cbServiceRate).performClick();
        assertEquals("R$ 121,00", text(check, R.id.tvSubtotal));
    }

    @Test
    public void aTableWithoutAnOpenBillOrPaymentFormsIsRefused() throws Exception {
        CheckItemsActivity check = openCheckItems("2:BRUNO", 2);
        enterTable(check, R.id.btFour);
        // A free table is refused with an alert right after the number is entered.
        assertEquals("Mesa - 4 LIVRE ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The add button reopens the table prompt on the same screen.
        check.findViewById(R.id.btAddFromEntity).performClick();
        enterTable(check, R.id.btThree);
        // Sends table 3's open attendance to the queue on the server, so the close that follows
        // finds no open bill.
        TestRestaurant.value("SELECT misterluck_enviafila(id_atend, ?) FROM atend_mobile WHERE id_ent = ? AND status = 'A'", 1, 3);
        assertEquals("Este(a) Mesa não possui conta em aberto. Por favor, selecione outro(a) Mesa.", closeOrPay(check));

        check.findViewById(R.id.btAddFromEntity).performClick();
        enterTable(check, R.id.btTwo);
        // Turns off envia_mobile for every payment form, so the server offers none.
        TestRestaurant.value("UPDATE formapagto SET envia_mobile = false RETURNING id_pagto");
        assertEquals("Nenhuma forma de Pagamento foi localizada", closeOrPay(check));

        // In close mode 1 the same no-open-bill case ends with a differently worded toast.
        check = startCheckItems(Robolectric.buildActivity(InitialMenuActivity.class).setup().get(), "1:ANA", 1);
        enterTable(check, R.id.btOne);
        TestRestaurant.value("SELECT misterluck_enviafila(id_atend, ?) FROM atend_mobile WHERE id_ent = ? AND status = 'A'", 1, 1);
        assertEquals("Este(a) mesa não possui conta em aberto. Por favor, selecione outro(a)", closeOrPay(check));
    }

    @Test
    public void onlyCommandModeWarnsOfAFreeTableOnce() throws Exception {
        InitialMenuActivity menu = Robolectric.buildActivity(InitialMenuActivity.class).setup().get();
        TestRestaurant.open(menu);
        // commit writes synchronously, so the activity started next reads the flag.
        menu.getSharedPreferences("obvitia_mobile_settings", 0).edit().putBoolean("enable_only_command", true).commit();
        CheckItemsActivity check = startCheckItems(menu, "2:BRUNO", 2);
        enterTable(check, R.id.btFour);
        assertEquals("Mesa - 4 LIVRE ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Clears the recorded alerts so the next assertion sees only what table 3 produces.
        ShadowAlertDialog.reset();
        check.findViewById(R.id.btAddFromEntity).performClick();
        enterTable(check, R.id.btThree);
        assertEquals("Item(s): 2", text(check, R.id.tvQtdTotal));
        // Only a loading dialog appears for table 3, so the free-table warning came once, for
        // table 4.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    /** Presses the close button (confirming the close when asked) and returns the toast it ends with. */
    private static String closeOrPay(CheckItemsActivity check) throws Exception {
        // Clearing old toasts makes the await below wait for the toast of this press.
        ShadowToast.reset();
        check.findViewById(R.id.btCloseRequest).performClick();
        // The confirmation appears only on some paths; when the latest dialog lacks the button,
        // findViewById returns null and nothing is clicked.
        if (ShadowDialog.getLatestDialog().findViewById(R.id.btGenericLeft) != null) {
            ShadowDialog.getLatestDialog().findViewById(R.id.btGenericLeft).performClick();
        }
        TestRestaurant.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The app's start as the waiter of the given "id:name", with his close permission as the app stores it. */
    static CheckItemsActivity openCheckItems(String user, int closeCard) throws Exception {
        InitialMenuActivity menu = Robolectric.buildActivity(InitialMenuActivity.class).setup().get();
        TestRestaurant.open(menu);
        return startCheckItems(menu, user, closeCard);
    }

    static CheckItemsActivity startCheckItems(InitialMenuActivity menu, String user, int closeCard) throws Exception {
        // Written with commit, so the values are stored before the check button is pressed.
        menu.getSharedPreferences("obvitia_mobile_settings", 0).edit()
                .putString("user", user).putInt("enable_close_card", closeCard).commit();
        menu.findViewById(R.id.btCheckRequest).performClick();
        return next(menu, CheckItemsActivity.class);
    }

    /** Types a one-digit table number into the number prompt and waits for its items. */
    static void enterTable(CheckItemsActivity check, int digitButton) throws Exception {
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(digitButton).performClick();
        prompt.findViewById(R.id.btOk).performClick();
        // The loading dialog is captured right after OK, so the await can watch it close once the
        // items have loaded.
        Dialog progress = ShadowDialog.getLatestDialog();
        TestRestaurant.await(() -> !progress.isShowing());
    }

    /** The activity the given one started, set going with the intent it was given. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // peek leaves the recorded start in place while waiting; get then removes it, and the
        // class is checked before building.
        TestRestaurant.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String row(CheckItemsActivity check, int position, int id) {
        ListView list = check.findViewById(R.id.lvSelectedItems);
        // Builds the row view directly from the adapter, so the check does not depend on the
        // ListView having laid out its children.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
