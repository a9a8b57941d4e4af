package com.welvetix.zoopandroidsdk;

import android.provider.Settings;

import com.welvetix.zoopandroidsdk.commons.APIParameters;
import com.welvetix.zoopandroidsdk.commons.ZLog;
import com.welvetix.zoopandroidsdk.devices.IOConnection;
import com.welvetix.zoopandroidsdk.terminal.ApplicationDisplayListener;
import com.welvetix.zoopandroidsdk.terminal.TerminalMessageType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles the communication with the server. This 
 * communication is made using the WebSocket protocol.
 *
 */
public class Connection{

	/**
	 * Commands after which a processing message is shown.
	 */
	 static String PROC_COMMANDS[] = { "GOC", "GPN" };
	 
	/**
	 * Server port
	 */
	int nPort = 23000;
	
	/**
	 * Server host. The parameter "gatewayWebSocketEndpoint", when stored, replaces it (a local gateway
	 * in tests).
	 */
	public StringBuilder host = new StringBuilder("wss://ws.payments.example/c/");
	
	/**
	 * Latch with a count of 1, replaced only in connect(). onOpen, any incoming message and
	 * onFailure count it down. Once it is at zero, every later await() returns at once until
	 * connect() creates a new one.
	 */
	private CountDownLatch waitListener = null;
	WebSocket ws;
	
	EchoWebSocketListener listener;
	
	/**
	 * Listener of display messages.
	 */
	ApplicationDisplayListener adl;
	
	/**
	 * OkHttpClient
	 */
	private OkHttpClient client;
	
	/**
	 * Object of the IOConnection class
	 */
	IOConnection sp;
	
	/**
	 * Object of the TerminalProtocolChannel class
	 */
	TerminalProtocolChannel tpc;
	
	/**
	 * Object of the MessagesHandler class
	 */
	MessagesHandler messagesHandler;
	
	/**
	 * Connection retry counter
	 */
	int countRetry = 1;
	
	/**
	 * Connection checker
	 */
	boolean checkConnection = false;
	
	/**
	 * Buffer length.
	 */
	int BUFFER_LENGHT = 10*1024;
	
	/**
	 * Cancel request checker
	 */
	boolean canceled = false;
	
	/**
	 * Payment  checker
	 */
	boolean paymentSuccessful = false;
	
	/**
	 *  Payment failure checker
	 */
	 boolean paymentFailed = false;
	
	/**
	 * Last message received from the server
	 */
	 String messageServer = "";
	
	/**
	 * Response order connection error
	 */
	String connectionFailed = "{error:{i18n_checkout_message_explanation:\"Erro ao conectar "
			+ "o terminal\",message:\"tente novamente\"}}";
	
	/**
	 * Android id of the device, appended to the host.
	 */
	String androidId;
	
	/**
	 * An array of bytes that is used to retrieve void command.
	 */
	byte[] commandVoid;
	/**
	 * OkHttp calls these methods on its own thread. That is why each path counts the latch down:
	 * it wakes the thread blocked in connect() or sendData().
	 */
	private final class EchoWebSocketListener extends WebSocketListener {
		

        private static final int NORMAL_CLOSURE_STATUS = 1000;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
        	ZLog.t(response.toString());
        	waitListener.countDown();
        }
        
