package obvitia.br.infoluckmobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.welvetix.zoopandroidsdk.TerminalListManager;
import com.welvetix.zoopandroidsdk.ZoopAPI;
import com.welvetix.zoopandroidsdk.ZoopTerminalPayment;
import com.welvetix.zoopandroidsdk.terminal.ApplicationDisplayListener;
import com.welvetix.zoopandroidsdk.terminal.DeviceSelectionListener;
import com.welvetix.zoopandroidsdk.terminal.ExtraCardInformationListener;
import com.welvetix.zoopandroidsdk.terminal.TerminalMessageType;
import com.welvetix.zoopandroidsdk.terminal.TerminalPaymentListener;

import obvitia.br.infoluckmobile.R;

import java.math.BigDecimal;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Charges on the card terminal. The terminal's messages and the payment's result are shown as
 * Toasts; the card-data and signature callbacks are left empty.
 */
public class PaymentActivity extends Activity implements DeviceSelectionListener, TerminalPaymentListener, ApplicationDisplayListener, ExtraCardInformationListener {

    private TerminalListManager terminalListManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        try
        {
        	// Initialised first: the manager and the saved terminal are read from the SDK's
        	// database. A failure is only printed, and onCreate carries on.
        	ZoopAPI.initialize(getApplication());
        } 
        catch (Exception e)
        {	
        	e.printStackTrace();
        }

        terminalListManager = new TerminalListManager(this, this);
        /*
         * Terminal selected previously, if any.
         */
        JSONObject joSelectedTerminal = TerminalListManager.getCurrentSelectedZoopTerminal();
        if (joSelectedTerminal != null)
        {
            /*
             * keep connected to the previous selected terminal.
             */
            terminalListManager.requestZoopDeviceSelection(joSelectedTerminal);
        }
        else
        {
            // With no earlier terminal, discovery lists the terminals and the callbacks below
            // select one.
            terminalListManager.startTerminalsDiscovery();
        }
    }

    /**
     * The SDK calls back on its own threads, so the Toast is shown on the UI thread.
     */
    private void show(final String sText)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), sText, Toast.LENGTH_LONG).show();
            }
        });
    }



    public void doPayment(View v)
    {
        try
        {
            /*
             * create a new payment.
             */
            ZoopTerminalPayment zoopTerminalPayment = new ZoopTerminalPayment();
            zoopTerminalPayment.setTerminalPaymentListener(this);
            zoopTerminalPayment.setApplicationDisplayListener(this);
            zoopTerminalPayment.setExtraCardInformationListener(this);

            /*
             * Start Payment process.
             */
           
            zoopTerminalPayment.charge(new BigDecimal(100.0), ZoopTerminalPayment.CHARGE_TYPE_DEBIT, 1, "YOUR_MARKETPLACE_ID", "YOUR_SELLER_ID", "YOUR_PUBLISHABLE_KEY");
        }
        catch (Exception e)
        {
            Log.e("onClick exception", e.toString());
        }
        return;
    }


    @Override
    protected void onDestroy() {
        // Discovery is stopped before super.onDestroy() runs.
        terminalListManager.finishTerminalDiscovery();
        super.onDestroy();
    }

    @Override
    public void bluetoothIsNotEnabledNotification() {

        /*
         * Enable the Bluetooth adapter.
         */
        terminalListManager.enableDeviceBluetoothAdapter();
    }

    /**
     * Method called when a terminal is selected.
     * 
     * @param joZoopSelectedDevice - the JSONObject that represents the selected
     *          device
     * @param vectorAllAvailableZoopTerminals - vector of JSONObject that
     *          represents all available devices.
     * @param iSelectedDeviceIndex - the index in the vector of
     *          vectorAllAvailableZoopTerminals that corresponds to the
     *          joSelectedZoopTerminal.
     */
    @Override
    public void deviceSelectedResult(JSONObject joZoopSelectedDevice,
                                     Vector<JSONObject> vectorAllAvailableZoopTerminals,
                                     int iSelectedDeviceIndex)
    {
        try
        {
            // The name is read and discarded. A device without "name" throws JSONException, which
            // is only printed.
            joZoopSelectedDevice.getString("name");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void showDeviceListForUserSelection(Vector<JSONObject> vectorZoopTerminals)
    {
        /*
         * auto pair with the first found device
         */
        try
        {
            // An empty list selects nothing; otherwise the first entry is always chosen.
            if (vectorZoopTerminals.size() > 0)
            {
                terminalListManager.requestZoopDeviceSelection(vectorZoopTerminals.get(0));
            }
        } 
        catch (Exception e) 
        {
        	e.printStackTrace();
		}
    }

    @Override
    public void updateDeviceListForUserSelecion(JSONObject joNewlyFoundZoopDevice,
                                              Vector<JSONObject> vectorZoopTerminals,
                                              int iNewlyFoundDeviceIndex)
    {
        try
        {
            /* auto pair with the newly found device */
            terminalListManager.requestZoopDeviceSelection(joNewlyFoundZoopDevice);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Method called when a payment is successful.
     * 
     * @param joPayment  - the JSONObject that represents the payment.
     */
    @Override
    public void paymentSuccessful(JSONObject joPayment)
    {
        show("Pagamento aprovado");
    }

    @Override
    public void showMessage(String sMessage, TerminalMessageType messageType)
    {
        show(sMessage);
    }

    @Override
    public void showMessage(String sMessage, TerminalMessageType pTerminalMessageType, String sMIME)
    {
        show(sMessage);
    }

    
    @Override
    public void cardCVCRequested()
    {
    }

    @Override
    public void cardExpirationDateRequested()
    {
    }

    @Override
    public void cardholderSignatureRequested()
    {
    }

    @Override
    public void paymentFailed(JSONObject joPayment){
        // The SDK and the gateway send {error:{i18n_checkout_message_explanation, message}}.
        JSONObject joError = joPayment.optJSONObject("error");
        show(joError == null ? "Pagamento recusado" : joError.optString("i18n_checkout_message_explanation") + "\n" + joError.optString("message"));
    }

    @Override
    public void paymentAborted()
    {
        show("Pagamento cancelado");
    }
    
    @Override
    public void currentChargeCanBeAbortedByUser(boolean canBeAbortedByUser) 
    {   
    }

    @Override
    public void cardLast4DigitsRequested()
    {

    }
    
    @Override
    public void signatureResult(int iResult)
    {
    }


}
