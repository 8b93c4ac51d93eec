package com.siemens.icm.io.j2me.spi;

import com.siemens.icm.io.SpiConnection;
import com.sun.midp.io.BufferedConnectionAdapter;

import java.io.IOException;
import java.io.InterruptedIOException;

//******************************************************************************
/**
 * This class implements the SPI protocol according to JSR118. It enables
 * clients to use the SPI bus to send or receive bytes to and from
 * attached devices. The chip select is given by the <i>device</i> part of
 * the connection name, which must be a number.
 */
public class Protocol extends BufferedConnectionAdapter implements
		SpiConnection {
	/** the number of the SPI device */
	private int device = -1;
	/** the baudrate to use for this connection */
	private int baudrate = -1;
	/** the spi clock mode */
	private int clockMode = -1;
	/**
	 * a normal handle to be able to distinguish between different SPI
	 * connections in the native methods
	 */
	private int deviceHandle = -1;

	/**
	 * Default constructor
	 */
	public Protocol() {
		// A buffer size of 0 is passed to the adapter.
		super(0);
	}

	/**
	 * This method is only used in connect to parse its parameters. It sets the
	 * internal variables of the connection.
	 * 
	 * @param param
	 *            the string containing the parameters
	 * @param beginIndex
	 *            the start index of the parameter
	 * @param endIndex
	 *            the end index of the parameter
	 * @throws IllegalArgumentException
	 *             when the parameter is not recognized or wrong
	 */
	private void parseParameter(String param, int beginIndex, int endIndex)
			throws IllegalArgumentException {
		String name;
		String value;
		String paramTemp = param.substring(beginIndex, endIndex);
		int indexParamTemp = 0;

		name = "";
		value = "";
		// Requires a non-empty name before '='; an entry without '=' is rejected as unknown.
		if ((indexParamTemp = paramTemp.indexOf('=')) > 0) {
			name = paramTemp.substring(0, indexParamTemp);
			try {
				// This substring cannot go out of range; an empty value instead fails in parseInt.
				value = paramTemp.substring(indexParamTemp + 1, paramTemp
						.length());
			} catch (IndexOutOfBoundsException iobe) {
				throw new IllegalArgumentException("invalid parameter "
						+ paramTemp);
			}
			if (name.equals("baudrate")) {
				try {
					// Both options are decimal, unlike the hexadecimal device id.
					baudrate = Integer.parseInt(value);
				} catch (NumberFormatException nfe) {
					throw new IllegalArgumentException(
							"invalid baudrate, no integer value");
				}
			} else if (name.equals("clockMode")) {
				try {
					clockMode = Integer.parseInt(value);
				} catch (NumberFormatException nfe) {
					throw new IllegalArgumentException(
							"invalid clock mode");
				}
			} else {
				// Names match case-sensitively; repeating a name overwrites the earlier value.
				throw new IllegalArgumentException(
						"wrong or unknown parameter: " + paramTemp);
			}
		} else {
			throw new IllegalArgumentException("wrong or unknown parameter: "
					+ paramTemp);
		}
	}

	/**
	 * Opens a connection to the SPI device. The name has the following format:
	 * 
	 * <PRE>
	 * &lt;address&gt;[;baudrate=&lt;baudrate&gt;][;clockMode=&lt;clockMode&gt;]
	 * </PRE>
	 * 
	 * &lt;address&gt; is the hexadecimal address of the SPI chip select, only
	 * the value 0 is supported. &lt;baudrate&gt; is the requested baudrate and
	 * &lt;clockMode&gt; the requested clock mode, both as decimal integers.
	 * @param name
	 *            the name of the connection.
	 * @param mode
	 *            ignored, but included to be in conformance with the JSR118
	 *            specification.
	 * @param timeouts
	 *            ignored, but included to be in conformance with the JSR118
	 *            specification.
	 * @throws IOException
	 *             if an I/O error has occurred.
	 * @throws IllegalArgumentException
	 *             if the name is invalid.
	 */
	public void connect(String name, int mode, boolean timeouts)
			throws IOException, IllegalArgumentException {
		String deviceString = null;
		int index = 0;

		// An empty name is rejected up front, giving a clearer message than a parse failure.
		if (name.length() == 0) {
			throw new IllegalArgumentException("Missing device ID");
		}

		if ((index = name.indexOf(';')) < 0) {
			deviceString = name; // we have only device
			index = name.length();
		} else {
			deviceString = name.substring(0, index); // get the device
		}

		try {
			// only chip select #0 is accepted
			device = Integer.parseInt(deviceString, 16);
			// Thrown inside the try but not caught, since only NumberFormatException is handled.
			if (device != 0) {
				throw new IllegalArgumentException("invalid device id: "
						+ deviceString);
			}
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("invalid device id");
		}

		// At least one character must follow the delimiter, so a lone trailing ';' is accepted.
		while (name.length() > index + 1) {
			if (name.charAt(index) != ';') {
				throw new IllegalArgumentException(
						"missing parameter delimiter");
			}
			index++;
			int paramStart = index;
			do {
				if (index == name.length()) {
					// end of name, last parameter finished
					parseParameter(name, paramStart, index);
					break;
				}
				// Adjacent ";;" yields an empty parameter, which parseParameter rejects.
				if (name.charAt(index) == ';') {
					// end of current parameter
					parseParameter(name, paramStart, index);
					break;
				}
				index++;
			} while (true);
		}
		// Options not given are passed as -1.
		deviceHandle = openSpiDevice(baudrate, clockMode);
	}

	/**
	 * Closes the connection to the device.
	 * 
	 * @throws IOException
	 *             if an I/O error has occurred.
	 */
	protected void disconnect() throws IOException {
		try {
			// Flush failure is only logged so the device is still closed.
			flush();
		} catch (IOException e) {
			System.out.println("could not flush data before disconnecting");
		}
		try {
			closeSpiDevice(deviceHandle);
		} finally {
			// The handle is invalidated even if the native close throws.
			deviceHandle = -1;
		}
	}

	/**
	 * Attempts to read up to length bytes from the input stream. This is done
	 * by repeatedly calling the native
	 * {@link #readSpiBytes(int, byte[], int, int)} function until it returns
	 * a non-zero result.
	 * 
	 * @param buffer
	 *            the buffer into which the bytes are read
	 * @param offset
	 *            the offset in the buffer at which to begin storing bytes
	 * @param length
	 *            the maximum number of bytes to be read
	 * @return the number of bytes that were actually read, or -1 at the end
	 *         of the stream
	 * @throws IOException
	 *             if an I/O error has occurred
	 * @throws InterruptedIOException
	 *             if there was a thread interruption.
	 */
	protected int nonBufferedRead(byte[] buffer, int offset, int length)
			throws IOException, InterruptedIOException {
		int response;
		do {
			// Busy-retries while 0 is returned, with no pause or interrupt check.
			response = readSpiBytes(deviceHandle, buffer, offset, length);
			if (response == -1) {
				// Sets the adapter's eof flag so later reads report end of stream.
				eof = true;
				return -1;
			}
		} while (response == 0);
		return response;
	}

	/**
	 * Reads bytes with a single call of the native
	 * {@link #readSpiBytes(int, byte[], int, int)} function.
	 * 
	 * @param b
	 *            the buffer into which the data is read
	 * @param off
	 *            the start offset in array b at which the data is written
	 * @param len
	 *            the maximum number of bytes to read
	 * @return the result of the native read.
	 * @throws IOException
	 *             if an I/O error has occurred
	 * @throws InterruptedIOException
	 *             if there was a thread interruption.
	 */
	protected int readBytesNonBlocking(byte[] b, int off, int len)
			throws IOException, InterruptedIOException {
		return readSpiBytes(deviceHandle, b, off, len);
	}

	/**
	 * This function is the JSR118 standard method to write bytes. It forwards
	 * the data to {@link #writeSpiBytes(int, byte[], int, int)}.
	 * 
	 * @param buffer
	 *            the byte array containing the data.
	 * @param offset
	 *            the start offset in the data.
	 * @param length
	 *            the number of bytes to write.
	 * @return the number of bytes that were actually written.
	 * @throws IOException
	 *             if an I/O error has occurred.
	 */
	public int writeBytes(byte[] buffer, int offset, int length)
			throws IOException, InterruptedIOException {
		return writeSpiBytes(deviceHandle, buffer, offset, length);
	}

	/** Returns the number of bytes available to read. */
	public int available() throws IOException {
		return availableSpiBytes(deviceHandle);
	}

	/**
	 * Flushes all written bytes on the device.
	 * 
	 * @throws IOException
	 *             if an I/O error has occurred.
	 */
	public void flush() throws IOException {
		flushSpiBytes(deviceHandle);
	}

	/** Returns the baudrate the connection is currently using. */
	public int getBaudRate() {
		try {
			// On native failure the cached value, possibly -1, is returned.
			baudrate = getSpiBaudrate(deviceHandle);
		} catch(IOException ioe) {
			// keep the last known baudrate
		}
		return baudrate;
	}

	/**
	 * Returns the clock mode the connection is currently using.
	 */
	public int getClockMode() {
		try {
			// A failed query is ignored and the cached mode, possibly -1, is returned.
			clockMode = getSpiClockMode(deviceHandle);
		} catch (IOException e) {
		}
		return clockMode;
	}

	/** This method opens the SPI device with the given settings and returns a handle. */
	private native static int openSpiDevice(int baudrate, int clockMode) throws IOException;

	/**
	 * This method closes the device given by the parameter. It has to be called
	 * if the SPI device is no longer needed.
	 */
	private native static void closeSpiDevice(int device) throws IOException;

	/**
	 * This method writes byte data to the SPI device given by the device
	 * parameter.
	 */
	private native static int writeSpiBytes(int device, byte[] data, int off,
			int len) throws IOException;

	/**
	 * This method reads byte data from the SPI device given by the device
	 * parameter.
	 */
	private native static int readSpiBytes(int device, byte[] data, int off,
			int len) throws IOException;

	/**
	 * Returns the number of bytes available to read on the SPI device given by
	 * the device parameter.
	 */
	private native static int availableSpiBytes(int device) throws IOException;

	/**
	 * flushes all written bytes on the SPI device given by the device
	 * parameter.
	 */
	private native static void flushSpiBytes(int device) throws IOException;
	
	/**
	 * gets the currently set baudrate.
	 */
  private native static int getSpiBaudrate(int device) throws IOException;

  /**
   * gets the currently set clock mode
   */
  private native static int getSpiClockMode(int device) throws IOException;
  
	/**
	 * this is the finalize method, it unlocks the resources occupied by this
	 * protocol
	 */
	protected native void finalize();

}
