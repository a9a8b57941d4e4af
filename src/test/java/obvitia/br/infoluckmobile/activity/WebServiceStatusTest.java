package obvitia.br.infoluckmobile.activity;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.TestRestaurant;
import obvitia.br.orderservice.OrderService;

/** The main screen's menu entry btTestWebServices against the order web service. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceStatusTest {

    @Test
    public void statusCheckAnswersWhetherTheServiceIsUp() throws Exception {
        InitialMenuActivity activity = Robolectric.buildActivity(InitialMenuActivity.class).setup().get();
        TestRestaurant.open(activity);
        OrderService service = OrderService.start(TestRestaurant.HOST, TestRestaurant.PORT, TestRestaurant.DATABASE,
                TestRestaurant.USER, TestRestaurant.PASSWORD);
        long dispatchers = AddItemActivityTest.volleyDispatchers();
        try {
            assertEquals("Webservices Conectado com sucesso ", answer(activity));
        } finally {
            service.stop();
        }
        assertEquals("Não foi possível conectar ao WebServices", answer(activity));
        TestRestaurant.await(() -> AddItemActivityTest.volleyDispatchers() == dispatchers);    // both checks' queues are stopped
    }

    private static String answer(InitialMenuActivity activity) throws InterruptedException {
        // The dialog shown before the menu choice is the baseline. The wait accepts only a
        // different dialog that holds tvDescription, so on the second call the previous answer is
        // not mistaken for the new one. A one-element array lets the lambda hand the dialog out.
        Dialog progress = ShadowDialog.getLatestDialog();
        InitialMenuActivityTest.chooseMenu(activity, R.id.btTestWebServices);
        Dialog[] answer = new Dialog[1];
        TestRestaurant.await(() -> {
            answer[0] = ShadowDialog.getLatestDialog();
            return answer[0] != progress && answer[0].findViewById(R.id.tvDescription) != null;
        });
        return ((TextView) answer[0].findViewById(R.id.tvDescription)).getText().toString();
    }
}
