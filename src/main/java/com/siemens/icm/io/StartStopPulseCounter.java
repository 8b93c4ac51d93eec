package com.siemens.icm.io;

import java.io.IOException;

/**
* This class implements a start/stop pulse counter.<br>
* The counter runs until stopped; its current value can be read while it runs.
*/

public class StartStopPulseCounter
{
  /**
   * Holds -1 until the native open succeeds and again after release; the native calls are static,
   * so all instances share one native counter.
   */
  private int counter = -1;

/**
  * Contructor of class StartStopPulseCounter
*/
  public StartStopPulseCounter() throws IOException
  {
    openStartStopPctr();
    counter = 1;
  }

  /**
*   Frees the pulse counter
*/
  public void release() throws IOException
  {
    closeStartStopPctr();
    counter = -1;
  }

  /**
  * Starts pulse counter<br>
  */
  public void start() throws IOException
  {
    // Start, resume, stop and getValue all forward straight to the shared native counter with no
    // state check in Java.
    startStartStopPctr();
  }

  /**
  * Resumes pulse counter<br>
  */
  public void resume() throws IOException
  {
    resumeStartStopPctr();
  }

  /**
  * Stops the pulse counter<br>
  * The running counter will be stopped and the current value can be retrieved.
  *@return Int pulse counter value
  */
  public int stop() throws IOException
  {
    return(stopStartStopPctr());
  }

  /**
  * Returns current pulse value during run time
  *@return Int pulse counter value
  */
  public int getValue() throws IOException
  {
    return(getStartStopPctrValue());
  }


  private static native void openStartStopPctr() throws IOException;

  private static native void closeStartStopPctr() throws IOException;

  private static native void startStartStopPctr() throws IOException;

  private static native void resumeStartStopPctr() throws IOException;

  private static native int stopStartStopPctr() throws IOException;

  private static native int getStartStopPctrValue() throws IOException;

  protected native void finalize();
}
