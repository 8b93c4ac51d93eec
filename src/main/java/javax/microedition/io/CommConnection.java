package javax.microedition.io;

/**
 * A serial port connection.
 */
public interface CommConnection extends StreamConnection
{
  public int getBaudRate();

  /**
   * Returns the previous baud rate.
   */
  public int setBaudRate(int baudrate);
}
