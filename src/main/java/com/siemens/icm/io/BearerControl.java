/*
 * Forwards bearer state changes from native code to registered listeners. One background thread,
 * started by the first addListener call, loops forever: it blocks in waitStateChange and passes
 * each returned state to every listener in the shared table. hangUp goes straight to native code.
 */
package com.siemens.icm.io;

import java.util.Enumeration;
import java.util.Hashtable;

public class BearerControl
{
	private static ListenThread ConnLT;
	/**
	 * Each listener is both key and value, so registering the same listener twice keeps one entry.
	 */
	private static Hashtable m_listenerTable;

	private BearerControl()
	{
	}

	public static synchronized void addListener(BearerControlListener listener)
	{
		synchronized (m_listenerTable)
		{
			m_listenerTable.put(listener, listener);
		}
		// The class-level lock stops two concurrent first callers from both calling start.
		if (!ConnLT.isAlive())
			ConnLT.start();
	}

	public static void removeListener(BearerControlListener listener)
	{
		synchronized (m_listenerTable)
		{
			m_listenerTable.remove(listener);
		}
	}

	public static void clearListener()
	{
		synchronized (m_listenerTable)
		{
			m_listenerTable.clear();
		}
	}

	public static void hangUp()
	{
		nativeHangUp();
	}

	private static native void nativeHangUp();

	private static native int waitStateChange();

	protected native void finalize();

	static
	{
		ConnLT = new ListenThread();
		m_listenerTable = new Hashtable(4);
	}

	private static class ListenThread extends Thread
	{

		private static void callListeners(int state)
		{
			BearerControlListener listeners[] = null;
			int size;
			// Listeners are copied under the lock and called outside it, so a callback may add or
			// remove listeners. With an empty table, size stays 0 and the loop below never runs.
			synchronized (m_listenerTable)
			{
				size = m_listenerTable.size();
				if (size > 0)
				{
					listeners = new BearerControlListener[size];
					int i = 0;
					for (Enumeration e = m_listenerTable.elements(); e.hasMoreElements();)
					{
						listeners[i] = (BearerControlListener)e.nextElement();
						i++;
					}

				}
			}
			for (int i = 0; i < size; i++)
				listeners[i].stateChanged(state);

		}

		public ListenThread()
		{
		}

		public void run()
		{
			setPriority(MAX_PRIORITY);
			do
			{
				int state = waitStateChange();
				callListeners(state);
			}
			while (true);
		}


	}
}