        @Override
        public void onMessage(WebSocket webSocket, String dataReceived) {
        	
        	try{
        		// Any text frame releases a sender waiting in sendData() before the message is
        		// handled. Handling may itself call sendData(), which then finds the latch already
        		// at zero.
        		waitListener.countDown();
        		ZLog.t(dataReceived);
        		messageServer = dataReceived;
        		// Exceptions are caught here so a malformed message only prints a trace.
        		messagesHandler.handleServerMessage(dataReceived);
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
        	
        	try{
        		waitListener.countDown();
        		// Only binary frames reset the counter, and they reset it to 0 rather than its
        		// initial 1. With N allowed retries, a later timeout run then gets N+1 retries
        		// instead of N.
        		countRetry = 0;
        		messageServer = bytes.utf8();
        		ZLog.t(bytes.utf8());
        		messagesHandler.handleServerMessage(bytes.utf8());
        	}catch(Exception e){
        	}
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the close with status 1000. closeConnection() also calls this directly to
            // start a close from this side.
            webSocket.close(NORMAL_CLOSURE_STATUS, "teste");
        }

    	@Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {

    		final int MAX_ATTEMPTS_DEFAULT_VALUE = 1;
			
    		try{
    			// After a cancel or a payment's result, a failure is expected: cancelConnection()
    			// cancels the socket, and the gateway may drop it once the result is sent. It is
    			// swallowed without notifying any listener, but a waiting sender is released.
    			if(canceled || paymentSuccessful || paymentFailed){
    				checkConnection = false;
    				waitListener.countDown();
    				if(messagesHandler.tpl != null){
    				}
    				if(messagesHandler.getVtl() != null){
    				}
    				return;
    			}
    			
    			if(response != null){
    				ZLog.t(response.toString());
    			}
    			
    			String tException = "";
    			if(t.getMessage() != null){
    				tException = t.getMessage();
    			}
    			
    			// Released before any retry so a waiting sender does not hang. A retry builds a
    			// new latch in connect().
    			waitListener.countDown();
    			
    			// Only these two failures are retried, matched by exception message text. Any
    			// other failure is reported at once.
    			if(tException.contains("Connection timed out") || 
    					tException.contains("No address associated with hostname")){
				
	    			APIParameters ap = APIParameters.getInstance();
					numberOfTransactionRetries = ap.getIntParameter(878235);
					
					// A parameter below 1 is logged and replaced by 1, so at least one retry is
					// always attempted.
					if(numberOfTransactionRetries < 1){
						ZLog.error(677494, numberOfTransactionRetries);
						numberOfTransactionRetries = MAX_ATTEMPTS_DEFAULT_VALUE;
					}
					
	    			// Example: with N=2 and countRetry starting at 1, retries run at counts 1 and
	    			// 2, and the third timeout reports failure. retryConnection() sees the count
	    			// before the increment and shows it as the attempt number.
	    			if(countRetry <= numberOfTransactionRetries){
	    					retryConnection();
	    					countRetry++;
	    				}else{
	    					checkConnection = false;
	    					try{
	    						callListenerFailed();
	    					}catch(Exception e){
	    						e.printStackTrace();
	    					}
	    				}
    			}else{
    				callListenerFailed();
    			}
    		}catch(Exception e){
    			// Any exception here, including one from retryConnection(), ends in the failure
    			// notification.
    			callListenerFailed();
        		e.printStackTrace();
        	}
    	}
	}
	int numberOfTransactionRetries;
	
	/**
	 * Verifies client connection
	 * @return boolean connection
	 */
	public boolean isCheckConnection(){
		return checkConnection;
	}
	
	/**
	 * Notifies the listeners that the connection failed and closes the terminal.
	 */
	public void callListenerFailed(){
		// Both the payment and the void listener get the same fixed error JSON, if set. Then the
		// terminal is closed. Any exception is swallowed.
		try{
			checkConnection = false;
			if(messagesHandler.tpl != null){
				messagesHandler.tpl.paymentFailed(new JSONObject(connectionFailed));
			}
			if(messagesHandler.getVtl() != null){
				messagesHandler.getVtl().voidTransactionFailed(new JSONObject(connectionFailed));
			}
			tpc.terminalClose("");
		} catch(Exception e){
		}
	}
	
	/**
	 * Responsible to connecting to server.
	 */
	public void connect(){
		try{
			// A fresh latch per connection, so the await below blocks until this socket opens,
			// fails or delivers a message.
			waitListener = new CountDownLatch(1);
			
			ZLog.t(host.toString());
			Request request = new Request.Builder().url(host.toString()).build();
	        listener = new EchoWebSocketListener();
	        ws = client.newWebSocket(request, listener);
	        
	        checkConnection = true;
	        // No timeout here. The client's 10 s connect timeout bounds the wait through
	        // onFailure.
	        waitListener.await();	
		}catch(Exception exc){
			ZLog.error("method connect error ", exc);
			closeConnection();
		}
	}
	
	/**
	 * Responsible to sending the command to server.
	 * @param dataToSend
	 */
	public void sendCommandToServer(String dataToSend){
		sendData(ByteString.encodeUtf8(dataToSend));
	}
	
	/**
	 * Responsible to sending the data to server.
	 * @param dataToSend
	 */
	public void sendDataToServer(String dataToSend){
		ZLog.t("--"+dataToSend);
		sendData(ByteString.encodeUtf8(dataToSend));
	}
	
