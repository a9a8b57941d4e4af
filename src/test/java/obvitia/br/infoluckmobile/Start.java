package obvitia.br.infoluckmobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import obvitia.br.infoluckmobile.activity.InitialMenuActivity;
import obvitia.br.orderservice.OrderService;

/**
 * The app's start in its host, Robolectric: points the app's settings at the database stand-in
 * (127.0.0.1, port PGPORT or 5432, as stubs/db/start.sh; waiter ANA) without reloading it, starts
 * the order web service stand-in beside it on port 6970, builds the launcher and sets it going,
 * prints what the main screen shows and saves a picture of the window as target/start.png.
 * Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        TestRestaurant.useSettings(RuntimeEnvironment.getApplication());
        OrderService service = OrderService.start(TestRestaurant.HOST, TestRestaurant.PORT, TestRestaurant.DATABASE,
                TestRestaurant.USER, TestRestaurant.PASSWORD);
        System.out.println("Order web service stand-in on port " + OrderService.PORT);
        try {
            InitialMenuActivity activity = Robolectric.buildActivity(InitialMenuActivity.class).setup().get();
            View window = activity.getWindow().getDecorView();
            print(window);
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            service.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
