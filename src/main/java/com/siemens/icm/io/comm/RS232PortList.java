package com.siemens.icm.io.comm;

import java.io.IOException;

/**
 * RS232PortList enables the user to retrieve an available RS232Port.
 * The available RS232Ports are listed in the microedition.commports
 * property as defined in the jsr 75 spec. 
 * 
 * <p><b>Class provided as SIEMENS extension, not part of JSR 75</b>
 */
public class RS232PortList {

    /**
     * Every port gets the same baud list and option mask; only the port number differs.
     */
    private static final int [] supportedBaudrates = { 300,600, 1200, 2400, 4800, 9600, 14400, 19200, 28800, 38400, 57600, 115200, 230400, 460800 };
    private static final int   supportedOptions = RS232Port.PARITY_NO | RS232Port.PARITY_ODD | RS232Port.PARITY_EVEN |
		RS232Port.DATABITS_7 | RS232Port.DATABITS_8 | RS232Port.STOPBITS_1 |
		RS232Port.AUTO_CTS_ON | RS232Port.AUTO_CTS_OFF |
		RS232Port.AUTO_RTS_ON | RS232Port.AUTO_RTS_OFF |
		RS232Port.BLOCKING_ON | RS232Port.BLOCKING_OFF;

    
    /** Retrieve the information about the 
     * RS232 
     * @param portNumber portNumber to be retrieved from RS232 portlist
     * @return RS232Port 
     * @exception IOException Is thrown when no COM ports are listed or
     *                        when portNumber is not among them.
     */
    public static RS232Port getRS232Port(int portNumber) throws IOException {
    	String str;
    	int i,j,k;
    	
        str = System.getProperty("microedition.commports");
    	if (str == null) {
    		 // no ports at all
    		 throw new IOException("no COM ports found");
    	}
    	i = 0; j = -1; k = -1;  // buffer offsets

        for (;;) {
            // Parses entries such as "COM0,COM1": for "COM1" j points at "1", and the number runs
            // up to the next comma or the end of the string.
            j = str.indexOf("COM", i); // find string start
            if (j < 0) break;   // outer loop
            j += 3;             // j at number
            // Searching again from just after "COM" lets every entry be checked in order.
            i = j;              // continue searching after this entry
            k = str.indexOf(',', j); // find next comma
            // With no further comma, the last entry runs to the end of the string.
            if (k <= 0) k = str.length(); // last element is special
              // A non-numeric entry such as "COMx" makes parseInt throw NumberFormatException, not
              // IOException.
              if (Integer.parseInt(str.substring(j, k))== portNumber) {
              return new RS232Port(portNumber, supportedBaudrates, supportedOptions);
          }
        }
        throw new IOException("COM port " + portNumber + " doesn't exist");
    }
}
