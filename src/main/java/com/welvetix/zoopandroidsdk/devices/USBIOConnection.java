/*
 * Drives a USB serial terminal through CDC ACM control requests and bulk endpoints. openConnection
 * finds the device with Extras and checks permission. It then opens the device, claims interface 1
 * and picks its bulk endpoints, sends 19200 8N1 line coding and starts a worker thread. That
 * thread polls the IN endpoint and appends bytes to the ring msg_buffer at posWrite. read,
 * GetByte, GetSequence and available take bytes out of it through ReadBuffer, advancing posRead,
 * while writes go straight to the OUT endpoint. closeConnection stops the worker loop before
 * closing the connection.
 */
package com.welvetix.zoopandroidsdk.devices;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.welvetix.zoopandroidsdk.PP;
import com.welvetix.zoopandroidsdk.commons.Extras;
import com.welvetix.zoopandroidsdk.commons.ZLog;
import com.welvetix.zoopandroidsdk.terminal.ApplicationDisplayListener;
import com.welvetix.zoopandroidsdk.terminal.ZoopTerminalException;

import java.io.IOException;

import org.json.JSONObject;

public class USBIOConnection implements IOConnection
{
    ApplicationDisplayListener applicationDisplayListener = null;

    Context context = null;

    private UsbDeviceConnection mConnection = null;
    private UsbInterface mInterface = null;
    private UsbEndpoint mEndPoint = null;
    private UsbDevice mDevice = null;

    private int mBaudRate;
    private int mParity;
    private int mStopBits;
    private int mDataBits;

    private UsbInterface mDataInterface = null;
    private UsbEndpoint mReadEndpoint = null;
    private UsbEndpoint mWriteEndpoint = null;

    private UsbManager mUsbManager = null;

    /**
     * Loop flag for WriteBuffer: the worker thread sets it true when it starts running, and
     * shutdownUSBConnection sets it false.
     */
    private boolean WriteBuffer_ON_OFF = false;

    /**
     * UsbConstants.USB_TYPE_CLASS is 0x20, so this is 0x21: a host-to-device, class-specific
     * request aimed at an interface.
     */
    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01;
    private static final int USB_RECIP_INTERFACE = 0x01;

    private static final int SET_LINE_CODING = 0x20;

    private static final int SET_CONTROL_LINE_STATE = 0x22;

    private boolean mRts = false;
    private boolean mDtr = false;

    /**
     * Index where the reader loop stores its next byte; it wraps to 0 at msg_buffer.length.
     */
    private int posWrite = 0;
    /**
     * Index of the next unread byte; -1 means nothing has arrived since construction or the last
     * Purge, and ReadBuffer then returns -1.
     */
    private int posRead = -1;

    private Object zoopUSBLock = new Object();

    /**
     * Non-null while a reader thread has been started; WriteBuffer also leaves its loop once this
     * is null.
     */
    private Thread workerThread = null;

    public static final int DEFAULT_READ_BUFFER_SIZE = 4 * 1024;
    public static final int DEFAULT_WRITE_BUFFER_SIZE = 4 * 1024;

    protected byte[] mReadBuffer;
    protected byte[] mWriteBuffer;

    public static final int DEFAULT_TIMEOUT = 400;

    /**
     * These locks stop setReadBufferSize and setWriteBufferSize from swapping a buffer while
     * internalRead or internalWrite is using it in a transfer.
     */
    protected final Object mReadBufferLock = new Object();
    protected final Object mWriteBufferLock = new Object();

    // Ring buffer filled by the reader thread and drained by ReadBuffer
    private byte[] msg_buffer = new byte[DEFAULT_READ_BUFFER_SIZE];


    public USBIOConnection(Context pContext)
    {
        context = pContext;
    }

    @Override
    public void openConnection(JSONObject joZoopPinpadUSBDevice, ApplicationDisplayListener pApplicationDisplayListener) throws Exception
    {
        applicationDisplayListener = pApplicationDisplayListener;

        try
        {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

            // A null result, meaning no matching terminal, leads to the exception in the else
            // branch below.
            UsbDevice usbDeviceFound = Extras.getZoopUSBTerminals(context, usbManager, joZoopPinpadUSBDevice);
            if (usbDeviceFound != null)
            {
                try
                {
                    // Both catch blocks log and rethrow, so a device that is missing, unpermitted or
                    // fails to open reaches the caller as an exception.
                    if (!usbManager.hasPermission(usbDeviceFound))
                    {
                        throw new ZoopTerminalException(8781033, PP.PP_NOTOPEN);
                    }

                    openDeviceAndConnect(usbDeviceFound);

                } catch (Exception ex)
                {
                    ZLog.exception(677593, ex);
                    throw ex;
                }
            }
            else
            {
                throw new ZoopTerminalException(8781033, PP.PP_NOTOPEN);
            }
        } catch (Exception ex)
        {
            ZLog.exception(677596, ex);
            throw ex;
        }
    }

