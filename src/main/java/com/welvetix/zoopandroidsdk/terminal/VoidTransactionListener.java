package com.welvetix.zoopandroidsdk.terminal;

import org.json.JSONObject;

/**
 * Receives the outcome of a void (cancellation) of a transaction.
 */
public interface VoidTransactionListener {

    void voidTransactionSuccessful(JSONObject transaction);

    void voidTransactionFailed(JSONObject error);
}
