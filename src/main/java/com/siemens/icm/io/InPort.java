package com.siemens.icm.io;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class InPort {
	private int port = -1;

	private Vector pinsOfPort;

	private int portValue = 0;

	private InPort.ListenThread PollingLT;

	private InPortListenerList m_listenerList;

	/**
	 * Constructor requires a vector of pin names ("GPIO1" to "GPIO10") that
	 * belong to a port defined by the user.
	 * 
	 * @param pins
	 *            vector of pins in a port that will be used to listen
	 *            A ListenerEvent will be triggered by an Input-ChangeEvent.
	 * @exception IOException
	 *              if any pin is not valid or if an error has occurred
	 */
	public InPort(Vector pins) throws IOException {
		if (pins != null) {
			int vectorSize = pins.size();
			int[] pinToArray;
			if (vectorSize > 0) {
				// The caller's vector is stored, not copied, so getPins returns the same object
				// and later changes to it show there.
				pinsOfPort = pins;
			} else {
				throw new IOException("Vector size not valid");
			}

			pinToArray = new int[vectorSize];
			int actualPinArrayPos = 0;
			Enumeration pinElements = pins.elements();

			while (pinElements.hasMoreElements()) {
				// A non-String element throws ClassCastException rather than IOException.
				String pinName = (String) pinElements.nextElement();
				if (pinName.compareTo("GPIO1") == 0) {
					pinToArray[actualPinArrayPos] = 0;
				} else if (pinName.compareTo("GPIO2") == 0) {
					pinToArray[actualPinArrayPos] = 1;
				} else if (pinName.compareTo("GPIO3") == 0) {
					pinToArray[actualPinArrayPos] = 2;
				} else if (pinName.compareTo("GPIO4") == 0) {
					pinToArray[actualPinArrayPos] = 3;
				} else if (pinName.compareTo("GPIO5") == 0) {
					pinToArray[actualPinArrayPos] = 4;
				} else if (pinName.compareTo("GPIO6") == 0) {
					pinToArray[actualPinArrayPos] = 5;
				} else if (pinName.compareTo("GPIO7") == 0) {
					pinToArray[actualPinArrayPos] = 6;
				} else if (pinName.compareTo("GPIO8") == 0) {
					pinToArray[actualPinArrayPos] = 7;
				} else if (pinName.compareTo("GPIO9") == 0) {
					pinToArray[actualPinArrayPos] = 8;
				} else if (pinName.compareTo("GPIO10") == 0) {
					pinToArray[actualPinArrayPos] = 9;
				} else
					throw new IOException("pin name " + pinName + " not valid");
				actualPinArrayPos++;

			}

			// The port is opened before the thread starts so the thread has a valid port number to
			// wait on.
			port = openInPort(pinToArray, vectorSize);

			try {
				m_listenerList = new InPort.InPortListenerList();
				PollingLT = new ListenThread(this);
				PollingLT.start();
				try {
					// Waits until run has begun, so a listener added right after construction is
					// not missed by a thread that has not started yet.
					PollingLT.waitForStart();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Closes the already-opened port when the listener thread cannot be set up.
				release();
				throw new IOException();
			}

		} else {
			throw new IOException("Vector of pins not valid");
		}

	}

	/**
	 * Release and close port.
	 * 
	 * @exception IOException
	 *              if an error has occurred
	 */
	public void release() throws IOException {
		try {
			if (m_listenerList != null) {
				m_listenerList.clearListener();
			}
			if (PollingLT != null) {
				PollingLT.interrupt();
				// Calling release from inside a listener would make the thread join itself and
				// block forever.
				PollingLT.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		closeInPort(port);
		port = -1;
	}

	/**
	 * Returns the value of the port represented by an integer. This integer is
	 * composed by the current state of the pins of the port.
	 * 
	 * @return current port value
	 * @exception IOException
	 *              if the value of the port couldn't be read
	 */
	public int getValue() throws IOException {
		return getInPortValue(port);
	}

	/**
	 * Returns a vector of all the pins of the port.
	 * 
	 * @return vector of all pins of port
	 */
	public Vector getPins() {
		return pinsOfPort;
	}

	/**
	 * Each registered listener will be triggered by a change of the value of
	 * the port.
	 * 
	 * @param pl
	 *            InPort listener
	 */
	public void addListener(InPortListener pl) {
		m_listenerList.addListener(pl);
	}

	/**
	 * If a well known listener instance is removed, it will no longer be
	 * triggered by a change of the value of the port.
	 * 
	 * @param pl
	 *            InPort listener
	 */
	public void removeListener(InPortListener pl) {
		m_listenerList.removeListener(pl);
	}

	/**
	 * Removes all listeners of this port.
	 */
	public void clearListener() {
		m_listenerList.clearListener();
	}

	/**
	 * Runs on the listen thread; storing portValue first makes the next native wait compare
	 * against the value just reported.
	 */
	private void listenerEvent(int listenerValue) {
		portValue = listenerValue;
		try {
			m_listenerList.callListeners(portValue);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static native int openInPort(int pins[], int len) throws IOException;

	private static native void closeInPort(int port) throws IOException;

	private static native int getInPortValue(int port) throws IOException;

	private static native int waitListener(int port, int curPortValue)
			throws IOException;

	private static native void notifyListener(int port) throws IOException;

	protected native void finalize();

	private class InPortListenerList {
		private Hashtable m_listenerTable = new Hashtable(10);

		InPortListenerList() {
		}

		public synchronized void addListener(InPortListener inPortListener) {
			m_listenerTable.put(inPortListener, inPortListener);
		}

		public synchronized void removeListener(InPortListener inPortListener) {
			m_listenerTable.remove(inPortListener);
		}

		public synchronized void clearListener() {
			m_listenerTable.clear();
		}

		/**
		 * Listeners are copied under the lock and called outside it, so a listener may change the
		 * list during the callback.
		 */
		public void callListeners(int portValue) throws IOException {
			InPortListener listeners[] = null;
			int size;
			synchronized (this) {
				size = m_listenerTable.size();
				if (size > 0) {
					listeners = new InPortListener[size];
					int i = 0;
					for (Enumeration e = m_listenerTable.elements(); e
							.hasMoreElements();) {
						listeners[i] = (InPortListener) e.nextElement();
						i++;
					}
				}
			}
			for (int i = 0; i < size; i++)
				listeners[i].portValueChanged(portValue);
		}
	}

	private static class ListenThread extends Thread {
		/**
		 * volatile because interrupt sets it from another thread while run reads it in its loop.
		 */
		private volatile boolean m_Interrupted;
		private boolean m_Started;
		private final InPort inPort;

		public ListenThread(InPort owner) {
			inPort = owner;
			m_Interrupted = false;
			m_Started = false;
		}

		public void run() {
			int value;
			setPriority(MAX_PRIORITY);

			synchronized (this) {
				m_Started = true;
				notifyAll();
			}
			try {
				do {
					if (m_Interrupted) {
						return;
					}
					// Blocks in native code until the port value differs from the last reported
					// one or notifyListener wakes it.
					value = waitListener(inPort.port, inPort.portValue);

					// A wake-up caused by interrupt delivers no event.
					if (!m_Interrupted) {
						inPort.listenerEvent(value);
					}
				} while (true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public synchronized void waitForStart() throws InterruptedException {
			while (!m_Started) {
				wait();
			}
		}

		/**
		 * Overrides Thread.interrupt: sets the flag and wakes the native wait instead of using the
		 * Java interrupt status.
		 */
		public void interrupt() {
			m_Interrupted = true;
			try {
				notifyListener(inPort.port);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

}
