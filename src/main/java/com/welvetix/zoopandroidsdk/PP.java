package com.welvetix.zoopandroidsdk;

/**
 * Result codes of the card terminal (pinpad) link, as returned by TerminalProtocolChannel and
 * passed back to the gateway as the status byte.
 *
 * The values follow the public ABECS pinpad return codes, whose framing TerminalProtocolChannel
 * implements.
 *
 * The asynchronous poll loop in MessagesHandler keeps polling on 1 and 2 and treats 0 as "output
 * read", so only PP_OK, PP_PROCESSING and PP_NOTIFY may use those values.
 */
public final class PP {

    /** Command executed, or frame read. */
    public static final int PP_OK = 0;

    /** Asynchronous command still running: nothing buffered yet. */
    public static final int PP_PROCESSING = 1;

    /** The terminal sent a notification (NTM) instead of the final response. */
    public static final int PP_NOTIFY = 2;

    /** The link to the terminal is not open. */
    public static final int PP_NOTOPEN = 15;

    /** Communication error: the terminal answered with something that is not ACK, NAK or SYN. */
    public static final int PP_COMMERR = 31;

    /** Malformed response: the declared data length is larger than the data received. */
    public static final int PP_RSPERR = 33;

    /**
     * Communication timeout (34). It must equal the TIMEOUT byte of TerminalProtocolChannel,
     * because readFirstByte reports a timeout as PP_COMMTOUT and tryRead's switch catches it as
     * case TIMEOUT.
     */
    public static final int PP_COMMTOUT = TerminalProtocolChannel.TIMEOUT;

    private PP() {
    }
}
