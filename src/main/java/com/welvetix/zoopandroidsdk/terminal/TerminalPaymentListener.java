package com.welvetix.zoopandroidsdk.terminal;

import org.json.JSONObject;

/**
 * Receives the outcome and the events of a charge (ZoopTerminalPayment).
 */
public interface TerminalPaymentListener {

    /** @param payment the payment as the gateway returned it */
    void paymentSuccessful(JSONObject payment);

    /** @param error an object {error:{i18n_checkout_message_explanation, message, ...}} */
    void paymentFailed(JSONObject error);

    void paymentAborted();

    /** The cardholder must sign; the signature goes through addCardholderSignature. */
    void cardholderSignatureRequested();

    /** Whether the charge in progress may still be aborted by the user. */
    void currentChargeCanBeAbortedByUser(boolean canBeAbortedByUser);

    /**
     * Result of a signature upload: ZoopTerminalPayment.RESULT_OK_SIGNATURE_ADDED_OK or
     * RESULT_FAILED_SIGNATURE_NOT_RECOGNIZED.
     */
    void signatureResult(int result);
}
