package com.welvetix.zoopandroidsdk;

import com.welvetix.zoopandroidsdk.commons.ZLog;
import com.welvetix.zoopandroidsdk.terminal.ApplicationDisplayListener;
import com.welvetix.zoopandroidsdk.terminal.ExtraCardInformationListener;
import com.welvetix.zoopandroidsdk.terminal.TerminalMessageType;
import com.welvetix.zoopandroidsdk.terminal.TerminalPaymentListener;
import com.welvetix.zoopandroidsdk.terminal.VoidTransactionListener;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * This class parses and assess the messages received from the server to the 
 * pinpad to be executed. Message responses from the pinpad are routed back to the 
 *	server through this class.
 *
 */
public class MessagesHandler {
	
	/**
	 * Vector of the commands with command is a async.
	 */
	 static String ASYNC_COMMANDS[] = { "GOC", "GCR", "GPN", "GKY", "GEN", "CKE", "CHP", "RMC" };
	
	/**
	 * Listener of messages for the extra information card.
	 */
	ExtraCardInformationListener eci = null;
	
	/**
	 * Listener of payment events.
	 */
	TerminalPaymentListener tpl = null;
	
	/**
	 * Listener of void transaction results.
	 */
	VoidTransactionListener vtl = null;
	
	/**
	 * Listener of display messages.
	 */
	ApplicationDisplayListener adl = null;
	
	/**
	 * Checks if is inputted async command
	 */
	 Boolean isComandAsync = false;
	
	/**
	 * Checks if is inputted async command
	 * @return boolean send data if server need
	 */
	public Boolean getComandAsync(){
		return isComandAsync;
	}
	 
	/**
	 * Responsible to creating the object of the TerminalProtocolChannel class
	 * to have access to methods and variables.
	 */
	TerminalProtocolChannel tpc;
	
	/**
	 * Responsible to creating the object of the Connection class to have 
	 * access to methods and variables. 
	 */
	Connection conn;
	
	/**
	 * This method retrieves the VoidTransactionListener object.
	 * 
	 * @return the void transaction listener.
	 * 
	 */
	public VoidTransactionListener getVtl(){
		return vtl;
	}
	
	/**
	 * Objects of this interface are used to determine what should be done at the different
	 * stages of a void transaction processes, and are passed to this library functions.
	 * 
	 * @param pvtl Object of this application to handle the void transaction information.
	 * 
	 */
	public void setVoidTransactionListener(VoidTransactionListener pvtl){
		vtl = pvtl;
	}
	
	/**
	 * This method sets the ApplicationDisplayListener object.
	 * 
	 * @param padl Object of this application of the display.
	 * 
	 */
	public void setApplicationDisplayListener(ApplicationDisplayListener padl){
		adl = padl;
	}
	
	/**
	 * Objects of this interface are used to set extra card information.
	 * 
	 * @param pecil Object of extra information for the card.
	 * 
	 */
	public void setExtraCardInformationListener(ExtraCardInformationListener pecil){
		eci = pecil;
	}
	
	/**
	 * Objects of this interface are used to determine what should be done at the different
	 * stages of a payment processes, and are passed to this library functions.
	 * 
	 * @param ptpl Object of processes, and are passed to this library functions.
	 * 
	 */
	public void setTerminalPaymentListener(TerminalPaymentListener ptpl){
		tpl = ptpl;
	}
	
