package com.welvetix.zoopandroidsdk.commons;

public class UFUC {
    private static String UFU = null;
    private static String sZoopPaymentsReplacementURL = null;
    private static boolean hasUFU = false;

    public void detachMarketplaceAndSeller() {
        APIParameters.getInstance().resetSetId(null);
        setUFU(null);
    }

    public static String getUFU(String pURL){
        // URLs are left untouched until a setter has run. The replacement URL takes precedence
        // over UFU, and String.replace rewrites every occurrence.
        if (hasUFU) {
            String newURL;
            if (sZoopPaymentsReplacementURL != null) {
                newURL = pURL.replace("https://api.payments.example",sZoopPaymentsReplacementURL);
            } else if (UFU != null) {
                newURL = pURL.replace("https://", UFU);
            } else {
                newURL = pURL;
            }
            pURL = newURL;
        }
        return pURL;
    }

    public static void setZoopPaymentsReplacementURL(String psZoopPaymentsReplacementURL) {
        hasUFU = true;
        sZoopPaymentsReplacementURL = psZoopPaymentsReplacementURL;
    }

    public static void setUFU(String pUFU){
        // Setting null still marks rewriting active, but with no values set, getUFU returns URLs
        // unchanged.
        hasUFU = true;
        UFU = pUFU;
    }
}
