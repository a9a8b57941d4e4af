package com.welvetix.zoopandroidsdk.terminal;

/**
 * Receives the messages the application should show to the user during a terminal operation.
 * Calls come from SDK threads (the charge thread, the WebSocket reader), not the UI thread.
 */
public interface ApplicationDisplayListener {

    void showMessage(String message, TerminalMessageType messageType);

    /**
     * @param comment a longer explanation shown along with the message; may be empty or null.
     */
    void showMessage(String message, TerminalMessageType messageType, String comment);
}
