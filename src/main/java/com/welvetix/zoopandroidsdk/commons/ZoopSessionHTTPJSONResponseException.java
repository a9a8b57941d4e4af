package com.welvetix.zoopandroidsdk.commons;

import org.json.JSONObject;

/**
 * HTTP Session JSON Response Exception
 * 
 * An enhanced version of the HTTP Exception, able to store the JSON object
 * response from the server regardless of the status code.
 */
public class ZoopSessionHTTPJSONResponseException extends Exception {

	/**
	 * The JSON container object holding the "error" object.
	 */
	private JSONObject joContainerObject;

	/* contains the error object. */
	private JSONObject joErrorObject;

	/**
	 * The HTTP status code returned alongside the JSON response.
	 */
	private int statusCode;


	public ZoopSessionHTTPJSONResponseException(int logId, int pStatusCode,
												JSONObject ppJOContainerObject) {
		// The message is just the log id as text, so 42 becomes "42".
		super(Integer.toString(logId));

		this.statusCode = pStatusCode;
		this.joContainerObject = ppJOContainerObject;

		try {

			/* Some requests have only a error message */
			if (this.joContainerObject != null) {
				// An object without an "error" key is itself treated as the error and wrapped as
				// {"error": {...}}. getJSONOutputObject then always has "error" unless
				// construction failed.
				if (!this.joContainerObject.has("error")) {
					this.joErrorObject = this.joContainerObject;
					this.joContainerObject = new JSONObject();
					this.joContainerObject.put("error", this.joErrorObject);
				} else {
					// If "error" is not an object, getJSONObject throws. The catch then logs it
					// and leaves joErrorObject null, and toString skips the JSON part.
					this.joErrorObject = this.joContainerObject.getJSONObject("error");
				}
			} else {
				this.joErrorObject = new JSONObject();
				this.joErrorObject.put("response_code", "677811");
				this.joContainerObject = new JSONObject();
				this.joContainerObject.put("error", this.joErrorObject);
			}


			// response_code is defaulted first because the three message lookups below are keyed
			// on it.
			if(!this.joErrorObject.has("response_code")){
				// joErrorObject is the caller's object or a child of it, so these puts change the
				// JSON that was passed in.
				this.joErrorObject.put("response_code", "677810");
			}

			// Only missing fields are filled, and messages sent by the server are kept.
			if(!this.joErrorObject.has("i18n_checkout_message")) {
				String sErrorMessageForApplication = Extras
						.getTransactionAcquirer16CharCheckoutMessageForResponseCode(
								this.joErrorObject.getString("response_code"));
				this.joErrorObject.put("i18n_checkout_message", sErrorMessageForApplication);
			}

			if(!this.joErrorObject.has("i18n_checkout_message_explanation")) {
				String sErrorExplanation = Extras.getTransactionAcquirerCheckoutExplanationMessage(this.joErrorObject.getString("response_code"));
				this.joErrorObject.put("i18n_checkout_message_explanation", sErrorExplanation);
			}

			if(!this.joErrorObject.has("i18n_terminal_display")){
				String sErrorMessageForTerminalDisplay = Extras
						.getTransactionAcquirer16CharCustomerMessageForResponseCode(
								this.joErrorObject.getString("response_code"));

				this.joErrorObject.put("i18n_terminal_display", sErrorMessageForTerminalDisplay);
			}

		} catch (Exception e) {
			ZLog.exception(677456, e);
		}
	}


	/**
	 * Get the JSON response sent by the server
	 * 
	 * @return Any JSON response sent by the server
	 */
	public JSONObject getJSONOutputObject() {
		return this.joContainerObject;
	}

	/**
	 * Get the JSON response sent by the server.
	 * Same as getJSONOutputObject().
	 *
	 * @return Any JSON response sent by the server
	 */
	public JSONObject getJSONRepresentation() {
		return this.joContainerObject;
	}


	/**
	 * Returns the HTTP status code.
	 * 
	 * @return The HTTP status code at the time of exception, if any
	 */
	public int getStatusCode() {
		return this.statusCode;
	}

	@Override
	public String toString() {

		try {
			/* Build the exception buffer */
			StringBuffer sb = new StringBuffer();

			sb.append("Error on ZoopSessionHTTPJSONResponseException");

			sb.append("\nUser message: " + this.getMessage());
			sb.append("\nHTTP status code: " + this.statusCode);

			if (this.joErrorObject != null) {
				// toString(5) indents each nesting level by five spaces.
				sb.append("JSON Response: \n" + this.joErrorObject.toString(5));
			}

			/* Return the exception message */
			return sb.toString();
		} catch (Exception e) {
			ZLog.exception(677334, e);
		}

		// null is returned only when building the text fails.
		return null;
	}

}
