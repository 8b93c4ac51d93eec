package com.siemens.icm.io.j2me.i2c;

import com.siemens.icm.io.I2cBusConnection;
import com.sun.midp.io.BufferedConnectionAdapter;

import java.io.IOException;
import java.io.InterruptedIOException;

//******************************************************************************
/**
 * This class implements the I2C protocol according to JSR118. It enables
 * clients to use the I2C bus to send or receive bytes to and from
 * attached devices.
 * The non-buffered read retries until at least one byte has been read or the
 * end of the stream has been reached.
 */
public class Protocol extends BufferedConnectionAdapter implements
		I2cBusConnection {
	/** the number of the I2C device */
	private int device = -1;
	/** the baudrate to use for this connection */
	private int baudrate = -1;
	/** the delay after write, given as hexadecimal value */
	private int writeDelay = -1;
	/** the delay after read, given as hexadecimal value */
	private int readDelay = -1;
	/**
	 * a normal handle to be able to distinguish between different I2C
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
		// Requires a non-empty name before '='; "=5" or "baudrate" alone are rejected as unknown.
		if ((indexParamTemp = paramTemp.indexOf('=')) > 0) {
			name = paramTemp.substring(0, indexParamTemp);
			try {
				// substring from indexOf+1 to length cannot go out of range, so an empty value
				// reaches parseInt and fails there.
				value = paramTemp.substring(indexParamTemp + 1, paramTemp
						.length());
			} catch (IndexOutOfBoundsException iobe) {
				throw new IllegalArgumentException("invalid parameter "
						+ paramTemp);
			}
			if (name.equals("baudrate")) {
				try {
					// Baudrate is decimal, while both delays below are parsed as hexadecimal, e.g.
					// "writeDelay=10" sets 16.
					baudrate = Integer.parseInt(value);
				} catch (NumberFormatException nfe) {
					throw new IllegalArgumentException(
							"invalid baudrate, no integer value");
				}
			} else if (name.equals("writeDelay")) {
				try {
					writeDelay = Integer.parseInt(value, 16);
				} catch (NumberFormatException nfe) {
					throw new IllegalArgumentException(
							"invalid delay after write");
				}
			} else if (name.equals("readDelay")) {
				try {
					readDelay = Integer.parseInt(value, 16);
				} catch (NumberFormatException nfe) {
					throw new IllegalArgumentException(
							"invalid delay after read");
				}
			} else {
				// Names match case-sensitively; a repeated name simply overwrites the earlier
				// value.
				throw new IllegalArgumentException(
						"wrong or unknown parameter: " + paramTemp);
			}
		} else {
			throw new IllegalArgumentException("wrong or unknown parameter: "
					+ paramTemp);
		}
	}

	/**
	 * Opens a connection to the I2C device. The name has the following format:
	 * 
	 * <PRE>
	 * &lt;address&gt;[;baudrate=&lt;baudrate&gt;][;writeDelay=&lt;writeDelay&gt;][;readDelay=&lt;readDelay&gt;]
	 * </PRE>
	 * 
	 * &lt;address&gt; is the hexadecimal address of the I2C device, only the
	 * value 0x0 is supported. &lt;baudrate&gt; is the requested baudrate as a
	 * decimal integer. &lt;writeDelay&gt; is the requested delay after writing.
	 * It has to be a hexadecimal number. &lt;readDelay&gt; is the requested
	 * delay after reading. It has to be a hexadecimal number.
	 * 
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

		// An empty name is rejected before indexOf, which would otherwise give an empty device
		// string.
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
			// Device id is hexadecimal; "0", "00" and "0x"-less forms parse, anything but zero is
			// rejected.
			device = Integer.parseInt(deviceString, 16);
			if (device != 0) {
				// Thrown inside the try but not caught, since only NumberFormatException is
				// handled.
				throw new IllegalArgumentException("invalid device id: "
						+ deviceString);
			}
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("invalid device id");
		}

		// Loop needs at least one character after the delimiter, so a single trailing ';' is
		// silently accepted.
		while (name.length() > index + 1) {
			// After a parameter the index sits on its ending ';', which this check expects.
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
				// Adjacent ";;" gives an empty parameter, which parseParameter rejects.
				if (name.charAt(index) == ';') {
					// end of current parameter
					parseParameter(name, paramStart, index);
					break;
				}
				index++;
			} while (true);
		}
		// Unset options are passed as -1; the native side receives them unchanged.
		deviceHandle = openI2cBus(baudrate, writeDelay, readDelay);
	}

	/**
	 * Closes the connection to the device.
	 * 
	 * @throws IOException
	 *             if an I/O error has occurred.
	 */
	protected void disconnect() throws IOException {
		try {
			// A failed flush is only logged so the bus is still closed.
			flush();
		} catch (IOException e) {
			System.out.println("could not flush data before disconnecting");
		}
		try {
			closeI2cBus(deviceHandle);
		} finally {
			// The handle is invalidated even when the native close throws.
			deviceHandle = -1;
		}
	}

	/**
	 * Attempts to read up to length bytes from the input stream. This is done
	 * by repeatedly calling the native
	 * {@link #readI2cBytes(int, byte[], int, int)} function until it returns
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
			// Busy-retries on 0 with no pause or interrupt check until data or end of stream.
			response = readI2cBytes(deviceHandle, buffer, offset, length);
			if (response == -1) {
				// The adapter's eof flag is set so later reads report end of stream.
				eof = true;
				return -1;
			}
		} while (response == 0);
		return response;
	}

	/**
	 * Reads bytes with a single call of the native
	 * {@link #readI2cBytes(int, byte[], int, int)} function.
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
		return readI2cBytes(deviceHandle, b, off, len);
	}

	/**
	 * This function is the JSR118 standard method to write bytes. It forwards
	 * the data to {@link #writeI2cBytes(int, byte[], int, int)}.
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
		return writeI2cBytes(deviceHandle, buffer, offset, length);
	}

	/** Returns the number of bytes available to read. */
	public int available() throws IOException {
		return availableI2cBytes(deviceHandle);
	}

	/**
	 * Flushes all written bytes on the device.
	 * 
	 * @throws IOException
	 *             if an I/O error has occurred.
	 */
	public void flush() throws IOException {
		flushI2cBytes(deviceHandle);
	}

	/** Returns the baudrate the connection is currently using. */
	public int getBaudRate() {
		try {
			// The native value replaces the cached one; on failure the previous value, possibly
			// -1, is returned.
			baudrate = getI2cBaudrate(deviceHandle);
		} catch(IOException ioe) {
			// keep the last known baudrate
		}
		return baudrate;
	}

	/** Returns the time to wait after each write operation. */
	public int getDelayAfterWrite() {
		// Returns the parsed value, -1 if none was given, not a value queried from the device.
		return writeDelay;
	}

	/** Returns the time to wait after each read operation. */
	public int getDelayAfterRead() {
		return readDelay;
	}

	/** This method opens the I2C bus with the given settings and returns a handle. */
	private native static int openI2cBus(int baudrate, int writeDelay,
			int readDelay) throws IOException;

	/**
	 * This method closes the device given by the parameter. It has to be called
	 * if the I2C device is no longer needed.
	 */
	private native static void closeI2cBus(int device) throws IOException;

	/**
	 * This method writes byte data to the I2C device given by the device
	 * parameter.
	 */
	private native static int writeI2cBytes(int device, byte[] data, int off,
			int len) throws IOException;

	/**
	 * This method reads byte data from the I2C device given by the device
	 * parameter.
	 */
	private native static int readI2cBytes(int device, byte[] data, int off,
			int len) throws IOException;

	/**
	 * Returns the number of bytes available to read on the I2C device given by
	 * the device parameter.
	 */
	private native static int availableI2cBytes(int device) throws IOException;

	/**
	 * flushes all written bytes on the I2C device given by the device
	 * parameter.
	 */
	private native static void flushI2cBytes(int device) throws IOException;
	
	/**
	 * gets the currently set baudrate.
	 */
  private native static int getI2cBaudrate(int device) throws IOException;

	/**
	 * this is the finalize method, it unlocks the resources occupied by this
	 * protocol
	 */
	protected native void finalize();

}
