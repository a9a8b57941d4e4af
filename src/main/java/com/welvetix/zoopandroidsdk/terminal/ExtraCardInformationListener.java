package com.welvetix.zoopandroidsdk.terminal;

/**
 * Asked by the gateway for card data that must be typed in the application. The application
 * answers through ZoopTerminalTransaction.addCardLast4Digits, addCardCVC and
 * addCardExpirationDate; the gateway waits for that answer.
 */
public interface ExtraCardInformationListener {

    void cardLast4DigitsRequested();

    void cardCVCRequested();

    void cardExpirationDateRequested();
}
