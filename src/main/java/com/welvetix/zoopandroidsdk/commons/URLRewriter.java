package com.welvetix.zoopandroidsdk.commons;

public class URLRewriter {
    private static String sHttpsReplacement = null;
    private static String sZoopPaymentsReplacementURL = null;
    private static boolean isRewriting = false;

    public void detachMarketplaceAndSeller() {
        APIParameters.getInstance().resetSetId(null);
        setHttpsReplacement(null);
    }

    public static String rewrite(String pURL){
        // URLs are left untouched until a setter has run. The replacement URL takes precedence
        // over the https replacement, and String.replace rewrites every occurrence.
        if (isRewriting) {
            String newURL;
            if (sZoopPaymentsReplacementURL != null) {
                newURL = pURL.replace("https://api.payments.example",sZoopPaymentsReplacementURL);
            } else if (sHttpsReplacement != null) {
                newURL = pURL.replace("https://", sHttpsReplacement);
            } else {
                newURL = pURL;
            }
            pURL = newURL;
        }
        return pURL;
    }

    public static void setZoopPaymentsReplacementURL(String psZoopPaymentsReplacementURL) {
        isRewriting = true;
        sZoopPaymentsReplacementURL = psZoopPaymentsReplacementURL;
    }

    public static void setHttpsReplacement(String psHttpsReplacement){
        // Setting null still marks rewriting active, but with no values set, rewrite returns URLs
        // unchanged.
        isRewriting = true;
        sHttpsReplacement = psHttpsReplacement;
    }
}
