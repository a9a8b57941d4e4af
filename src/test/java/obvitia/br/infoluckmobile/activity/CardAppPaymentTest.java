/*
 * Tests the card-payment screen's debit path against the external card app. The activity's extras
 * are built from the server's own card and payment-condition answers for table 2, and the screen
 * is started with them. The debit condition is then chosen twice: the app's result is fed back
 * first as a refusal, then as an approval. The test checks the intent handed to the card app, the
 * toast or totals shown, and the debit sum recorded in the payment tables after each attempt.
 */
package obvitia.br.infoluckmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.List;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.TestRestaurant;
import obvitia.br.infoluckmobile.util.JSONUtil;
import obvitia.br.infoluckmobile.vo.ConditionPaymentVO;
import obvitia.br.infoluckmobile.vo.OfficerVO;
import obvitia.br.infoluckserver.service.GetAllConditiosPayment;
import obvitia.br.infoluckserver.service.GetCardPayFromAEntity;

@RunWith(RobolectricTestRunner.class)
public class CardAppPaymentTest {

    @Test
    public void debitByTheCardAppIsRecordedWhenApprovedAndNotWhenRefused() throws Exception {
        // Runs before the processRequest calls, which read the same test database.
        TestRestaurant.open(RuntimeEnvironment.getApplication());
        // The extras of CheckItemsActivity.openPaymentCardActivity for table 2 (one card) and waiter ANA.
        String cards = new GetCardPayFromAEntity().processRequest(TestRestaurant.HOST, TestRestaurant.PORT,
                TestRestaurant.DATABASE, TestRestaurant.USER, TestRestaurant.PASSWORD, 2);
        // The conditions JSON is used twice: as an extra, and in payByDebit to find the debit's
        // grid position, so both see the same order.
        String conditions = new GetAllConditiosPayment().processRequest(TestRestaurant.HOST, TestRestaurant.PORT,
                TestRestaurant.DATABASE, TestRestaurant.USER, TestRestaurant.PASSWORD);
        OfficerVO ana = new OfficerVO();
        ana.setId(1);
        ana.setName("ANA");
        // The card list is parsed with JSONUtil and written back with Gson, rather than passed as
        // the raw server string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentCardActivity.class)
                .putExtra("payCardSelected", new Gson().toJson(JSONUtil.deserializePayCardList(cards)))
                .putExtra("majorEntity", "2").putExtra("USER", ana)
                .putExtra("listConditionsPayment", conditions).putExtra("activity", "CheckItemsActivity");
        PaymentCardActivity activity = Robolectric.buildActivity(PaymentCardActivity.class, intent).setup().get();
        // The debit total for table 2's card, which the approved payment must cover exactly.
        assertEquals("45.65", ((TextView) activity.findViewById(R.id.tvDebitTotal)).getText().toString());

        // The amount extra is twelve digits of cents, for example 45.65 becomes 4565, padded to
        // 000000004565.
        IntentForResult refused = payByDebit(activity, conditions);
        assertEquals("getnet://pagamento/v3/payment", refused.intent.getDataString());
        assertEquals(1001, refused.requestCode);
        assertEquals("000000004565", refused.intent.getStringExtra("amount"));
        // Result "1" is treated as refused; the toast joins the fixed message with the
        // resultDetails text.
        shadowOf(activity).receiveResult(refused.intent, Activity.RESULT_OK,
                new Intent().putExtra("result", "1").putExtra("resultDetails", "NEGADA"));
        assertEquals("Operação não autorizada NEGADA", ShadowToast.getTextOfLatestToast());
        // With no matching payment rows the SQL sum is NULL, so nothing was recorded for the
        // refusal.
        assertNull(debitReceived());

        IntentForResult approved = payByDebit(activity, conditions);
        // Result "0" with the amount echoed back is taken as approved; recording it is
        // asynchronous, hence the await on the received total.
        shadowOf(activity).receiveResult(approved.intent, Activity.RESULT_OK, new Intent().putExtra("result", "0")
                .putExtra("amount", approved.intent.getStringExtra("amount")).putExtra("type", "debit").putExtra("nsu", "123456"));
        TestRestaurant.await(() -> "45.65".equals(((TextView) activity.findViewById(R.id.tvPayReceived)).getText().toString()));
        assertEquals("0.00", ((TextView) activity.findViewById(R.id.tvPayRemaining)).getText().toString());
        // The whole 45.65 is recorded, compared as the BigDecimal the sum comes back as.
        assertEquals(new BigDecimal("45.65"), debitReceived());
    }

    /** Debit received in ANA's payment of table 2's card 7. */
    private static Object debitReceived() throws Exception {
        // Sums vl_recebido of the second-level payment rows whose first-level row belongs to user
        // 1 and has exactly card 7. The payment form is 1, and the card JSON is compared as jsonb,
        // so spacing and key order do not matter.
        return TestRestaurant.value("SELECT sum(t2.vl_recebido) FROM pagto_mobile.atend_mobile_pagto_transacao2 t2"
                + " JOIN pagto_mobile.atend_mobile_pagto_transacao1 t1 USING (id_transacao1)"
                + " WHERE t2.id_pagto = ? AND t1.id_user = ? AND t1.cartoes::jsonb = ?::jsonb", 1, 1, "[{\"id_cartao\": 7}]");
    }

    /** Taps the debit condition and confirms the amount offered (what remains); the card app is started. */
    private static IntentForResult payByDebit(PaymentCardActivity activity, String conditions) {
        List<ConditionPaymentVO> list = JSONUtil.deserializeConditionPaymentList(conditions);
        int position = 0;
        // Finds the debit condition's index in the same list order the grid shows; if no condition
        // has that description, get throws IndexOutOfBoundsException.
        while (!list.get(position).getDescription_payment().equals("CARTAO DE DEBITO")) {
            position++;
        }
        GridView grid = activity.findViewById(R.id.gridViewPayment);
        // performItemClick needs a row view, so one is built from the adapter for that position.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPay).performClick();
        // getNextStartedActivityForResult removes the recorded start, so the second call in the
        // test sees only the new one.
        return shadowOf(activity).getNextStartedActivityForResult();
    }
}
