/*
 * Opens an RFCOMM Bluetooth socket to the terminal whose MAC address comes from the JSON "uri",
 * then passes reads and writes straight through to that socket's streams. connectBluetooth picks a
 * connect method by index (0 to 3), trying first the index saved under "connectToCall" after an
 * earlier success. Each attempt runs on a worker thread in connectBluetoothThreaded while the
 * caller waits on a ZoopCancellableMutex, bounded by a timeout read from parameters. The worker
 * thread, the caller, cancelConnection and closeConnection all share mBtSocket and the mutex
 * field. The streams exist only after a successful connect.
 */
package com.welvetix.zoopandroidsdk.devices;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import com.welvetix.zoopandroidsdk.commons.APIParameters;
import com.welvetix.zoopandroidsdk.commons.Extras;
import com.welvetix.zoopandroidsdk.commons.ZLog;
import com.welvetix.zoopandroidsdk.commons.ZoopCancellableMutex;
import com.welvetix.zoopandroidsdk.terminal.ApplicationDisplayListener;
import com.welvetix.zoopandroidsdk.terminal.TerminalMessageType;
import com.welvetix.zoopandroidsdk.terminal.ZoopTerminalException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class BluetoothSPPIOConnection implements IOConnection {
    /**
     * Set by whichever connectNImplementation runs on the worker thread, and cleared by the
     * caller's thread, cancelConnection and closeConnection; isConnected treats any non-null value
     * as connected.
     */
    BluetoothSocket mBtSocket = null;

    /**
     * Holds the last non-null address given to connectBluetooth, so a call with null reconnects to
     * that device; it stays null until an address has been given.
     */
    private String lastBluetoothDeviceAddress = null;
    /**
     * Null until openSocketInputOutputStreams runs after a successful connect; write, read and
     * available use these streams unchecked, so they need an open connection first.
     */
    private OutputStream mOutputStream = null;
    private InputStream mInputStream = null;

    //==============================================================================================
    public void openSocketInputOutputStreams() throws IOException
    {
        // Needs a non-null mBtSocket; every caller reaches this only after a connect result of
        // true.
        mOutputStream = mBtSocket.getOutputStream();
        mInputStream = mBtSocket.getInputStream();
    }

    //==============================================================================================
    public void openConnection(JSONObject joZoopTerminal, ApplicationDisplayListener pApplicationDisplayListener) throws Exception {
        applicationDisplayListener = pApplicationDisplayListener;

        // The terminal JSON must have a "uri" key, or getString throws JSONException before any
        // Bluetooth work starts.
        String sURI = joZoopTerminal.getString("uri");
        String sBTMACAddress = Extras.getMACAddressFromURI(sURI);
        connectBluetooth(sBTMACAddress);
    }

    //==============================================================================================
    public void write(byte[] baOutput) throws IOException {
        mOutputStream.write(baOutput);
    }

    //==============================================================================================
    public void write(int iValue) throws IOException {
        mOutputStream.write(iValue);
    }

    //==============================================================================================
    public int read(byte[] baOutput) throws IOException {
        // Blocks until data arrives and returns the byte count, or -1 at end of stream, as
        // InputStream.read defines.
        return mInputStream.read(baOutput);
    }

    //==============================================================================================
    public int read() throws IOException {
        return mInputStream.read();
    }

    //==============================================================================================
    public int available() throws IOException {
        return mInputStream.available();
    }

    /**
     * A new mutex replaces this on every connectBluetoothThreaded call, so later wasCancelled
     * checks and cancelConnection act only on the most recent attempt.
     */
    ZoopCancellableMutex mutexBTConnectTimeoutController;
    /**
     * May be null; every showMessage call checks it first.
     */
    ApplicationDisplayListener applicationDisplayListener;

    //definicao que devemos ter 4 metodos para tentar a conexao bluetooth
    static final int NUMBER_OF_METHODS = 4;


    /**
     * Throws ZoopTerminalException when the adapter is off or an attempt is cancelled, and wraps
     * every other failure in one. If an index is stored, it is tried once; a plain failure then
     * falls back to connectInit from the same index. With no stored index, connectInit starts at
     * index 0.
     */
    public void connectBluetooth(String btAddress) throws IOException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ZoopTerminalException {


        if(  btAddress == null )
        {
            btAddress = lastBluetoothDeviceAddress;
        }
        else
        {
            lastBluetoothDeviceAddress = btAddress;
        }

        //Se o bluetooth não estiver habilitado avisar ao operador
        if( false == BluetoothAdapter.getDefaultAdapter().isEnabled()  )
        {
            // Thrown before any thread, socket or mutex is created, so nothing needs cleanup when
            // the adapter is off.
            throw new ZoopTerminalException( 677001, 
            		8781022, 0, 
            		APIParameters.getInstance().getStringParameter(9659479));
        }

        try
        {
            //Recuperar a informação do último numero do método que conectou (0,1,2 ou 3);
            int connectToCall = APIParameters.getInstance().getIntParameter("connectToCall", -1);
            if( -1 != connectToCall )
            {
                boolean connectResult = connectBluetoothThreaded(btAddress, connectToCall);
                //Tentar conectar primeiro no método que conectou anteriormente
                if( true == connectResult )
                {
                    // The streams are opened before showMessage, so the listener is told of the
                    // connection only once reads and writes can work.
                    openSocketInputOutputStreams();

                    if ( applicationDisplayListener != null ) { applicationDisplayListener .showMessage(
                    APIParameters.getInstance().getStringParameter(
                    878202),
                    TerminalMessageType.WAIT_BLUETOOTH_CONNECTED); }
                }
                else
                {
                    //Se o Mutex e cancelado, significa que o await havia timout sem o metodo de BT conectar
                    if( true == mutexBTConnectTimeoutController.wasCancelled() )
                    {
                        // A cancelled mutex ends the sequence here without any retry through
                        // connectInit.
                        throw new ZoopTerminalException( 677442,
                        		8781024 );
                    }
                    else
                    {
                        ZLog.error(677387);
                        // Retries through connectInit, starting at the same index that just
                        // failed.
                        if( true == connectInit(btAddress, connectToCall ) )
                        {
                            if(applicationDisplayListener != null){applicationDisplayListener.showMessage(APIParameters.getInstance().getStringParameter(878202), TerminalMessageType.WAIT_BLUETOOTH_CONNECTED );}


                            //se a conexao for aprovada recuperar streams de comunicação
                            openSocketInputOutputStreams();

                        }
                        else
                        {
                            // connectInit returns false only when its attempt was cancelled, and
                            // throws on every other failure, so this branch follows a cancel.
                            throw new ZoopTerminalException( 677441, 8781001 );
                        }
                    }
                }
            }
            else 
            {
            	ZLog.t(677389);
                // connectInit turns -1 into index 0.
                if( true == connectInit(btAddress, -1) )
                {
                    //se a conexao for aprovada recuperar streams de comunicação
                    openSocketInputOutputStreams();
                }
                else
                {
                    throw new ZoopTerminalException( 677442, 8781001 );
                }
            }
        }
        //tratar a exception do zoop para passar pra frente
        catch( ZoopTerminalException zte )
        {
            // Rethrown unchanged so its specific codes are not replaced by the generic wrapper
            // below.
            throw zte;
        }
        catch( Exception e )
        {
            ZLog.exception(677343, e );
            // Any other failure, including an IOException from opening the streams, is logged and
            // becomes one generic ZoopTerminalException.
            throw new ZoopTerminalException(677365, 8781001 );
        }
    }

    //==============================================================================================
    private boolean connectInit(String btAddress, int lastConnectMethod) throws ZoopTerminalException
    {
        int indexToCall = lastConnectMethod;
        // The attempt count is fixed at NUMBER_OF_METHODS, which is 4.
        int numberOfBluetoothConnectionAttempts = BluetoothSPPIOConnection.NUMBER_OF_METHODS;
        try
        {
            //tenta realizar a conexão de acordo com a quantidade de vezes parametrizada NUMBER_OF_METHODS
            for( int i = 0; i < numberOfBluetoothConnectionAttempts; i++ )
            {
                //Se o método for desconhecido ou maior que o número de métodos de tentativa de conexão volta para o primeiro método
                if( indexToCall >= BluetoothSPPIOConnection.NUMBER_OF_METHODS || -1 == indexToCall )
                {
                    indexToCall = 0;
                }

                String sTerminalMessageInApplication = APIParameters.getInstance().getStringParameter( 878463 );
                // [ATTEMPT_NUMBER] becomes i + 2, so the first pass yields 2 and the fourth yields
                // 5.
                sTerminalMessageInApplication = sTerminalMessageInApplication.replace("[ATTEMPT_NUMBER]", Integer.toString(i + 2));
                sTerminalMessageInApplication.replace("[TOTAL_NUMBER_OF_ATTEMPTS]", Integer.toString(5));

                // Each call makes its own worker and mutex, and afterwards the mutex field points
                // at this attempt's mutex.
                boolean connectStatus = connectBluetoothThreaded(btAddress, indexToCall);
                
                //Se o Mutex e cancelado, significa que o await havia timout sem o metodo de BT conectar
                if( true == mutexBTConnectTimeoutController.wasCancelled() )
                {
                	// If the worker still reported success despite the cancel, its socket is
                	// closed so no link outlives the cancel.
                	if( true == connectStatus )
                	{
                		//fecha a conexao em background.
                		mBtSocket.close();
                		mBtSocket = null;
                	}
                	
                	return false;
                }
                
                if( true == connectStatus  )
                {
                    //Se conseguiu, salvar o método que conectou
                    APIParameters.getInstance().putLongParameter( "connectToCall", indexToCall );
                    ZLog.t(677385, indexToCall );
                    return true;
                }
            }
            
            ZLog.error(677386 );
            // Reached when all attempts fail without a cancel.
            throw new ZoopTerminalException( 677365, 8781001 );
        }
        //tratar a exception do zoop para passar pra frente
        catch( ZoopTerminalException zte )
        {
            throw zte;
        }
        catch( Exception e )
        {
            ZLog.exception(677343, e );
            throw new ZoopTerminalException( 677365, 8781001 );
        }
    }

    //==============================================================================================
    public boolean connectBluetoothThreaded(String pbtAddress, int pConnectXToCall)
    {
    	// Stays false unless the worker signals in time on a mutex that was not cancelled.
    	boolean bConnectXResult = false;
        ZLog.t(677405, pConnectXToCall );
    	
        // The caller sets the worker's fields before start(). It reads bConnectXResult only after
        // await returns true, which requires the countDown that follows the worker's writes.
        class BTConnectXThread extends Thread
        {
            public int iconnectXToCall = -1;
            public boolean bConnectXResult = false;
            public String ibtAddress = null;
            public ZoopCancellableMutex mutexBTConnectTimeoutController = null;

            public BTConnectXThread()
            {
                super("BTC");
            }

            @Override
            public void run()
            {
                try
                {
                    // A connect method is skipped if the mutex was already cancelled. An index
                    // outside 0 to 3 runs none and leaves the result false.
                    if( iconnectXToCall == 0 && false == mutexBTConnectTimeoutController.wasCancelled() ) {    bConnectXResult = connect0Implementation(ibtAddress); }
                    else if( 1 == iconnectXToCall && false == mutexBTConnectTimeoutController.wasCancelled() ){  bConnectXResult = connect1Implementation(ibtAddress); }
                    else if( 2 == iconnectXToCall && false == mutexBTConnectTimeoutController.wasCancelled() ){  bConnectXResult = connect2Implementation(ibtAddress); }
                    else if( 3 == iconnectXToCall && false == mutexBTConnectTimeoutController.wasCancelled() ){  bConnectXResult = connect3Implementation(ibtAddress); }

                    // A cancel that arrives during the connect forces the result to false and
                    // closes the socket the worker opened.
                    if( true == mutexBTConnectTimeoutController.wasCancelled() )
                    {
                        mBtSocket.close();
                        mBtSocket = null;
                        bConnectXResult = false;
                    }
                    
                    // Releases the caller's await; it is the last step of a run that ends without
                    // an exception.
                    mutexBTConnectTimeoutController.countDown();
                }
                catch (Exception e)
                {
                    ZLog.t(677400, iconnectXToCall );
                    ZLog.exception(677400, e );
                    bConnectXResult = false;
                }
            }
        }
        
        //Inicializar Thread para tentar a conexão
        BTConnectXThread _BTConnectXThread = new BTConnectXThread();
        _BTConnectXThread.iconnectXToCall = pConnectXToCall;
        _BTConnectXThread.ibtAddress = pbtAddress;
        // A count of 1 means the worker's single countDown ends the wait.
        mutexBTConnectTimeoutController = new ZoopCancellableMutex(1);
        _BTConnectXThread.mutexBTConnectTimeoutController = mutexBTConnectTimeoutController;
        _BTConnectXThread.start();

        try
        {
            // The timeout is read again for every attempt; a value of 10 lets each attempt wait up
            // to 10 seconds.
            int iBluetoothTimeoutInSeconds = APIParameters.getInstance().getIntParameter( 878179 );
            
            //se o await deu timeount
            if( false == _BTConnectXThread.mutexBTConnectTimeoutController.await(iBluetoothTimeoutInSeconds,  TimeUnit.SECONDS ) )
            {
                //marca como não conectado
                ZLog.warning(677390, _BTConnectXThread.iconnectXToCall );
                
                // On timeout the worker may still be connecting, or may have failed. Its later result
                // is never read, and the socket is closed, which ends a connect still blocking in
                // the worker, before the reference is dropped here.
                if( mBtSocket != null ) { mBtSocket.close(); }
                mBtSocket = null;
            }
            else if( false == mutexBTConnectTimeoutController.wasCancelled() )
            {
                // The worker's result is used only after a signalled wait on a mutex that was not
                // cancelled; a cancelled mutex leaves the result false.
                ZLog.t(677421, Boolean.toString( _BTConnectXThread.bConnectXResult ), _BTConnectXThread.iconnectXToCall );
                bConnectXResult = _BTConnectXThread.bConnectXResult;
            }
        }
        catch (InterruptedException | IOException e)
        {
            // An interrupted wait, or a socket that fails to close, leaves the result false.
            ZLog.exception(677391, e );
        }
        
        return bConnectXResult;
    }

    //==============================================================================================
    @TargetApi(10)
    private boolean connect0Implementation(String btAddress) throws IOException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ZoopTerminalException {
        // Uses the address directly without checking bonding. connect() blocks on the worker until
        // it succeeds or throws, and any exception reaches run(), which records false.
        BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btAddress);
        UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        //When you will be connecting, it is as specified with a UUID
        mBtSocket = btDevice.createRfcommSocketToServiceRecord(SPP_UUID);
        mBtSocket.connect();

        //CONECTACOM SUCESSO
        return true;
    }

    private boolean connect1Implementation(String btAddress) throws IOException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ZoopTerminalException {
        // Only a bonded device whose address matches btAddress exactly (compareTo is
        // case-sensitive) is connected. Otherwise the method returns false without creating a
        // socket.
        Set<BluetoothDevice> localBTDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        if (localBTDevices.size() > 0)
        {
            for (BluetoothDevice btDevice : localBTDevices)
            {
                if (0 == btDevice.getAddress().compareTo(btAddress))
                {
                    //When you will be connecting, it is as specified with a UUID
                    UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                    mBtSocket = btDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                    mBtSocket.connect();
                    return true;
                }
            }
        }

        //SE CHEGOU AQUI retornar falha na conexão
        return false;
    }

    //==============================================================================================
    @SuppressLint("NewApi")
    private boolean connect2Implementation(String btAddress) throws IOException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ZoopTerminalException {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btAddress);
        boolean bConnect = false;
        try {
            // Picks the socket by API level: below 10 a fixed UUID, 15 and above the device's
            // first listed UUID, and 10 to 14 the reflective createRfcommSocket on channel 1.
            if (Build.VERSION.SDK_INT < 10) {
                ZLog.t(677393);
                UUID SPP_UUID = UUID.fromString("04c6093b-0000-1000-8000-00805f9b34fb");
                mBtSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            }
            else if ( Build.VERSION.SDK_INT >= 15){
            	ZLog.t(677394);
                // Any exception here, such as a null or empty UUID array, is caught by the outer
                // handler, which yields false.
                UUID uuid = device.getUuids()[0].getUuid();
                mBtSocket = device.createRfcommSocketToServiceRecord(uuid);
            }else{
            	ZLog.t(677395);
                Method m;
                m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                mBtSocket = (BluetoothSocket) m.invoke(device, 1);
            }
            if( mBtSocket == null ){
                return false;
            }else {

                try {
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    mBtSocket.connect();
                    ZLog.t(677378 );
                    return true;
                } catch (Exception ex) {
                    ZLog.exception(677345, ex );
                    // The socket whose connect failed is closed and dropped.
                    mBtSocket.close();
                    mBtSocket = null;
                    return false;
                }
            }
        } catch (Exception ex) {
            ZLog.exception(677341, ex );
        }
        // bConnect is never set, so reaching this line gives false.
        return bConnect;
        
    }

    //==============================================================================================
    /*
     * Tenta instanciar o socket passando o mac address do dispositivo desejado.
     */
    public boolean connect3Implementation(String btAddress) throws IOException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ZoopTerminalException {
        // Looks up createRfcommSocket(int) by reflection on the device's runtime class and calls
        // it with channel 1. Any failure in the lookup, the call or the connect closes and clears
        // the socket and returns false.
        BluetoothDevice remoteBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btAddress);

        Class<?> clazz = remoteBluetoothDevice.getClass();
        Class<?>[] paramTypes = new Class<?>[] { Integer.TYPE };

        try{
            Method m = clazz.getMethod("createRfcommSocket", paramTypes);
            Object[] params = new Object[] { Integer.valueOf(1) };

            mBtSocket = (BluetoothSocket) m.invoke(remoteBluetoothDevice, params);
            mBtSocket.connect();
            return true;
        }catch(Exception e){
            ZLog.exception(677047,e );
            // A socket whose connect failed is closed and dropped, so isConnected reports false.
            if( mBtSocket != null ) { mBtSocket.close(); }
            mBtSocket = null;
            return false;
        }

    }

    //==============================================================================================
    public synchronized boolean isConnected()
    {
        // Reports only whether a socket reference is held; the link itself is not probed.
        return (mBtSocket != null);
    }

    //==============================================================================================
    public void closeConnection()
    {
        // When the socket is already null, nothing is closed, the streams included. Otherwise the
        // streams are closed before the socket, each in its own try so one failing close does not
        // stop the rest.
        if ( mBtSocket != null )
        {
            if (mOutputStream != null)
            {
                try
                {
                    mOutputStream.close();
                }
                catch (Exception ex)
                {
                	ZLog.exception(677362, ex );
                }
                mOutputStream = null;
            }

            if (mInputStream != null)
            {
                try
                {
                    mInputStream.close();
                }
                catch (Exception ex)
                {
                	ZLog.exception(677363, ex );
                }
                mInputStream = null;
            }

            if (mBtSocket != null)
            {
                try
                {
                    mBtSocket.close();
                }
                catch (Exception ex)
                {
                	ZLog.exception(677364, ex );
                }
            }

            mBtSocket = null;
        }
    }

    //==============================================================================================
    public void cancelConnection() {
        // Closing the socket breaks a blocking connect() in the worker. If close throws
        // IOException, cancelAwait is not reached. Before any connect attempt there is no mutex,
        // and before the worker's socket exists or after a close there is no socket.
        try {
            if( mBtSocket != null ) { mBtSocket.close(); }
            mBtSocket = null;

            //avisa ao aguardar o await que deve sinalizar
            if( mutexBTConnectTimeoutController != null ) { mutexBTConnectTimeoutController.cancelAwait(); }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
