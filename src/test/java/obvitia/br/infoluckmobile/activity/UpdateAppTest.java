/*
 * Starts the settings screen as manager, serves an unsigned package through a local UpdateServer,
 * and checks that the update is refused. Pressing update and accepting the confirmation downloads
 * the package once. The screen then shows the failure toast, keeps no APK in obvitia_mobile/app,
 * and starts no activity. The server is closed by try-with-resources before the file and intent
 * checks run.
 */
package obvitia.br.infoluckmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Paths;

import example.updates.UpdateServer;
import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.TestRestaurant;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {

    @Test
    public void refusesAPackageNotSignedLikeTheApp() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("isManager", true)).setup().get();
        // aapt's package of this app's manifest and resources, unsigned.
        try (UpdateServer server = new UpdateServer(Paths.get("target/resources.ap_"))) {
            // The update button opens a confirmation dialog, and btGenericLeft accepts it.
            activity.findViewById(R.id.btUpdateApp).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btGenericLeft).performClick();
            // The download runs in the background, so the test waits for any toast before
            // comparing its text.
            TestRestaurant.await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Não foi baixar a úlltima versão. Verifique as configurações de rede e tente novamente.", ShadowToast.getTextOfLatestToast());
            // Exactly one download happened, so the refusal came after the package was fetched.
            assertEquals(1, server.downloads());
        }
        // The refused package does not remain at the download path.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "obvitia_mobile/app/obvitia-mobile.apk").exists());
        // No activity was started, so no install was attempted.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
