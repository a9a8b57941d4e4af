package com.welvetix.zoopandroidsdk.terminal;

/**
 * Kind of a message shown to the user through ApplicationDisplayListener.showMessage.
 *
 * The gateway sends these as ordinals (DSA and DSB messages, read with values()[n] in
 * MessagesHandler), so the order is part of the gateway protocol: do not reorder or remove
 * constants; add new ones at the end, and give a stand-in gateway the same enum.
 */
public enum TerminalMessageType {
    /** Generic wait, e.g. a notification of the terminal during a command. */
    WAIT,
    /** Connecting to the terminal or to the gateway. */
    WAIT_INITIALIZING,
    /** The transaction is being processed. */
    WAIT_PROCESSING,
    /** The Bluetooth link to the terminal is up. */
    WAIT_BLUETOOTH_CONNECTED,
    /** The gateway is slow: a retry is about to be made. */
    WAIT_TIMEOUT_PRETIMEOUT_WARNING,
    /** The customer should insert or swipe the card. */
    ACTION_INSERT_CARD,
    /** The transaction was approved. */
    TRANSACTION_APPROVED,
    /** An error. */
    ERROR
}
