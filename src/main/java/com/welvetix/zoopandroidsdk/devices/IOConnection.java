package com.welvetix.zoopandroidsdk.devices;

import com.welvetix.zoopandroidsdk.terminal.ApplicationDisplayListener;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Byte stream to a card terminal (Bluetooth SPP or USB CDC), used by TerminalProtocolChannel.
 */
public interface IOConnection {

    /**
     * Opens the link to the terminal described by the terminal JSON; its "uri" is
     * "btspp://MAC" or "zusb://vendorId:productId".
     *
     * @param displayListener receives progress messages; may be null
     */
    void openConnection(JSONObject terminal, ApplicationDisplayListener displayListener) throws Exception;

    void write(byte[] data) throws IOException;

    /** Writes the low 8 bits of oneByte. */
    void write(int oneByte) throws IOException;

    /** Reads one byte. */
    int read() throws IOException;

    /** Reads into buffer; returns the number of bytes read, or -1 when none. */
    int read(byte[] buffer) throws IOException;

    /** Number of bytes that can be read now; 0 when none. */
    int available() throws IOException;

    /** Releases the link. Errors are handled inside. */
    void closeConnection();

    /** Breaks a connect still in progress. Errors are handled inside. */
    void cancelConnection();
}
