/*
 * Turns a URL into a connection by splitting off the scheme before the first colon. For that
 * scheme it loads a Protocol class from each package in order, and the first that loads opens the
 * rest of the URL. The shorter open overloads default to READ_WRITE and no timeouts.
 */
package javax.microedition.io;

import com.sun.cldc.io.ConnectionBaseInterface;

import java.io.IOException;

/**
 * Creates connections. For "scheme:rest" the class com.siemens.icm.io.j2me.scheme.Protocol is
 * tried first, then com.sun.midp.io.j2me.scheme.Protocol; the one found opens "rest".
 */
public class Connector
{
  public final static int READ       = 1;
  public final static int WRITE      = 2;
  /**
   * Both bits together, 1|2 = 3.
   */
  public final static int READ_WRITE = (READ|WRITE);

  private final static String[] packages =
  {
    "com.siemens.icm.io.j2me",
    "com.sun.midp.io.j2me"
  };

  private Connector()
  {
  }

  public static Connection open(String name) throws IOException
  {
    return open(name, READ_WRITE);
  }

  public static Connection open(String name, int mode) throws IOException
  {
    return open(name, mode, false);
  }

  public static Connection open(String name, int mode, boolean timeouts) throws IOException
  {
    int colon = name.indexOf(':');
    // No colon (-1) or a colon at index 0 leaves no scheme; ":x" is refused.
    if (colon < 1)
    {
      throw new IllegalArgumentException("no ':' in URL");
    }
    String scheme = name.substring(0, colon);
    for (int i = 0; i < packages.length; i++)
    {
      Class c;
      try
      {
        c = Class.forName(packages[i] + "." + scheme + ".Protocol");
      }
      catch (ClassNotFoundException e)
      {
        // Only a missing class moves on to the next package; one that loads but can't be created
        // or cast ends the search.
        continue;
      }
      ConnectionBaseInterface uc;
      try
      {
        uc = (ConnectionBaseInterface) c.newInstance();
      }
      catch (Exception e)
      {
        throw new ConnectionNotFoundException("The '" + scheme + "' protocol cannot be opened: " + e.toString());
      }
      return uc.openPrim(name.substring(colon + 1), mode, timeouts);
    }
    throw new ConnectionNotFoundException("The requested protocol does not exist " + name);
  }
}
