/*
 * MIDlet entry point. startApp loads the stored settings once, then either asks for the password
 * or builds the BrowserController and opens its first window. commandAction serves only the
 * password box: exit quits, any other command compares the typed text with the stored password.
 * The static instance lets any code end the application through quit, which runs destroyApp and
 * then notifyDestroyed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// 程序入口：读取设置，（设置了密码保护时先验证密码）再打开浏览器
public final class WebClient extends MIDlet implements CommandListener {
    /**
     * Set in the constructor; quit reads it, so quit must not run before the MIDlet exists.
     */
    public static WebClient instance;
    private BrowserController controller;
    private TextBox passwordBox;
    private Command okCommand;
    private Command exitCommand;

    public WebClient() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again on resume after pauseApp; an existing controller or pending password
        // box means startup already happened, so settings are not reloaded and no second window
        // opens.
        if (controller != null || passwordBox != null) {
            return;
        }
        SettingsStore.loadSettings();
        if (SettingsStore.passwordEnabled) {
            passwordBox = new TextBox("Password protection procedures", "", 20, TextField.PASSWORD);
            okCommand = new Command("Determined", Command.OK, 1);
            exitCommand = new Command("Exit", Command.EXIT, 2);
            passwordBox.addCommand(okCommand);
            passwordBox.addCommand(exitCommand);
            passwordBox.setCommandListener(this);
            Display.getDisplay(this).setCurrent(passwordBox);
        } else {
            openBrowser();
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            quit(true);
        } else if (passwordBox.getString().equals(SettingsStore.password)) {
            passwordBox = null;
            openBrowser();
        } else {
            // A wrong entry empties the box and the alert returns to it, so the user may retry any
            // number of times.
            passwordBox.setString("");
            BrowserUtils.showAlertDefault(Display.getDisplay(this), "Wrong password", passwordBox);
        }
    }

    private void openBrowser() {
        controller = new BrowserController(Display.getDisplay(this));
        controller.openNewWindow();
    }

    public static void quit(boolean unconditional) {
        instance.destroyApp(unconditional);
        instance.notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
