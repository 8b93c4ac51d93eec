/*
 * Loops forever, pulling native event codes and dispatching them. Destroy and stop events start
 * separate threads, while pause and start run Main's handlers directly on this thread.
 */
package javax.microedition.midlet;

class EventThread extends Thread
{
  final static int EVENT_DESTROY = 0;
  final static int EVENT_PAUSE   = 1;
  final static int EVENT_START   = 2;
  final static int EVENT_STOP    = 3;
    
  public EventThread()
  {
  }
  
  private native int getEvent();
    
  public void run()
  {
    while (true)
    {
      int eventCode = getEvent();
      // Any other code is ignored, and the loop waits for the next event.
      switch (eventCode)
      {
        case EVENT_DESTROY:
          new DestroyerThread().start();
          break;
        
        case EVENT_PAUSE:
          Main.pauseMIDlet();
          break;

        case EVENT_START:
          Main.startMIDlet();
          break;
          
        case EVENT_STOP:
          System.out.println("notifyDestroyed() not called in time -> forcing Java shutdown!\n");
          new StopperThread().start();
          break;
      }
    }
  }
}
