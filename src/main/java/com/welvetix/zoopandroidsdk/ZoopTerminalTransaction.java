/*
 * Base for terminal operations: it holds the display, card-information and device-selection
 * listeners and the Connection that subclasses create. It opens the serial link that matches the
 * selected terminal's "communication" entry and sends card details typed by the user as framed
 * data. The listener setters and the card-detail senders call ZoopAPI.check first. The port lives
 * in a static field shared by every instance, so closeSerialPort and abort always act on the last
 * port opened. Teardown in abort runs on a new thread, and the signature upload completes
 * asynchronously.
 */
package com.welvetix.zoopandroidsdk;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.welvetix.zoopandroidsdk.commons.APIParameters;
import com.welvetix.zoopandroidsdk.commons.Extras;
import com.welvetix.zoopandroidsdk.commons.ZLog;
import com.welvetix.zoopandroidsdk.devices.BluetoothSPPIOConnection;
import com.welvetix.zoopandroidsdk.devices.IOConnection;
import com.welvetix.zoopandroidsdk.devices.USBIOConnection;
import com.welvetix.zoopandroidsdk.model.Signature;
import com.welvetix.zoopandroidsdk.sessions.RequestInterface;
import com.welvetix.zoopandroidsdk.sessions.Retrofit;
import com.welvetix.zoopandroidsdk.terminal.ApplicationDisplayListener;
import com.welvetix.zoopandroidsdk.terminal.DeviceSelectionListener;
import com.welvetix.zoopandroidsdk.terminal.ExtraCardInformationListener;
import com.welvetix.zoopandroidsdk.terminal.TerminalMessageType;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public class ZoopTerminalTransaction {

    protected Connection conn;
    protected ApplicationDisplayListener applicationDisplayListener = null;
    protected ExtraCardInformationListener extraCardInformationListener = null;
    protected DeviceSelectionListener deviceSelectionListener = null;
    /**
     * ZoopTerminalPayment declares its own private serialPort, which hides this field inside that
     * class; closeSerialPort and abort use this static one, which openSerialPort sets.
     */
    static IOConnection serialPort;


    public void setApplicationDisplayListener(ApplicationDisplayListener pApplicationDisplayListener) throws Exception {
        ZoopAPI.check();
        applicationDisplayListener = pApplicationDisplayListener;
    }

    public void setExtraCardInformationListener(ExtraCardInformationListener pExtraCardInformationListener) throws Exception {
        ZoopAPI.check();
        extraCardInformationListener = pExtraCardInformationListener;
    }

    public void setDeviceSelectionListener(DeviceSelectionListener pDeviceSelectionListener) throws Exception {
        ZoopAPI.check();
        deviceSelectionListener = pDeviceSelectionListener;
    }

    /**
     * Returns the static port, so a "communication" value other than "Bluetooth" or "USB" returns
     * whatever port was opened last, or null. An IOException shows a message and gives null. Any
     * other failure, such as no terminal being selected, gives null with only a log entry.
     */
    protected IOConnection openSerialPort() {

        applicationDisplayListener.showMessage("Conectando ao terminal. Aguarde.", TerminalMessageType.WAIT_INITIALIZING);
        try {
            JSONObject joComPort = TerminalListManager.getCurrentSelectedZoopTerminal();
            if(joComPort.getString("communication").compareTo("Bluetooth") == 0) {
                serialPort = new BluetoothSPPIOConnection();
                serialPort.openConnection(joComPort, applicationDisplayListener);
            }
            else if(joComPort.getString("communication").compareTo("USB") == 0){
                serialPort = new USBIOConnection(ZoopAPI.getApplicationContext());
                serialPort.openConnection(joComPort, applicationDisplayListener);
            }

            return serialPort;
        } catch (IOException e) {
            applicationDisplayListener.showMessage("Terminal não encontrado. Tente selecionar novamente, por favor.", TerminalMessageType.WAIT_INITIALIZING);
            ZLog.error("Pinpad not found. Error {0}. call startterminaldiscovery and set another one ", e);
            return null;
        } catch (Exception e) {
            ZLog.error("exception ", e);
            return null;
        }
    }

    public void closeSerialPort() {
        // Acts on the static port, that is, the last one opened by any instance.
        serialPort.cancelConnection();
    }

    /**
     * The channel is opened before any text is shown, so a failure in terminalOpen throws before
     * either display gets a message.
     */
    public TerminalProtocolChannel openTerminalProtocolChannel(IOConnection serialPort) throws Exception {

        TerminalProtocolChannel tpc = new TerminalProtocolChannel(serialPort);
        tpc.terminalOpen();
        tpc.terminalDisplay("Conectando...");
        applicationDisplayListener.showMessage("Conectando...", TerminalMessageType.WAIT_INITIALIZING);
        return tpc;
    }

    public void addCardLast4Digits(String sLast4Digits) throws Exception {
       ZoopAPI.check();

        try {
            // Frames are the value with a zero first byte: "S1234" becomes the bytes
            // 0,'1','2','3','4'. A send failure is logged and closes the connection, ending the
            // session; only the check's exception reaches the caller.
            byte[] ptrLast4Digits= ("S" + sLast4Digits).getBytes();
            ptrLast4Digits[0] = 0;
            conn.sendData(ByteString.of(ptrLast4Digits));
        } catch (Exception e) {
            ZLog.error("error addCardLast4Digits method ", e);
            conn.closeConnection();
        }

    }

    public void addCardExpirationDate(String sCardExpirationDate) throws Exception {

       ZoopAPI.check();

        try {
            // Same frame as the last-four-digits sender: a zero byte, then the date text as typed.
            byte[] ptrExpirationDate= ("S" + sCardExpirationDate).getBytes();
            ptrExpirationDate[0] = 0;
            conn.sendData(ByteString.of(ptrExpirationDate));
        } catch (Exception e) {
            ZLog.error("error addCardExpirationDate method ", e);
            conn.closeConnection();
        }

    }

    public void addCardCVC(String sCardCVC) throws Exception {

       ZoopAPI.check();


        try {
            // CVC_NOT_READABLE and CVC_NOT_AVAILABLE go through unchanged, so "-1" is sent as the
            // bytes 0,'-','1'.
            byte[] ptrCVC= ("S" + sCardCVC).getBytes();
            ptrCVC[0] = 0;
            conn.sendData(ByteString.of(ptrCVC));
        } catch (Exception e) {
            ZLog.error("error addCardCVC method ", e);
            conn.closeConnection();
        }

    }

    public void addCardholderSignature(String signatureData, JSONObject joTransactionResponse) throws Exception {

        String url = Extras.getURL("zoopAddSignatureToReceiptEndpoint");
        url = url.replace("MARKETPLACE_ID", APIParameters.getInstance().getStringParameter("marketplaceId"));

        // getString throws JSONException when "sales_receipt" or "id" is missing, before anything
        // is stored or sent.
        String sReceiptId = joTransactionResponse.getString("sales_receipt");
        url = url.replace("RECEIPT_ID" , sReceiptId);

        Signature signature = new Signature();
        signature.setSignature(signatureData);

        String id = joTransactionResponse.getString("id");
        // Kept under the transaction id plus "SD" before the upload, so the signature stays stored
        // even if the request fails.
        APIParameters.getInstance().putStringParameter(id +"SD", signatureData);

        String url2 = "https://api.payments.example";

        // A lenient Gson lets the converter accept responses that strict JSON parsing would
        // reject.
        final Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        okhttp3.OkHttpClient httpClient = Retrofit.getInstance().getNewHttpClient();

        retrofit2.Retrofit retrofit = new retrofit2.Retrofit.Builder()
                .client(httpClient)
                .baseUrl(url2 +"/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        RequestInterface request = retrofit.create(RequestInterface.class);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("signature", signatureData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String json = jsonObject.toString();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, json);

        // HTTP Basic credentials with the publishable key as user name and an empty password;
        // NO_WRAP keeps the Base64 text on a single header line.
        String auth = "Basic " + Base64.encodeToString(String.format("%s:", APIParameters.getInstance().getStringParameter("publishableKey")).getBytes(), Base64.NO_WRAP);

        Call<JsonElement> call = request.addSignatureToReceipt(auth, APIParameters.getInstance().getStringParameter("marketplaceId"), sReceiptId, signature.getSignature());

        // Enqueued asynchronously, so the method returns before any response; failures are only
        // logged and are not passed to any listener.
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {

                if(response.isSuccessful()){
                    String teste = call.toString();
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                Log.d("Error", String.valueOf(t.getMessage()));
            }
        });
    }

    /**
     * A true connectBluetooth means conn.connect() finished, so the live connection is cancelled.
     * Otherwise conn may be absent or still opening: a websocket check cancels the websocket; if
     * not, the connection and the static port are closed. If conn is null, only the port is
     * closed.
     */
    public void abort(final Boolean connectBluetooth, final Connection conn) throws Exception {
        try {
            Thread thread = new Thread() {
                public void run() {
                    if (connectBluetooth) {
                        try {
                            conn.cancelConnection();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (conn != null) {
                            if(conn.checkConnection){
                                conn.cancelConnectionWebsocket();
                            }else {
                                conn.closeConnection();
                                closeSerialPort();
                            }
                        } else {
                            closeSerialPort();
                        }
                    }
                }
            };
            // Errors raised inside the thread are handled there; the outer catch only covers
            // creating and starting it and discards whatever it catches.
            thread.start();
        }catch (Exception e){};


    }
}
