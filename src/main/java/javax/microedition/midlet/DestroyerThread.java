/*
 * Runs Main.destroyMIDlet on its own thread so the caller is not blocked.
 */
package javax.microedition.midlet;

class DestroyerThread extends Thread
{
  public DestroyerThread()
  {
  }

  public void run()
  {
    Main.destroyMIDlet();
  }
}