	/**
	 * Sends the data to the server and waits for its answer.
	 * @param dataToSend
	 */
	public void sendData(ByteString dataToSend){
		try{
			// messageServer is the last text received. When it starts with GOC or GPN, the
			// processing message is shown before the reply is sent.
			if(messageServer.length() > 2 && 
					( Arrays.asList(PROC_COMMANDS).contains(messageServer.substring(0, 3) ) ) ){
				adl.showMessage("Processando...", TerminalMessageType.WAIT_PROCESSING);
				tpc.terminalDisplay("Processando...");
			}
			if(checkConnection){
				boolean checkSend = ws.send(dataToSend);
				if(checkSend){
					// Waits for the server's next message after a successful send. Returns
					// immediately if the latch is already at zero.
					waitListener.await();
				}
			}
		}catch(Exception e){
			ZLog.t(e.toString());
		}
	}
	
	/**
	 * Closes the web socket connections.
	 */
	public void closeConnection(){
		// Needs connect() to have run, since listener and ws are only set there.
		listener.onClosing(ws, EchoWebSocketListener.NORMAL_CLOSURE_STATUS, null);
	}
	
	/**
	 * Responsible to cancel websocket connection.
	 */
	public void cancelConnectionWebsocket(){
		ws.cancel();
	}
	
	/**
	 * This method sets the ApplicationDisplayListener object.
	 * 
	 * @param padl Object of this application of the display.
	 * 
	 */
	public void setApplicationDisplayListener(ApplicationDisplayListener padl){
		adl = padl;
		messagesHandler.setApplicationDisplayListener(adl);
	}
	
