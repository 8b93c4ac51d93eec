package com.siemens.icm.io.comm;

/**
 * RS232Port describes a serial port and is derived from the 
 * class CommPort. To access a RS232Port object, the class RS232PortList can be used.
 * 
 * <p><b>Class provided as SIEMENS extension, not part of JSR 75</b>
 * 
 */

public class RS232Port extends CommPort{

    /**
     * Use no parity.
     */
    public static final int PARITY_NO = 0x00000001;
    /**
     * Use odd parity.
     */
    public static final int PARITY_ODD = 0x00000002;
    /**
     * Use even parity.
     */
    public static final int PARITY_EVEN = 0x00000004;
    
    /**
     * Set the number of data bits to 7
     */
    public static final int DATABITS_7 = 0x00000080;
    /**
     * Set the number of data bits to 8
     */
    public static final int DATABITS_8 = 0x00000100;
    
    /** Number of stop bits = 1  */
    public static final int STOPBITS_1 = 0x00000200;
    /** Number of stop bits = 2  */
    public static final int STOPBITS_2 = 0x00000800;
    
    /** Automatic hardware flow control at CTS input turned on  */
    public static final int AUTO_CTS_ON =  0x00001000;
    /** Automatic hardware flow control at CTS input turned off */
    public static final int AUTO_CTS_OFF = 0x00002000;

    /** Automatic hardware flow control at RTS output turned on  */
    public static final int AUTO_RTS_ON =  0x00004000;
    /** Automatic hardware flow control at RTS output turned off */
    public static final int AUTO_RTS_OFF = 0x00008000;

    /** Blocking mode on  */
    public static final int BLOCKING_ON =  0x00010000;
    /** Blocking mode off */
    public static final int BLOCKING_OFF = 0x00020000;

    /**
     * Taken from the COM number in the microedition.commports property by RS232PortList.
     */
    private int portAddress;
    private int options;

    
    /** 
     * Constructor of the RS232 port
     *
     * @param _portAddress The address of the RS232Port
     * @param _baudrates The baudrates supported by the RS232Port
     * @param _options The options supported by the RS232Port
     */
    public RS232Port(int _portAddress, int [] _baudrates, int _options) {
            super(_baudrates);
            portAddress = _portAddress;
            options = _options;
    }

    /** 
     * Returns the PORT ADDRESS of the RS232Port
     *
     * @return portAddress 
     */   
    public int getPortAddress() {
            return portAddress;
    }

    /** 
     * Returns the array of baudrates supported by RS232Port object
     *
     * @return int[] baudrates 
     */   
    public int[] getBaudratesSupported() {
            return baudrates;
    }
       
    /** 
     * Returns the OPTIONS supported by RS232Port object
     *
     * @return options 
     */   
    public int getOptionsSupported() {
            // A bit mask of the constants above; test a single option with (getOptionsSupported()
            // & PARITY_ODD) != 0.
            return options;
    }

}
