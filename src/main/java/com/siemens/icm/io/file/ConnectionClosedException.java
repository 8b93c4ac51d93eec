package com.siemens.icm.io.file;

/**
 * Unchecked, so callers do not have to catch it.
 */
public class ConnectionClosedException extends RuntimeException {

    // Constructs a ConnectionClosedException with no detail message
    public ConnectionClosedException() {
    	super();
    }

    // Constructs a ConnectionClosedException with the specified detail message
    //
    // @param message the detail message.
    //
    public ConnectionClosedException(String message) {
	super(message);
    }

}
