package com.siemens.icm.io;

/**
 * ATCommandFailedException will be thrown if the AT interface is in an
 * unknown state and an unrecoverable error occurs.
 */
public class ATCommandFailedException
    extends Exception {
    /**
     * Creates a ATCommandFailedException.
     */
    public ATCommandFailedException() {
        super();
    }

    /**
     * Creates a ATCommandFailedException.
     * <p>
     * @param  s        the detail message (which is saved for later 
     * retrieval by the Throwable.getMessage() method).
     */
    public ATCommandFailedException(String s) {
        // The message is returned by getMessage. release() fills it with the text of the native
        // failure.
        super(s);
    }
}
// End of class
