package unnamed;

/**
 * The account's session: connected to the server, ready once the server accepted the login, the
 * current status word and the main screen.
 */
public final class Session
 {
  static boolean connected;
  
  static boolean ready;
  
  /**
   * Only the low 16 bits: Connection.setStatus drops the option flags before storing.
   */
  static int status;
  
  /**
   * Null until startApp sets it; StatusView and Navigator rely on it.
   */
  static TextLayout main;
  
  public static boolean isConnected()
   {
    return connected;
   }
  
  public static boolean isReady()
   {
    return ready;
   }
  
  public static int getStatus()
   {
    return status;
   }
  
  public static TextLayout mainScreen()
   {
    return main;
   }
 }
