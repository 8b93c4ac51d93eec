package com.sun.midp.io.j2me.comm;

import com.siemens.icm.io.CommConnectionControlLines;
import com.siemens.icm.io.CommConnectionControlLinesListener;
import com.siemens.icm.io.comm.CommPort;
import com.siemens.icm.io.comm.RS232Port;
import com.siemens.icm.io.comm.RS232PortList;
import com.sun.midp.io.BufferedConnectionAdapter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.CommConnection;

/**
 * Communication port (through RS232).
 * Connection string format: port-number or port-name, followed by
 * ;name=value parameters.
 * Supported parameters:
 * baudrate, bitsperchar, parity, stopbits, blocking, autocts, autorts.
*/
public class Protocol extends BufferedConnectionAdapter implements CommConnection,
	CommConnectionControlLines {

    /**
     * -1 means no open native port. The listen thread treats any negative value as closed.
     */
    private int handle = -1;    /* native handle */

    /** 
	 * CommPort Object (See Hardware driver to open communication ports)
	 */
	private RS232Port port;

	/** 
	 * TTY Port ownership identifier object
	 */
	private int portOwnerID = 0;

	/** Buffer size. */
    protected static int bufferSize = 0;

	/** Baud rate state - default is 19200 */
	private int baud = 19200;
	/** Blocking mode on/off, on by default as in the default options. */
	private boolean blocking = true;

	/**
	 * options state - default is 8 bits, no parity, 1 stop bit,
	 * blocking, autocts and autorts on
	 */
	private int options = 86785;

	/**
	 * Created in connect. Before connect succeeds it is null.
	 */
	private CommListenerList m_listenerList;
	private ListenThread DtrLT;

	/**
	 * Default constructor for communication port connection object
	 */
	public Protocol() {
		// bufferSize is 0, so the superclass buffer starts with size 0.
		super(bufferSize);
		protocol = "comm";
		requiredPermission = 8;
	}

    /**
     * Parses the connection parameters.
     *
     * @exception IllegalArgumentException
     *   If any of the parameters are invalid
     * @exception IOException
     *   If a parameter value is not supported by the port
     */
 	private void parseParameter(String toParse, int startidx, int endidx)
        throws IOException {

        String parameter = toParse.substring(startidx, endidx);
        int equalsIndex;

        // Each value below is accepted only if its bit is set in the port's supported option mask.
        // Otherwise an IOException reports that the port does not support it.
        int supoptions = port.getOptionsSupported();

        // searching parameter
        equalsIndex = parameter.indexOf("=");

        // parameter seems to be correctly written (name=value)
        if(equalsIndex > 0) {
            // get parameter name
            String parameterName = parameter.substring(0, equalsIndex);
            // get supported baud rates
            if(parameterName.equals("baudrate")) {
            	// The whole "baudrate=N" text is compared with each supported rate. For example,
            	// "baudrate=9600" matches only if 9600 is in the list. An unsupported rate returns
            	// without error and keeps the current baud.
            	int[] baudRates = port.getBaudratesSupported();
            	for(int i = 0; i < baudRates.length; i++) {
            		if(parameter.equals("baudrate=" + baudRates[i])) {
            			baud = baudRates[i];
                        return;
            		}
            	}
            	return;
            }
            // check if "bitsperchar" option is setted
            else if(parameterName.equals("bitsperchar")) {
				/* check if 7 bitsperchar supported */
    	        if((supoptions & RS232Port.DATABITS_7) != 0 && parameter.equals("bitsperchar=7")) {
        	    	/* clear datafield(bits_7 | bits_8) */
                    resetDataBits();
					// Each value first clears its group and then sets one bit, so at most one
					// choice per group is active even if a parameter repeats. The last occurrence
					// wins.
					options |= RS232Port.DATABITS_7;
                    return;
				}
				/* check if 8 bitsperchar supported */
            	else if((supoptions & RS232Port.DATABITS_8) != 0 && parameter.equals("bitsperchar=8")) {
        	    	/* clear datafield(bits_7 | bits_8) */
                    resetDataBits();
					options |= RS232Port.DATABITS_8;
                    return;
				}
				else {
					throw new IOException(parameter + " not supported for this port");
				}
            }
            // check if "parity" option is setted
            else if(parameterName.equals("parity")) {
       	        /* check if parity restriction none is set */
           	    if((supoptions & RS232Port.PARITY_NO) != 0 && parameter.equals("parity=none")) {
               	    /* clear bitfield for this restriction */
                    resetParity();
		    		options |= RS232Port.PARITY_NO;
                    return;
				}
           	    else if((supoptions & RS232Port.PARITY_EVEN) != 0 && parameter.equals("parity=even")) {
                    resetParity();
		    		options |= RS232Port.PARITY_EVEN;
                    return;
				}
           	    else if((supoptions & RS232Port.PARITY_ODD) != 0 && parameter.equals("parity=odd")) {
                    resetParity();
		    		options |= RS232Port.PARITY_ODD;
                    return;
				}
				else {
					throw new IOException(parameter + " not supported for this port");
				}
            }
            // check if "stopbits" option is setted
            else if(parameterName.equals("stopbits")) {
				if((supoptions & RS232Port.STOPBITS_1) != 0 && parameter.equals("stopbits=1")) {
                    resetStopBits();
		    		options |= RS232Port.STOPBITS_1;
					return;
				}
				else if((supoptions & RS232Port.STOPBITS_2) != 0 && parameter.equals("stopbits=2")) {
					resetStopBits();
		    		options |= RS232Port.STOPBITS_2;
					return;
				}
				else {
					throw new IOException(parameter + " not supported for this port");
				}            	       
            }
			// check if "blocking" option is setted
    		else if (parameterName.equals("blocking")) {
            	if ((supoptions & RS232Port.BLOCKING_ON) != 0 && parameter.equals("blocking=on")) {
					resetBlocking();
					options |= RS232Port.BLOCKING_ON;
		    		// The blocking field drives the retry loop in nonBufferedRead, and the option
		    		// bit goes to the native open.
		    		blocking = true;
		    		return;
                } 
                else if ((supoptions & RS232Port.BLOCKING_OFF) != 0 && parameter.equals("blocking=off")) {
					resetBlocking();
					options |= RS232Port.BLOCKING_OFF;
		    		blocking = false;
			   		return;
                } 
				/* unknown value */
                else {
					throw new IOException(parameter+" not supported for this port");
                }
			}            
            // check if "autocts" option is setted
    		else if (parameterName.equals("autocts")) {
            	if ((supoptions & RS232Port.AUTO_CTS_ON) != 0 && parameter.equals("autocts=on")) {
					resetFCIn();
					options |= RS232Port.AUTO_CTS_ON;
		    		return;
                } 
                else if ((supoptions & RS232Port.AUTO_CTS_OFF) != 0 && parameter.equals("autocts=off")) {
					resetFCIn();
					options |= RS232Port.AUTO_CTS_OFF;
			   		return;
                } 
				/* unknown value */
                else {
					throw new IOException(parameter+" not supported for this port");
                }
			}            
            // check if "autorts" option is setted
    		else if (parameterName.equals("autorts")) {
            	if ((supoptions & RS232Port.AUTO_RTS_ON) != 0 && parameter.equals("autorts=on")) {
					resetFCOut();
					options |= RS232Port.AUTO_RTS_ON;
		    		return;
                } 
                else if ((supoptions & RS232Port.AUTO_RTS_OFF) != 0 && parameter.equals("autorts=off")) {
					resetFCOut();
					options |= RS232Port.AUTO_RTS_OFF;
			   		return;
                } 
				/* unknown value */
                else {
					throw new IOException(parameter+" not supported for this port");
                }
			}            
			
            // unknown parameter
			else {
            	// A name with a known "=" form but an unrecognised key is a malformed argument,
            	// not an unsupported port feature.
            	throw new IllegalArgumentException("wrong or unknown parameter: " + parameter);
            }
        
        }
    	// Reached when there is no "=" or it is the first character, as in "=9600" or "baudrate".
    	throw new IllegalArgumentException("wrong or unknown parameter: " + parameter);
    }
    
    /**
     * Delete/reset all available real options.
     *
     * @param mask bit mask for which option should be deleted
	 */
   private void resetOptions(int mask) {
		// Clears every bit set in mask and keeps the rest. XOR with all ones is the bitwise
		// complement, so for mask 7 this is options & ~7.
		options &= (0xffffffff^mask);
    }
	private void resetParity() {
		// 7 is 1|2|4, the none, odd and even parity bits set in parseParameter, so only one parity
		// choice stays set.
		resetOptions(7);
	}
	private void resetDataBits() {
		// 384 is 0x80|0x100, the 7-bit and 8-bit data width bits.
		resetOptions(384);
	}
	private void resetStopBits() {
		// 2560 is 0x200|0x800, the one and two stop bit flags.
		resetOptions(2560);
	}
	private void resetBlocking() {
		// 196608 is 0x10000|0x20000, the blocking on and off bits.
		resetOptions(196608);
	}
	private void resetFCIn() {
		// 12288 is 0x1000|0x2000, the autocts on and off bits.
		resetOptions(12288);
	}
	private void resetFCOut() {
		// 49152 is 0x4000|0x8000, the autorts on and off bits.
		resetOptions(49152);
	}

    /**
     * Open the connection.
     *
     * @param name target of the connection
     * @param mode ignored
     * @param timeouts ignored
     *
     * @exception IOException if an I/O error occurs
     */
    public void connect(String name, int mode, boolean timeouts) throws IOException {
    	/* start index of the port name */
        int startidx = 0;
        /* index of actual parsing */
        int endidx = 0;
        
        /* default port number */
        int portnr = 0;
        /* default port name */
        String TTYName = null;
        

    	/* Check that is is okay to ask for permissions. */
        verifyPermissionCheck();
        /* portname wasn't specified */
        if (name.length() == 0) {
            // An empty name is rejected before charAt(0) is read.
            throw new IllegalArgumentException("Missing port ID");
        } 
        
        /* portname is digit, so get portnumber from string */        
        if (Character.isDigit(name.charAt(0))) {
            /* get portnumber */
            portnr = Integer.parseInt(name.substring(startidx, endidx+1));
            /* parameters start after the digit */
            endidx++;
        } else {
        	/* find first ; symbol i.e. start of parameterlist */
            endidx = name.indexOf(";");
            // With no ';' the whole name is the TTY name and there are no parameters. Its last
            // digit is the port number for the port lookup, as with parameters.
            if (endidx < 0) {
                /* no parameterlist to parse */
                TTYName = name;	/* default tty name */
                endidx = name.length();	/* default length */
            } else {
				/* take all symbols left from first ; symbol */
                TTYName = name.substring(startidx, endidx);
            }
			/* get port number */
            portnr=Integer.parseInt(name.substring(endidx-1, endidx));
        }
		/* CommPort to command for Hardware driver */
        port = RS232PortList.getRS232Port(portnr);    	
        
    	/* Begin parsing the parameterlist */
        while (name.length() > endidx) {
            /* search for ; */
            if (name.charAt(endidx) != ';') {
                // After a port ID or a parameter, every further field must start with ';'.
                throw new IllegalArgumentException("missing parameter delimiter");
            } else {
                endidx++; /* character at position endidx is a ;
                             but we don't need it */
                startidx = endidx; /* reset position */
                /* search for new delimiter or end of string */
                while ((endidx != name.length()) &&
                       (name.charAt(endidx) != ';')) {
                    // Scans to the next ';' or the end. The parameter is startidx inclusive to
                    // endidx exclusive, so an empty field like ";;" is passed on as an empty
                    // parameter.
                    endidx++;
                }
                /* if we are not at the end of the
                   connectionstring but did find a ;
                   endindex is at the ; */
                /* process current parameter */
                parseParameter(name, startidx, endidx);
            }
        }
    	
    	/* port already owned by someone else */
         if (! fetchPort(port)) {
            // Ownership is taken only after all parameters have parsed. A malformed string
            // therefore never acquires the port.
            throw new IOException("Port " + (port.getPortAddress()) + " already in use");
        } else {	/*Port is now open*/

			/* Opening portname specification */			
			try {
				if (TTYName != null) 
				{
					// A name given as text opens by name, otherwise the port opens by number. Both
					// use the baud and options gathered above.
					handle = native_openByName(TTYName, baud, options);
				}
				/* Opening portnumber specification */
				else {
					handle = native_openByNumber(portnr, baud, options);
				}
			} catch (IOException e) {
				// A port that failed to open is released again.
				freePort(port, portOwnerID);
				portOwnerID = 0;
				throw e;
			}
            // The listener list and DTR thread exist only once the native handle is open. The
            // thread polls owner.handle and exits while it is negative.
            m_listenerList = new CommListenerList();            
            DtrLT = new ListenThread(this, COMEventType.DTR);
            DtrLT.start();
            try {
            	// Waits until run() has signalled start, so the thread is alive before disconnect
            	// can interrupt it.
            	DtrLT.waitForStart();
            } catch (InterruptedException e) {
            	e.printStackTrace();
            }
            registerCleanup();
        }
    }

	/**
	 * Acquire TTY Port resource
	 * @param port 		TTY Port used for acquiring resource
     * @return          true if ownership was acquired
	 */
    protected boolean fetchPort(CommPort port) {
	    // An owner ID of 0 means ownership failed. ensureOpen treats a zero portOwnerID as not
	    // owned.
	    if ((portOwnerID = port.attemptToAcquireOwnership()) != 0) {
	        return true;
	    } else {
		    return false;
		}
    }

    /**
     * Release TTY Port resource
     *
     * @param port 		TTY Port used for releasing resource
     * @param ownerID 	ID of current owner
	 */
    protected synchronized void freePort(CommPort port, int ownerID) {
		port.releasePort(ownerID);
    }

    /**
     * Ensures that the connection is still open, if not it throws and exception.
     *
     * @exception IOException if port is not open, or ownership not acquired.
     */
    protected void ensureOpen() throws IOException {
	    super.ensureOpen();
	    // portOwnerID is reset to 0 in disconnect, so a closed connection fails here even if the
	    // superclass still reports it open.
	    if (portOwnerID == 0) {
	        throw new IOException("Port ownership not acquired");
	    }
    }
    
    /**
	 * Returns currently active baude rate.
	 * @return          baude rate used
	 */
    public int getBaudRate() {
        return baud;
    }

    /**
	 * Returns currently active optionbits.
	 * @return          active options
	 */
    public int getOptions() {
        return options;
    }

    /**
	 * Change baude rate if it is supported by the port.
	 * @param baud         		New baude rate
	 * @return                  the old value of baude rate
	 */
    public int setBaudRate(int baud) {
        int oldbaudrate = this.baud;
        // The rate is stored only if it is in the port's supported list and the native reconfigure
        // succeeds. Otherwise the rate stays unchanged silently. The old rate is returned in every
        // case.
        int baudRates[] = port.getBaudratesSupported();
        for(int i = 0; i < baudRates.length; i++) {
        	if(baud == baudRates[i]) {
                try
                {
	            native_configurePort(handle, baud, options);
	            this.baud = baud;
                }
                catch (IOException e)
	        {
                }
        	}
        }

        return oldbaudrate;
    }

    /**
     * Close the connection.
     * @exception IOException if an I/O error occurs
     */

    protected void disconnect() throws IOException {
    	/* free this port */
        freePort(port, portOwnerID);
        // Cleared right after release so ensureOpen rejects further use.
        portOwnerID = 0;

		/* kill threads and clear listener list */
    	try {
    		m_listenerList.clear();
            // interrupt() sets the exit flag and wakes native_waitCom until the thread has ended, so
            // join can return. This must happen before native_close, while the handle is still
            // valid. A listener that closes the connection runs on the thread itself, which ends
            // once the listener returns.
            DtrLT.interrupt();
            if (DtrLT != Thread.currentThread()) {
    		    DtrLT.join();
            }
    	} 
        catch (InterruptedException e) {
    		System.out.println(e);
    	}
        
        /* Close native handle */
        try {
	        native_close(handle);
        } finally {
        	// Set in finally so the handle is -1 even if native_close throws. The listen loop also
        	// stops on a negative handle.
        	handle = -1;
		}
    }

    /**
     * Reads bytes to a buffer from a stream. In blocking mode this
     * repeats until some input is available.
     *
     * <p>An attempt is made to read as many as <code>len</code> bytes,
     * but a smaller number may be read. The number of bytes actually read
     * is returned as an integer.
     *
     * @param b The buffer where to read the data
     * @param off The offset into the array that the data should be written
     * @param len The maximal number of bytes to read
     *
     * @return The number of bytes that were read or -1 if the end of
     *         file is reached.
     *
     * @exception IOException if an I/O error occurs
     */
    protected int nonBufferedRead(byte[] b, int off, int len)
	throws IOException {
	int read;
	do {
	    // A zero-byte read repeats only in blocking mode. In non-blocking mode 0 is returned at
	    // once.
	    read = native_readBytes(handle, b, off, len);
	    /* stream was closed meanwhile */
	    if (iStreams == 0) {
	    	throw new InterruptedIOException("Stream closed");
	    }
	    if (read == -1) {
		eof = true;
		return -1;
	    }
	} while ((read == 0) && blocking);

	return read;
    }

    /**
     * Non-blocking read. This method returns immediately if no data
     * was available for reading instead of blocking. 
     *
     * @param b An array to read data into
     * @param off An offset into the array where to put the data
     * @param len The number of bytes to read
     *
     * @return 0 if no data were available, -1 on EOF or a number
     * 	       of bytes read
     *
     * @exception IOException if an I/O error occurs
     */
    protected int readBytesNonBlocking(byte[] b, int off, int len)
	        throws IOException {
	    int read = 0;
	    try {
	    	read = native_readBytes(handle, b, off, len);
	    } finally {
	    	/* stream was closed meanwhile */
	    	if (iStreams == 0) {
	    		throw new InterruptedIOException("Stream closed");
	    	}
	    }
	
	    if (read == -1) {
	    	eof = true;
		}
	    return read;
    }

    /**
     * Writes bytes from an array to the port.
     *
     * @param b The buffer where to read the data
     * @param off The offset into the array to start read from
     * @param len The number of bytes to write
     *
     * @return number of bytes written
     *
     * @exception IOException if an I/O error occurs
     */
    public int writeBytes(byte[] b, int off, int len) throws IOException {
		return native_writeBytes(handle, b, off, len);
    }
    
    /**
     * Gets the number of bytes in the input buffer
     *
     * @return The number of bytes waiting to be read or
     *         0 if there are no bytes waiting to be read
     *
     * @exception IOException if an I/O error occurs
     */
    public int available() throws IOException {
        int n = native_available(handle);
       	// A native result of -1 is reported as 0 bytes waiting.
       	return (n == -1) ? 0 : n;
    }
     
    /** 
    * Adds a listener for changes in the control lines.
    * @param a_listener the new listener
    */
    public void addListener(CommConnectionControlLinesListener a_listener) {
    	m_listenerList.addListener(a_listener);
    }
   
    /** 
     * Remove a control lines listener.
     * @param a_listener listener to remove
     */
    public void removeListener(
    		CommConnectionControlLinesListener a_listener) {
    	m_listenerList.removeListener(a_listener);
    }
   
    /** 
     * Clear list of registered listeners.
     */
    public void clearListener() {
    	m_listenerList.clear();
    }
    
    /** 
     * Get current state of DTR bit.
     * @return flag indicating current state of DTR bit
     * @exception IOException if an I/O error occurs
     */
    public boolean getDTR() throws IOException {
    	return native_getDtrHW(handle);
    }
    
    /** 
     * Set state of RING line.
     *
     * @param a_state desired state of RING bit
     * @exception IOException if an I/O error occurs
     */
    public void setRING(boolean a_state) throws IOException {
    	native_setRingHW(handle, a_state);
    }
    
    /** 
     * Set state of DCD line.
     * 
     * @param a_state desired state of DCD bit
     * @exception IOException if an I/O error occurs
     */
    public void setDCD(boolean a_state) throws IOException {
    	native_setDcdHW(handle, a_state);
    }
    
    /** 
     * Set state of DSR line.
     *
     * @param a_state desired state of DSR bit
     * @exception IOException if an I/O error occurs
     */
    public void setDSR(boolean a_state) throws IOException {
    	native_setDsrHW(handle, a_state);
    }
    
    /** 
    * Trigger listeners in case of COMM-Event.
     * @param a_eventtype the type of event that occurred
     */
    private void COMEvent(int a_eventtype) {
    	boolean newstate = false;
    	String moreinfo = null;

		try {
			switch (a_eventtype) {
			case COMEventType.DTR:
                // Only DTR is queried, so other event types reach listeners with newstate false.
                newstate = native_getDtrHW(handle);
				break;
			}
		} catch (IOException e) {
			System.out.println(e);
		}
		
    	try { 
    		m_listenerList.callListeners(a_eventtype, newstate, moreinfo);
    	} catch (IOException e) {
    		System.out.println(e);
    	}
    }

    /**
     * Open port specified by number.
     *
     * @param port the port number
     * @param baudrate the baudrate
     * @param options various options of the port
     * @return handle to the port
     * @exception IOException throw in case of error
     */
    private native static int native_openByNumber(int port, int baudrate, int options) 
    throws IOException;

    /**
     * Open port specified by name.
     *
     * @param name the port name
     * @param baudrate the baudrate
     * @param options various options of the port
     * @return handle to the port
     * @exception IOException throw in case of error
     */    
	private native static int native_openByName(String name, int baudrate, int options) 
	throws IOException;
	
    /**
     * Configure given port.
     *
     * @param handle handle to the already open port
     * @param baudrate the baudrate
     * @param options various options of the port
     * @exception IOException thrown in case of error
     */    
	private native static void native_configurePort(int handle, int baudrate, int options) 
	throws IOException;
    /**
     * Close the port.
     *
     * @param handle handle to the port
     * @exception IOException thrown in case of error
     */    
	private native static void native_close(int handle) throws IOException;

    /**
     * Register the Protocol to be called in finalization.
     */    
	private native void registerCleanup();

    /**
     * Read from the port.
     *
     * @param portHandle handle to the port
     * @param buffer the buffer to read the data in
     * @param offset the start index of the buffer
     * @param length the number of bytes to read
     * @return number of bytes read, or -1 on EOF
     * @exception IOException thrown in case of error
     */    
	private native static int native_readBytes(int portHandle, byte[] buffer, int offset, int length) 
	throws IOException;
    /**
     * Write to the port.
     *
     * @param portHandle handle to the port
     * @param buffer the buffer to read data from
     * @param offset the start index of the buffer
     * @param length the number of bytes to write
     * @return number of bytes written
     * @exception IOException thrown in case of error
     */    
	private native static int native_writeBytes(int portHandle, byte[] buffer, int offset, int length) throws IOException;
    /**
     * Get number of bytes available for read (non-blocking).
     *
     * @param portHandle handle to the port
     * @return number of bytes available
	 * @exception IOException thrown in case of error
     */    
	protected native int native_available(int portHandle) throws IOException;
    /**
     * Finish handling this port.
     */    
	protected native void finalize();
    /**
     * Get state of DTR line.
     * 
     * @param portHandle the native port handle
     * @return state of DTR line
	 * @exception IOException thrown in case of error
     */    
	private native static boolean native_getDtrHW(int portHandle) throws IOException;

    /**
     * Set state of RING line.
     *
     * @param a_state desired state of RING line
     * @exception IOException thrown in case of error
     */    
    private native static void native_setRingHW(int portHandle, boolean a_state) throws IOException;

    /**
     * Set state of DCD line.
     *
     * @param a_state desired state of DCD line
     * @exception IOException thrown in case of error
     */    
    private native static void native_setDcdHW(int portHandle, boolean a_state) throws IOException;

    /**
     * Set state of DSR line.
     *
     * @param a_state desired state of DSR line
     * @exception IOException thrown in case of error
     */    
    private native static void native_setDsrHW(int portHandle, boolean a_state) throws IOException;

    /**
     * Block on portHandle until the port generates an event
     * of the specified type or is cancelled via calling notify..
     * 
     * @param portHandle handle to the already open port
     * @param a_eventtype the type of event to wait for
     * @exception IllegalMonitorStateException
     *            already another thread waiting for an event on this port of the same type
     * @exception IllegalArgumentException
	 *            unsupported event type
     */    
	private native static void native_waitCom(int portHandle, int a_eventtype) 
	throws IllegalMonitorStateException, IllegalArgumentException;

    /**
     * Release thread current blocking on IO waiting for an event
     * of the specified type.
     *
     * @param portHandle handle to the already open port
     * @param a_eventtype the type of event to wait for
     * @exception IllegalMonitorStateException
     *            no thread waiting for event
     * @exception IllegalArgumentException
	 *            unsupported event type
     */    
	private native static void native_notifyCom(int portHandle, int a_eventtype) 
	throws IllegalMonitorStateException, IllegalArgumentException;	 



    /**
	 * Inner class for listening for events.
	 */
    private static class ListenThread extends Thread {

        /** The Protocol owner. */
        private final Protocol owner;

    	private volatile boolean m_Interrupted;
    	private boolean m_Started;
    	private int m_EventType;

    	public ListenThread(Protocol a_port, int a_eventtype) {
    		owner = a_port;
    		m_Interrupted = false;
    		m_Started = false;
    		m_EventType = a_eventtype;
    	}
    	
    	public void run() {
    		// Runs at maximum priority so control line changes are delivered promptly.
    		setPriority(Thread.MAX_PRIORITY);
    		
    		synchronized(this) {
                m_Started = true;
                // Wakes waitForStart. The flag is set under the same lock, so a notify cannot be
                // lost before wait.
                this.notifyAll();
            }
            
            /* Exit on interrupt or failure. */
    		while ((!m_Interrupted) && (0 <= owner.handle)) {
    			// Blocks until the event occurs or native_notifyCom releases it. The flag and
    			// handle are rechecked after waking, so a wakeup from interrupt() does not fire a
    			// spurious event.
    			Protocol.native_waitCom(owner.handle, m_EventType);

                /* check whether an error occurred or we should exit */
    			if ((!m_Interrupted) && (0 <= owner.handle)) {
    				owner.COMEvent(m_EventType);
                }
    		}
    	}
    	
    	/**
    	 * Wait for thread to start executing.
	     * 
    	 * @exception InterruptedException if thread was interrupted
    	 */
    	public synchronized void waitForStart() throws InterruptedException {
    		while(!m_Started) {
    			this.wait();
    		}
    	}
    	
    	public void interrupt() {
			// The flag is set before the native notify, so the woken loop sees it and exits. A
			// notify finds no waiter while the loop is between its check and native_waitCom or
			// calls the listeners, so it repeats until the loop has ended.
			m_Interrupted = true;

			while (isAlive() && this != Thread.currentThread()) {
				try {
					Protocol.native_notifyCom(owner.handle, m_EventType);
				} catch (IllegalMonitorStateException e) {
				}
				Thread.yield();
			}
    	}     
    }

   /** 
    * Class to handle the multiple CommConnectionControlLinesListeners.
    *
    */
   private class CommListenerList {

       /** Table to keep track of all CommConnectionControlLinesListeners. */
       private Hashtable m_listenerTable;
       
       CommListenerList() {
           m_listenerTable = new Hashtable(10);
       }

       /** 
        * Add a listener for port changes.
        * @param a_listener listener to add
        */
       public synchronized void addListener(
           CommConnectionControlLinesListener a_listener) {
           // Keying by the listener itself makes adding the same listener twice a no-op.
           m_listenerTable.put(a_listener, a_listener);
       }


       /** 
        * Remove a listener for port changes.
        * @param a_listener listener to remove
        */
       public synchronized void removeListener(
           CommConnectionControlLinesListener a_listener) {
           m_listenerTable.remove(a_listener);
       }

       /** 
        * Remove all listeners for port changes.
        */
       public synchronized void clear() {
           m_listenerTable.clear();
       }

       /** 
        * Give each listener notification about a port change.
        */
       public void callListeners(int a_eventtype, boolean a_newstate, String a_eventdata) throws IOException {
           CommConnectionControlLinesListener[] l_listeners;
           int l_size;

           synchronized(this) {
               l_size = m_listenerTable.size();
               if (l_size <= 0) {
                   /* no data to signal */
                   return;
               }
             
               /* Clone list -- it may change during the callback. */
               l_listeners = new CommConnectionControlLinesListener[l_size];
               // The listeners are copied under the lock and then called outside it. A callback
               // may then add or remove listeners without deadlock or a changing table.
               int l_id = 0;
               for (Enumeration l_enum = m_listenerTable.elements();
                    l_enum.hasMoreElements(); l_id++) {
                   l_listeners[l_id] =
                       (CommConnectionControlLinesListener)l_enum.nextElement();
               }
           }

           /* loop outside of synchronized block */
           for (int l_id = 0; l_id < l_size; l_id++) {
        	   // Only DTR events are dispatched. Other event types reach no listener.
        	   switch (a_eventtype) {
        	   	case COMEventType.DTR: 
        	   		l_listeners[l_id].DTRChanged(a_newstate);
        	   		break;
        	   	}
           }
       }
   }   
   
   	/** 
	 * type of serial port event to report 
	 */ 
	private static class COMEventType {
		/**
		 * The value is passed to native_waitCom and native_notifyCom as the event type to wait on.
		 */
		public static final int DTR = 0;
	}    
}
