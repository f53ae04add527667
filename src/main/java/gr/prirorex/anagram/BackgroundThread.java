/*
 * Wakes every half second on its own thread. When a refresh has been requested, it reloads the
 * game data if needed and recomputes syllables away from the UI thread. shutdown only clears the
 * flag, so the loop ends at its next check, within about 500 ms.
 */
package gr.prirorex.anagram;

import android.util.Log;

class BackgroundThread extends Thread
{
  private volatile boolean running = true;  
  private volatile boolean refreshPending=false; 

  private void pause()
  {
    try
    {
      Thread.sleep(500);
    }
    catch( InterruptedException e )
    {
      Log.e("DatabaseThread", "Exception DoSleep");
      e.printStackTrace();
    }
  }
  
  public void shutdown() 
  {
    this.running = false;
  }
  
  boolean isRunning()
  {
    return this.running;
  }
  
  /**
   * Several requests made before the next wake-up collapse into one refresh.
   */
  public void requestRefresh(String exclude)
  {
    refreshPending=true;
  }
  
  @Override
  public void run() 
  {
    setName("BackgroundThread");
    
    while(true)
    {
      pause();
      
      if( !running )
        return;
      
      if( refreshPending )
      {
        refreshPending=false;
        MainActivity.game.reloadIfNeeded(true);
        MainActivity.game.computeSyllables();
      }
    }      
  }

}
