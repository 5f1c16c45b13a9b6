package unnamed;

/**
 * The main screen's title shows the user's own status and x-status title.
 */
public final class StatusView
 {
  public static void update()
   {
    // A negative option 92 means no x-status, and no title is added.
    Session.mainScreen().setTitle((Session.isConnected() ? "Online" : "Offline")
     +(Config.getInt(92) < 0 ? "" : ": "+Config.getString(32)));
   }
 }
