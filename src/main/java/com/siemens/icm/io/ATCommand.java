package com.siemens.icm.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class provides the functionality necessary to interact with the
 * Mobile Equipment. The user can send AT commands to the RS232 serial
 * interface of the ID.
 */
public class ATCommand {
    /**
     * Volatile because cancelCommand reads it without holding m_responseLock.
     */
    private volatile ATCommandResponseListener m_response = null;
    private ATCommandListenerList m_listenerList;

    private class InputStreamDataConnection extends InputStream {
        private byte m_b[] = new byte[1];

        public InputStreamDataConnection() {
            super();
        }

        public int read() throws IOException {
            int i;
            if (read(m_b, 0, 1) == -1) {
                return -1;
            }
            // Widens the signed byte to 0..255. For example, byte -1 gives 0x7f & -1 = 127, plus
            // 128 = 255. A byte of 65 stays 65.
            i = m_b[0] & 0x7f;
            if (m_b[0] < 0) {
                i += 128;
            }
            return i;
        } // read

        public int read(byte b[]) throws IOException {
            return read(b, 0, b.length);
        } // read

        public int read(byte b[], int off, int len) throws IOException {

            if (b == null) {
                throw new NullPointerException();
            } else if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
                throw new IndexOutOfBoundsException();
            }
            if (len == 0) {
                return 0;
            }
            // Returns the native count directly. read() treats -1 from it as end of stream.
            return readBytes(m_DevChn, b, off, len);
        } // read

        public long skip(long n) throws IOException {
            long i = n;

            // Skips one byte at a time and stops early at end of stream. A negative or zero n
            // skips nothing and returns 0.
            while (i > 0 && read() >= 0) {
                i--;
            }

            return n - i;
        } // skip

