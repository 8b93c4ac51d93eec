package javax.microedition.io;

import java.io.IOException;

/**
 * The most basic type of connection; every connection can be closed.
 */
public interface Connection
{
  public void close() throws IOException;
}
