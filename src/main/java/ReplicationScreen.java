/*
 * Shows the stored clipboard entries in an implicit list and lets the user view, delete or insert
 * them. The list is filled by reload when the screen is built and again after each delete. Row i
 * of the list shows column 1 of rows[i]; column 0 holds the record id used for deletion and column
 * 2 the full text. commandAction routes each command: OK appends the selected text to the target
 * TextBox or TextField, Check shows it in a copy box whose Back returns here, and Back returns to
 * the previous screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ReplicationScreen extends List
        implements CommandListener {

    private Command okCommand = new Command("OK", Command.OK, 1);
    private Command backCommand = new Command("Back", Command.CANCEL, 2);
    private Command checkCommand =
            new Command("Check", Command.OK, 2);
    private Command deleteCommand =
            new Command("Удалить", Command.OK, 2);
    private Command deleteAllCommand =
            new Command("Удалить все", Command.OK, 2);
    private TextBox copyBox =
            new TextBox("Copying text", "",
                    BrowserUtils.maxBufferSize,
                    TextField.ANY);
    private Command backFromCopyCommand =
            new Command("Back", Command.CANCEL, 3);

    private Display display;
    private Object returnTo;
    private Object targetField;
    private String[][] rows;

    public ReplicationScreen(Display display,
                             Object returnTo, Object textField,
                             Setting focusItem) {
        super("Replication table", List.IMPLICIT);
        this.display = display;
        this.returnTo = returnTo;
        this.targetField = textField;
        this.addCommand(backCommand);
        if (targetField != null) {
            this.addCommand(okCommand);
        }
        this.addCommand(checkCommand);
        this.addCommand(deleteCommand);
        this.addCommand(deleteAllCommand);
        reload();
        copyBox.addCommand(backFromCopyCommand);
        copyBox.setCommandListener(this);
        this.setCommandListener(this);
    }

    private void reload() {
        // The list and rows are rebuilt together so that list indexes stay aligned with rows. A
        // null result leaves the list empty.
        BrowserUtils.clearList(this);
        rows = SettingsStore.loadRecordTriples();
        if (rows != null) {
            for (int i = 0; i < rows.length; i++) {
                this.append(rows[i][1], null);
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {
        int ix;
        String s;
        // A SCREEN-type command counts as OK when a target field exists. Otherwise it falls
        // through to the Check branch further down, because this test comes first.
        if (c == okCommand ||
                (c.getCommandType() == Command.SCREEN && targetField != null)) {
            // append the selected entry to the target field, then always return
            if ((ix = this.getSelectedIndex()) >= 0
                    && (s = rows[ix][2]) != null) {
                try {
                    StringBuffer sb = new StringBuffer();
                    if (targetField instanceof TextBox) {
                        sb.append(((TextBox) this.targetField).getString());
                        sb.append(s);
                        // The combined text is cut to the field's maximum size. For example, a
                        // field of size 10 holding 6 characters plus 5 new ones keeps the first
                        // 10.
                        if (sb.length() > ((TextBox) targetField).getMaxSize()) {
                            sb.setLength(((TextBox) targetField).getMaxSize());
                        }
                        ((TextBox) this.targetField).setString(sb.toString());
                    } else if (targetField instanceof TextField) {
                        sb.append(((TextField) this.targetField).getString());
                        sb.append(s);
                        if (sb.length() > ((TextField) targetField).getMaxSize()) {
                            sb.setLength(((TextField) targetField).getMaxSize());
                        }
                        ((TextField) this.targetField).setString(sb.toString());
                    }
                } catch (Exception e) {
                }
            }
            display.setCurrent((Displayable) returnTo);
        } else if (c == backCommand) {
            display.setCurrent((Displayable) returnTo);
        } else if (c == deleteCommand) {
            if ((ix = this.getSelectedIndex()) >= 0) {
                // Column 0 is parsed as the record id, and the reload brings list indexes back in
                // line with rows.
                SettingsStore.deleteEntry(Integer.parseInt(rows[ix][0]));
                reload();
            }
        } else if (c == deleteAllCommand) {
            // Removes the whole clipboard store, then reloads from whatever the store now returns.
            SettingsStore.deleteClipboardStore();
            reload();
        } else if (c == checkCommand || c.getCommandType() == Command.SCREEN) {
            // Nothing happens when there is no selection or the entry has no text.
            if ((ix = this.getSelectedIndex()) < 0) {
                return;
            }
            if ((s = rows[ix][2]) == null || !(s instanceof String)) {
                return;
            }
            copyBox.setString(s);
            display.setCurrent(copyBox);
        } else if (c == backFromCopyCommand) {
            // copyBox sends its commands to this listener too, so its Back arrives in this branch.
            display.setCurrent(this);
            System.gc();
        }
    }
}