    /**
     * Interface 0 and its first endpoint are only stored here; data travels over interface 1 in
     * openUSBCOMLowLevel. The two buffers are created here, so the size setters, which read their
     * length, need the connection opened first.
     */
    private void openDeviceAndConnect(UsbDevice pUsbDevice) throws Exception
    {
        mDevice = pUsbDevice;

        mInterface = mDevice.getInterface(0);
        mEndPoint = mInterface.getEndpoint(0);

        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mConnection = mUsbManager.openDevice(mDevice);

        mReadBuffer = new byte[DEFAULT_READ_BUFFER_SIZE];
        mWriteBuffer = new byte[DEFAULT_WRITE_BUFFER_SIZE];

        openUSBCOMLowLevel();
    }

    @Override
    public void closeConnection()
    {
        // Ends the reader loop first; the connection is then closed only if openDevice had
        // returned one.
        shutdownUSBConnection();

        if (mConnection != null)
            mConnection.close();
    }

    @Override
    public void cancelConnection()
    {
        ZLog.t("a");
    }

    /**
     * A new array is made only when the size differs, and the old contents are not carried over.
     */
    public final void setReadBufferSize(int bufferSize)
    {
        synchronized (mReadBufferLock)
        {
            if (bufferSize != mReadBuffer.length)
            {
                mReadBuffer = new byte[bufferSize];
            }
        }
    }

    public final void setWriteBufferSize(int bufferSize)
    {
        synchronized (mWriteBufferLock)
        {
            if (bufferSize != mWriteBuffer.length)
            {
                mWriteBuffer = new byte[bufferSize];
            }
        }
    }

