/*
 * Covers the card payment screen on a first start: the SDK parameter store is emptied before each
 * test, and the gateway is shut down after each. start() builds the activity and then points the
 * SDK's gateway endpoint at the local gateway, before any payment begins. CardTerminal.pair
 * decides the terminal's answer, and the gateway's paid flag decides the charge result. Outcomes
 * are read from toasts and from SDK parameters.
 */
package obvitia.br.infoluckmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvetix.zoopandroidsdk.TerminalListManager;
import com.welvetix.zoopandroidsdk.commons.APIParameters;
import com.welvetix.zoopandroidsdk.commons.ParameterStoreTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import obvitia.br.infoluckmobile.TestRestaurant;
import obvitia.br.infoluckmobile.standin.BillingGateway;
import obvitia.br.infoluckmobile.standin.CardTerminal;

/**
 * A first start with no saved terminal: discovery finds the stand-in terminal, the activity
 * selects it, and the charge runs through the stand-in gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    /**
     * A new gateway per test instance, started in start() and stopped in stopGateway, so no test
     * sees another's server.
     */
    private final BillingGateway gateway = new BillingGateway();

    /** Every test starts with an empty SDK store, as on a first start. */
    @Before
    public void freshSdkStore() throws Exception {
        ParameterStoreTest.dropStore();
    }

    @After
    public void stopGateway() throws Exception {
        // Runs even when a test fails, so the port is released for the next test.
        gateway.shutdown();
    }

    @Test
    public void chargesOnTheDiscoveredTerminal() throws Exception {
        CardTerminal.pair(false);
        // Without this flag the charge is not expected to be approved.
        gateway.paid = true;
        ActivityController<PaymentActivity> controller = start();
        // Discovery has already run during setup and left exactly this terminal as the current
        // selection.
        assertEquals(CardTerminal.NAME, TerminalListManager.getCurrentSelectedZoopTerminal().getString("name"));
        // Another terminal got its key before; this one still gets its own.
        APIParameters.getInstance().putBooleanParameter("skeyMpos", true);

        // The view argument is not used by the flow under test, so null is passed.
        controller.get().doPayment(null);

        // The approval arrives asynchronously, so the test waits for it. The reading toast is only
        // checked afterwards, once the payment has passed through it.
        TestRestaurant.await(() -> ShadowToast.showedToast("Pagamento aprovado"));
        assertTrue(ShadowToast.showedToast(CardTerminal.READING));
        // After the charge, the key flag stored under this terminal's name is true even though
        // skeyMpos was already set.
        assertTrue(APIParameters.getInstance().getBooleanParameter(CardTerminal.NAME, false));
        controller.destroy();
    }

    @Test
    public void showsTheFailureWhenTheTerminalRefuses() throws Exception {
        CardTerminal.pair(true);
        // pair(true) makes the terminal refuse, and the refusal text and the terminal's code are
        // expected together in one toast.
        start().get().doPayment(null);

        TestRestaurant.await(() -> ShadowToast.showedToast(BillingGateway.REFUSED + "\nO terminal respondeu 13"));
    }

    private ActivityController<PaymentActivity> start() throws Exception {
        ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class).setup();
        // The endpoint is written after setup and before doPayment, so the payment connects to
        // this test's gateway at its current address.
        APIParameters.getInstance().putStringParameter("gatewayWebSocketEndpoint", gateway.start());
        return controller;
    }
}
