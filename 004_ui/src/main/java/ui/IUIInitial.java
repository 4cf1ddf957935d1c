package ui;

/**
 * Every factory and hook here takes and returns Object, so each implementation chooses the
 * concrete widget and action types, and callers must cast the results themselves.
 */
public interface IUIInitial {
  public Object createShowLogAction(String title, Object shell);
  public Object createShowToolAction(String title, Object shell);
  public Object createUpdateDeviceAction(String name, Object aShell);

  public Object createMenuStateListener(Object devMenu);

  public void addToolMenuListener(Object devMenu);

  public void createDeviceMenuList(Object menu);

  public void addLanguageMenuListener(Object languageMenuItem);

  /**
   * Unlike the other action factories, this one takes only a title and no shell argument.
   */
  public Object showCurrentDeviceAction(String title);

  public Object getPreferenceStore();

  public void postWindowOpen();

  public void preWindowOpen();
}
