/*
 * Lets the user either dial a number or send a text message to it, depending on the mode given at
 * construction. The constructor builds the phone and message fields and attaches either the call
 * command or the send, copy and paste commands. commandAction then validates the trimmed input and
 * either hands a tel: URL to the platform or opens an sms: connection. It reports outcomes with
 * alerts that return to this form, and cancel goes back to the screen passed in as returnTo.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Sending a call
public final class PhoneForm extends Form implements CommandListener    {	
	private Command callCommand           = new Command("Call",Command.OK, 1);
	private Command sendCommand           = new Command("Transmission",Command.OK, 1);	
	private Command cancelCommand           = new Command("Canceled",Command.CANCEL, 1);
	private Command copyCommand           = new Command("Replication",Command.OK, 3);
	private Command pasteCommand           = new Command("Adhesive",Command.OK, 4);
	private TextField phoneField;
	private TextField messageField = new TextField("News", "", 512, TextField.ANY);
	/**
	 * Shown again on cancel, so it must be a Displayable or the cast there fails.
	 */
	private Object returnTo;
	private Display display;

	public PhoneForm( Display display, String text, int mode, String title, Object returnTo ) {
		super( title );
		this.returnTo = returnTo;
		this.display = display;
		this.phoneField   = new TextField("Phone Number", text, 30, TextField.PHONENUMBER);
		append(phoneField);
		append(messageField);
		// mode 0 places a call, any other mode sends a message
		if ( mode==0 ) {
			// In call mode the message field holds only a fixed note for the user; the call
			// handler never reads it.
			messageField.setString("Some cell phones may lead to withdraw in a telephone call application!");
			messageField.setLabel("Friends suggested:");
			addCommand(callCommand);			
		} else {
			addCommand(sendCommand);
			addCommand(copyCommand);
			addCommand(pasteCommand);
		}
		addCommand(cancelCommand);
		setCommandListener(this);
	}


	public final void commandAction(Command c, Displayable d) {
		if (c==callCommand) {
			String phone = phoneField.getString().trim();
			// A call needs at least 3 characters after trimming; sending a message needs at least
			// 6 and a non-empty message.
			if (phone.length()<3) {
				BrowserUtils.showAlertDefault(display, "The median number of little", this);
				return;
			}
			String url    = "tel:" + phone;
			try {
				WebClient.instance.platformRequest(url);
			} catch (ConnectionNotFoundException e) {
				BrowserUtils.showAlertDefault(display, "Failure:" + e.getMessage(), this);
			}
		} else if (c==cancelCommand) {
			display.setCurrent( (Displayable) returnTo );
		} else if (c==sendCommand) {
			String phone = phoneField.getString().trim();
			if (phone.length()<6) {
				BrowserUtils.showAlertDefault(display, "The median number of little", this);
				return;
			}
			String message = messageField.getString().trim();
			if (message.length()==0) {
				BrowserUtils.showAlertDefault(display, "Space for news", this);
				return;
			}
			String smsUrl = "sms://" + phone;
			MessageConnection connection = null;
			try {
				// Any failure in opening, casting, building or sending lands in the catch below;
				// finally closes the connection only if it was opened and ignores errors from
				// close.
				connection = (MessageConnection) Connector.open( smsUrl );
				TextMessage tmessage = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
				tmessage.setPayloadText(message);
				connection.send( tmessage );
				BrowserUtils.showAlertDefault(display, "Sent!", this);
			} catch (Throwable ex) {
				BrowserUtils.showAlertDefault(display, "Failure:" + ex.getMessage(), this);
			} finally {
				if (connection != null) {
					try {
						connection.close();
					} catch (Throwable e) {
					}
				}
			}
		} else if (c==copyCommand){
			// Copies the trimmed message, not the phone number.
			BrowserController.copyText( messageField.getString().trim() );
		} else if ( c==pasteCommand) {
			// Hands this form and the message field to the replication screen, which then takes
			// over the display.
			ReplicationScreen replicationForm = new ReplicationScreen( display, this, messageField, null );
			display.setCurrent(replicationForm);
		}
	}
}
