/*
 * Abstract base for one setting: subclasses supply commit, input handling, editability and
 * availability, while isActive depends on the read-only flag fixed at construction and on the
 * session state.
 */
package unnamed;

public abstract class Setting
 {
  protected Session owner;
  
  boolean enabled;
  
  private boolean readOnly;
  
  protected Setting(boolean isEnabled, boolean isReadOnly)
   {
    enabled = isEnabled;
    readOnly = isReadOnly;
   }
  
  protected final void setOwner(Session owner)
   {
    this.owner = owner;
   }
  
  /**
   * Read-only settings need only a connected session; all others need Session.isReady().
   */
  public final boolean isActive()
   {
    return (readOnly) ? Session.isConnected() : Session.isReady();
   }
  
  protected abstract void onCommit();

  protected abstract boolean handle(InputEvent e);
  
  public abstract boolean isEditable();
  
  public abstract boolean isAvailable();
  
  public int getPriority()
   {
    return isEditable() ? 100 : 0;
   }
  
  public String getLabel()
   {
    return null;
   }
  
  public void setIndex(int index)
   { }
 }
