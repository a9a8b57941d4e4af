package obvitia.br.infoluckmobile.exception;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records exceptions caught by the services and activities: logs them and appends the stack trace
 * to obvitia_mobile/log/exceptions.txt on the external storage. It is called from catch blocks,
 * often on background threads, so it accepts null, never throws and never touches the UI.
 */
public class SaveExceptionUtil {

    private static final String TAG = "ObvitiaMobile";
    private static final String LOG_FILE = "/obvitia_mobile/log/exceptions.txt";

    /**
     * Does nothing for null, for example getE() of an ObvitiaMobileException made without a cause.
     * If the file cannot be written (no permission, no storage), the exception is only logged.
     */
    public static synchronized void save(Throwable e) {
        if (e == null) {
            return;
        }

        try {
            Log.e(TAG, "Exception saved: " + e, e);
        } catch (Exception ignored) {
            // Log may fail outside a device; saving must never throw.
        }

        PrintWriter writer = null;
        try {
            File file = new File(Environment.getExternalStorageDirectory() + LOG_FILE);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }

            // Abre em modo append para manter o historico
            writer = new PrintWriter(new FileWriter(file, true));
            writer.println("---- " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            e.printStackTrace(writer);
        } catch (Exception ignored) {
            // Without the file the Log.e above is the only record.
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
