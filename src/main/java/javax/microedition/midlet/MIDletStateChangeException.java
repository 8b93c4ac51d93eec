package javax.microedition.midlet;

/**
 * Thrown by a MIDlet that does not want to change its state as asked.
 */
public class MIDletStateChangeException extends Exception
{
  /**
   * Without a message, getMessage returns null.
   */
  public MIDletStateChangeException()
  {
  }

  public MIDletStateChangeException(String s)
  {
    super(s);
  }
}
