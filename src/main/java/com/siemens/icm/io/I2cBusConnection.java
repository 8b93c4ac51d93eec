/*
 * Stream connection to an I2C bus that also reports its baud rate and the delays applied after
 * writes and reads.
 */
package com.siemens.icm.io;

import javax.microedition.io.StreamConnection;

public interface I2cBusConnection extends StreamConnection {
	public abstract int getBaudRate();
	public abstract int getDelayAfterWrite();
	public abstract int getDelayAfterRead();
}
