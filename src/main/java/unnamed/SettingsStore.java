package unnamed;

/**
 * The keyboard's name for the option store: it reads Config.
 */
public final class SettingsStore
 {
  public static int getColor(int key)
   {
    // getInt throws on a key without a value; the colour keys 102, 103, 107 and 114 always have a
    // default.
    return Config.getInt(key);
   }
  
  public static boolean getFlag(int key)
   {
    return Config.getBool(key);
   }
 }
