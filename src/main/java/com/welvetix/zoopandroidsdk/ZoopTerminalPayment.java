/*
 * Runs a card charge on the selected terminal and reports the outcome through listeners instead of
 * throwing. Each charge overload passes its arguments to the eight-argument form, which does all
 * its work on a new background thread. That thread opens the serial link, opens a protocol channel
 * and builds a Connection wired to the listeners. It may send a key frame, then always ends by
 * sending the charge frame that paymentGatewayCharge builds. The marketplace, seller and key are
 * copied into static fields, and the last charge frame into chargeRetry, so every instance sees
 * the values from the most recent charge. The listeners must be set before charge is called,
 * because the thread calls them directly.
 */
package com.welvetix.zoopandroidsdk;

import android.bluetooth.BluetoothAdapter;

import com.welvetix.zoopandroidsdk.commons.APIParameters;
import com.welvetix.zoopandroidsdk.commons.ZLog;
import com.welvetix.zoopandroidsdk.devices.IOConnection;
import com.welvetix.zoopandroidsdk.devices.ZoopBluetoothErrorLastResortHandler;
import com.welvetix.zoopandroidsdk.terminal.TerminalMessageType;
import com.welvetix.zoopandroidsdk.terminal.TerminalPaymentListener;

import java.math.BigDecimal;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class ZoopTerminalPayment extends ZoopTerminalTransaction{
    /**
     * Values for paymentOption; paymentGatewayCharge writes the chosen value as the first field of
     * the charge body.
     */
    public static int CHARGE_TYPE_ANY_CHARGE = 99;
    public static int CHARGE_TYPE_CREDIT = 0;
    public static int CHARGE_TYPE_DEBIT = 1;
    public static int CHARGE_TYPE_CREDIT_WITH_INSTALLMENTS = 2;
    //Value to indicate the CVC could not be read
    public final static String CVC_NOT_READABLE = "-1";
    //Value to indicate there is no CVC available for the card
    public final static String CVC_NOT_AVAILABLE = "-2";
    /**
     * Codes share numbers across operations (0 means success for both email and SMS, 1 means three
     * different failures), so compare a code only against the constants for the operation that
     * returned it.
     */
    public final static int RESULT_OK_EMAIL_SENT = 0; // Receipt successfully sent to email
    public final static int RESULT_FAILED_EMAIL_UNEXISTENT = 1; // The informed email does not exist
    public final static int RESULT_OK_SMS_SENT = 0; // Receipt successfully sent to phone
    public final static int RESULT_FAILED_INVALID_PHONE_NUMBER = 2; // The informed phone number is invalid, out of pattern
    public final static int RESULT_FAILED_SMS_ERROR = 1; // Not able to send receipt by sms
    public final static int RESULT_FAILED_SIGNATURE_NOT_RECOGNIZED = 1; // The signature was detected as invalid
    public final static int RESULT_OK_SIGNATURE_ADDED_OK = 0; // Signature successfully added

    /**
     * Static, so they are shared by every instance, and each charge call overwrites them with its
     * own arguments.
     */
    public static String sMarketplaceId = null;
    public static String sPublishableKey = null;
    public static String sSellerId = null;


    protected TerminalPaymentListener terminalPaymentListener = null;
    private IOConnection serialPort = null;

    /**
     * Set to false when a charge starts and to true only after conn.connect() returns;
     * requestAbortCharge passes it to abort, which picks between cancelling the live connection
     * and closing the connection and port.
     */
    private Boolean connectBluetooth;
    /**
     * Static, so it holds the last charge frame built by any instance, with its type byte already
     * set.
     */
    private static byte[] chargeRetry;

    /**
     * No metadata and no reference, so the charge frame carries the "0" metadata flag and type
     * byte 8.
     */
    public void charge(final BigDecimal valueToCharge, final int paymentOption, final int iNumberOfInstallments, final String marketplaceId, final String sellerId, final String publishableKey) throws Exception {
        charge(valueToCharge,paymentOption,iNumberOfInstallments,marketplaceId,sellerId, publishableKey, null, null);

    }

    /**
     * A non-null referenceId adds a 50-character reference field to the body and turns the frame
     * type byte into 9.
     */
    public void charge(final BigDecimal valueToCharge, final int paymentOption, final int iNumberOfInstallments, final String marketplaceId, final String sellerId, final String publishableKey, String referenceId) throws Exception {
        charge(valueToCharge,paymentOption,iNumberOfInstallments,marketplaceId,sellerId, publishableKey, null, referenceId);
    }

    public void charge(final BigDecimal valueToCharge, final int paymentOption, final int iNumberOfInstallments, final String marketplaceId, final String sellerId, final String publishableKey, JSONObject joMetadado) throws Exception {
        charge(valueToCharge, paymentOption, iNumberOfInstallments, marketplaceId, sellerId, publishableKey, joMetadado, null);
    }

    /**
     * Returns as soon as the worker thread starts; success, failure and prompts all arrive later
     * through terminalPaymentListener and applicationDisplayListener.
     */
    public void charge(final BigDecimal valueToCharge, final int paymentOption, final int iNumberOfInstallments, final String marketplaceId, final String sellerId, final String publishableKey, JSONObject joMetadado, String referenceId) throws Exception {
        System.out.println("Entrou no charge");
        Thread thread = new Thread() {
            public void run() {
                try {
                	// A failed check is only logged and the charge ends without any listener call;
                	// the inner catch runs only if logging itself throws.
                	ZoopAPI.check();
                } catch (Exception e) {
                    try {
                        ZLog.error("check failed. Return...", e);
                        return;
                    } catch (Exception ee) {
                        applicationDisplayListener.showMessage("Não foi possível conectar. Por favor tente novamente", TerminalMessageType.WAIT_INITIALIZING);
                        ZLog.error("Exception on charge", ee);
                        return;
                    }
                }

                try {

                    ZLog.t("method charge called. Value " + valueToCharge + " paymentOption" + paymentOption);

                    // On a device without Bluetooth the default adapter is null, so isEnabled
                    // throws and the outer catch shows the connection failure message.
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    Boolean enableBluetooth = mBluetoothAdapter.isEnabled();

                    // Reset before any setup, so an abort issued while the link is still opening
                    // takes abort's port-closing path.
                    connectBluetooth = false;

                    if (enableBluetooth) {
                        serialPort = openSerialPort();
                    } else {
                        ZoopBluetoothErrorLastResortHandler zoopBluetoothErrorLastResortHandler = new ZoopBluetoothErrorLastResortHandler();
                        zoopBluetoothErrorLastResortHandler.waitReconnectBluetooth(mBluetoothAdapter);
                        serialPort = openSerialPort();

                    }

                    // Checked after openSerialPort, which also reads the selected terminal. With
                    // no terminal selected, openSerialPort returns null, but this check runs
                    // first, so the user sees the "no terminal" error and not the connection
                    // error.
                    JSONObject joTerminalSelected = TerminalListManager.getCurrentSelectedZoopTerminal();
                    if (joTerminalSelected == null) {
                        // org.json accepts the unquoted keys, so the listener receives an object
                        // whose "error" holds "i18n_checkout_message_explanation" and "message".
                        String connectionFailed = "{error:{i18n_checkout_message_explanation:\""
                                + "Nenhum terminal configurado"
                                + "\",message:\""
                                + "Configure sua maquininha e tente novamente"
                                + "\"}}";

                        try {
                            terminalPaymentListener.paymentFailed(new JSONObject(connectionFailed));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        return;
                    }

                    if (serialPort == null) {
                        String connectionFailed = "{error:{i18n_checkout_message_explanation:\""
                                + "Tente Novamente"
                                + "\",message:\""
                                + "Erro ao conectar o terminal"
                                + "\"}}";

                        try {
                            terminalPaymentListener.paymentFailed(new JSONObject(connectionFailed));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        return;
                    }

                    TerminalProtocolChannel tpc = openTerminalProtocolChannel(serialPort);
                    sMarketplaceId = marketplaceId;
                    sSellerId = sellerId;
                    sPublishableKey = publishableKey;

                    // Stays empty when both stored flags are true; in that case the key block
                    // further down is skipped too, so the empty value is never sent.
                    String keyMpos = "";
                    // The flag is stored per terminal name, so a newly selected terminal gets its
                    // key once even after another terminal got one. getString throws if the
                    // terminal has no name, and the outer catch reports that.
                    if (!APIParameters.getInstance().getBooleanParameter("skeyMpos", false) || !APIParameters.getInstance().getBooleanParameter(TerminalListManager.getCurrentSelectedZoopTerminal().getString("name"), false)) {
                        keyMpos = tpc.checkKeyMpos();
                    }

                    // The listeners are attached before connect(), so messages raised during
                    // connection already reach them.
                    conn = new Connection(tpc, serialPort);
                    conn.getMessageHandler().setTerminalPaymentListener(terminalPaymentListener);
                    conn.setApplicationDisplayListener(applicationDisplayListener);
                    conn.getMessageHandler().setExtraCardInformationListener(extraCardInformationListener);
                    conn.connect();
                    connectBluetooth = true;

                    applicationDisplayListener.showMessage("Terminal conectado. Aguarde...", TerminalMessageType.WAIT_INITIALIZING);

                    ZLog.t("sending data to server");

                    // Converts the amount to cents and truncates: 12.50 gives 1250, and 12.345
                    // gives 1234.5, which intValue cuts to 1234.
                    BigDecimal BNumber100 = new BigDecimal(100);
                    int iValueToCharge = valueToCharge.multiply(BNumber100).intValue();

                    byte[] baChargeCommand;
                    System.out.println("Vai ler metadado");
                    // Both branches pass joMetadado through unchanged; the null branch passes null
                    // explicitly, which yields the same frame.
                    if (joMetadado == null) {
                        System.out.println("Metadado nulo");
                        baChargeCommand = paymentGatewayCharge(iValueToCharge, paymentOption, iNumberOfInstallments, sMarketplaceId, sSellerId, sPublishableKey, null, referenceId).getBytes();
                    } else{
                        System.out.println("Metadado existe");
                        baChargeCommand = paymentGatewayCharge(iValueToCharge, paymentOption, iNumberOfInstallments, sMarketplaceId, sSellerId, sPublishableKey, joMetadado, referenceId).getBytes();
                    }

                    // Index 6 is the 'V' after "CHR" and the three-digit length, as in "CHR150V",
                    // and it is replaced by the frame type: 8 for a plain charge, 9 when a
                    // reference is included.
                    baChargeCommand[6] = 8;
                    if(referenceId != null) {
                        baChargeCommand[6] = 9;
                    }

                    // Stored before any frame is sent, so getChargeRetry returns this frame even
                    // if a send below throws.
                    ZoopTerminalPayment.this.setChargeRetry(baChargeCommand);

                    if (!APIParameters.getInstance().getBooleanParameter("skeyMpos", false) || !APIParameters.getInstance().getBooleanParameter(TerminalListManager.getCurrentSelectedZoopTerminal().getString("name"), false)) {
                        // The key frame is "GTK", the length of keyMpos only, "V", then the key,
                        // seller id and marketplace id. For example, a 32-character key gives the
                        // prefix "GTK032V", whose 'V' at index 6 is replaced by type byte 2.
                        String key = "GTK" + String.format("%03d", keyMpos.length()) + "V" +  keyMpos + sellerId + marketplaceId;
                        byte[] baGetKeyCommand = key.getBytes();
                        baGetKeyCommand[6] = 2;

                        conn.sendData(ByteString.of(baGetKeyCommand));
                        // Flags are written after the key frame is sent, so later charges on this
                        // terminal skip this block while the stored flags remain true.
                        APIParameters.getInstance().putBooleanParameter("skeyMpos", true);
                        APIParameters.getInstance().putBooleanParameter(TerminalListManager.getCurrentSelectedZoopTerminal().getString("name"), true);
                        conn.connect();
                    }
                    // The charge frame is always the last frame sent, after any key frame and the
                    // second connect.
                    conn.sendData(ByteString.of(baChargeCommand));
                } catch (Exception e) {
                    applicationDisplayListener.showMessage("Não foi possível conectar. Por favor tente novamente", TerminalMessageType.WAIT_INITIALIZING);
                    ZLog.error("Exception on charge", e);
                }
            }
        };

        thread.start();
    }

    /**
     * Builds the charge body in this order: a one-digit type, two-digit installments, twelve-digit
     * cents, then the marketplace, seller and key ids appended as they are with no padding or
     * separator. Next come the terminal name, a fifteen-digit timestamp, an optional reference and
     * the metadata block. For example, type 0 with 3 installments and 1250 cents starts
     * "003000000001250".
     */
    public String paymentGatewayCharge(int iChargeAmount, int iPaymentType, int iNumberOfInstallments, String sMarketplaceId, String sSellerId, String sPublishableKey, JSONObject joMetadata, String referenceId) {
        System.out.println("Criando mensagem charge");
        StringBuilder sbCommand = new StringBuilder();
        
        sbCommand.append(String.format("%01d", iPaymentType));
        sbCommand.append(String.format("%02d", iNumberOfInstallments));
        sbCommand.append(String.format("%012d", iChargeAmount));
        sbCommand.append(sMarketplaceId);
        sbCommand.append(sSellerId);
        sbCommand.append(sPublishableKey);
        // getCurrentSelectedZoopTerminal is dereferenced directly; charge only reaches this call
        // after checking that a terminal is selected.
        if (!TerminalListManager.getCurrentSelectedZoopTerminal().isNull("name")) {
            try {
                String terrminalName = TerminalListManager.getCurrentSelectedZoopTerminal().getString("name");
                // %20s pads the name with leading spaces to 20 characters; a longer name is
                // appended in full, which lengthens the body.
                sbCommand.append(String.format("%20s", terrminalName));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        long timestamp = System.currentTimeMillis();

        // Current epoch milliseconds have 13 digits, so %015d adds two leading zeros.
        sbCommand.append(String.format("%015d", timestamp));

        if(referenceId != null){
            // Right-aligned in 50 characters with leading spaces; charge marks such frames with
            // type byte 9.
            sbCommand.append(String.format("%50s", referenceId));
        }


        System.out.println("Vai incluir metadado");
        if(joMetadata != null){
            System.out.println("[Mensagem] Metadado existe");
            sbCommand.append(1);

            System.out.println("[Mensagem] Metadado to string");
            // Counts the bytes of toString(), as the frame later goes through getBytes().
            sbCommand.append(String.format("%05d", joMetadata.toString().getBytes().length));

            System.out.println("[Mensagem] Append string");
            System.out.println(joMetadata.toString());
            String metadado = String.format("%s", joMetadata.toString());
            System.out.println("[Mensagem] Append mensagem");
            sbCommand.append(metadado);

        }else{
            // Without metadata the block is the flag "0" followed by the length "00000".
            sbCommand.append(0);
            sbCommand.append(String.format("%05d", 0));
        }

        // The length counts the bytes of the body only. For example, a 150-byte body gives
        // "CHR150V...". A body of 1000 or more bytes gives a four-digit field.
        return "CHR" + String.format("%03d", sbCommand.toString().getBytes().length) + "V" + sbCommand.toString();

    }

    /**
     * abort does its work on its own thread, so paymentAborted fires at once, before the
     * cancellation has finished.
     */
    public void requestAbortCharge() throws Exception {
        abort(connectBluetooth, conn);
        terminalPaymentListener.paymentAborted();
    }

    public void setTerminalPaymentListener(TerminalPaymentListener pTerminalPaymentListener) throws Exception {
    	// If the check throws, the previous listener is kept.
    	ZoopAPI.check();
        terminalPaymentListener = pTerminalPaymentListener;
    }

    public BigDecimal getMinimumChargeValue() {
        // Read from the stored parameters, falling back to 1 when unset; charge itself does not
        // consult this bound.
        return APIParameters.getInstance().getBigDecimalParameter("Minimum charge amount", new BigDecimal(1));
    }

    public BigDecimal getMaximumChargeValue() {
        // Falls back to 10000 when unset; charge itself does not consult this bound either.
        return APIParameters.getInstance().getBigDecimalParameter("Maximum charge amount", new BigDecimal(10000));
    }

    public static byte[] getChargeRetry() {
        // Static, so any instance can read the last charge frame built by any other instance.
        return chargeRetry;
    }

    public void setChargeRetry(byte[] chargeRetry) {
        // Writes the static field through an instance, replacing the frame for all instances.
        this.chargeRetry = chargeRetry;
    }
}
