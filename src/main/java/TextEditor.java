/*
 * Edits one text setting of a page in a full-screen TextBox and can report click and blur actions
 * back to the browser. show either fires a click at once or opens the TextBox. On OK,
 * commandAction writes the text back and returns to the previous screen, first firing a blur if
 * the value differs from the one captured at construction. fireEvent briefly enables the source
 * and target settings while it submits through the Form2 handler or loads a page carrying a
 * clientAction parameter.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextEditor
  extends Screen
  implements CommandListener
{
  private int index;
  private int maxLength;
  private int constraints;
  private Setting source;
  private Setting clickTarget;
  private Setting blurTarget;
  private Form2 clickHandler;
  private TextBox textBox = null;
  private Displayable returnScreen = null;
  private Display display = null;
  public boolean submitOnClick;
  private String actionName;
  /**
   * Captured once in the constructor, not in show, so the change check compares against the value
   * at the time this editor was created.
   */
  private String originalText;
  private boolean sensitive;
  private boolean trackChanges;
  
  public TextEditor(Setting textField, int index, int maxLength, int constraints, 
    Setting clickTarget, Setting blurTarget, Form2 clickHandler, boolean submitOnClick, boolean trackChanges, String actionName, boolean sensitive)
  {
    this.source = textField;
    this.index = index;
    this.maxLength = maxLength;
    this.constraints = constraints;
    this.blurTarget = blurTarget;
    this.clickTarget = clickTarget;
    this.clickHandler = clickHandler;
    this.submitOnClick = submitOnClick;
    this.trackChanges = trackChanges;
    this.actionName = actionName;
    this.sensitive = sensitive;
    if (source != null) {
      originalText = source.getValue();
    }
    if (originalText == null) {
      originalText = "";
    }
  }
  
  /**
   * event 0 is a click and 1 is a blur. The matching target and the source are enabled only for
   * the length of the submit or page load, then disabled again.
   */
  private void fireEvent(Browser browser, Display display, int event)
  {
    if (event == 0)
    {
      if (clickTarget != null) {
        clickTarget.enabled = true;
      }
    }
    else if ((event == 1) && 
      (blurTarget != null)) {
      blurTarget.enabled = true;
    }
    if (source != null) {
      source.enabled = true;
    }
    if (clickHandler != null)
    {
      clickHandler.submit(browser);
      browser.pendingFocusId = actionName;
    }
    else
    {
      NameValue[] parameters = new NameValue[1];
      // Without a handler, the action is sent as clientAction set to actionName plus ".click" or
      // ".blur"; a blur on action "search" sends "search.blur".
      parameters[0] = new NameValue("clientAction", 
        new StringBuffer().append(actionName).append(event == 0 ? ".click" : ".blur").toString());
      
      browser.updateLastUrl();
      browser.loadPage(null, null, null, parameters, null, 
        false, true, true, false, false, browser.serverAddress, browser.servletPath, null, false);
      browser.pendingFocusId = actionName;
    }
    if (source != null) {
      source.enabled = false;
    }
    if (event == 0)
    {
      if (clickTarget != null) {
        clickTarget.enabled = false;
      }
    }
    else if ((event == 1) && 
      (blurTarget != null)) {
      blurTarget.enabled = false;
    }
  }
  
  public final void show(Browser browser, Display display, Displayable backTo, 
    int x, int y, boolean down)
  {
    // A click target with submitOnClick skips editing entirely.
    if ((clickTarget != null) && (submitOnClick))
    {
      fireEvent(browser, display, 0);
      return;
    }
    String value = source.getValue();
    if (value == null) {
      value = "";
    }
    int maxLength = this.maxLength;
    // Negative or over-limit lengths are clamped to BrowserUtils.maxBufferSize.
    if ((maxLength > BrowserUtils.maxBufferSize) || (maxLength < 0)) {
      maxLength = BrowserUtils.maxBufferSize;
    }
    textBox = new TextBox(null, null, maxLength, constraints);
    // The value is cut to the box size because TextBox.setString rejects text longer than the
    // maximum size.
    if (maxLength < value.length()) {
      value = value.substring(0, maxLength);
    }
    // Constraints are changed before the text is set, since MIDP may clear contents that do not
    // satisfy new constraints.
    if (sensitive) {
      textBox.setConstraints(constraints | TextField.UNEDITABLE);
    }
    textBox.setString(value);
    textBox.addCommand(new Command("Determined", Command.OK, 1));
    // The comparison is exact, so a modifier flag combined with these constraints leaves out the
    // copy, paste and clear commands.
    if ((constraints == TextField.ANY) || (constraints == TextField.URL) || (constraints == TextField.EMAILADDR))
    {
      textBox.addCommand(new Command("Replication", Command.HELP, 3));
      textBox.addCommand(new Command("Adhesive", Command.HELP, 2));
      textBox.addCommand(new Command("Emptied", Command.HELP, 4));
    }
    textBox.addCommand(new Command("Canceled", Command.CANCEL, 69));
    textBox.setCommandListener(this);
    returnScreen = backTo;
    this.display = display;
    display.setCurrent(textBox);
  }
  
  public final void commandAction(Command command, Displayable displayable)
  {
    if (command.getCommandType() == Command.OK)
    {
      // The value is read back from source rather than from the box, so the change check sees
      // whatever source stored.
      source.setValue(textBox.getString());
      String value = source.getValue();
      if (value == null) {
        value = "";
      }
      if ((blurTarget != null) && (trackChanges) && (!originalText.equals(value))) {
        // returnScreen must be a Browser whenever a blur is fired.
        fireEvent((Browser)returnScreen, display, 1);
      }
      // References are dropped after returning, so the next show builds a new box.
      display.setCurrent(returnScreen);
      returnScreen = null;
      textBox = null;
      display = null;
    }
    else if (command.getCommandType() == Command.CANCEL)
    {
      display.setCurrent(returnScreen);
      returnScreen = null;
      textBox = null;
      display = null;
    }
    else if (command.getCommandType() == Command.HELP)
    {
      // HELP commands are told apart by priority, matching the values given in show: 2 is paste, 3
      // is copy, 4 is clear.
      if (command.getPriority() == 2) {
        try
        {
          // The TextBox is passed both as the screen to return to and as the field argument.
          display.setCurrent(new ReplicationScreen(display, textBox, textBox, null));
        }
        catch (OutOfMemoryError error) {}
      } else if (command.getPriority() == 3) {
        try
        {
          BrowserController.copyText(textBox.getString());
        }
        catch (OutOfMemoryError error) {}
      } else if (command.getPriority() == 4) {
        textBox.setString("");
      }
    }
  }
  
  public final int getRowCount()
  {
    return 1;
  }
  
  /**
   * Occupies one row, starting at the index given at construction.
   */
  public final int getStartRow()
  {
    return index;
  }
}
