/*
 * A CommConnection that adds serial control lines: it reads DTR, sets RING, DCD and DSR, and
 * registers a listener for DTR changes.
 */
package com.siemens.icm.io;

import java.io.IOException;

import javax.microedition.io.CommConnection;

public interface CommConnectionControlLines extends CommConnection
{

	public abstract void addListener(CommConnectionControlLinesListener listener);

	public abstract boolean getDTR() throws IOException;

	public abstract void setRING(boolean flag) throws IOException;

	public abstract void setDCD(boolean flag) throws IOException;

	public abstract void setDSR(boolean flag) throws IOException;
}
