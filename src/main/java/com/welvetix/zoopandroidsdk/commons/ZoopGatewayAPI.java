/*
 * Builds JSON fragments for gateway payment requests through a lazily created shared instance. Two
 * builders describe an installment plan, one interest-free and one with interest, and one
 * describes the POS terminal. Each builder logs any error from building its object and then
 * returns null instead of a partial object.
 */
package com.welvetix.zoopandroidsdk.commons;

import org.json.JSONObject;

public class ZoopGatewayAPI {

    private static ZoopGatewayAPI instance = null;
    /**
     * The instance is created on the first call and the same one is returned afterwards.
     */
    public static ZoopGatewayAPI getInstance() {
        if (instance == null) {
            instance = new ZoopGatewayAPI();
        }
        return instance;
    }

    public JSONObject getPaymentInstallmentPlanInterestFree_Payments(int numberOfPayments) {

        JSONObject jo = null;
        try {
            jo = new JSONObject();
            jo.put("mode", "interest_free");
            jo.put("number_installments", numberOfPayments);
        } catch(Exception eBasicData) {
            ZLog.exception("getting basic payment data", eBasicData);
            jo = null;
        }
        return jo;
    }

    public JSONObject getPaymentInstallmentPlanWithInterest_Payments(int numberOfPayments) {

        JSONObject jo = null;
        try {
            jo = new JSONObject();
            jo.put("mode", "with_interest");
            jo.put("number_installments", numberOfPayments);
        } catch(Exception eBasicData) {
            ZLog.exception("getting basic payment data", eBasicData);
            jo = null;
        }
        return jo;

    }

    /**
     * Entry mode and PIN capability are fixed values; only the identification number comes from
     * the terminalId parameter.
     */
    public JSONObject getPaymentPOS() {

        JSONObject jo = null;
        try {
            jo = new JSONObject();
            jo.put("identification_number", APIParameters.getInstance().getStringParameter("terminalId"));
            jo.put("entry_mode", "magstripe");
            jo.put("pin_capability", "capable");
        } catch(Exception eBasicData) {
            ZLog.exception("getting basic POS", eBasicData);
            jo = null;
        }
        return jo;
    }
}
