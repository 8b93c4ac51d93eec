/*
 * Launches and drives the MIDlet. main starts the event thread, loads the class named by args or
 * by native code, and instantiates it. The MIDlet's constructor calls back into getJAMHandle, so
 * jamHandleString must be set first. main then runs startApp on a new Main thread. The static
 * pause, start and destroy methods are called from EventThread and DestroyerThread, and they share
 * the static midlet reference.
 */
package javax.microedition.midlet;

class Main extends Thread
{
  private static MIDlet midlet;
  private static String  jamHandleString;
  
  public Main()
  {
  }
  
  private native static String getStartMidlet();

  /**
   * Called from the MIDlet constructor; storing midlet here makes it available before newInstance
   * returns.
   */
  static int getJAMHandle(MIDlet midlet)
  {
    Main.midlet = midlet;
    // Throws NumberFormatException if the handle string is not a number.
    return Integer.parseInt(Main.jamHandleString);
  }

  static native void stopVM();
  
  /**
   * If destroyApp throws MIDletStateChangeException, the state is left unchanged, but finally
   * still calls notifyDestroyed before returning.
   */
  static void destroyMIDlet()
  {
    try 
    {
      midlet.destroyApp(true);
      midlet.setState(MIDlet.Destroyed);
    } 
    catch (MIDletStateChangeException e) 
    {
      return;
    }
    finally
    {
      midlet.notifyDestroyed();
    }
  }
  
  static void stopMIDlet()
  {
    midlet.setState(MIDlet.Destroyed);
    midlet.notifyDestroyed();
  }
  
  static void pauseMIDlet()
  {
    // The state becomes Paused before pauseApp runs. Any throwable switches it to DestroyPending
    // and destroys on another thread, skipping notifyPaused.
    midlet.setState(MIDlet.Paused);
    try
    {
      midlet.pauseApp();
    }
    catch (Throwable e)
    {
      error("Unrecoverable error in MIDlet.pauseApp() " + e.toString());
      midlet.setState(MIDlet.DestroyPending);
      new DestroyerThread().start();
      return;
    }
    midlet.notifyPaused();
  }

  static void startMIDlet()
  {
    try
    {
      // The state is set before startApp, so it reads Active even if startApp throws
      // MIDletStateChangeException.
      midlet.setState(MIDlet.Active);
      midlet.startApp();
    } 
    catch (MIDletStateChangeException e) 
    {
    }
    catch (Throwable e)
    {
      error("Unrecoverable error in MIDlet.startApp() " + e.toString());
      midlet.setState(MIDlet.DestroyPending);
      new DestroyerThread().start();
    }
  } 
 
  private static void error(String msg)
  {
    System.out.println("\r\nJAVA ERROR: " + msg + "\r\n");
  }
  
  public static void main(String args[])
  {
    Class midletClass;
    Thread midletThread;
    
    new EventThread().start();
    
    if (args.length == 0)
    {
      // With no arguments the class name comes from native code, and the handle is 0.
      Main.jamHandleString = "0";
      args = new String[1];
      args[0] = getStartMidlet();
    }
    else
    {
      // With arguments, args[0] is the class name and args[1] the handle string. A single argument
      // throws ArrayIndexOutOfBoundsException here, outside any try.
      Main.jamHandleString = args[1];
    }

    try
    {
      midletClass = Class.forName(args[0]);
      
      try 
      {
        sleep(10);
      } 
      catch (InterruptedException e) 
      {
      }            
      Main.midlet = (MIDlet) (midletClass.newInstance());
    } 
    catch (ClassNotFoundException e) 
    {
      error("One or more MIDlet class(es) not found: " + e.getMessage());
      return;
    } 
    catch (InstantiationException e) 
    {
      error("One or more MIDlet instance(s) could not be created: " + e.getMessage());
      return;
    } 
    catch (IllegalAccessException e) 
    {
      error("One or more MIDlet class(es) could not be accessed: " + e.getMessage());
      return;
    } 
    catch (Throwable e)
    {
      error("MIDlet initialization failed: " + e.toString());
      return;
    }

    try
    {
      midletThread = new Main();
      // startApp runs in run() on the new thread, so main returns without waiting for it.
      midlet.setState(MIDlet.Active);
      
      midletThread.start();
    }
    catch (Throwable e)
    {
      error("Unrecoverable error in MIDlet.startApp() " + e.toString());

      midlet.setState(MIDlet.DestroyPending);
      e.printStackTrace();
    }
  }

  public void run()
  {
    try
    {
      midlet.startApp();
    }
    catch (Throwable e)
    {
      error("Unrecoverable error in MIDlet.startApp() " + e.toString());

      midlet.setState(MIDlet.DestroyPending);
      e.printStackTrace();
      // Unlike the start and pause handlers, this destroys synchronously on the current thread.
      destroyMIDlet();
    }
  }
}