    /**
     * claimInterface with force true asks Android to detach any kernel driver bound to the
     * interface. Only bulk endpoints are kept: the last IN one becomes the read endpoint and the
     * last other one the write endpoint.
     */
    public void openUSBCOMLowLevel() throws IOException
    {
        mDataInterface = mDevice.getInterface(1);

        if (!mConnection.claimInterface(mDataInterface, true))
            throw new IOException("Could not claim data interface.");

        for (int i = 0; i < mDataInterface.getEndpointCount(); i++)
        {
            if (mDataInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
            {
                if (mDataInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN)
                    mReadEndpoint = mDataInterface.getEndpoint(i);
                else
                    mWriteEndpoint = mDataInterface.getEndpoint(i);
            }
        }

        mBaudRate = 19200;
        mDataBits = 8;
        mParity = 0;
        mStopBits = 1;

        // Line coding is sent before the reader thread starts, so the device is configured before
        // polling begins.
        setParameters(mBaudRate, mDataBits, mStopBits, mParity);

        startUSBConnection();
    }

    private int sendAcmControlMessage(int request, int value, byte[] buf)
    {
        // Interface index 0 and a 5000 ms timeout; controlTransfer returns the byte count or a
        // negative value on failure.
        return mConnection.controlTransfer(USB_RT_ACM, request, value, 0, buf, buf != null ? buf.length : 0, 5000);
    }

    private int internalRead(byte[] dest, int timeoutMillis) throws IOException
    {
        synchronized (mReadBufferLock)
        {
            // At most the smaller of the two arrays is requested, so neither the staging buffer
            // nor dest can be overrun. A negative result means the transfer failed, and nothing is
            // copied.
            int readAmt = Math.min(dest.length, mReadBuffer.length);

            int numBytesRead = mConnection.bulkTransfer(mReadEndpoint, mReadBuffer, readAmt, timeoutMillis);

            if (numBytesRead >= 0)
            {
                System.arraycopy(mReadBuffer, 0, dest, 0, numBytesRead);
            }

            return numBytesRead;
        }
    }

    /**
     * Writes all of src in chunks of at most mWriteBuffer.length bytes and returns src.length. For
     * example, with 5000 bytes and a 4096-byte buffer, the first 4096 bytes go straight from src,
     * then the remaining 904 are copied into mWriteBuffer and sent. An empty src returns 0 with no
     * transfer. A transfer of zero or fewer bytes throws IOException.
     */
    private int internalWrite(byte[] src, int timeoutMillis) throws IOException
    {
        int offset = 0;

        while (offset < src.length)
        {
            int writeLength;
            int amtWritten;

            synchronized (mWriteBufferLock)
            {
                byte[] writeBuffer;

                writeLength = Math.min(src.length - offset, mWriteBuffer.length);
                if (offset == 0)
                {
                    writeBuffer = src;
                }
                else
                {
                    // bulkTransfer does not support offsets, make a copy.
                    System.arraycopy(src, offset, mWriteBuffer, 0, writeLength);
                    writeBuffer = mWriteBuffer;
                }

                amtWritten = mConnection.bulkTransfer(mWriteEndpoint, writeBuffer, writeLength, timeoutMillis);
            }
            if (amtWritten <= 0)
            {
                throw new IOException("Error writing " + writeLength + " bytes at offset " + offset + " length=" + src.length);
            }

            offset += amtWritten;
        }
        return offset;
    }

    /**
     * Keeps the stored data bits, stop bits and parity and resends the whole line coding.
     */
    @Deprecated
    public int setBaudRate(int baudRate) throws IOException
    {
        mBaudRate = baudRate;
        setParameters(mBaudRate, mDataBits, mStopBits, mParity);

        return mBaudRate;
    }


    /**
     * Builds the 7-byte CDC line coding: the baud rate as four little-endian bytes, then the
     * stop-bit code, the parity code and the data bits. For 19200 (0x4B00) the first bytes are
     * 0x00, 0x4B, 0x00, 0x00. Stop bits 1, 3 and 2 map to codes 0, 1 and 2 (in CDC, 1 denotes 1.5
     * stop bits), and parity 0 to 4 passes through unchanged.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity)
    {
        byte stopBitsByte;
        switch (stopBits)
        {
            case 1:
                stopBitsByte = 0;
                break;
            case 3:
                stopBitsByte = 1;
                break;
            case 2:
                stopBitsByte = 2;
                break;
            default:
                throw new IllegalArgumentException("Bad value for stopBits: " + stopBits);
        }

        byte parityBitesByte;
        switch (parity)
        {
            case 0:
                parityBitesByte = 0;
                break;
            case 1:
                parityBitesByte = 1;
                break;
            case 2:
                parityBitesByte = 2;
                break;
            case 3:
                parityBitesByte = 3;
                break;
            case 4:
                parityBitesByte = 4;
                break;
            default:
                throw new IllegalArgumentException("Bad value for parity: " + parity);
        }

        byte[] msg = {
            (byte)(baudRate & 0xff),
            (byte)((baudRate >> 8) & 0xff),
            (byte)((baudRate >> 16) & 0xff),
            (byte)((baudRate >> 24) & 0xff),
            stopBitsByte,
            parityBitesByte,
            (byte)dataBits
        };

        sendAcmControlMessage(SET_LINE_CODING, 0, msg);
    }

    /**
     * The modem status getters for CD, CTS, DSR and RI query nothing from the device and return
     * false.
     */
    public boolean getCD() throws IOException
    {
        return false;
    }

    public boolean getCTS() throws IOException
    {
        return false;
    }
    public boolean getDSR() throws IOException
    {
        return false;
    }

    /**
     * Returns the last value set locally; the line state is never read back from the device.
     */
    public boolean getDTR() throws IOException
    {
        return mDtr;
    }

    public void setDTR(boolean value) throws IOException
    {
        mDtr = value;
        setDtrRts();
    }

    public boolean getRI() throws IOException
    {
        return false;
    }

    public boolean getRTS() throws IOException
    {
        return mRts;
    }

    public void setRTS(boolean value) throws IOException
    {
        mRts = value;
        setDtrRts();
    }

    private void setDtrRts()
    {
        // Bit 0 carries DTR and bit 1 carries RTS, so both set gives 3; the request has no data
        // stage.
        int value = (mRts ? 0x2 : 0) | (mDtr ? 0x1 : 0);
        sendAcmControlMessage(SET_CONTROL_LINE_STATE, value, null);
    }

    /**
     * Copies up to lenRead pending bytes into dest from index 0 and zeroes them in msg_buffer. It
     * returns the count, -1 before any data has arrived, or -2 when everything has been read. The
     * straight path below is taken only when the unread bytes are contiguous and posRead + lenRead
     * stays inside the array; otherwise the wrapping path handles it.
     */
    public int ReadBuffer(final byte[] dest, int lenRead)
    {
        int ret = -2;

        if (posRead == -1)
            ret = -1;
        else
        if (posRead == posWrite)
            ret = -2;
        else
        if (((posRead + lenRead) < msg_buffer.length) && (posRead < posWrite))
        {
            synchronized (zoopUSBLock)
            {
                // For example, with posRead 10, posWrite 30 and lenRead 5, bytes 10..14 are
                // returned and posRead becomes 15. With lenRead 25, only the 20 pending bytes are
                // returned and posRead becomes 30.
                if ((posWrite - posRead) > lenRead)
                {
                    System.arraycopy(msg_buffer, posRead, dest, 0, lenRead);

                    for (int i = posRead; i < (posRead + lenRead); i++)
                    {
                        msg_buffer[i] = 0;
                    }

                    posRead += lenRead;
                    ret = lenRead;
                }
                else
                {
                    System.arraycopy(msg_buffer, posRead, dest, 0, posWrite - posRead);

                    for (int i = posRead; i < (posRead + (posWrite - posRead)); i++)
                    {
                        msg_buffer[i] = 0;
                    }

                    ret = (posWrite - posRead);
                    posRead += (posWrite - posRead);
                }
            }
        }
        else
        {
            // The pending bytes may run past the end of msg_buffer and on from index 0. At most
            // lenRead of them are taken: tamLivre up to the end, then tamSobra from the start.
            int tamPendente = Math.min(lenRead, (posWrite - posRead + msg_buffer.length) % msg_buffer.length);
            // For example, with a 4096-byte ring, posRead 4090, posWrite 6 and lenRead 100:
            // pending is (6 - 4090 + 4096) % 4096 = 12, tamLivre is 6 and tamSobra is 6, and
            // posRead ends at 6.
            int tamLivre = Math.min(msg_buffer.length - posRead, tamPendente);
            int tamSobra = tamPendente - tamLivre;
            synchronized (zoopUSBLock)
            {
                System.arraycopy(msg_buffer, posRead, dest, 0, tamLivre);

                for (int i = posRead; i < (posRead + tamLivre); i++)
                {
                    msg_buffer[i] = 0;
                }

                System.arraycopy(msg_buffer, 0, dest, tamLivre, tamSobra);

                for (int i = 0; i < tamSobra; i++)
                {
                    msg_buffer[i] = 0;
                }
                ret = tamPendente;
                posRead = (posRead + tamPendente) % msg_buffer.length;
            }
        }

        return ret;
    }

    /**
     * Reader loop run on the worker thread. Each pass waits up to 200 ms for up to 1024 bytes on
     * the IN endpoint and appends them to the ring at posWrite. It sleeps 1 ms only after
     * receiving data, and stops when the flag is cleared or workerThread becomes null.
     */
    public void WriteBuffer()
    {
        while (WriteBuffer_ON_OFF)
        {
            byte[] msg = new byte[DEFAULT_READ_BUFFER_SIZE]; //4096
            int numBytesRead = mConnection.bulkTransfer(mReadEndpoint, msg, 1024, 200);
            if (numBytesRead > 0)
            {
                synchronized (zoopUSBLock)
                {
                    // The strict comparison sends an exact fit to the end of the array into the
                    // else branch. For example, posWrite 3896 with 200 bytes gives tamLivre 200,
                    // tamSobra 0 and posWrite 0, and posWrite 4000 with 200 bytes gives tamLivre
                    // 96 and posWrite 104.
                    if ((posWrite + numBytesRead) < msg_buffer.length)
                    {
                        System.arraycopy(msg, 0, msg_buffer, posWrite, numBytesRead);
                        posWrite += numBytesRead;
                    }
                    else
                    {
                        int tamLivre = msg_buffer.length - posWrite;
                        int tamSobra = numBytesRead - tamLivre;

                        System.arraycopy(msg, 0, msg_buffer, posWrite, tamLivre);
                        System.arraycopy(msg, tamLivre, msg_buffer, 0, tamSobra);
                        posWrite = tamSobra;
                    }
                }
                // Construction and Purge leave posWrite at 0, so the first data lands at index 0
                // and reading can start there.
                if (posRead == -1)
                    posRead = 0;

                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            if (workerThread == null)
                break;
        }
    }

    /**
     * Returns 0 when it starts a reader thread, or -1 if one was already started or the loop flag
     * is still set.
     */
    public int startUSBConnection()
    {
        int ret = -1;

        if ((workerThread == null) && (WriteBuffer_ON_OFF == false))
        {
            workerThread = new Thread()
            {
                @Override
                public void run()
                {
                    WriteBuffer_ON_OFF = true;
                    WriteBuffer();
                }
            };

            if (workerThread.isAlive() == false)
                workerThread.start();

            ret = 0;
        }

        return ret;
    }

    /**
     * Clears the loop flag, waits 15 ms, interrupts the thread and drops its reference. It returns
     * -1 if no thread had been started.
     */
    public int shutdownUSBConnection()
    {
        int ret = 0;

        if (workerThread != null)
        {
            WriteBuffer_ON_OFF = false;

            try
            {
                Thread.sleep(15);
            } catch (InterruptedException e1)
            {
                e1.printStackTrace();
            }

            workerThread.interrupt();
            workerThread = null;
        }
        else
        {
            ret = -1;
        }

        return ret;
    }

    /**
     * Zeroes the whole ring and resets the positions, so ReadBuffer returns -1 and available
     * returns 0 until new data arrives.
     */
    public int Purge()
    {
        synchronized (zoopUSBLock)
        {
            for (int i = 0; i < msg_buffer.length; i++)
            {
                msg_buffer[i] = 0;
            }
        }

        posRead = -1;
        posWrite = 0;
        return 0;
    }

    /**
     * Returns at once with whatever ReadBuffer yields, without waiting for data to arrive.
     */
    public int GetByte(byte[] pbDest, int iTimeoutMillis) throws IOException
    {
        return ReadBuffer(pbDest, 1);
    }

    public int GetSequence(byte[] pbDest, int iSize, int iTimeoutMillis) throws IOException
    {
        return ReadBuffer(pbDest, iSize);
    }

    @Override
    public void write(int bPut) throws IOException
    {
        // Only the low 8 bits of bPut are sent.
        byte [] bpPut = { (byte) bPut };

        internalWrite(bpPut, DEFAULT_TIMEOUT);
    }


    /**
     * Asks for at most min(4096, bpBuffer.length) bytes. A result of -1 (no data yet), -2
     * (drained) or 0 is all reported as -1.
     */
    @Override
    public int read(byte[] bpBuffer)
    {
        int[] iSize = {DEFAULT_READ_BUFFER_SIZE};
        int iLenBytesRead = -1;

        byte[] bs = new byte [iSize[0]];

        if (iSize[0] > bpBuffer.length)
            iSize[0] = bpBuffer.length;

        try
        {
            iLenBytesRead = GetSequence(bpBuffer, iSize[0], DEFAULT_TIMEOUT);
            if (iLenBytesRead <= 0)
                iLenBytesRead = -1;
        }
        catch (IOException e)
        {

        }

        return iLenBytesRead;
    }


    /**
     * The byte is sign-extended, so 0xF0 comes back as -16. An IOException is thrown at once when
     * no byte is pending.
     */
    @Override
    public int read() throws IOException
    {
        int value = -1;

        byte[] bpBuffer = new byte[1];
        int iLenBytesRead = GetByte(bpBuffer, DEFAULT_TIMEOUT);
        if (iLenBytesRead == 1)
        {
            value = bpBuffer[0];
        }
        else
        {
            throw new IOException();
        }

        return value;
    }

    @Override
    public int available() throws IOException
    {
        int iAvailablePosition = 0;

        // Reports the bytes received and not yet read, across the end of msg_buffer: posRead 100
        // and posWrite 110 give 10. Returns 0 before the first data or when drained.
        if (posRead != -1)
        {
            if (posRead != posWrite)
            {
                iAvailablePosition = (posWrite - posRead + msg_buffer.length) % msg_buffer.length;
            }
        }

        return iAvailablePosition;
    }

    @Override
    public void write(byte[] bpPut) throws IOException
    {
        // Each chunk of the write may take up to DEFAULT_TIMEOUT (400 ms).
        internalWrite(bpPut, DEFAULT_TIMEOUT);
    }
}
