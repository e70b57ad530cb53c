/*
 * Shows a form for adding or editing either a bookmark entry or a named catalog, and saves it
 * through SettingsStore. The constructor picks the mode from its inputs, fills the name field and
 * decides whether the address field is shown. The Displayable handler either returns or validates
 * and saves; the Item handler copies or pastes the text of the field whose command was pressed.
 * After saving, control goes to the Browser if one was given; otherwise the catalog list is
 * reloaded and opened at the saved catalog's path.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public final class EntryEditForm
  extends Form
  implements CommandListener, ItemCommandListener
{
  private String name;
  private String address;
  private String catalogName;
  private boolean isWapMode;
  /**
   * 1 for a catalog name with no address, 0 for an entry. It is set once in the constructor and
   * read by the save checks.
   */
  private int mode;
  private int recordId;
  /**
   * When non-null, both Return and save go here instead of to the list screen.
   */
  private Browser returnTo;
  private Display display;
  private CatalogScreen listScreen;
  private TextField nameField;
  private TextField addressField = new TextField("Address", "", 512, TextField.URL);
  private Command returnCommand = new Command("Return", Command.OK, 2);
  private Command preservationCommand = new Command("Preservation", Command.OK, 1);
  private Command copyCommand = new Command("Replication", Command.OK, 4);
  private Command pasteCommand = new Command("Adhesive", Command.OK, 3);
  
  public EntryEditForm(Display display, String title, String name, 
    String address, String selectedCatalog, boolean isWapMode, CatalogScreen parentScreen, Browser backTo, 
    int recordId)
  {
    super(title);
    String nameFieldLabel = "Name";
    
    this.display = display;
    returnTo = backTo;
    this.recordId = recordId;
    
    if (name == null) {
      name = "";
    }
    // Names over 20 characters are cut to their first 19; a 25-character name keeps characters 0
    // to 18.
    if (name.length() > 20) {
      name = name.substring(0, 19);
    }
    this.name = name;
    if (address == null) {
      address = "";
    }
    // selectedCatalog must be non-null. When it and the address are both empty, the form is in
    // catalog mode.
    if ((selectedCatalog.equals("")) && (address.equals("")))
    {
      mode = 1;
      nameFieldLabel = "Contents name";
    }
    else
    {
      mode = 0;
    }
    nameField = new TextField(nameFieldLabel, "", 22, TextField.ANY);
    
    this.address = address;
    this.catalogName = selectedCatalog;
    this.isWapMode = isWapMode;
    listScreen = parentScreen;
    append(nameField);
    nameField.setString(name);
    
    // If the address contains either pattern, its text is still put into addressField but the
    // field is not appended. The user cannot edit it, yet its text is saved.
    int j = address.indexOf("http://192.168.");
    if (j < 0) {
      j = address.indexOf("//sh:");
    }
    // Only this title, and the edit title with a non-empty address, load the address into the
    // field. Otherwise the field stays empty, and saving in entry mode shows the empty-address
    // alert.
    if (title.equals("Increase collections"))
    {
      if (j == -1)
      {
        append(addressField);
        addressField.addCommand(copyCommand);
        addressField.addCommand(pasteCommand);
        addressField.setItemCommandListener(this);
      }
      addressField.setString(address);
    }
    if ((title.equals("Edited collection")) && (!address.equals("")))
    {
      if (j == -1)
      {
        append(addressField);
        addressField.addCommand(copyCommand);
        addressField.addCommand(pasteCommand);
        addressField.setItemCommandListener(this);
      }
      addressField.setString(address);
    }
    addCommand(preservationCommand);
    addCommand(returnCommand);
    nameField.addCommand(copyCommand);
    nameField.addCommand(pasteCommand);
    nameField.setItemCommandListener(this);
    setCommandListener(this);
  }
  
  public final void commandAction(Command c, Displayable s)
  {
    if (c == returnCommand)
    {
      if (returnTo != null) {
        display.setCurrent(returnTo);
      } else {
        display.setCurrent(listScreen);
      }
    }
    else if (c == preservationCommand) {
      try
      {
        // Both values are trimmed, so input made only of whitespace counts as empty.
        name = nameField.getString().trim();
        address = addressField.getString().trim();
        
        if (mode == 1)
        {
          if (name.equals(""))
          {
            BrowserUtils.showAlertDefault(display, "Contents of the air!", this);
            return;
          }
          // In catalog mode a name already used by a catalog is rejected.
          if (listScreen.isCatalog(name))
          {
            BrowserUtils.showAlertDefault(display, "Keep the same name list!", this);
            return;
          }
        }
        else
        {
          if (name.equals(""))
          {
            BrowserUtils.showAlertDefault(display, "Name space!", this);
            return;
          }
          if (address.equals(""))
          {
            BrowserUtils.showAlertDefault(display, "At the air!", this);
            return;
          }
        }
        try
        {
          // Any exception from saving is swallowed and the form stays on screen.
          SettingsStore.saveBookmark(recordId, name, address, catalogName, isWapMode);
          System.gc();
          if (returnTo != null) {
            display.setCurrent(returnTo);
          } else {
            // The list is reloaded before its path is set to the saved catalog.
            listScreen.reload();
            listScreen.setCurrentPath(catalogName);
            display.setCurrent(listScreen);
          }
        }
        catch (Exception e) {}
      }
      catch (OutOfMemoryError error) {}
    }
  }
  
  public final void commandAction(Command c, Item item)
  {
    // These commands are added only to TextFields, so the cast holds.
    TextField field = (TextField)item;
    // Commands are told apart by priority, not by identity. Priority 3 is the paste command, which
    // opens ReplicationScreen on this field; priority 4 is the copy command. Changing either
    // priority changes this dispatch.
    if (c.getPriority() == 3)
    {
      ReplicationScreen screen = new ReplicationScreen(display, this, field, null);
      display.setCurrent(screen);
    }
    else if (c.getPriority() == 4)
    {
      String copiedText = field.getString().trim();
      BrowserController.copyText(copiedText);
    }
  }
}
