package unnamed;

/**
 * Repeats the held key of the keyboard (backspace): after DELAY ms, while pendingAction is still
 * set, it dispatches it again, and handleKeyCode starts the next worker.
 */
public final class ActionWorker extends Thread
 {
  static final int DELAY = 150;
  
  private final SmileyKeyboard kb;
  
  public ActionWorker(SmileyKeyboard kb)
   {
    this.kb = kb;
   }
  
  public final void run()
   {
    try
     {
      // An interrupt only cuts the wait short; the check below still runs.
      sleep(DELAY);
     }
    catch (InterruptedException e)
     {
     }
    
    // Read once after the wait: -1 means no key is held any more, so the repeat stops here.
    int code = kb.pendingAction;
    if (code != -1)
     {
      kb.handleKeyCode(code);
      kb.repaint();
     }
   }
 }
