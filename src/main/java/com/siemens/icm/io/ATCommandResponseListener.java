package com.siemens.icm.io;

/**
 * When an AT Command with a call back is pending the module can register an
 * instance listener, listening to the result returned by the
 * AT Command engine after sending the previously issued AT command.
 * <p>
 * After receiving the response the listener will be deregistered.
 */
public interface ATCommandResponseListener {
    /**
     * Callback method called by the AT engine returning a final response.
     * <p>
     * This method will be called if a response was received or the
     * command was cancelled.
     * If an error occurs internaly <tt> null</tt> will be returned.
     * </p>
     *
     * @param response <tt>String</tt> to be received by the listener
     */
    public void ATResponse(String response);
}
// End of interface ATCommandResponseListener
