/*
 * Moves cards between tables through the screens, then calls the server services directly for the
 * cases the screens do not reach. fromStart goes from the main menu through the transfer options
 * to the chosen screen, building each activity from the intent its predecessor recorded. type
 * presses numpad digits in a dialog and then OK, and TransferItemActivityTest uses it as well.
 * Results are checked in the database through TestRestaurant.value and in the service return
 * codes.
 */
package obvitia.br.infoluckmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.TestRestaurant;
import obvitia.br.infoluckserver.service.GetAllCardsFromAEntity;
import obvitia.br.infoluckserver.service.TransferCard;

@RunWith(RobolectricTestRunner.class)
public class TransferCardActivityTest {

    /**
     * Indexed by digit value, so DIGITS[3] is the button for 3.
     */
    private static final int[] DIGITS = {R.id.btZero, R.id.btOne, R.id.btTwo, R.id.btThree, R.id.btFour,
            R.id.btFive, R.id.btSix, R.id.btSeven, R.id.btEight, R.id.btNine};

    @Test
    public void movesTheCardsOfTable1ToTable4() throws Exception {
        TransferCardActivity activity = (TransferCardActivity) fromStart(R.id.btCardTransfer, TransferCardActivity.class);

        activity.findViewById(R.id.btAddFromEntity).performClick();
        type(ShadowDialog.getLatestDialog(), "1");
        // The empty-table notice hides once the source table's cards have loaded.
        TestRestaurant.await(() -> activity.findViewById(R.id.tvNothingEntity).getVisibility() == View.GONE);
        ListView cards = activity.findViewById(R.id.lvSelectedCards);
        assertEquals(2, cards.getAdapter().getCount());
        // populateItems lays out the rows so that they can be found by their text.
        shadowOf(cards).populateItems();
        shadowOf(cards).clickFirstItemContainingText("COMANDA 05");
        shadowOf(cards).clickFirstItemContainingText("COMANDA 06");

        activity.findViewById(R.id.btAddToEntity).performClick();
        type(ShadowDialog.getLatestDialog(), "4");
        activity.findViewById(R.id.btTransfer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btGenericLeft).performClick();
        TestRestaurant.await(() -> "Transferência realizada com sucesso!".equals(ShadowToast.getTextOfLatestToast()));

        // Both cards, 5 and 6, now have items on table 4's open attendance.
        assertEquals("5,6", TestRestaurant.value("SELECT string_agg(DISTINCT ami.id_cartao::text, ',') FROM atend_mobile am"
                + " JOIN atend_mobile_item ami ON ami.id_atend = am.id_atend WHERE am.status = 'A' AND am.id_ent = ?", 4));
        // After the transfer, table 1 is left with status E.
        assertEquals("E", TestRestaurant.value("SELECT status FROM entidade WHERE id_ent = ?", 1));
    }

    @Test
    public void transferCardStopsOnATableWithoutBillAndKeepsTheBillOnAFailure() throws Exception {
        TestRestaurant.open(RuntimeEnvironment.getApplication());
        // The services take the connection fields on every call, in this order: host, port,
        // database, user, password.
        String h = TestRestaurant.HOST, p = TestRestaurant.PORT, d = TestRestaurant.DATABASE, u = TestRestaurant.USER, w = TestRestaurant.PASSWORD;

        // Table 5 has no open bill, so listing its cards returns 2004, and a transfer from it
        // returns the same code.
        assertEquals("2004", new GetAllCardsFromAEntity().processRequest(h, p, d, u, w, 5));
        assertEquals("2004", new TransferCard().processRequest(h, p, d, u, w, 5, 4, "[]", 1));
        // table 10 is blocked: the database refuses it and the whole transfer is rolled back
        assertEquals("1900", new TransferCard().processRequest(h, p, d, u, w, 1, 10, "[]", 1));
        // Attendance 1 is still open on table 1, which shows the refused transfer wrote nothing.
        assertEquals(1, TestRestaurant.value("SELECT id_ent FROM atend_mobile WHERE status = 'A' AND id_atend = ?", 1));
    }

    /** Opens the app, goes to the transfer options with btTransfer and opens the screen behind the given option. */
    static Activity fromStart(int option, Class<? extends Activity> screen) throws Exception {
        TestRestaurant.open(RuntimeEnvironment.getApplication());
        InitialMenuActivity menu = Robolectric.buildActivity(InitialMenuActivity.class).setup().get();
        menu.findViewById(R.id.btTransfer).performClick();
        // Robolectric only records the started activity, so each screen is built from the intent
        // its predecessor sent.
        Intent toOptions = shadowOf(menu).getNextStartedActivity();
        TransferOptionsActivity options = Robolectric.buildActivity(TransferOptionsActivity.class, toOptions).setup().get();
        options.findViewById(option).performClick();
        Intent toScreen = shadowOf(options).getNextStartedActivity();
        // Checks that the option really leads to the expected screen before building it.
        assertEquals(screen.getName(), toScreen.getComponent().getClassName());
        return Robolectric.buildActivity(screen, toScreen).setup().get();
    }

    /** Types the digits on a numpad dialog and presses OK. */
    static void type(Dialog dialog, String digits) {
        for (char digit : digits.toCharArray()) {
            // digit - '0' turns '0'..'9' into 0..9. Any other character indexes outside the array
            // and throws.
            dialog.findViewById(DIGITS[digit - '0']).performClick();
        }
        dialog.findViewById(R.id.btOk).performClick();
    }
}
