/*
 * Builds an IOConnection for the currently selected terminal through one shared manager instance,
 * choosing Bluetooth or USB from the terminal's "communication" field, and opens it before
 * returning.
 */
package com.welvetix.zoopandroidsdk.devices;

import android.content.Context;

import com.welvetix.zoopandroidsdk.TerminalListManager;
import com.welvetix.zoopandroidsdk.terminal.ApplicationDisplayListener;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class IOConnectionManager
{
    static IOConnectionManager instance = null;

    CountDownLatch countDownLatchWaitForTerminalSelection;

    //Singleton, uma vez que várias funções utilizam-se desta mesma instância
    private IOConnectionManager(){};

    //==============================================================================================
    public static IOConnectionManager getInstance()
    {
        // Created on the first call; every later call returns the same instance.
        if( null == instance )
        {
            instance = new IOConnectionManager();
        }

        return instance;
    }

    //==============================================================================================
    public IOConnection getZoopTerminalIOConnection(Context context, ApplicationDisplayListener pApplicationDisplayListener) throws Exception
    {
        IOConnection ioConnection = null;

        TerminalListManager.getCurrentSelectedZoopTerminal();

        JSONObject joSelectedTerminal = TerminalListManager.getCurrentSelectedZoopTerminal();
        // The comparison is exact and case-sensitive; any other value returns null with nothing
        // opened.
        if( 0 == joSelectedTerminal.getString("communication").compareTo("Bluetooth") )
        {
            ioConnection = new BluetoothSPPIOConnection();
            // The connection is opened here, so callers get a live link; openConnection's
            // exceptions pass to the caller.
            ioConnection.openConnection(joSelectedTerminal, pApplicationDisplayListener);
        }
        else if ( 0 == joSelectedTerminal.getString("communication").compareTo("USB") )
        {
             ioConnection = new USBIOConnection(context);
             ioConnection.openConnection(joSelectedTerminal, pApplicationDisplayListener);
        }

        return ioConnection;
    }
}
