/*
 * Drives the main menu's print flow for table 1 and reads back what reached the device printer,
 * then makes the printer fail once and checks that the flow still ends. printTable1 walks the
 * dialogs from the print button to the confirmation, then waits until the expected toast is
 * showing and the progress dialog it captured has closed. The test relies on TestRestaurant.open
 * to seed the restaurant data, and the printer object it reads is the same one the activity prints
 * on. That printer also keeps the state that makes the second print fail.
 */
package obvitia.br.infoluckmobile.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.pax.dal.IPrinter;
import com.pax.neptunelite.api.NeptuneLiteUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.TestRestaurant;

@RunWith(RobolectricTestRunner.class)
public class PaxPrintTest {

    @Test
    public void printsTheTablesBillOnThePaxPrinterAndClearsTheProgressWhenItFails() throws Exception {
        // The manufacturer is set before the activity is built, because the test expects the
        // printout to reach the printer fetched below rather than another output.
        ShadowBuild.setManufacturer("PAX");
        TestRestaurant.open(RuntimeEnvironment.getApplication());
        InitialMenuActivity activity = Robolectric.buildActivity(InitialMenuActivity.class).setup().get();
        // The printer is taken from the same DAL singleton the app uses, so getSlip sees what the
        // activity printed and failNextStart affects the app's next print.
        IPrinter printer = NeptuneLiteUser.getInstance().getDal(activity).getPrinter();

        // A success toast only counts once the progress dialog has also closed, because
        // printTable1 waits for both before returning.
        Dialog progress = printTable1(activity, "Impressão realizada com sucesso!");
        String slip = printer.getSlip();
        // The header ends with the start time of table 1's open attendance, read from the database
        // and formatted as dd/MM/yyyy HH:mm:ss. The comparison therefore holds whatever time the
        // fixture recorded.
        assertTrue(slip, slip.startsWith("\nCANTINA DO PORTO\nCONSUMO\n\nMESA 1\nAtendimento: 1\nEntrou     : "
                + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(TestRestaurant.value(
                "SELECT dh_inicio FROM atend_mobile WHERE id_ent = ? AND status = 'A'", 1)) + "\n"));
        // Each item prints its name, then quantity x unit price and the line total: for example
        // 2.00 x 6.00 gives 12.00. The service fee line is 10% of the items: 12 + 26 + 24 + 18 +
        // 38 + 3 = 121.00, which gives 12.10.
        assertTrue(slip, slip.contains("CARTAO No: 0\n"
                + " REFRIGERANTE LATA\n 2.00   x  6.00     12.00\n"
                + " X-BURGUER\n 1.00   x  26.00    26.00\n"
                + " X-SALADA\n 1.00   x  24.00    24.00\n"
                + " BATATA FRITA\n 1.00   x  18.00    18.00\n"
                + " COMBO BURGUER BATATA B\n 1.00   x  38.00    38.00\n"
                + " SUCO DE LARANJA 500ML\n 1.00   x  3.00     3.00\n"
                + " TAXA DE SERVICO 10%\n 1.00   x  12.10    12.10\n"));
        // 121.00 in items plus 12.10 in service fee gives the 133.10 total.
        assertTrue(slip, slip.contains("TOTAL     133.10\n"));
        assertFalse(progress.isShowing());

        // Only the next print start throws, so this second run must end with the failure toast and
        // a closed progress dialog. Otherwise printTable1's await does not complete.
        printer.failNextStart(new IllegalStateException("printer fault"));
        printTable1(activity, "Falha ao imprimir.");
    }

    /** Table 1, people left empty, confirmed; waits for the toast and the progress to close. */
    private static Dialog printTable1(InitialMenuActivity activity, String toast) throws Exception {
        // The print button opens a numpad dialog, where the table number is typed one digit at a
        // time.
        activity.findViewById(R.id.btPrintRequest).performClick();
        Dialog table = ShadowDialog.getLatestDialog();
        table.findViewById(R.id.btOne).performClick();
        table.findViewById(R.id.btOk).performClick();
        // The second dialog is the people count, confirmed while still empty. The confirmation
        // dialog follows, and btGenericLeft is its accept button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btGenericLeft).performClick();
        // Taken right after confirming, the latest dialog is the progress dialog of the print,
        // which must be closed before the await condition holds.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waiting on the toast alone could pass before the background print finishes, so the
        // closed progress dialog is part of the condition.
        TestRestaurant.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()) && !progress.isShowing());
        return progress;
    }
}
