package com.siemens.icm.io;

import javax.microedition.io.StreamConnection;

/**
 * This interface defines the capabilities that an SPI connection
 * must have. Per convention, SPI connections URLs should have the
 * form: <p>
 *
 * <code>spi://<i>host</i>:<i>index</i></code><p>
 *
 * the host argument must be empty or <i>localhost</i>. The index is
 * to address the SPI Bus index. Examples:<p>
 *  
 * <i>SPI connection opened twice, will generate an IOException:</i>
 * <pre>
 *   Connection willFail = null;
 *   Connection c = (SpiConnection)Connector.open("spi://localhost:0");
 *   try {
 *     willFail = (SpiConnection)Connector.open("spi://:0");
 *   } catch (IOException e) {
 *     System.out.println("spi://:0 already open");
 *   }  
 * </pre>
 *
 */

public interface SpiConnection extends StreamConnection {

    /**
     * Retrieves the Baud rate from the SPI connection.
     *
     * @return the Baud rate or -1 for unknown Baud rate
     *
     */
    public int getBaudRate();

    
    /**
     * Retrieves the clock mode from the SPI connection
     *
     * @return the current clock mode
     *
     */    
    public int getClockMode();
    
}
