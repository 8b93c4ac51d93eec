/*
 * Base class for the application. The constructor allows a single instance and fetches its handle
 * through Main. Main drives the lifecycle by setting the state and calling startApp, pauseApp and
 * destroyApp. checkPermission answers from a fixed list of names.
 */
package javax.microedition.midlet;

import javax.microedition.io.ConnectionNotFoundException;

public abstract class MIDlet 
{
  final static int PausedResume  = 0;
  final static int Paused        = 1;
  final static int Active        = 2;
  final static int Destroyed     = 3;
  final static int DestroyPending = 4;
  
  /**
   * Written only through setState; it stays 0, which equals PausedResume, until Main first sets
   * it.
   */
  private int state;
  
  static int instanceCount = 0;
  /**
   * Set only for the first instance; Main.getJAMHandle also records that instance in Main.midlet.
   */
  private int jamHandle;

  private final static String [] PermissionNames =
  {
    /* Basic Java MIDlet Permission */
    "com.sun.midp",
    "com.sun.midp.midletsuite.ams",

    /* Basic Connectivity Permission */
    "javax.microedition.io.Connector.http",

    "javax.microedition.io.Connector.socket",
    "javax.microedition.io.Connector.https",
    "javax.microedition.io.Connector.ssl",
    "javax.microedition.io.Connector.serversocket",
    "javax.microedition.io.Connector.datagram",
    "javax.microedition.io.Connector.datagramreceiver",

    /* Advanced Connectivity Permissions */
    /* Connector.http is already defined as a basic permission */
    "javax.microedition.io.Connector.comm",

    /* Push Permissions */
    "javax.microedition.io.PushRegistry"
  };
  
  protected MIDlet ()
  {
    // A second construction throws before the increment, so the count stays at 1. If getJAMHandle
    // throws, the increment is skipped and the count stays 0.
    if (instanceCount == 0)
    {
      jamHandle = Main.getJAMHandle(this);
    }
    else 
    if (instanceCount > 0)
    {
      throw new SecurityException ("It's not allowed to create more than one MIDlet.");
    }
  
    instanceCount++; 
  }

  int getState()
  {
    return state;
  }
  
  void setState(int state)
  {
    this.state = state;
  }

  protected abstract void startApp() throws MIDletStateChangeException;

  protected abstract void pauseApp();
  
  protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

  public final native void notifyDestroyed();

  public final native void notifyPaused();

  public final native String getAppProperty(String key);
  
  public final native void resumeRequest();

  public final boolean platformRequest(String url) throws ConnectionNotFoundException
  {
    // The URL is ignored; platform requests are not handled
    return false;
  }
  
  public final int checkPermission(String permissionName)
  {
    // Returns 1 for an exact, case-sensitive match, else 0; a null name returns 0 because
    // equals(null) is false.
    for (int i = 0; i < PermissionNames.length; i++)
    {
      if (PermissionNames[i].equals(permissionName))
      {
        return 1;
      }
    }
    return 0;
  }
}
