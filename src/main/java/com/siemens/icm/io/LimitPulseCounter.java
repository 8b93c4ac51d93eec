/*
 * Wraps a native limit pulse counter. The constructor opens the counter with a limit and starts a
 * max-priority listener thread. That thread blocks in waitListener and passes each returned value
 * to the registered listeners. Listeners live in a synchronized table; callListeners copies them
 * under the lock and calls limitReached outside it. Both release and stop clear the listeners and
 * end the thread through its overridden interrupt, which unblocks the native wait, then join it;
 * release also closes the native counter.
 */
package com.siemens.icm.io;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class LimitPulseCounter
{
  /**
   * -1 marks a closed counter; the constructor sets 1 after the native open and release resets it
   * to -1.
   */
  private int counter = -1;
  private int counterLimit;
  private LimitPulseCounterListenerList m_listenerList;
  private ListenThread CountingLT = null;

  public LimitPulseCounter(int limit) throws IOException
  {
    // Called before the try, so if the open fails the exception propagates without release being
    // called.
    openLimitPctr(limit);
    counterLimit = limit;
    counter = 1;
    try
    {
      m_listenerList = new LimitPulseCounterListenerList();
      CountingLT = new ListenThread(this);
      CountingLT.start();
      try
      {
        // Blocks until run has set m_Started, so the thread is running when the constructor
        // returns; an interruption here is only printed.
        CountingLT.waitForStart();
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Clears listeners, stops the thread and closes the native counter before rethrowing as an
      // IOException without a message.
      release();
      throw new IOException();
    }
  }

  public void release() throws IOException
  {
    try
    {
      if (m_listenerList != null)
      {
        m_listenerList.clearListener();
      }
      if (CountingLT != null)
      {
        CountingLT.interrupt();
        // interrupt is overridden, so this join waits for run to notice the flag after
        // notifyListener wakes waitListener.
        CountingLT.join();
      }
    }
    catch (java.lang.InterruptedException e) 
    {
      System.out.println(e);
    }
    // Reached even when the join was interrupted, so the native counter is still closed.
    closeLimitPctr(); 
    counter = -1;
  }

  public void stop() throws IOException
  {
    stopLimitPctr(); 
    try
    {
      m_listenerList.clearListener();
      CountingLT.interrupt();            
      CountingLT.join();
    }
    catch (java.lang.InterruptedException e) 
    {
      System.out.println(e);
    }
  }

  public int getLimit() throws IOException   
  {
    return counterLimit;
  }

  public void addListener(LimitPulseCounterListener newListener)
  {
    m_listenerList.addListener(newListener);
  }

  public void removeListener(LimitPulseCounterListener listener)
  {
    m_listenerList.removeListener(listener);
  }

  public void clearListener()
  {
    m_listenerList.clearListener();
  }

  /**
   * Runs on the listener thread; an IOException is printed so the wait loop keeps running.
   */
  private void listenerEvent(int value)
  {
    try
    {
      m_listenerList.callListeners(value);
    }
    catch (IOException e)
    {
      System.out.println(e);
    }
  }

 
  protected native void finalize();

    // Class for listenerlist      
  private class LimitPulseCounterListenerList
  {
    private Hashtable m_listenerTable;

    LimitPulseCounterListenerList()
    {
      m_listenerTable = new Hashtable(10);
    }

    public synchronized void addListener(LimitPulseCounterListener newListener)
    {
      // The listener is both key and value, so adding the same listener twice keeps one entry.
      m_listenerTable.put(newListener, newListener);
    }

    public synchronized void removeListener(LimitPulseCounterListener listener)
    {
      m_listenerTable.remove(listener);
    }

    public synchronized void clearListener()
    {
      m_listenerTable.clear();
    }

    public void callListeners(int value) throws IOException
    {
      LimitPulseCounterListener [] copyOfListeners;
      int ListenerCount;
      synchronized (this)
      {
        //create a copy of the listener array so that nobody can add or remove
        //listeners while the listener method are called
        ListenerCount = m_listenerTable.size();
        if (ListenerCount > 0)
        {
          copyOfListeners = new LimitPulseCounterListener[ListenerCount];
          int n = 0;
          // The size is read under the same lock, so the enumeration fills the array exactly.
          for (Enumeration e = m_listenerTable.elements() ; e.hasMoreElements() ; n++)
          {
            copyOfListeners[n] = (LimitPulseCounterListener)e.nextElement();
          }
        }
        else
        {
          copyOfListeners = null;
        }
      }

      //call the listeners outside of the synchronized block.
      for (int i = 0; i < ListenerCount; i++)
      {
        // With zero listeners the loop body never runs, so the null copy is never read.
        copyOfListeners[i].limitReached(value);
      }
    }
  }



  private static native void openLimitPctr(int limit) throws IOException;

  private static native void closeLimitPctr() throws IOException;

  private static native void stopLimitPctr() throws IOException;

  private static native int waitListener() throws IOException;

  private static native void notifyListener() throws IOException;

    // Class for PulseCounter thread handling
  private static class ListenThread extends Thread 
  {

    private final LimitPulseCounter owner;
    /**
     * volatile so run sees a flag set by the thread calling interrupt.
     */
    private volatile boolean m_Interrupted;      
    private boolean m_Started;


    public ListenThread(LimitPulseCounter listenerObject)         
    {
      owner = listenerObject;
      m_Interrupted = false;      
      m_Started = false;            
    }

    public void run()
    {
      int reachedLimit; 
      setPriority(Thread.MAX_PRIORITY);
      synchronized(this)
      {
        m_Started = true;
        notifyAll();
      }
      try
      {
        while (!m_Interrupted)
        {
          // Blocks in native code until the limit is reached or notifyListener wakes it; the flag
          // is checked again so a wake-up for shutdown fires no listeners.
          reachedLimit = waitListener();
          if (!m_Interrupted)
          {
            owner.listenerEvent(reachedLimit);
          }
        }
      }                  
      catch (IOException e)
      {
        // An IOException ends the loop and with it the thread.
        e.printStackTrace();
      }
    }

    public synchronized void waitForStart() throws InterruptedException 
    {
      while (!m_Started) 
      {
        wait();
      }
    }

    public void interrupt()
    {
      // Set before notifyListener so the woken run loop sees it and exits.
      m_Interrupted = true;
      try
      {
        notifyListener();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

  }

}