	/**
	 * It is responsible for reading the data sent from the server and 
	 * for performing the assessments to execute them in the respective pinpad.
	 * 
	 * @param dataReceived Data received from the server.
	 * 
	 * @throws Exception if it cannot get server instruction and do the pinpad transaction. 
	 */
	public void handleServerMessage(
			String dataReceived
			) throws Exception {
		
		// Dispatch uses the 3-letter prefix; only ECL must match exactly. Each branch needs its
		// listener (eci, tpl, vtl or adl) to be set, or it throws.
		if(dataReceived.equals("ECL")){
			eci.cardLast4DigitsRequested();
		}else if(dataReceived.startsWith("ECC")){
			eci.cardCVCRequested();
			
		}else if(dataReceived.startsWith("ECE")){
			eci.cardExpirationDateRequested();
			
		}else if(dataReceived.startsWith("CSR")){
			tpl.cardholderSignatureRequested();
			
			conn.sendCommandResponseToServer(0);
			
		}else if(dataReceived.startsWith("CPF")){
			// Layout: 3-letter code, 6-digit length, then JSON of that length. Example:
			// "CPS000002{}" gives length 2 and JSON "{}".
			int iMessageSize = Integer.parseInt(dataReceived.substring(3, 9));
			tpl.paymentFailed(new JSONObject(dataReceived.substring(9, iMessageSize+9)));
			// The flag is set after the listener runs, and before the 0 reply is sent.
			conn.setPaymentFailed(true);
			conn.sendCommandResponseToServer(0);
		
		/*
		 * Server command that is sent when the payment in the software is executed.
		 */
		}else if(dataReceived.startsWith("CPS")){
			int iMessageSize = Integer.parseInt(dataReceived.substring(3, 9));
			tpl.paymentSuccessful(new JSONObject(dataReceived.substring(9, iMessageSize+9)));
			conn.setPaymentSuccessful(true);
			conn.sendCommandResponseToServer(0);
			
		}else if(dataReceived.startsWith("VTF")){
			int iMessageSize = Integer.parseInt(dataReceived.substring(3, 9));
			vtl.voidTransactionFailed(new JSONObject(dataReceived.substring(9, iMessageSize+9)));
			
			conn.sendCommandResponseToServer(0);
			
		}else if(dataReceived.startsWith("VTS")){
			int iMessageSize = Integer.parseInt(dataReceived.substring(3, 9));
			vtl.voidTransactionSuccessful(new JSONObject(dataReceived.substring(9, iMessageSize+9)));
			
			conn.sendCommandResponseToServer(0);
			
		}else if(dataReceived.startsWith("CPA")){
			tpl.paymentAborted();
			
			conn.sendCommandResponseToServer(0);
			
			//Server command that is sent when the device is turned off
		}else if(dataReceived.startsWith("END")){
			// The reply is sent before both the socket and the pinpad port are closed.
			conn.sendCommandResponseToServer(0);
			conn.closeConnection();
			conn.sp.closeConnection();
			
		}else if(dataReceived.startsWith("DSA")){
			int iMessageSize, iTerminalMessageType;
			String sMessage, sMessageSize;
			
			//1. Calculate the length of the message
			int iMessageParserPosition = 3;
			// The length counts its own 3 digits plus the text. Example: "DSA005Hi001" gives size
			// 5, message "Hi" and type 1.
			iMessageSize = Integer.parseInt(dataReceived.substring(iMessageParserPosition, iMessageParserPosition + 3));
			iMessageParserPosition += 3;
			// the message ends at iMessageSize + 3
			sMessage = dataReceived.substring(iMessageParserPosition, iMessageSize + 3);
			
			iMessageParserPosition = iMessageSize + 3;
			sMessageSize = dataReceived.substring(iMessageParserPosition, iMessageParserPosition + 3);
			iTerminalMessageType = Integer.parseInt(dataReceived.substring(iMessageParserPosition, iMessageParserPosition + 3));
			
			
			ZLog.t("application display listener method called with message" + sMessage);
			
			// The type is an ordinal into TerminalMessageType.values(); an out-of-range value
			// throws.
			adl.showMessage(sMessage, TerminalMessageType.values()[iTerminalMessageType]);
			conn.sendCommandResponseToServer(0);
		
		}else if(dataReceived.startsWith("DSB")){
			int iMessageSize, iTerminalMessageType;
			String sMessage, sComment;

			int iMessageParserPosition = 3;			
			// Layout: code, 3-digit length, message, 3-digit type, 3-digit comment length, then the
			// comment. Example: "DSB002Hi001003Ok!" gives message "Hi", type 1 and comment "Ok!".
			iMessageSize = Integer.parseInt(dataReceived.substring(iMessageParserPosition, iMessageParserPosition + 3));
			iMessageParserPosition += 3;
			
			sMessage = dataReceived.substring(iMessageParserPosition, iMessageParserPosition + iMessageSize);
			
			iMessageParserPosition += iMessageSize;
			iTerminalMessageType = Integer.parseInt(dataReceived.substring(iMessageParserPosition, iMessageParserPosition + 3));
			
			iMessageParserPosition += 3;
			
			int iCommentSize = Integer.parseInt(dataReceived.substring(iMessageParserPosition, iMessageParserPosition + 3));
			iMessageParserPosition += 3;
			
			sComment = dataReceived.substring(iMessageParserPosition, iMessageParserPosition + iCommentSize);
			
			ZLog.t("application display listener method called with message" + sMessage);

			adl.showMessage(sMessage, TerminalMessageType.values()[iTerminalMessageType], sComment);
			conn.sendCommandResponseToServer(0);
		
		}else {
			ZLog.t("Proxying to pinpad: " + dataReceived);
			
			StringBuilder sbOut = new StringBuilder();
			
			// The first three characters decide async handling; a message shorter than 3
			// characters throws.
			isComandAsync = Arrays.asList(ASYNC_COMMANDS).contains( 
			        dataReceived.substring(0, 3)  );
			
			// Forwards the raw server message to the pinpad; sbOut collects any synchronous reply.
			int terminalResponse = tpc.sendACommand(dataReceived, sbOut, isComandAsync);
			ZLog.t("Sending pinpad response to server. pinpad response " + terminalResponse);
			
			if(dataReceived.startsWith("GCR") ){
				adl.showMessage("Insira ou passe o Cartão", TerminalMessageType.ACTION_INSERT_CARD);
			}
			if(isComandAsync){
				Boolean bProcessing = true;
				int pollResult = 0;
				
				do {
					sbOut = new StringBuilder();
					
					// A result of 0 means output was read, and 1 or 2 keep polling. Any other
					// value ends the loop and is sent as the return code.
					pollResult = tpc.tryRead(sbOut, true, 1, 0);
					
					if(pollResult == PP.PP_OK){						
						String sOutput = sbOut.toString();
						
						// NTM notifications are shown and polling continues; any other output is
						// the final answer. The length counts the text, as in
						// TerminalProtocolChannel.sendACommand: "NTM000004Wait" gives "Wait".
						if(
							sOutput.substring(0, 3).equals("NTM") 
							){	
							int iMessageSize = Integer.parseInt(sOutput.substring(6, 9));
							String sMessage = sOutput.substring(9, 9 + iMessageSize);
							// Once the payment succeeded, "approved" replaces the notification;
							// after a failure, nothing is shown.
							if(conn.paymentSuccessful){
								adl.showMessage("Transação Aprovada", TerminalMessageType.TRANSACTION_APPROVED, "");
							} else if(!conn.isPaymentFailed())
								adl.showMessage(sMessage, TerminalMessageType.WAIT);
						} else {
							bProcessing = false;	
						}
					} else if(PP.PP_PROCESSING != pollResult && PP.PP_NOTIFY != pollResult) {
						bProcessing = false;
					}
				} while(bProcessing);
				String sOut = sbOut.toString();
				
				if (pollResult == PP.PP_OK) {
					StringBuilder sbOutCommand = new StringBuilder();
					
					if (sOut.length() > 0) {
						// Characters 3–6 of the final output become the return code, and
						// everything from index 9 on is the data sent back.
						terminalResponse = Integer.parseInt(sOut.substring(3, 6));
						if (sOut.length() >= 9) {
							sbOutCommand = new StringBuilder(sOut.substring(9));
						}
					}
					
					conn.sendCommandResponseToServer(terminalResponse, sbOutCommand);
				} else {
					conn.sendCommandResponseToServer(pollResult, sbOut);
				}
			}else{
				conn.sendCommandResponseToServer(terminalResponse, sbOut);
			}
        }
    }

	/**
	 * Responsible for creating object communications with 
	 * TerminalProtocolChannel and Connection classes.
	 * @param tpc Object of TerminalProtocolChannel class
	 * @param conn Object of Connection class
	 */
	public MessagesHandler(TerminalProtocolChannel tpc, Connection conn){
		this.tpc = tpc;
		this.conn = conn;
	}
	
}
