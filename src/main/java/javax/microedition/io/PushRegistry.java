/*
 * Stub push registry: every query reports nothing registered, and both registration methods throw
 * ClassNotFoundException, so no connection or alarm is ever recorded.
 */
package javax.microedition.io;

import java.io.IOException;

public class PushRegistry
{
  private PushRegistry()
  {
  }
  
  public static void registerConnection(String connection, String midlet, String filter) throws ClassNotFoundException, IOException
  {
    // Because nothing is stored, unregisterConnection, getMIDlet and getFilter never find this
    // connection afterwards.
    throw new ClassNotFoundException("not supported");
  }
  
  public static boolean unregisterConnection(String connection)
  {
    return false;
  }
  
  public static String[] listConnections(boolean available)
  {
    return new String[0];
  }

  public static String getMIDlet(String connection)
  {
    return null;
  }
  
  public static String getFilter(String connection)
  {
    return null;
  }
  
  public static long registerAlarm(String midlet, long t) throws ClassNotFoundException, ConnectionNotFoundException
  {
    throw new ClassNotFoundException("not supported");
  }
}
