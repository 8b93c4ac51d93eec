package com.siemens.icm.io;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Management of interface to ADC.
 * <P>Instances of this class deal with the
 * ADC (AnalogDigitalConverter) auxiliary device driver.
 * </p>
 */
public class ADC {
    private int interval = 0;
    /**
     * -1 marks a released instance. release() resets it.
     */
    private int channel = -1;
    /**
     * Shared receive buffer for the listener thread. Each native wait fills it again, so listeners
     * only ever get a copy of it.
     */
    private int values[] = new int[20];
    private ListenThread ADCLT = null;
    private Hashtable m_listenerTable = new Hashtable(4);

    /**
     * Private Constructor - no default available
     */
    private ADC() {
    }

    /**
     * Constructor for ADC.
     * <p>
     * An instance of the appropriate ADC channel is returned. All necessary 
     * configuration activity and initializations will be performed implicit
     * by calling this method. The ADC Device driver is now set up and
     * initialized for using the specified ADC channel.
     * 
     * @param channel to be used for ADC interface
     * @param interval Interval time in ms
     */
    public ADC(int channel, int interval)
    {
        // The fields are set before nativeOpen, so the getters report the requested values even if
        // the open misbehaves.
        this.channel = channel;
        this.interval = interval;
        nativeOpen(this.channel, this.interval);
    }

    /**
     * Requests a new digitized ADC value.
     * <p>
     * This method polls the ADC channel value
     * and returns the currently analog value as digital value in digits.
     * </p>
     * 
     * @return returns the ADC value in digits.
     */
    public int getValue()
    {
        return nativeGetValue(channel);
    }

    /**
     * Query the current interval time.
     * <p>
     * Described ADC Interval defined 
     * in constructor.
     * </p>
     * @return Current interval time in ms
     */
    public int getInterval()
    {
        return interval;
    }

    /**
     * Query the current ADC channel.
     * <p>
     * Described ADC Channel in constructor. This 
     * value will be used to specify the ADC channel.
     * </p>
     * @return Current ADC channel number
     */
    public int getChannel()
    {
        return channel;
    }

    /**
     * Adds a listener to receive ADC values.
     * <p>
     * On the first call a listener thread is started, which calls adcValues()
     * on every registered listener whenever new ADC values are available.
     * </p>
     * @param listener 
     * <tt>an instance of ADCListener</tt>
     */
    public synchronized void addListener(ADCListener listener)
    {
        synchronized (m_listenerTable) {
            // The listener is both key and value, so adding the same listener twice registers it
            // only once.
            m_listenerTable.put(listener, listener);
        }
        // ADCLT is never reset to null, so at most one listener thread is started per instance, on
        // the first addListener.
        if (ADCLT == null) {
            ADCLT = new ListenThread(this);
            ADCLT.start();
        }
    }

    /**
     * Deletes the specified listener. If there is no registered listener, 
     * then nothing will be deleted.
     * 
     * @param listener
     * <tt>an instance of ADCListener</tt>
     * 
     */
    public void removeListener(ADCListener listener) {
        synchronized (m_listenerTable) {
            m_listenerTable.remove(listener);
        }
    }

    /**
     * Deletes all registered listeners.
     * <p>
     * The individual listeners
     * are registered with addListener().
     * </p>
     * 
     * @see #addListener
     */
    public void clearListener() {
        synchronized (m_listenerTable) {
            m_listenerTable.clear();
        }
    }

    /**
     * Releases the allocated resource such that it may be used in other 
     * applications. It is important to call this method in order to free up 
     * resources.
     */
    public void release()
    {
        // The channel is closed first. Then the thread is told to stop and joined; a listener that
        // releases runs on the thread, which ends once the listener returns. The channel is set to
        // -1 only afterwards, because the thread still passes adc.channel to the native wait and
        // cancel calls.
        nativeClose(channel);
        clearListener();
        try {
            if (ADCLT != null) {
                ADCLT.interrupt();
                if (ADCLT != Thread.currentThread()) {
                    ADCLT.join();
                }
            }
        } catch (InterruptedException e) {
            System.out.println(e);
        }
        channel = -1;
    }

    private static native void nativeOpen(int channel, int interval);

    private static native void nativeClose(int channel);

    private static native int nativeGetValue(int channel);

    private static native int nativeWaitValues(int channel, int values[]);

    private static native void nativeCancelWaitValues(int channel);

    protected native void finalize();

    private static class ListenThread extends Thread {
        private volatile boolean m_Interrupted;
        private final ADC adc;

        private void callListeners(int nbrValues, int value[]) {
            ADCListener listeners[] = null;
            int stopAt;

            // clone the values array
            int cloneValues[] = new int[nbrValues];
            for (int i = 0; i < nbrValues; i++) {
                cloneValues[i] = value[i];
            }

            // Listeners are snapshotted under the lock and called outside it. A callback can
            // therefore add or remove listeners without blocking on the table. With an empty table
            // the loop below does not run.
            synchronized (adc.m_listenerTable) {
                // nothing to do if there are no listeners
                stopAt = adc.m_listenerTable.size();
                if (stopAt > 0) {
                    listeners = new ADCListener[stopAt];
                    int i = 0;
                    for (Enumeration enumElem = adc.m_listenerTable.elements(); enumElem.hasMoreElements(); i++) {
                        listeners[i] = (ADCListener) enumElem.nextElement();
                    }
                }
            } // sync

            for (int i = 0; i < stopAt; i++) {
                listeners[i].adcValues(cloneValues);
            }
        } // callListeners

        public ListenThread(ADC adc) {
            super();
            this.adc = adc;
            m_Interrupted = false;
        }

        public void run() {
            int numberOfValues;

            setPriority(MAX_PRIORITY);

            while (!m_Interrupted) {
                // wait for new values and return the number of values received
                numberOfValues = nativeWaitValues(adc.channel, adc.values);
                // A count of zero or less, for example after a cancelled wait, is not passed to
                // listeners.
                if (numberOfValues > 0) {
                    callListeners(numberOfValues, adc.values);
                }
            }
        } // run

        /**
         * This overrides Thread.interrupt. It does not set the Java interrupt status. It sets the
         * loop flag and cancels the blocking native wait so that run() can exit.
         */
        public void interrupt() {
            m_Interrupted = true;
            nativeCancelWaitValues(adc.channel);
        }
    }
}
// End of class
