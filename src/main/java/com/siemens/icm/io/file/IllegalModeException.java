package com.siemens.icm.io.file;

/**
 * Unchecked, so callers do not have to catch it.
 */
public class IllegalModeException extends RuntimeException {

    // Constructs a IllegalModeException with no specified detail
    // message.
    public IllegalModeException() {
    	super();
	}

    // Constructs a IllegalModeException with the specified detail
    // message.
    //
    // @param message the detail message.
    //
    public IllegalModeException(String message) {
    	super(message);
	}
}