        public int available() throws IOException {
            return availableBytes(m_DevChn);
        } // available

    } // class InputStreamDataConnection

    private class OutputStreamDataConnection extends OutputStream {
        private byte m_b[] = new byte[1];

        public void write(int b) throws IOException {
            // The cast keeps only the low 8 bits of b. For example, 0x141 is sent as 0x41.
            m_b[0] = (byte) b;
            write(m_b, 0, 1);
        } // write

        public void write(byte b[]) throws IOException {
            write(b, 0, b.length);
        } // write

        public void write(byte b[], int off, int len) throws IOException {

            if (b == null) {
                throw new NullPointerException();
            } else if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
                throw new IndexOutOfBoundsException();
            }
            // Zero-length writes never reach the native layer.
            if (len == 0) {
                return;
            }
            sendBytes(m_DevChn, b, off, len);
        } // write

        public void flush() throws IOException {
            flushBuffer(m_DevChn);
        } // flush

    } // class OutputStreamDataConnection

    private class ATCommandListenerList {
        private Hashtable m_listenerTable = new Hashtable(10);

        ATCommandListenerList() {
            super();
        }

        public synchronized void addListener(ATCommandListener listener)
        {
            m_listenerTable.put(listener, listener);
        }

        public synchronized void removeListener(ATCommandListener listener)
        {
            m_listenerTable.remove(listener);
        }

        public synchronized void clear()
        {
            m_listenerTable.clear();
        }

        /**
         * Listeners are snapshotted under the list's lock and called outside it, so callbacks may
         * add or remove listeners. Unknown types, including Response, notify nobody.
         */
        public void callListeners(int type, boolean boolValue, String urcValue) throws ATCommandFailedException
        {
            ATCommandListener listeners[] = null;
            int stopAt;
            synchronized (this) {
                // nothing to do if there are no listeners
                stopAt = m_listenerTable.size();
                if (stopAt > 0) {
                    listeners = new ATCommandListener[stopAt];
                    int i = 0;
                    for (Enumeration enumElem = m_listenerTable.elements(); enumElem.hasMoreElements(); i++) {
                        listeners[i] = (ATCommandListener) enumElem.nextElement();
                    }
                }
            } // sync

            for (int i = 0; i < stopAt; i++) {
                switch (type) {
                    case COMEventType.RING:
                        listeners[i].RINGChanged(boolValue);
                        break;
                    case COMEventType.DSR:
                        listeners[i].DSRChanged(boolValue);
                        break;

                    case COMEventType.DCD:
                        listeners[i].DCDChanged(boolValue);
                        break;
                    case COMEventType.CONN:
                        listeners[i].CONNChanged(boolValue);
                        break;
                    case COMEventType.URC:
                        listeners[i].ATEvent(urcValue);
                        break;
                } // switch(type)
            } // for

        } // callListeners

    } // class ATCommandListenerList

    /**
     * Event ids passed to the native waitCom and notifyCom. Response is used only by the one-shot
     * thread started by the callback send().
     */
    private static class COMEventType {
        public static final int RING = 0;
        public static final int DSR = 1;
        public static final int DCD = 2;
        public static final int URC = 3;
        public static final int CONN = 4;
        public static final int Response = 5;
    } // class COMEventType

    /*----------------------------------------------------------------------------
	 *  ATCmd constants
        ----------------------------------------------------------------------------*/
    private static final int MAX_CMD_LEN = 815;
    /**
     * Minimum gap in ms between a callback send and a cancel. A cancel 35 ms after the send first
     * sleeps 100 ms. With m_lastSend at 0 the difference is large and there is no sleep.
     */
    private static final long DELAY_CANCEL = 135;

    /**
     * One thread per event type. Each blocks in the native waitCom and turns every wake-up into a
     * COMEvent call.
     */
    private static class ListenThread extends Thread {
        private volatile boolean m_Interrupted;
        private boolean m_Started;
        private int m_EventType;
        private final ATCommand atCommand;

        public ListenThread(ATCommand atCommand, int type) {
            super();
            this.atCommand = atCommand;
            m_Interrupted = false;
            m_Started = false;
            m_EventType = type;
        }

        public void run() {
            setPriority(MAX_PRIORITY);

            // Lets waitForStart return only once run() has begun, so the constructors do not
            // return before their threads are running.
            synchronized (this) {
                m_Started = true;
                notifyAll();
            }

            // The loop ends when interrupted, or once release() has set m_DevChn to -1.
            while (!m_Interrupted && atCommand.m_DevChn >= 0) {
                atCommand.waitCom(atCommand.m_DevChn, m_EventType);
                // Wake-ups caused by interrupt() or by closing the channel are not reported as
                // events.
                if (m_Interrupted || atCommand.m_DevChn < 0) {
                    continue;
                }
                atCommand.COMEvent(m_EventType);
                // The Response thread delivers one response and then ends.
                if (m_EventType == COMEventType.Response) {
                    break;
                }
            }
        }

        public synchronized void waitForStart() throws InterruptedException {
            while (!m_Started) {
                wait();
            }
        }

        /**
         * This overrides Thread.interrupt without setting the Java interrupt status. notifyCom
         * wakes the blocked waitCom so the loop can see the flag.
         */
        public void interrupt() {
            m_Interrupted = true;
            atCommand.notifyCom(atCommand.m_DevChn, m_EventType);
        }
    } // class ListenThread

    /**
     * -1 means not open or released. Listener threads read it without synchronization.
     */
    private int m_DevChn = -1;
    /**
     * 0 means no recent callback send to keep DELAY_CANCEL from.
     */
    private long m_lastSend = 0;
    private Object m_responseLock;
    private ListenThread RingLT = null;
    private ListenThread DcdLT = null;
    private ListenThread DsrLT = null;
    private ListenThread UrcLT = null;
    private ListenThread ConnLT = null;
    private ListenThread ResponseLT = null;

    /**
     * Opens an Application Interface onto a physical or virtual serial port.
     * <p>
     * This constructor will additionally start listening for the 
     * incoming URC on the serial interface.
     * </p>
     * 
     * @param csdSupported if true the application requests support of 
     * 			setting up transparent data tunnel.
     *              
     * @throws ATCommandFailedException, IllegalStateException
     * <tt>if port already occupied, locked or device not available.</tt>
     */
    public ATCommand(boolean csdSupported) throws ATCommandFailedException, IllegalStateException
    {
        // The channel is opened first. If openATCommand throws, no thread has been started. This
        // constructor always listens for URCs.
        m_DevChn = openATCommand(csdSupported, true);
        m_responseLock = new Object();
        m_dataOut = new OutputStreamDataConnection();
        m_dataIn = new InputStreamDataConnection();
        m_listenerList = new ATCommandListenerList();
        ResponseLT = null;
        RingLT = new ListenThread(this, COMEventType.RING);
        DcdLT = new ListenThread(this, COMEventType.DCD);
        DsrLT = new ListenThread(this, COMEventType.DSR);
        UrcLT = new ListenThread(this, COMEventType.URC);
        ConnLT = new ListenThread(this, COMEventType.CONN);
        RingLT.start();
        DcdLT.start();
        DsrLT.start();
        UrcLT.start();
        ConnLT.start();
        try {
            // A failed wait is only printed, and construction continues.
            RingLT.waitForStart();
            DcdLT.waitForStart();
            DsrLT.waitForStart();
            UrcLT.waitForStart();
            ConnLT.waitForStart();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        registerCleanup();
    }

    /**
     * Opens an Application Interface onto a physical or virtual serial port.
     * <p>
     * Listeners are started only for the indications that are enabled.
     * </p>
     * 
     * @param csdSupported if true the application requests support of 
     * 			setting up transparent data tunnel.
     * @param enableURCIndication set to true to enable listener for 
     *          URC events
     * @param enableRINGIndication set to true to enable listener for 
     *          RING changes
     * @param enableDCDIndication set to true to enable listener for 
     *          DCD changes
     * @param enableDSRIndication set to true to enable listener for 
     *          DSR changes
     * @param enableCONNIndication set to true to enable listener for 
     *          CONN changes
     * 		   
     * @throws ATCommandFailedException, IllegalStateException
     * <tt>if port already occupied, locked or device not available.</tt>
     */
    public ATCommand(boolean csdSupported, boolean enableURCIndication, boolean enableRINGIndication,
                     boolean enableDCDIndication, boolean enableDSRIndication, boolean enableCONNIndication)
             throws ATCommandFailedException, IllegalStateException
    {
        // The URC flag also tells the native open whether to listen for URCs.
        m_DevChn = openATCommand(csdSupported, enableURCIndication);
        m_responseLock = new Object();
        m_dataOut = new OutputStreamDataConnection();
        m_dataIn = new InputStreamDataConnection();
        m_listenerList = new ATCommandListenerList();
        ResponseLT = null;
        try {
            // Threads for disabled indications stay null. release() skips them.
            if (enableRINGIndication == true) {
                RingLT = new ListenThread(this, COMEventType.RING);
                RingLT.start();
                RingLT.waitForStart();
            }
            if (enableDCDIndication == true) {
                DcdLT = new ListenThread(this, COMEventType.DCD);
                DcdLT.start();
                DcdLT.waitForStart();
            }
            if (enableDSRIndication == true) {
                DsrLT = new ListenThread(this, COMEventType.DSR);
                DsrLT.start();
                DsrLT.waitForStart();
            }
            if (enableURCIndication == true) {
                UrcLT = new ListenThread(this, COMEventType.URC);
                UrcLT.start();
                UrcLT.waitForStart();
            }
            if (enableCONNIndication == true) {
                ConnLT = new ListenThread(this, COMEventType.CONN);
                ConnLT.start();
                ConnLT.waitForStart();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        registerCleanup();
    }

    /**
     * Release the initial comm port/channel allocation.
     * <p>
     * All registered listeners will be removed.
     * </p>
     * 
     * @throws ATCommandFailedException 
     * <tt>if resource was not released properly</tt>
     */
    public void release() throws ATCommandFailedException {
        // An active data connection is flushed and broken first. IOExceptions are ignored so
        // release can continue.
        if (getConnHW(m_DevChn))
        {
            try {
                flushBuffer(m_DevChn);
                breakData(m_DevChn);
            } catch (IOException e) {
            }
        }
        // Any pending callback send is dropped without ATResponse before the threads are stopped.
        cancelPossibleCommand();

        // Listeners are cleared first, so events raised while threads stop reach nobody.
        m_listenerList.clear();
        try {
            if (RingLT != null) {
                RingLT.interrupt();
                if (RingLT != Thread.currentThread()) {
                    RingLT.join();
                }
            }
            if (DcdLT != null) {
                DcdLT.interrupt();
                if (DcdLT != Thread.currentThread()) {
                    DcdLT.join();
                }
            }
            if (DsrLT != null) {
                DsrLT.interrupt();
                if (DsrLT != Thread.currentThread()) {
                    DsrLT.join();
                }
            }
            if (UrcLT != null) {
                UrcLT.interrupt();
                if (UrcLT != Thread.currentThread()) {
                    UrcLT.join();
                }
            }
            if (ConnLT != null) {
                ConnLT.interrupt();
                if (ConnLT != Thread.currentThread()) {
                    ConnLT.join();
                }
            }
        } catch (InterruptedException e) {
            System.out.println(e);
        }

        try {
            // The channel is closed only after the listener threads have been joined; one that
            // calls release from a listener ends once the listener returns. If closing
            // fails, m_DevChn keeps its value and the error is rethrown as
            // ATCommandFailedException.
            closeATCommand(m_DevChn);
        } catch (Exception e) {
            throw new ATCommandFailedException(e.toString());
        }
        m_DevChn = -1;
    }

    /**
     * Send AT Command and return the response of Mobile Equipment.
     * <p>
     * This method blocks until the Mobile Equipment returns.
     * A pending <tt>send()</tt> with call back is cancelled first.
     * <br><br>
     * The <tt> send() </tt> method allows up to 815 Characters to set for sending.
     * If the command is longer IllegalArgumentException will be thrown.
     * @param sData The String to be send to the MO device
     * 
     * @throws ATCommandFailedException 
     * <tt>when the transmission failed</tt>
     * @throws IllegalStateException 
     * <tt>if the device is in an illegal state</tt>
     * @throws IllegalArgumentException
     * <tt>when sData length was longer than 815 characters</tt>
     * @return The answer from the MO device, or an empty string if there was none.
     */
    public String send(String sData) throws ATCommandFailedException, IllegalStateException, IllegalArgumentException {
        byte answer[];
        String s = "";

        // The limit is counted in chars. A null sData throws NullPointerException here.
        if (sData.length() > MAX_CMD_LEN) {
            throw new IllegalArgumentException("AT command too long");
        }
        try {
            // Failure to cancel an earlier callback send does not stop this command.
            cancelPossibleCommand();
        } catch (ATCommandFailedException e) {
        }
        answer = sendATCommand(m_DevChn, sData);
        try {
            // A null answer from the native layer becomes the empty string.
            s = new String(answer);
        } catch (NullPointerException e) {
        }
        return s;
    } // send(String sData)

    /**
     * Send AT Command and received the Mobile Equipment response within the 
     * callback method.
     * <p>
     * This method takes a <tt>ATCommandResponseListener</tt> instance as
     * an argument and returns immediately.
     * <br>
     * When the device responds the ATResponse() method is called.
     * A pending <tt>send()</tt> with call back is cancelled first.
     * <br><br>
     * The <tt> send() </tt> method allows up to 815 Characters to set for sending.
     * If the command is longer IllegalArgumentException will be thrown.
     * @param sData The String to be send to the MO device
     * @param listener the listener for ATResponse
     * 
     * @throws ATCommandFailedException 
     * <tt>when the transmission failed</tt>
     * @throws IllegalStateException 
     * <tt>if the device is in an illegal state</tt>
     * @throws IllegalArgumentException
     * <tt>when listener is null or sData length was longer than 815 characters</tt>
     */
    public void send(String sData, ATCommandResponseListener listener) throws ATCommandFailedException,
                                                                              IllegalStateException, IllegalArgumentException {
        // A null listener is rejected before any cancel or send happens.
        if (listener != null) {
            if (sData.length() > MAX_CMD_LEN) {
                throw new IllegalArgumentException("AT command too long");
            }
            try {
                cancelPossibleCommand();
            } catch (ATCommandFailedException e) {
            }
            // The listener is stored and its Response thread is running before the command goes
            // out.
            m_response = listener;
            ResponseLT = new ListenThread(this, COMEventType.Response);
            ResponseLT.start();
            try {
                ResponseLT.waitForStart();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                sendATCmdNow(m_DevChn, sData);
                // Records the send time that DELAY_CANCEL is measured from.
                m_lastSend = System.currentTimeMillis();
            } catch (IllegalStateException e)
            {
                // If the send fails, the one-shot thread is stopped and the listener dropped, so a
                // later cancel does not call it.
                synchronized (m_responseLock) {
                    ResponseLT.interrupt();
                    m_response = null;
                }
                throw e;
            } catch (ATCommandFailedException e) {
                synchronized (m_responseLock) {
                    ResponseLT.interrupt();
                    m_response = null;
                }
                throw e;
            }
        } else {
            throw new IllegalArgumentException("Null pointer invalid response listener");
        }
    } // send(String sData, ATCommandResponseListener listener)

    /**
     * This method can be called to stop a pending AT command.
     * <p>
     * In case of a pending send() with call back the data received up until
     * the point of canceling will be passed to the <tt> ATResponse </tt>;
     * if cancelling fails, null is passed.
     * </p>
     * @throws ATCommandFailedException 
     * <tt>when the cancel command failed</tt>
     * @throws IllegalStateException 
     * <tt>If there is no pending send() call</tt>
     */
    public void cancelCommand() throws ATCommandFailedException, IllegalStateException {
        long difference;

        difference = System.currentTimeMillis() - m_lastSend;
        if (difference < DELAY_CANCEL) {
            try {
                Thread.sleep(DELAY_CANCEL - difference);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        m_lastSend = 0;
        // With no callback pending, the hardware cancel runs directly and its returned data is
        // discarded.
        if (m_response == null) {
            cancelCommandHW(m_DevChn);
        } else {
            ATCommandResponseListener r;
            // The listener is taken and cleared under the same lock COMEvent uses, so only one
            // side delivers a response to it.
            synchronized (m_responseLock) {
                r = m_response;
                m_response = null;
                if (r != null) {
                    ResponseLT.interrupt();
                }
            }
            // The response may have been delivered since the check above.
            if (r == null) {
                return;
            }
            try {
                // Partial data goes to the listener. Null data gives "". A failure gives null, and
                // the exception is rethrown afterwards.
                r.ATResponse(new String(cancelCommandHW(m_DevChn)));
            } catch (ATCommandFailedException e) {
                r.ATResponse(null);
                throw e;
            } catch (IllegalStateException e) {
                r.ATResponse(null);
                throw e;
            } catch (NullPointerException e) // cancelCommandHW returned no data
            {
                r.ATResponse("");
            }
        }
    } // cancelCommand(void)

    /**
     * Changes the current status of the DTR line at the serial interface.
     * 
     * @param dtr
     *        <tt>if set to true the DTR signal will be set to ON else
     *         the state will be set to OFF</tt>
     * 
     * @throws ATCommandFailedException 
     * <tt>if the operation failed</tt>
     * @see #addListener
     */
    public void setDTR(boolean dtr) throws ATCommandFailedException {
        setDtrHW(m_DevChn, dtr);
    } // setDTR(boolean dtr)

    /**
     * Returns, if there is an incoming ring tone.
     * <p>
     * The interface can be used synchronuously by calling this method or
     * asynchronuously by using a ATCommandListener.
     * </p>
     * @throws ATCommandFailedException 
     * <tt>if the operation failed</tt>
     * @see #addListener
     */
    public boolean getRING() throws ATCommandFailedException {
        return getRingHW(m_DevChn);
    } // getRING(void)

    /**
     * Returns, a carrier signal is detected
     * <p>
     * The interface can be used synchronously by calling this method or
     * asynchronously by using a ATCommandListener.
     * </p>
     * @throws ATCommandFailedException 
     * <tt>if the operation failed</tt>
     * @see #addListener
     */
    public boolean getDCD() throws ATCommandFailedException {
        return getDcdHW(m_DevChn);
    } // getDCD(void)

    /**
     * Returns, if the equipment is ready.
     * <p>
     * Returns if the equipment is ready 
     * for transmitting or receiving 
     * <p>
     * This method could be used synchronously or
     * asynchronously with a call to addListener() method.
     * </p>
     * @throws ATCommandFailedException 
     * <tt>if the operation failed</tt>
     * @see #addListener
     */
    public boolean getDSR() throws ATCommandFailedException {
        return getDsrHW(m_DevChn);
    } // getDSR(void)

    /**
     * Returns, if a data connection is established.
     * <p>
     * Returns the current status of the line.
     * This method could be used synchronously or
     * asynchronously with a call to addListener() method.
     * </p>
     * @throws ATCommandFailedException 
     * <tt>if the operation failed</tt>
     * @see #addListener
     */
    public boolean getCONN() throws ATCommandFailedException {
        return getConnHW(m_DevChn);
    } // getCONN(void)

    /**
     * Returns, if the current equipment supports csd.
     * <p>
     * Returns false if the support could not be queried.
     * </p>
     */
    public boolean csdSupported() {
        // Any failure of the query is reported as false.
        boolean b = false;
        try {
            b = getCSDSupport(m_DevChn);
        } catch (ATCommandFailedException e) {
        }
        return b;
    } // csdSupported(void)

    /**
     * A ATCommandListener listens for data connection and line changes on
     * the serial interface.
     * <p>
     * The listener
     * receives the occurring events in form of a Java callback method.
     * It is possible to register more than one listener.
     * To release the listener use method removeListener().
     * </p>
     * 
     * @param listener
     * <tt>an instance of ATCommandListener</tt>
     * 
     * @see #removeListener
     */
    public void addListener(ATCommandListener listener) {
        m_listenerList.addListener(listener);
    } // addListener(ATCommandListener listener)

    /**
     * Releases and removes a registered listener.
     * <p>
     * The method 
     * removeListener() will release the specified listener. If there is no 
     * registered listener, then nothing will be deleted. 
     * The individual listeners are 
     * registered with method addListener().
     * </p> 
     * @param listener
     * <tt>an instance of ATCommandListener</tt>
     * 
     * @see #addListener
     */
    public void removeListener(ATCommandListener listener) {
        m_listenerList.removeListener(listener);
    } // removeListener(ATCommandListener listener)

    /**
     * This method closes the transparent data connection.
     * <p>
     * Only necessary during the connection phase.
     * </p>
     * @return Data returned when breaking the connection as <tt>String</tt>.
     * 
     * @throws IOException 
     * <tt>if the operation failed</tt>
     */
    public String breakConnection() throws IOException {
        // Pending output is flushed before the connection is broken. Null data from breakData
        // becomes "".
        flushBuffer(m_DevChn);
        String data;
        try {
            data = new String(breakData(m_DevChn));
        } catch (NullPointerException e) {
            data = "";
        }
        return data;
    } // breakConnection(void)

    /**
     * Silent variant of cancelCommand. A pending listener is dropped without any ATResponse. The
     * hardware cancel runs only if a callback was pending. Its IllegalStateException is ignored,
     * while ATCommandFailedException propagates.
     */
    private void cancelPossibleCommand() throws ATCommandFailedException {
        long difference;
        ATCommandResponseListener r;

        difference = System.currentTimeMillis() - m_lastSend;
        if (difference < DELAY_CANCEL) {
            try {
                Thread.sleep(DELAY_CANCEL - difference);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        m_lastSend = 0;
        synchronized (m_responseLock) {
            r = m_response;
            m_response = null;
            if (r != null) {
                ResponseLT.interrupt();
            }
        }
        if (r != null) {
            try {
                cancelCommandHW(m_DevChn);
            } catch (IllegalStateException e) {
            }
        }
    } // cancelPossibleCommand()

    /**
     * Runs on the ListenThread for the given type.
     */
    private void COMEvent(int type) {
        String m_inputbuffer = null;
        boolean boolValue = false;

        if (type == COMEventType.Response) {
            ATCommandResponseListener r;
            // Clearing m_response under the lock means a concurrent cancel and this delivery
            // cannot both call the listener.
            synchronized (m_responseLock) {
                r = m_response;
                m_response = null;
            }
            m_lastSend = 0;
            if (r != null) {
                try {

                    // On ATCommandFailedException the listener receives null. Null data from the
                    // native call gives "".
                    m_inputbuffer = new String(getResponseHW(m_DevChn));
                } catch (ATCommandFailedException e) {
                    System.out.println(e);
                } catch (NullPointerException e) {
                    m_inputbuffer = "";
                }
                r.ATResponse(m_inputbuffer);
            }
        } else {
            // If a line read fails, listeners are still called, with false. A failed or null URC
            // read passes a null string.
            switch (type) {
                case COMEventType.RING:
                    try {
                        boolValue = getRingHW(m_DevChn);
                    } catch (ATCommandFailedException e) {
                        System.out.println(e);
                    }
                    break;
                case COMEventType.DCD:
                    try {
                        boolValue = getDcdHW(m_DevChn);
                    } catch (ATCommandFailedException e) {
                        System.out.println(e);
                    }
                    break;
                case COMEventType.DSR:
                    try {
                        boolValue = getDsrHW(m_DevChn);
                    } catch (ATCommandFailedException e) {
                        System.out.println(e);
                    }
                    break;
                case COMEventType.CONN:
                    try {
                        boolValue = getConnHW(m_DevChn);
                    } catch (ATCommandFailedException e) {
                        System.out.println(e);
                    }
                    break;
                case COMEventType.URC:
                    byte urcBytes[];
                    try {
                        urcBytes = getUrcHW(m_DevChn);
                        if (urcBytes != null) {
                            m_inputbuffer = new String(urcBytes);
                        }
                    } catch (ATCommandFailedException e) {
                        System.out.println(e);
                    }
                    break;
            } // switch(type)
            try {
                m_listenerList.callListeners(type, boolValue, m_inputbuffer);
            } catch (ATCommandFailedException e) {
                System.out.println(e);
            }
        } // else type
    } // COMEvent(int type)

    private OutputStreamDataConnection m_dataOut = null;
    private InputStreamDataConnection m_dataIn = null;

    /**
     * Both streams use m_DevChn and cannot reach the channel after release() sets it to -1.
     */
    public OutputStream getDataOutputStream() {
        return m_dataOut;
    }

    public InputStream getDataInputStream() {
        return m_dataIn;
    }

    /**
     * The finalize() method is called by the garbage collector before an
     * object is collected.
     */
    protected native void finalize();

    private static native int openATCommand(boolean csdSupported, boolean listenToUrc)
            throws IllegalStateException;

    private static native void closeATCommand(int devChn) throws ATCommandFailedException, IllegalStateException;

    private static native byte[] sendATCommand(int devChn, String sData)
            throws ATCommandFailedException, IllegalStateException, IllegalArgumentException;

    private static native void sendATCmdNow(int devChn, String sData)
            throws ATCommandFailedException, IllegalStateException, IllegalArgumentException;

    private static native byte[] cancelCommandHW(int devChn) throws ATCommandFailedException, IllegalStateException;

    private static native void setDtrHW(int devChn, boolean dtr) throws ATCommandFailedException;

    private static native boolean getRingHW(int devChn) throws ATCommandFailedException;

    private static native boolean getDcdHW(int devChn) throws ATCommandFailedException;

    private static native boolean getDsrHW(int devChn) throws ATCommandFailedException;

    private static native byte[] getUrcHW(int devChn) throws ATCommandFailedException;

    private static native boolean getConnHW(int devChn) throws ATCommandFailedException;

    private static native byte[] getResponseHW(int devChn) throws ATCommandFailedException;

    private static native boolean getCSDSupport(int devChn) throws ATCommandFailedException;

    private static native void waitCom(int devChn, int type)
            throws IllegalMonitorStateException, IllegalArgumentException;

    private static native void notifyCom(int devChn, int type)
            throws IllegalMonitorStateException, IllegalArgumentException;

    private static native int readBytes(int devChn, byte[] buff, int offset, int len)
            throws IOException;

    private static native int availableBytes(int devChn)
            throws IOException;

    private static native void sendBytes(int devChn, byte[] data, int offset, int len)
            throws IOException;

    private static native void flushBuffer(int devChn)
            throws IOException;

    private static native byte[] breakData(int devChn)
            throws IOException;
    /*-----------------------------------------------------------------------------------
      Register for shutdown
     ------------------------------------------------------------------------------------*/

    private native void registerCleanup();
} // end of class ATCommand
