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
  private String collectionName;
  private boolean isWapMode;
  private int mode;
  private int groupIndex;
  private Browser returnTo;
  private Display display;
  private CatalogScreen listScreen;
  private TextField nameField;
  private TextField addressField = new TextField("Address", "", 512, 4);
  private Command returnCommand = new Command("Return", 4, 2);
  private Command preservationCommand = new Command("Preservation", 4, 1);
  private Command replicationCommand = new Command("Replication", 4, 4);
  private Command adhesiveCommand = new Command("Adhesive", 4, 3);
  
  public EntryEditForm(Display display, String title, String name, 
    String address, String selectedCatalog, boolean isWapMode, CatalogScreen parentScreen, Browser backTo, 
    int groupIndex)
  {
    super(title);
    String nameFieldLabel = "Name";
    
    this.display = display;
    returnTo = backTo;
    this.groupIndex = groupIndex;
    
    if (name == null) {
      name = "";
    }
    if (name.length() > 20) {
      name = name.substring(0, 19);
    }
    this.name = name;
    if (address == null) {
      address = "";
    }
    if ((selectedCatalog.equals("")) && (address.equals("")))
    {
      mode = 1;
      nameFieldLabel = "Contents name";
    }
    else
    {
      mode = 0;
    }
    nameField = new TextField(nameFieldLabel, "", 22, 0);
    
    this.address = address;
    this.collectionName = selectedCatalog;
    this.isWapMode = isWapMode;
    listScreen = parentScreen;
    append(nameField);
    nameField.setString(name);
    
    int j = address.indexOf("http://192.168.");
    if (j < 0) {
      j = address.indexOf("//sh:");
    }
    if (title.equals("Increase collections"))
    {
      if (j == -1)
      {
        append(addressField);
        addressField.addCommand(replicationCommand);
        addressField.addCommand(adhesiveCommand);
        addressField.setItemCommandListener(this);
      }
      addressField.setString(address);
    }
    if ((title.equals("Edited collection")) && (!address.equals("")))
    {
      if (j == -1)
      {
        append(addressField);
        addressField.addCommand(replicationCommand);
        addressField.addCommand(adhesiveCommand);
        addressField.setItemCommandListener(this);
      }
      addressField.setString(address);
    }
    addCommand(preservationCommand);
    addCommand(returnCommand);
    nameField.addCommand(replicationCommand);
    nameField.addCommand(adhesiveCommand);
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
        name = nameField.getString().trim();
        address = addressField.getString().trim();
        
        if (mode == 1)
        {
          if (name.equals(""))
          {
            BrowserUtils.showAlertDefault(display, "Contents of the air!", this);
            return;
          }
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
          SettingsStore.saveBookmark(groupIndex, name, address, collectionName, isWapMode);
          System.gc();
          if (returnTo != null) {
            display.setCurrent(returnTo);
          } else {
            listScreen.reload();
            listScreen.setSearchText(collectionName);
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
    TextField field = (TextField)item;
    if (c.getPriority() == 3)
    {
      ReplicationScreen Replication = new ReplicationScreen(display, this, field, null);
      display.setCurrent(Replication);
    }
    else if (c.getPriority() == 4)
    {
      String pasteText = field.getString().trim();
      BrowserController.showMessage(pasteText);
    }
  }
}
