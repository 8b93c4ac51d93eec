/*
 * Adds to Connection the opening of a byte input and output stream, either plain or wrapped as
 * Data streams for typed values.
 */
package javax.microedition.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection that carries an input and an output stream.
 */
public interface StreamConnection extends Connection
{
  public InputStream openInputStream() throws IOException;

  public DataInputStream openDataInputStream() throws IOException;

  public OutputStream openOutputStream() throws IOException;

  public DataOutputStream openDataOutputStream() throws IOException;
}
