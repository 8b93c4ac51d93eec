/*
 * Calls native Main.stopVM on its own thread after a stop event.
 */
package javax.microedition.midlet;

class StopperThread extends Thread
{
  public StopperThread()
  {
  }

  public void run()
  {
    Main.stopVM();
  }
}
