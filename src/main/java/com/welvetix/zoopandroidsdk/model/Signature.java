package com.welvetix.zoopandroidsdk.model;

/**
 * Cardholder signature sent for a sales receipt. The data is the encoded signature image as the
 * application hands it over. As a JSON model it reads {"signature": "..."}.
 */
public class Signature {

    private String signature;

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
