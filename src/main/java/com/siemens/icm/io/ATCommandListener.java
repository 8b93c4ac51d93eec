package com.siemens.icm.io;

/**
 * This interface is used to create listeners connected to the
 * Rs232 AT interface.
 *
 * @see ATCommand#addListener
 */
public interface ATCommandListener {
    /**
     * This method is invoked when a new Unsolicited Response Code
     * occurred.
     *
     * @param event <tt>AT event string</tt> to be received by the listener
     */
    public void ATEvent (String event);


    /**
     * This method is invoked when RING has changed.
     *
     * @param indicator <tt>boolean</tt> to be received by the listener
     */
    public void RINGChanged (boolean indicator);

    /**
     * This method is invoked when DCD has changed.
     *
     * @param indicator <tt>boolean</tt> to be received by the listener
     */

    public void DCDChanged (boolean indicator);

    /**
     * This method is invoked if DSR condition is changed.
     *
     * @param indicator <tt>boolean</tt> to be received by the listener
     */

    public void DSRChanged (boolean indicator);

    /**
     * This method is invoked when the CONN indicator has changed.
     *
     * @param indicator <tt>boolean</tt> to be received by the listener
     */
    public void CONNChanged (boolean indicator);
} // End of interface ATCommandListener
