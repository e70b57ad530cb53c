/*
 * Lets the user type or pick a web address, then sends it to the Browser page and keeps a short
 * history of submitted addresses. Both constructors build the form and call initialize, which
 * loads the history from SettingsStore into recentUrls and fills the pop-up list; choosing an
 * entry copies it into the address field. The OK command, on the form or on a field, goes to
 * submitUrl. submitUrl normalises the text, moves it to the newest end of recentUrls, writes the
 * history back with saveRecent and hands the address to the page. Copy, paste and empty commands
 * act on the address field or on whichever field carries them.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class AddressForm extends Form implements CommandListener, ItemStateListener, ItemCommandListener
{
    private Browser page;

    private javax.microedition.lcdui.Command okCommand =
        new javax.microedition.lcdui.Command("Determined", Command.OK, 1);

    private javax.microedition.lcdui.Command backCommand =
        new javax.microedition.lcdui.Command("Return", Command.OK, 2);

    private javax.microedition.lcdui.Command selectCommand =
        new javax.microedition.lcdui.Command("Selection URL", Command.OK, 2);

    /**
     * Index 0 is a blank entry added by initialize; saved URLs follow it, newest first.
     */
    private ChoiceGroup recentChoices = new ChoiceGroup("Recently input",
                                                        ChoiceGroup.POPUP);


    private TextField addressField = new TextField("Address:",
                                                   "http://www.",
                                                   512,
                                                   TextField.URL);

    /**
     * Both stay null unless the second constructor receives a photo or link value; each created
     * field then carries its own item commands.
     */
    private TextField photoField;
    private TextField linkField;

    private javax.microedition.lcdui.Command copyCommand =
        new javax.microedition.lcdui.Command("Replication", Command.HELP, 3);

    private javax.microedition.lcdui.Command pasteCommand =
        new javax.microedition.lcdui.Command("Adhesive", Command.HELP, 2);

    private javax.microedition.lcdui.Command emptyCommand =
        new javax.microedition.lcdui.Command("Emptied", Command.HELP, 4);

    private Display display;

    /**
     * Oldest address first, newest last; loadRecent rebuilds it from SettingsStore, so it is
     * non-null after initialize.
     */
    private Vector recentUrls;

    /**
     * Commands added to the form here reach commandAction(Command, Displayable), which tells the
     * three HELP commands apart by priority.
     */
    public AddressForm(Browser parent, String label, Display homeDisplay)
    {
        super(label);

        this.initialize(parent, null, homeDisplay);
        this.append(this.addressField);
        this.addCommand(this.okCommand);
        this.addCommand(copyCommand);
        this.addCommand(pasteCommand);
        this.addCommand(emptyCommand);
        this.append(this.recentChoices);
    }

    public AddressForm(Browser parent,
                       String label,
                       String url,
                       String photo,
                       String link,
                       Display homeDisplay)
    {
        super(label);

        // Each field is added only when its value is non-null; its commands are attached to the
        // item, so they reach commandAction(Command, Item) with that field as the target.
        if(url != null)
        {
            this.addressField.addCommand(copyCommand);
            this.addressField.addCommand(pasteCommand);
            this.addressField.addCommand(emptyCommand);
            this.addressField.setLabel("When the page URL");
            this.addressField.addCommand(this.okCommand);
            this.addressField.setItemCommandListener(this);
            this.append(this.addressField);
        }

        if(photo != null)
        {
            this.photoField = new TextField("Photo URL", "", 512, TextField.URL);
            this.photoField.addCommand(copyCommand);
            this.photoField.addCommand(pasteCommand);
            this.photoField.addCommand(okCommand);
            this.photoField.addCommand(emptyCommand);
            this.photoField.setItemCommandListener(this);
            this.photoField.setString(photo);
            this.append(this.photoField);
        }

        if(link != null)
        {
            this.linkField = new TextField("Link URL", "", 512, TextField.URL);
            this.linkField.addCommand(copyCommand);
            this.linkField.addCommand(pasteCommand);
            this.linkField.addCommand(okCommand);
            this.linkField.addCommand(emptyCommand);
            this.linkField.setItemCommandListener(this);
            this.linkField.setString(link);
            this.append(this.linkField);
        }

        // Runs after the fields are appended so the pop-up list ends up last on the form; it also
        // sets the address text when url is non-null.
        this.initialize(parent, url, homeDisplay);
        this.append(this.recentChoices);
    }

    private void initialize(Browser parent, String url, Display homeDisplay)
    {
        this.page = parent;
        this.display = homeDisplay;

        if(url != null)
            this.addressField.setString(url);

        Image doc = BrowserUtils.loadImage("/url.png");

        // Placeholder at index 0; itemStateChanged ignores it, so choosing it leaves the address
        // unchanged.
        this.recentChoices.append("", null);

        this.loadRecent();

        if(this.recentUrls != null && this.recentUrls.size() > 0)
        {
            // Walks backwards so the newest address is listed first: a vector of [a, b, c] gives
            // the entries "", c, b, a.
            for(int i = this.recentUrls.size() - 1; i >= 0; i--)
            {
                this.recentChoices.append((String) this.recentUrls.elementAt(i), doc);
            }
        }

        this.setItemStateListener(this);
        this.recentChoices.addCommand(this.selectCommand);
        this.recentChoices.setItemCommandListener(this);

        this.addCommand(this.backCommand);
        this.setCommandListener(this);

        System.gc();
    }

    public final void commandAction(javax.microedition.lcdui.Command c,
                                    Displayable d)
    {
        if(c == this.okCommand)
        {
            this.submitUrl(this.addressField.getString().trim());
        }
        else if(c == this.backCommand)
        {
            System.gc();
            this.display.setCurrent(this.page);
        }
        else if(c.getCommandType() == Command.HELP)
        {
            // Priority 2 is paste, 3 is copy and anything else (the empty command, priority 4)
            // clears the field; backCommand also has priority 2 but is matched earlier by identity
            // and is not a HELP command.
            if(c.getPriority() == 2)
            {
                this.display.setCurrent(new ReplicationScreen(this.display,
                                                              this,
                                                              this.addressField, null));
            }
            else if(c.getPriority() == 3)
            {
                BrowserController.copyText(this.addressField.getString().trim());
            }
            else
            {
                this.addressField.setString("");
            }
        }
    }

    /**
     *	Copies the chosen recent URL into the address field.
     */
    public final void itemStateChanged(Item item)
    {
        if(item == this.recentChoices)
        {
            int i = this.recentChoices.getSelectedIndex();

            // Index 0 is the blank placeholder and -1 means nothing is selected, so both are
            // skipped.
            if(i > 0)
            {
                this.addressField.setString(this.recentChoices.getString(i));
            }
        }
    }

    public final void commandAction(javax.microedition.lcdui.Command c,
                                    Item i)
    {
        if(c == this.selectCommand)
        {
            // Reuses the selection handler so the command copies the currently chosen entry into
            // the address field.
            this.itemStateChanged(this.recentChoices);
        }
        else if(i instanceof TextField)
        {
            TextField field = (TextField) i;

            if(c == this.copyCommand)
            {
                BrowserController.copyText(field.getString().trim());
            }
            else if(c == this.okCommand)
            {
                // Submits the text of the field that carried the command, so OK on the photo or
                // link field navigates to that address.
                this.submitUrl(field.getString().trim());
            }
            else if(c == this.pasteCommand)
            {
                this.display.setCurrent(
                    new ReplicationScreen(this.display, this, field, null));
            }
            else if(c == this.emptyCommand)
            {
                field.setString("");
            }
        }
    }

    private void submitUrl(String url)
    {
        if(url.trim().length() > 0)
        {
            // If no protocol specified, assume HTTP by default.

            if(!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;

            // Remove an earlier copy of the URL from the recent URLs list.

            for(int j = 0; j < this.recentUrls.size(); j++)
            {
                // Only the first match is removed, then the address is appended again below, which
                // moves a repeated address to the newest end.
                if(url.equals(this.recentUrls.elementAt(j)))
                {
                    this.recentUrls.removeElementAt(j);
                    break;
                }
            }

            // If at size of list, then remove first entry.

            if(this.recentUrls.size() >= 10)
                this.recentUrls.removeElementAt(0);

            // With ten or more entries the oldest was dropped just above, so this append keeps a
            // full list from growing: ten entries become nine, then ten again.
            this.recentUrls.addElement(url);
            // The history is written before navigating, with the new address stored at its end.
            this.saveRecent();

            // The second argument is whatever BrowserUtils.isWhitelistedHost returns for this
            // address.
            this.page.navigateAnchor(url,
                                     BrowserUtils.isWhitelistedHost(url));

            this.display.setCurrent(this.page);
        }
        else
        {
            BrowserUtils.showAlertDefault(this.display,
                                          "URL for air!", this);
        }
    }

    private void loadRecent()
    {
        String buffer = SettingsStore.getRecentUrls();
        // A new empty vector is made even when the store returns null, so submitUrl can always use
        // recentUrls.
        this.recentUrls = new Vector();

        if ((buffer != null))
        {
            int i = -1;

            // Splits on the backtick that saveRecent writes after every entry: "a`b`" gives a and
            // b; empty segments are skipped and any text after the last backtick is dropped.
            while((i = buffer.indexOf("`")) >= 0)
            {
                String line = buffer.substring(0, i);

                if (line != null && line.length() > 0)
                    this.recentUrls.addElement(line);

                buffer = buffer.substring(i + 1);
            }
        }
    }

    private void saveRecent()
    {
        StringBuffer buffer = new StringBuffer();

        // Writes entries oldest first, each followed by a backtick, the format loadRecent expects.
        for (int i = 0; i < this.recentUrls.size(); i++)
        {
            buffer.append((String) this.recentUrls.elementAt(i));
            buffer.append("`");
        }

        SettingsStore.setRecentUrls(buffer.toString());
    }
}
