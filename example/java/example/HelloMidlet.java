package example;

import javax.microedition.midlet.MIDlet;

/**
 * Prints a line when it is started, paused and destroyed.
 */
public class HelloMidlet extends MIDlet
{
  protected void startApp()
  {
    // getAppProperty returns null when the descriptor has no MIDlet-Name, so a fixed name is
    // printed instead.
    String name = getAppProperty("MIDlet-Name");
    System.out.println("Hello from " + (name != null ? name : "HelloMidlet"));
  }

  protected void pauseApp()
  {
    System.out.println("HelloMidlet paused");
  }

  protected void destroyApp(boolean unconditional)
  {
    System.out.println("HelloMidlet destroyed");
    notifyDestroyed();
  }
}
