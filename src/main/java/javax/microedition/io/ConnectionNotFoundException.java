package javax.microedition.io;

import java.io.IOException;

/**
 * Thrown when the target of a connection cannot be found or its protocol is not supported.
 */
public class ConnectionNotFoundException extends IOException
{
  /**
   * Without a message, getMessage returns null.
   */
  public ConnectionNotFoundException()
  {
  }

  public ConnectionNotFoundException(String s)
  {
    super(s);
  }
}
