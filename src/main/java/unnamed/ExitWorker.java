package unnamed;

/**
 * Releases the key the keyboard still holds after it opened the smiley list: no release reaches
 * the keyboard while the list covers it.
 */
public final class ExitWorker extends Thread
 {
  private final SmileyKeyboard kb;
  
  public ExitWorker(SmileyKeyboard kb)
   {
    this.kb = kb;
   }
  
  public final void run()
   {
    // Releases at the last drag point, as if the finger had lifted there.
    kb.pointerReleased(kb.dragX, kb.dragY);
   }
 }
