package unnamed;

/**
 * Ends a multi-tap cycle of the keyboard once no press has come for PAUSE ms, so that the next
 * tap on the key starts a new symbol.
 */
public final class KeyRepeatTimer extends Thread
 {
  static final int PAUSE = 1000;
  
  private final SmileyKeyboard kb;
  
  public KeyRepeatTimer(SmileyKeyboard kb)
   {
    this.kb = kb;
   }
  
  public final void run()
   {
    try
     {
      // Polls every 50 ms: each new press moves lastPressTime on and extends the wait; clearing
      // keyHeld ends it early.
      while (kb.keyHeld && System.currentTimeMillis()-kb.lastPressTime < PAUSE)
       sleep(50);
     }
    catch (InterruptedException e)
     {
     }
    
    kb.keyHeld = false;
    kb.repaint();
   }
 }
