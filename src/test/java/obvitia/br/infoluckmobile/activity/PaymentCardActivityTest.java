/*
 * Goes from the start screen through the check-items flow to the card payment screen of a table,
 * and checks how registered payments, removals and the final settlement are reflected on screen
 * and in the database. pay taps a payment condition in the grid, optionally types an amount,
 * confirms, and waits for the progress dialog to close. Removals press a button inside a row of
 * the details list and wait the same way. Confirming asks for a CPF/CNPJ and, after the server
 * answers, the test checks the stored attendance status and payment rows.
 */
package obvitia.br.infoluckmobile.activity;

import static obvitia.br.infoluckmobile.activity.CheckItemsActivityTest.enterTable;
import static obvitia.br.infoluckmobile.activity.CheckItemsActivityTest.next;
import static obvitia.br.infoluckmobile.activity.CheckItemsActivityTest.openCheckItems;
import static obvitia.br.infoluckmobile.activity.CheckItemsActivityTest.text;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.TestRestaurant;

@RunWith(RobolectricTestRunner.class)
public class PaymentCardActivityTest {

    /**
     * Grid positions of the payment conditions. The PIX entry is stored with id_pagto 4, as the
     * final query in the first test shows.
     */
    private static final int CASH = 2, PIX = 3;

    @Test
    public void registeringPaymentsAndSendingThemSettlesTheTable() throws Exception {
        CheckItemsActivity check = openCheckItems("2:BRUNO", 2);
        enterTable(check, R.id.btOne);
        check.findViewById(R.id.btCloseRequest).performClick();
        SelectCardPayActivity cards = next(check, SelectCardPayActivity.class);
        cards.findViewById(R.id.btOk).performClick();
        // Pressing OK with no card chosen is refused with a toast and does not move on.
        assertEquals("Selecione um cartão para efetuar o pagamento ", ShadowToast.getTextOfLatestToast());
        click(cards.findViewById(R.id.lvGenList), 0);
        click(cards.findViewById(R.id.lvGenList), 1);
        cards.findViewById(R.id.btOk).performClick();
        PaymentCardActivity payment = next(cards, PaymentCardActivity.class);
        // Cards 0 and 1 together owe 133.10, the same total the table's printed bill shows.
        assertEquals("133.10", text(payment, R.id.tvDebitTotal));

        pay(payment, CASH, "50");
        // With no amount typed, the dialog keeps the remaining 83.10 (133.10 − 50), and that pays
        // the rest.
        pay(payment, PIX, null);
        assertEquals("0.00", text(payment, R.id.tvPayRemaining));
        payment.findViewById(R.id.btDetailsPayment).performClick();
        // Row 0 is the 50.00 cash payment: removing it raises the remaining amount from 0.00 back
        // to 50.00.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.lvDeletePaymentCard), 0, R.id.btDeletePayment);
        assertEquals("50.00", text(payment, R.id.tvPayRemaining));
        pay(payment, PIX, "50");

        payment.findViewById(R.id.btConfirmPayment).performClick();
        Dialog document = ShadowDialog.getLatestDialog();
        ((TextView) document.findViewById(R.id.etCpfCnpj)).setText("12345678908");
        document.findViewById(R.id.btConfirmCpfCnpj).performClick();
        assertEquals("Informe um CPF ou CNPJ válido .", ShadowToast.getTextOfLatestToast());
        ((TextView) document.findViewById(R.id.etCpfCnpj)).setText("12345678909");
        document.findViewById(R.id.btConfirmCpfCnpj).performClick();
        TestRestaurant.await(() -> "Pagamento realizado com sucesso . ".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("P", TestRestaurant.value("SELECT status FROM atend_mobile WHERE id_ent = ?", 1));
        assertEquals("12345678909", TestRestaurant.value("SELECT cpf_cnpj FROM pagto_mobile.atend_mobile_pagto"));
        // Only the two PIX payments remain after the removal, 50.00 + 83.10 = 133.10, both with id
        // 4, ordered by amount.
        assertEquals("4:50.00 4:83.10", TestRestaurant.value(
                "SELECT string_agg(id_pagto || ':' || valor_recebido, ' ' ORDER BY valor_recebido) FROM pagto_mobile.atend_mobile_pagto_forma"));
    }

    @Test
    public void paymentTotalsGiveChangeOnlyInCash() throws Exception {
        PaymentCardActivity payment = openPayment(R.id.btThree);
        // Table 3 with its one card owes 19.80, and the screen opens directly without a card
        // selection step.
        assertEquals("19.80", text(payment, R.id.tvDebitTotal));
        assertEquals(" Nenhum pagamento informado. ", toastAfterClick(payment, R.id.btDetailsPayment));
        assertEquals(" Contém valor pendente para pagamento. ", toastAfterClick(payment, R.id.btConfirmPayment));
        click(payment.findViewById(R.id.gridViewPayment), PIX);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvPaid)).setText("25");
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPay).performClick();
        // Paying 25 by PIX would exceed the 19.80 owed, and change is only allowed in cash, so the
        // amount is refused and the dialog is left with its back button.
        assertEquals("Valor informado maior que débito do cliente, aceito valor de troco apenas em dinheiro. ", ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().findViewById(R.id.btBackPayInsert).performClick();
        // A zero cash amount registers nothing, as the following details check shows.
        pay(payment, CASH, "0");
        assertEquals(" Nenhum pagamento informado. ", toastAfterClick(payment, R.id.btDetailsPayment));

        // The comma decimal is accepted: 20,00 is read as 20.00 and gives 20.00 − 19.80 = 0.20
        // change, shown under the TROCO label.
        pay(payment, CASH, "20,00");
        assertEquals("20.00", text(payment, R.id.tvPayReceived));
        assertEquals("TROCO 0.20", text(payment, R.id.tvPaymentRemainigChange) + " " + text(payment, R.id.tvPayRemaining));
        click(payment.findViewById(R.id.gridViewPayment), PIX);
        // Once the total is covered, further conditions are refused before their dialog opens.
        assertEquals("Pagamento total já informado. ", ShadowToast.getTextOfLatestToast());

        payment.findViewById(R.id.btConfirmPayment).performClick();
        // Confirming with the document field left empty still settles the payment.
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmCpfCnpj).performClick();
        TestRestaurant.await(() -> "Pagamento realizado com sucesso . ".equals(ShadowToast.getTextOfLatestToast()));
        // The stored row keeps both the amount received and the 19.80 actually written off.
        assertEquals("20.00 19.80", TestRestaurant.value("SELECT valor_recebido || ' ' || valor_baixado FROM pagto_mobile.atend_mobile_pagto_forma"));
    }

    @Test
    public void removingAPaymentNoLongerOpenOnTheServerIsRefused() throws Exception {
        PaymentCardActivity payment = openPayment(R.id.btThree);
        pay(payment, CASH, "10");
        // Meanwhile the same waiter finishes another payment elsewhere, which closes his open one.
        TestRestaurant.value("SELECT pagto_mobile.misterluck_pagto_transacao_encerrar(?)", 2);
        payment.findViewById(R.id.btDetailsPayment).performClick();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.lvDeletePaymentCard), 0, R.id.btDeletePayment);
        assertEquals("Não foi localizado lançamentos para remover ", ShadowToast.getTextOfLatestToast());
        // The refused removal leaves the received amount shown unchanged at 10.00.
        assertEquals("10.00", text(payment, R.id.tvPayReceived));
    }

    /** The payment screen of a table with one card, reached from the app's start. */
    private static PaymentCardActivity openPayment(int tableDigit) throws Exception {
        CheckItemsActivity check = openCheckItems("2:BRUNO", 2);
        enterTable(check, tableDigit);
        check.findViewById(R.id.btCloseRequest).performClick();
        return next(check, PaymentCardActivity.class);
    }

    private static String toastAfterClick(PaymentCardActivity payment, int button) {
        // Reset first so that an earlier toast cannot be mistaken for this click's answer.
        ShadowToast.reset();
        payment.findViewById(button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps a payment condition, types the amount (null keeps the remaining amount offered) and waits for the server. */
    private static void pay(PaymentCardActivity payment, int condition, String amount) throws Exception {
        click(payment.findViewById(R.id.gridViewPayment), condition);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (amount != null) {
            ((TextView) dialog.findViewById(R.id.tvPaid)).setText(amount);
        }
        dialog.findViewById(R.id.btConfirmPay).performClick();
        // After confirming, the latest dialog is the progress dialog of the server call.
        Dialog progress = ShadowDialog.getLatestDialog();
        TestRestaurant.await(() -> !progress.isShowing());
    }

    private static void click(AdapterView<?> list, int position) {
        // The row view is built from the adapter, because Robolectric lays out no rows before the
        // click; position doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Presses a button inside a row of a list, then waits for the server. */
    private static void click(AdapterView<?> list, int position, int button) throws Exception {
        // The button belongs to a freshly built row view, so only its click listener runs, and no
        // list item click happens.
        list.getAdapter().getView(position, null, list).findViewById(button).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        TestRestaurant.await(() -> !progress.isShowing());
    }
}
