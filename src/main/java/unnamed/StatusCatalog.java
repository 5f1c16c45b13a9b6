/*
 * Holds the fixed x-status names in order; a name's index is the number the status list and
 * SettingsEditor use.
 */
package unnamed;

/**
 * The x-status names.
 */
public final class StatusCatalog
 {
  private static final String[] names =
   {
    "Angry", "Bath", "Tired", "Party", "Thinking", "Eating", "Watching TV", "Meeting", "Coffee",
    "Music", "Business", "Camera", "Funny", "Phone", "Games", "College", "Shopping", "Sick",
    "Sleeping", "Surfing", "Internet", "Working", "Typing", "Picnic", "Cooking", "Love"
   };
  
  public static int count()
   {
    return names.length;
   }
  
  public static String name(int index)
   {
    // An index outside 0 to count()-1 throws ArrayIndexOutOfBoundsException.
    return names[index];
   }
 }