	/**
	 * Sends a one-byte return code to the server, as plain data.
	 * @param iReturnCode return code
	 */
	public void sendCommandResponseToServer(
		int iReturnCode
		){
		// Only the low 8 bits of the code are sent, e.g. 13 becomes the single byte 0x0D.
		byte terminalByteResponse[] = {(byte)iReturnCode};
		String teste;
		
		try{
			teste = new String(terminalByteResponse, "UTF-8");
			
			ByteString bytes0 = ByteString.of(terminalByteResponse);
			sendData(bytes0);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
 
	/**
	 * Sends a return code followed by the given data to the server.
	 * The data is sent as plain text.
	 * 
	 * @param iReturnCode  return code
	 * @param sbOut data to be sent back to the server after the return code.
	 */
	public void sendCommandResponseToServer(
			int iReturnCode,
			StringBuilder sbOut
		){
		// Frame layout: byte 0 is the return code, followed by the UTF-8 bytes of sbOut. Example:
		// code 0 with "ABC" gives the 4 bytes 00 41 42 43.
		byte[] sbOutBytes = sbOut.toString().getBytes(Charset.forName("UTF-8"));
		byte terminalByteResponse[] = new byte[sbOutBytes.length + 1];
		terminalByteResponse[0] = (byte)iReturnCode;
		System.arraycopy(sbOutBytes, 0, terminalByteResponse, 1, sbOutBytes.length);
		
		String teste = new String(terminalByteResponse, Charset.forName("UTF-8") );
		
		ByteString bytes0 = ByteString.of(terminalByteResponse);
		sendData(bytes0);
	}
	
	/**
	 * This method reconnects to the server and resends the current command.
	 * @throws Exception if it cannot resend the command. 
	 */
	public void retryConnection() throws Exception {
		APIParameters ap = APIParameters.getInstance();
		String retryTerminalDisplayMessage = 
				ap.getStringParameter(878236);
		String retryAppDisplayMessage = 
				ap.getStringParameter(878237);
		String retryAppDisplayComment =  
				ap.getStringParameter(878238);
		
		String stringsToSubstitute[] = new String[]{retryTerminalDisplayMessage,
				retryAppDisplayMessage,
				retryAppDisplayComment};
		
		// Fills in the total retries and the current attempt. A null parameter string throws here,
		// and onFailure turns that into a failure notification.
		for(int i = 0; i < stringsToSubstitute.length; i++){
			stringsToSubstitute[i] = stringsToSubstitute[i].
					replace("[TOTAL_NUMBER_OF_ATTEMPTS]", 
							Integer.toString(numberOfTransactionRetries));
			stringsToSubstitute[i] = stringsToSubstitute[i].
					replace("[ATTEMPT_NUMBER]", 
							Integer.toString(countRetry));
		}
		
		//flatten the string array in one string
		String sDisplayRetry = Arrays.toString(stringsToSubstitute);
		// Arrays.toString gives "[a, b, c]". Dropping the brackets and all commas leaves "a b c",
		// so commas inside the messages are removed too.
		sDisplayRetry = 
			sDisplayRetry.
				substring(1, sDisplayRetry.length() - 1).
					replaceAll(",", "");
		
		adl.showMessage(
				sDisplayRetry, 
				TerminalMessageType.WAIT_TIMEOUT_PRETIMEOUT_WARNING
				);
		//reestablish connection
		connect();
		
		// Stays empty if neither listener is set, so an empty frame is sent.
		byte sCommandString[] = {};
		
		//get the command of the messages handler transaction type
		if(messagesHandler.tpl != null){
			sCommandString = ZoopTerminalPayment.getChargeRetry();
		}else if(messagesHandler.getVtl() != null){
			sCommandString = commandVoid;
		}
		
		//retry command
		sendData(ByteString.of(sCommandString));
		Thread.sleep(1000);
	}
	
	/**
	 * This method cancels the server commands and the pinpad communication if necessary.
	 * @throws Exception if it cannot write cancel to pinpad port or can't receive message
	 * from the server. 
	 */
	public void cancelConnection() throws Exception {
		// During an async command, 0x18 is written to the pinpad and code 13 is sent to the
		// server; the socket stays open.
		if(messagesHandler.getComandAsync()){
			tpc.write(0x18);
			sendCommandResponseToServer(13);
			ZLog.t("13");
		}else{
			// Set before the socket is cancelled so the resulting onFailure returns without
			// reporting a failure.
			canceled = true;
			messagesHandler.tpc.abort();
			
			// The frame is the byte 13 followed by "ABO000".
			byte cancel[] = "CABO000".getBytes();
			cancel[0] = 13;
			sendData(ByteString.of(cancel));
			tpc.terminalClose("    OPERACAO        CANCELADA");
			cancelConnectionWebsocket();
			ZLog.t("abort");
		}
	}
	
	public void removeCard() throws IOException {
		messagesHandler.tpc.abort();
		
		closeConnection();
	}
	
	/**
	 * Responsible for creating communication objects with 
	 * the server.
	 * @param tpc Object of TerminalProtocolChannel class
	 * @param sp IOConnection object
	 */
	Connection(TerminalProtocolChannel tpc, IOConnection sp){
		try{
			// The host becomes base + android id, plus "/" + terminal name when the selected
			// terminal has one.
			androidId = Settings.Secure.getString(ZoopAPI.getApplicationContext().getContentResolver(),
	                  Settings.Secure.ANDROID_ID);
			host = new StringBuilder(APIParameters.getInstance().getStringParameter("gatewayWebSocketEndpoint", host.toString()));
			host.append(androidId);
			
			if(!TerminalListManager.getCurrentSelectedZoopTerminal().isNull("name")){
				String terrminalName = "";
					try{
						terrminalName = TerminalListManager.getCurrentSelectedZoopTerminal().getString("name");
						host.append("/");
						host.append(terrminalName);
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
			
			client = new OkHttpClient.Builder()
			      .connectTimeout(10, TimeUnit.SECONDS)
			      .readTimeout(10, TimeUnit.SECONDS)
			      .writeTimeout(10, TimeUnit.SECONDS)
			      .build();
			
			this.sp = sp;
			this.tpc = tpc;
			
			// Created last. The constructor swallows all exceptions, so an earlier failure leaves
			// messagesHandler null.
			messagesHandler = new MessagesHandler(tpc, this);
		} catch(Exception e){
		}
	}
	
	/**
	 * Method to set payment successful
	 * @param boolean value 
	 */
	public void setPaymentSuccessful(boolean bValue){
		paymentSuccessful = bValue;
	}
	
	/**
	 * Method to verify if payment is failed
	 * @return boolean set data
	 */
	public boolean isPaymentFailed(){
		return paymentFailed;
	}
	
	/**
	 * Method to set payment failed
	 * @param boolean value 
	 */
	public void setPaymentFailed(boolean bValue){
		paymentFailed = bValue;
	}
	
	/**
	 * Returns the handler of the server messages.
	 * @return the MessagesHandler object
	 */
	public MessagesHandler getMessageHandler(){
		return messagesHandler;
	}
	
	/**
	 * Method to set data 
	 * @param byte data for voids
	 */
	public void setCommandVoid(byte byteVoid[]){
		commandVoid = byteVoid;
	}
}
