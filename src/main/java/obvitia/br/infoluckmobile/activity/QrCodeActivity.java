package obvitia.br.infoluckmobile.activity;

import android.app.Activity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * This reuses the library capture screen unchanged and overrides no behaviour.
 */
public class QrCodeActivity extends CaptureActivity {

    /**
     * Starts the settings QR code scan on this screen; the result comes back to the given
     * activity's onActivityResult.
     */
    static void initiateScan(Activity activity) {
        IntentIntegrator intentIntegrator = new IntentIntegrator(activity);
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        intentIntegrator.setPrompt("EXEMPLO SISTEMAS - APROXIME O QRCODE");
        intentIntegrator.setCaptureActivity(QrCodeActivity.class);
        intentIntegrator.setCameraId(0);
        intentIntegrator.setBeepEnabled(true);
        intentIntegrator.initiateScan();
    }
}
