package unnamed;

/**
 * A short vibration for a key press.
 */
public final class HapticPulser extends Thread
 {
  private final SmileyKeyboard kb;
  
  public HapticPulser(SmileyKeyboard kb)
   {
    this.kb = kb;
   }
  
  public final void run()
   {
    // A 30 ms vibration, requested off the thread that handles the press.
    kb.display.vibrate(30);
   }
 }
