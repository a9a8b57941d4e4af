package obvitia.br.infoluckmobile.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * This reuses the library capture screen unchanged and overrides no behaviour.
 */
public class QrCodeActivity extends CaptureActivity {
}
