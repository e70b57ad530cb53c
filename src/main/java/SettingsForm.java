/*
 * Presents the browser's settings as a main form plus an advanced sub-form, loading every value
 * from SettingsStore on construction and writing it back when the user applies. populateSetup
 * copies stored values into private fields and main-form controls, then populateAdvanced builds
 * the advanced form from those fields. Confirming the advanced form only validates and copies its
 * controls into the private fields. Apply writes those fields and the main-form controls into
 * SettingsStore, persists them and asks the browser to rebuild its pages. A result form built by
 * showConfirm runs either a restore to defaults or a storage cleanup, chosen by its title.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class SettingsForm extends Form implements CommandListener  {
	private Command applyCommand          = new Command("Determined",Command.OK, 1);
	private Command backCommand           = new Command("Back",Command.CANCEL, 1);
	/**
	 * Collate and restore open the confirmation form; its start command then runs the chosen
	 * action.
	 */
	private Command collateCommand        = new Command("Debris collate",Command.OK, 5);
	private Command restoreCommand        = new Command("Resumption of acquiescence",Command.OK, 6);
	/**
	 * Start and exit are added only to the result form built by showConfirm.
	 */
	private Command startCommand          = new Command("Start",Command.OK, 1);
	private Command exitCommand           = new Command("Exit",Command.CANCEL, 1);
	private Command setupCommand          = new Command("Press set up",Command.OK, 2);
	private Command advancedCommand       = new Command("Senior installed",Command.OK, 4);
	/**
	 * Shares its label with applyCommand but sits on the advanced form and only updates private
	 * fields, while applyCommand sits on the main form and persists.
	 */
	private Command confirmCommand        = new Command("Determined",Command.OK, 1);
	private Command cancelCommand         = new Command("Canceled",Command.CANCEL, 1);
	private Display display;	
	
	private TextField cacheSizeField    = new TextField("Cache setup", null, 5, TextField.NUMERIC);
	private ChoiceGroup cookieChoice      = new ChoiceGroup("Cookie setup", Choice.MULTIPLE);
	private ChoiceGroup networkChoice     = new ChoiceGroup("Networking", Choice.EXCLUSIVE);
	private ChoiceGroup jsChoice          = new ChoiceGroup("JS setup", Choice.MULTIPLE);
	private ChoiceGroup imageChoice       = new ChoiceGroup("Photo installed", Choice.EXCLUSIVE);
	private ChoiceGroup fontChoice        = new ChoiceGroup("Fonts installed", Choice.EXCLUSIVE);
	private ChoiceGroup subTextChoice     = new ChoiceGroup("Sub-text", Choice.EXCLUSIVE);

	private Form advancedForm             = new Form("Senior installed");
	private TextField rollWidthField     = new TextField("Width of the rolling", null, 2, TextField.NUMERIC);
	private ChoiceGroup smoothRollChoice  = new ChoiceGroup("Smooth rolling", Choice.MULTIPLE);
	private ChoiceGroup proxyChoice       = new ChoiceGroup("Agents installed", Choice.MULTIPLE);
	private TextField proxyServerField   = new TextField("Proxy Server", null, 512, TextField.URL);
	private TextField proxyPortField     = new TextField("Proxy port", null, 10, TextField.NUMERIC);
	// Download capacity
	private TextField downloadLimitField = new TextField("Gateway largest download volume (K)", null, 3, TextField.NUMERIC);
	/**
	 * Kilobytes; reset to 300 in populateAdvanced when the stored value lies outside -999..999.
	 */
	private int downloadLimit = 300;
	// traffic
	private ChoiceGroup trafficStatsChoice= new ChoiceGroup("Closed traffic statistics", Choice.MULTIPLE);
	// time
	private ChoiceGroup timeChoice        = new ChoiceGroup("District installed", Choice.EXCLUSIVE);
	/**
	 * Hours added to the device clock; populateAdvanced turns it into a selected hour and the
	 * confirm handler turns the selected hour back into an offset.
	 */
	private int timeOffset = 0;
	private ChoiceGroup rotationChoice        = new ChoiceGroup("Wang Ping installed", Choice.EXCLUSIVE);
	private int rotation = 0;
	//proxy
	private boolean proxyEnabled;
	private String proxyServer;
	private String proxyPort;
	// password
	private ChoiceGroup passwordChoice= new ChoiceGroup("Set up safety", Choice.MULTIPLE);
	private TextField passwordField   = new TextField("Password:", "", 10, TextField.PASSWORD);
	private String password;
	private boolean passwordEnabled;
	// Skin
	private ChoiceGroup skinChoice        = new ChoiceGroup("Skin installed", Choice.EXCLUSIVE);
	private int skinIndex = 0;
	private boolean hiddenTaskBar;
	private ChoiceGroup hiddenTaskBarChoice   = new ChoiceGroup("Hidden task bar", Choice.MULTIPLE);
	private ChoiceGroup fullScreenChoice      = new ChoiceGroup("Full-screen browsing", Choice.MULTIPLE);
	private ChoiceGroup accessCodeChoice      = new ChoiceGroup("Preserving access code", Choice.MULTIPLE);
	private ChoiceGroup autoLoginChoice       = new ChoiceGroup("Auto Login", Choice.MULTIPLE);
	/**
	 * Values as loaded from the store, compared in notifyBrowser against the current choices to
	 * tell the browser whether the screen layout changed.
	 */
	private boolean initialHiddenTaskBar;
	private boolean initialFullScreen;
	private ChoiceGroup backlightChoice       = new ChoiceGroup("Show installed", Choice.MULTIPLE);
	private TextField brightnessField     = new TextField("Background brightness [1-100]", null, 3, TextField.NUMERIC);
	private ChoiceGroup browserIdChoice       = new ChoiceGroup("Browser Identification", Choice.EXCLUSIVE);
	private ChoiceGroup uaTypeChoice          = new ChoiceGroup("UA types", Choice.EXCLUSIVE);
	private ChoiceGroup networkSetupChoice    = new ChoiceGroup("Network set up", Choice.MULTIPLE);
	private ChoiceGroup smallScreenChoice     = new ChoiceGroup("Optimization small screen", Choice.MULTIPLE);
	private ChoiceGroup bgColorChoice         = new ChoiceGroup("Background Color installed", Choice.EXCLUSIVE);
	private TextField customColorField    = new TextField("User-defined background color (so to fill Department, this standard)", null, 8, TextField.NUMERIC);
	private TextField memoryField         = new TextField("",  null, 8, TextField.NUMERIC);
	private TextField lineGapField           = new TextField("Shows the path", null, 1, TextField.NUMERIC);
	private long memoryReserve = 8000; // memory kept free, in bytes
	/**
	 * Color as 0xRRGGBB, either one of bgColors or a custom value from customColorField.
	 */
	private int bgColor        = 0xFFFFFF;
	private int lineGap;
	/**
	 * Runtime total memory read while building the advanced form; the memory field shows and
	 * accepts the limit as total minus reserve, in kilobytes.
	 */
	private long totalMemory;
	private int browserIndex = 0;
	private int uaTypeIndex = 0;
	// The width of the screen rolling
	private int rollWidth;
	// time
	private int currentHour = 0;
	// shows that you need to confirm the process state
	private StringItem resultItem;
	private Form resultForm;
	public Browser browser;
	/** background color */
	private int[] bgColors = new int[] {
			0xFFFFFF,
			0xE6E6E6,
			0xDFFFFF,
			0xF8BCFE,
			0x000000
	};
	// All sub text size options (kB)
	private int[] subTextSizes = new int[] {
			0, 8, 15, 25, 50, 100, 200
	};

	/**
	 * Loads settings from the store before building the controls, because populateSetup reads
	 * SettingsStore fields directly.
	 */
	public SettingsForm(Display display, Browser browser, boolean hasDeviceControl) {
		super("Setup");
		this.display  = display;
		this.browser = browser;
		addCommand(applyCommand);
		addCommand(backCommand);
		setCommandListener(this);
		SettingsStore.loadSettings();
		populateSetup();
		// size()-1 is the position of the brightness field, the last item appended, so the
		// backlight choice lands just before it; without device control it is never shown, and
		// saveSettings reads the selection populateSetup set from the store.
		if (hasDeviceControl) insert(size() - 1, backlightChoice); // Nokia API: the backlight choice, before the brightness
	}

	/**
	 * Copies every stored value into the private fields and main-form controls in display order,
	 * then builds the advanced form. It must run once only: the choice groups are appended to, so
	 * a second call would duplicate their entries.
	 */
	private void populateSetup() {
		setCommandListener(this);
		addCommand(applyCommand);
		addCommand(restoreCommand);
		addCommand(collateCommand);
		addCommand(setupCommand);
		addCommand(advancedCommand);
		// Read the current settings
		password     = SettingsStore.password;
		proxyPort    = SettingsStore.proxyPort;
		proxyServer  = SettingsStore.proxyServer;
		proxyEnabled = SettingsStore.proxyEnabled;
		passwordEnabled  = SettingsStore.passwordEnabled;
		rotation        = SettingsStore.rotation;
		timeOffset       = SettingsStore.timeOffset;
		skinIndex        = SettingsStore.skinIndex;
		memoryReserve    = SettingsStore.memoryReserve;
		bgColor          = SettingsStore.backColor;
		rollWidth        = SettingsStore.rollWidth;
		browserIndex     = SettingsStore.browserIndex;
		uaTypeIndex       = SettingsStore.uaTypeIndex;
		initialFullScreen = SettingsStore.fullScreen;
		initialHiddenTaskBar = SettingsStore.hiddenTaskBar;
		lineGap = SettingsStore.lineGap;
		downloadLimit = SettingsStore.downloadLimit;
		// Starts equal to initialHiddenTaskBar, so notifyBrowser sees no change until the advanced
		// form is confirmed with a different value.
		hiddenTaskBar = SettingsStore.hiddenTaskBar;
		// Cache setup
		cacheSizeField.setString(String.valueOf(SettingsStore.maxEntries));
		append(cacheSizeField);
		// Index 0 stands for useMonternet true and index 1 for false; saveSettings reads it back
		// through isSelected(0).
		this.networkChoice.append("MONTERNET way",null);
		networkChoice.append("Direct Internet Link",null);
		if (SettingsStore.useMonternet) {
			this.networkChoice.setSelectedIndex(0, true);
		} else {
			this.networkChoice.setSelectedIndex(1, true);
		}
		append(networkChoice);
		append(networkSetupChoice);
		networkSetupChoice.append("Second Link", null);
		networkSetupChoice.setSelectedIndex(0, SettingsStore.secondLink);
		// Font setup
		fontChoice.append("The small print", null);
		fontChoice.append("Font", null);
		fontChoice.append("Large fonts", null);
		// The stored fontSize and imageMode are used directly as indexes into 3 and 5 entries
		// respectively.
		fontChoice.setSelectedIndex(SettingsStore.fontSize, true);
		append(fontChoice);
		// Photo setup
		imageChoice.append("No map", null);
		imageChoice.append("Microfilm", null);
		imageChoice.append("Low Choi", null);
		imageChoice.append("Standard", null);
		imageChoice.append("Full Color", null);
		imageChoice.setSelectedIndex(SettingsStore.imageMode, true);
		append(imageChoice);
		// Sub-text size
		for ( int i=0; i<subTextSizes.length; i++ ) {
			if (subTextSizes[i]==0) {
				subTextChoice.append("Sub not",null);
			} else {
				subTextChoice.append( subTextSizes[i]+"K", null );
			}
		}
		// A stored size not in the list selects entry 0, which is size 0.
		int subTextIndex = indexOfSubText();
		subTextChoice.setSelectedIndex(subTextIndex, true );
		append(subTextChoice);
		// Cookie should be used
		cookieChoice.append("Cookie use", null);
		cookieChoice.setSelectedIndex(0, SettingsStore.cookies);
		append(cookieChoice);
		// JavaScript support
		jsChoice.append("JS support", null);
		jsChoice.setSelectedIndex(0, SettingsStore.javascript);
		append(jsChoice);
		// layout for small screen?
		smallScreenChoice.append("Optimization small screen", null);
		append(smallScreenChoice);
		smallScreenChoice.setSelectedIndex(0, SettingsStore.smallScreen);
		// Smooth rolling?
		smoothRollChoice.append("Smooth rolling", null);
		append(smoothRollChoice);
		smoothRollChoice.setSelectedIndex(0, SettingsStore.smoothScroll);
		// full-screen browsing?
		fullScreenChoice.append("Full-screen browsing", null);
		append(fullScreenChoice);
		fullScreenChoice.setSelectedIndex(0, SettingsStore.fullScreen);
		// access code
		accessCodeChoice.append("Preserving access code", null);
		append(accessCodeChoice);
		accessCodeChoice.setSelectedIndex(0, SettingsStore.saveAccessCode);
		// Auto Login
		autoLoginChoice.append("Auto Login", null);
		append(autoLoginChoice);
		autoLoginChoice.setSelectedIndex(0, SettingsStore.autoLogin);
		// flow statistics
		trafficStatsChoice.append("Closed", null);
		append(trafficStatsChoice);
		trafficStatsChoice.setSelectedIndex(0, SettingsStore.trafficStatsClosed);
		// the backlight show
		backlightChoice.append("Background Light show", null);
		backlightChoice.setSelectedIndex(0, SettingsStore.backlight);
		// The backlight choice is filled here but appended only by the constructor, when device
		// control is available.
		brightnessField.setString(""+SettingsStore.brightness);
		// the screen brightness
		append(brightnessField);
		populateAdvanced();
	}

	/**
	 * Builds the advanced form from the private fields set by populateSetup, replacing some
	 * out-of-range values so their controls get a valid selection or text.
	 */
	private void populateAdvanced() { // advanced options
		advancedForm.addCommand(cancelCommand);
		advancedForm.addCommand(confirmCommand);
		advancedForm.setCommandListener(this);
		// task bar
		hiddenTaskBarChoice.append("Hidden task bar", null);
		advancedForm.append(hiddenTaskBarChoice);
		hiddenTaskBarChoice.setSelectedIndex(0, hiddenTaskBar);
		// browserId identifies
		browserIdChoice.append("Web", null);
		browserIdChoice.append("Wap", null);
		advancedForm.append(browserIdChoice);
		browserIdChoice.setSelectedIndex(browserIndex, true );
		// Ua type
		uaTypeChoice.append("Not to transmit UA", null);
		uaTypeChoice.append("Standard types", null);
		uaTypeChoice.append("Special type 1", null);
		uaTypeChoice.append("Special type 2", null);
		advancedForm.append(uaTypeChoice);
		// An index outside the four entries falls back to 0; a stored 7, for example, selects the
		// first entry.
		if (uaTypeIndex>=uaTypeChoice.size() || uaTypeIndex < 0) {
			uaTypeIndex = 0;
		}
		uaTypeChoice.setSelectedIndex(uaTypeIndex, true );
		// Skin
		skinChoice.append("Standard", null);
		skinChoice.append("Pigmented", null);
		skinChoice.append("Light purple", null);
		skinChoice.append("Black", null);
		skinChoice.append("Orange", null);
		skinChoice.append("Cyan", null);
		skinChoice.setSelectedIndex(skinIndex, true );
		advancedForm.append(skinChoice);
		rotationChoice.append("Wang left", null);
		rotationChoice.append("Right Wang", null);
		rotationChoice.setSelectedIndex(rotation,true);
		advancedForm.append(rotationChoice);
		// line gap
		lineGapField.setString(lineGap+"");
		advancedForm.append(lineGapField);
		// Background Color
		bgColorChoice.append("No",              null);
		bgColorChoice.append("Standard",          null);
		bgColorChoice.append("Green",              null);
		bgColorChoice.append("Qianzi",             null);
		bgColorChoice.append("Black",             null);
		// When bgColor is not a preset, indexOfBgColor gives 0 and the custom field shows the
		// color in decimal, e.g. 0x00FF00 shows as 65280.
		int bgIndex = indexOfBgColor();
		bgColorChoice.setSelectedIndex( bgIndex, true );
		if ( bgColor!=bgColors[bgIndex] ) {
			customColorField.setString( bgColor+"" );
		}
		advancedForm.append(bgColorChoice);
		advancedForm.append(customColorField);
		// time zone
		Calendar calendar = Calendar.getInstance();
		currentHour      = calendar.get(Calendar.HOUR_OF_DAY);
		if (timeOffset>-24 && timeOffset<24) {
			currentHour = (currentHour + timeOffset + 24) % 24;
		}
		int minute    = calendar.get(Calendar.MINUTE);
		for (int i=0; i<24; i++) {
			// Each of the 24 entries reads hour:minute with the minute read once here and not
			// zero-padded, so hour 9 at minute 5 reads 9:5; only the index matters when
			// confirming.
			timeChoice.append(i + ":" + minute, null);
		}
		if ((currentHour<0||currentHour>=24)) {
			currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		}
		timeChoice.setSelectedIndex(currentHour, true);
		advancedForm.append(timeChoice);
		// The width of the screen rolling
		if ( rollWidth>99 || rollWidth< -99) {
			rollWidth = 2;
		}
		// display the width of the screen rolling
		advancedForm.append(rollWidthField);
		rollWidthField.setString( String.valueOf(rollWidth) );
		advancedForm.append(downloadLimitField);
		if ( downloadLimit>999 || downloadLimit< -999) {
			downloadLimit = 300;
		}
		downloadLimitField.setString(""+downloadLimit);
		// With 2,048,000 bytes total and an 8,000-byte reserve, the label range is 1000-1992K and
		// the field shows 2,040,000/1024 = 1992.
		totalMemory = Runtime.getRuntime().totalMemory();
		memoryField.setLabel("Maximum use of memory (" + (totalMemory/2048) + "-" + ((totalMemory-8000)/1024) + "K)");
		memoryField.setString( ((totalMemory-memoryReserve)/1024) +"");
		advancedForm.append(memoryField);
		passwordChoice.append("Password protection procedures", null);
		passwordChoice.setSelectedIndex(0, passwordEnabled);
		passwordField.setString(password);
		advancedForm.append(passwordChoice);
		advancedForm.append(passwordField);
		proxyChoice.append("Proxy opening", null);
		proxyChoice.setSelectedIndex(0, proxyEnabled);
		advancedForm.append(proxyChoice);
		proxyServerField.setString(proxyServer);
		proxyPortField.setString(proxyPort);
		advancedForm.append(proxyServerField);
		advancedForm.append(proxyPortField);
	}

	/**
	 * Handles commands from the main form, the advanced form and the result form, since all three
	 * use this listener.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c==backCommand) {
			// When the browser's current URL starts with startpage:, showStartPage(false) is
			// called before the browser is shown again.
			if (browser.currentPageUrl != null && browser.currentPageUrl.startsWith("startpage:")) {
				browser.showStartPage(false);
			}
			display.setCurrent(browser);
		} else if (c==collateCommand) {
			showConfirm("Begin confirmation!", "Debris collate");
		} else if (c==exitCommand) {
			// Exit on the result form goes back to this main form.
			display.setCurrent(this);
		} else if (c==restoreCommand) {
			showConfirm("Resumption of initial state?", "Reinstated");
		} else if (c==applyCommand) {
			try {
				// saveSettings returns false after showing its own alert for a cache size outside
				// 0..9; a non-numeric cache size makes Integer.parseInt throw, and the catch
				// reports it as a failure.
				if (!saveSettings()) {
					return;
				}
				notifyBrowser();
				BrowserUtils.showAlertDefault(display, "Success!", browser);
			} catch (Exception e) {
				BrowserUtils.showAlertDefault(display, "Failure:" + e.getMessage(), this);
			}
		} else if (c==startCommand) {
			// The title set by showConfirm picks the action, so the titles passed there and tested
			// here must match exactly.
			if (resultForm.getTitle().equals("Reinstated")) {
				restoreDefaults();
			} else {
				collateData();
			}
		} else if (c==setupCommand) {
			display.setCurrent(new KeyMapCanvas(display, this));
		} else if (c==advancedCommand) {
			display.setCurrent(advancedForm);
		} else if (c==cancelCommand) {
			display.setCurrent(this);
		} else if (c==confirmCommand) {
			// Checks run in order: roll width against browser.contentWidth, then a non-empty
			// password when protection is on, then memory. Each rejection alerts over the advanced
			// form and returns.
			int rollWidthNew = BrowserUtils.parseIntSafe(rollWidthField.getString().trim());
			if (rollWidthNew > browser.contentWidth) {
				BrowserUtils.showAlertDefault(display, "Can not exceed the width of the screen rolling!", advancedForm);
				return;
			}
			String passwordNew;
			boolean passwordEnabledNew = passwordChoice.isSelected(0);
			if (passwordEnabledNew) {
				passwordNew = passwordField.getString().trim();
				if (passwordNew.length()==0) {
					BrowserUtils.showAlertDefault(display, "PIN air!", advancedForm);
					return;
				}
				password = passwordNew;
			} else {
				passwordNew = "";
				password = "";
			}
			passwordEnabled = passwordEnabledNew;
			proxyEnabled = proxyChoice.isSelected(0);
			proxyPort    = proxyPortField.getString().trim();
			proxyServer  = proxyServerField.getString().trim();
			// Stores the chosen hour as an offset from the current device hour: choosing 3 at hour
			// 22 gives -19, and populateAdvanced later shows (22-19+24)%24 = 3.
			currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			if (timeChoice.getSelectedIndex()>=0) {
				timeOffset = timeChoice.getSelectedIndex() - currentHour;
			} else {
				timeOffset = 0;
			}
			downloadLimit = BrowserUtils.parseIntSafe(downloadLimitField.getString());
			rotation = rotationChoice.getSelectedIndex();
			skinIndex = skinChoice.getSelectedIndex();
			// The entry is in kB and must lie between half of total memory and total minus 8000
			// bytes, e.g. 1000..1992 with 2,048,000 bytes total. Entering 1500 sets the reserve to
			// 2,048,000-1,536,000 = 512,000 bytes. Values assigned above this check stay assigned
			// when it rejects.
			long memoryTmp = BrowserUtils.parseIntSafe(memoryField.getString().trim());
			if (memoryTmp*1024 > totalMemory-8000 || memoryTmp*1024 < totalMemory/2) {
				BrowserUtils.showAlertDefault(display, "Memory beyond!", advancedForm);
				return;
			}
			memoryReserve = totalMemory - memoryTmp*1024;
			lineGap = BrowserUtils.parseIntSafe(lineGapField.getString());
			rollWidth = rollWidthNew;
			browserIndex = browserIdChoice.getSelectedIndex();
			uaTypeIndex = uaTypeChoice.getSelectedIndex();
			hiddenTaskBar = hiddenTaskBarChoice.isSelected(0);
			// The preset color is taken first; a custom entry in 0..0xFFFFFF then overrides it, so
			// 255 gives 0x0000FF.
			bgColor = bgColors[ bgColorChoice.getSelectedIndex() ];
			int customColor = BrowserUtils.parseIntSafe( customColorField.getString() );
			if (customColorField.size()>0 && customColor>=0 && customColor<=0xffffff) {
				bgColor = customColor;
			}
			// Nothing is persisted here; these values reach SettingsStore only when Apply runs
			// saveSettings.
			display.setCurrent(this);
		}
	}

	/** stores the settings; returns false if the cache size is out of range */
	private boolean saveSettings() {
		// Accepts 0..9; an empty or non-numeric entry throws NumberFormatException to the caller.
		int cacheSize = Integer.parseInt(cacheSizeField.getString().trim());
		if (cacheSize>9 || cacheSize<0) {
			BrowserUtils.showAlertDefault(display, " Cache can not exceed 9 or less 0!", this);
			return false;
		}
		SettingsStore.maxEntries = cacheSize;
		SettingsStore.useMonternet = networkChoice.isSelected(0);
		SettingsStore.fontSize = fontChoice.getSelectedIndex();
		SettingsStore.imageMode = imageChoice.getSelectedIndex();
		// Values edited on the advanced form come from the private fields set on confirm, while
		// main-form values are read from the controls directly.
		SettingsStore.memoryReserve = memoryReserve;
		SettingsStore.backColor = bgColor;
		SettingsStore.passwordEnabled = passwordEnabled;
		SettingsStore.rotation = rotation;
		SettingsStore.timeOffset = timeOffset;
		SettingsStore.password = password;
		SettingsStore.proxyEnabled = proxyEnabled;
		SettingsStore.proxyServer = proxyServer;
		SettingsStore.proxyPort = proxyPort;
		SettingsStore.downloadLimit = downloadLimit;
		SettingsStore.trafficStatsClosed = trafficStatsChoice.isSelected(0);
		SettingsStore.smoothScroll = smoothRollChoice.isSelected(0);
		SettingsStore.lineGap = lineGap;
		SettingsStore.skinIndex = skinIndex;
		SettingsStore.browserIndex = browserIndex;
		SettingsStore.uaTypeIndex = uaTypeIndex;
		SettingsStore.rollWidth = rollWidth;
		SettingsStore.smallScreen = smallScreenChoice.isSelected(0);
		SettingsStore.secondLink = networkSetupChoice.isSelected(0);
		SettingsStore.cookies = cookieChoice.isSelected(0);
		SettingsStore.saveAccessCode = accessCodeChoice.isSelected(0);
		SettingsStore.autoLogin = autoLoginChoice.isSelected(0);
		SettingsStore.hiddenTaskBar = hiddenTaskBar;
		SettingsStore.fullScreen = fullScreenChoice.isSelected(0);
		// update sub-text size
		int subIndex = subTextChoice.getSelectedIndex();
		SettingsStore.subTextSize = subTextSizes[ subIndex ];
		// the backlight show
		SettingsStore.backlight = backlightChoice.isSelected(0);
		try {
			// An empty or non-numeric brightness falls back to 100.
			SettingsStore.brightness = Integer.parseInt( brightnessField.getString() );
		} catch (Exception e) {
			SettingsStore.brightness = 100;
		}
		// JavaScript support
		SettingsStore.javascript = jsChoice.isSelected(0);
		// Persists the updated static values through the store; returning true tells the caller to
		// notify the browser.
		SettingsStore.saveSettings();
		return true;
	}
	/** shows a new form with the given title and message, asking to confirm the process */
	private void showConfirm(String message, String title) {
		// Each call builds a fresh result form with exit and start commands; its title is what the
		// start handler tests later.
		resultItem = new StringItem("", message);
		resultForm = null;
		resultForm = new Form(title);
		resultForm.setCommandListener(this);
		resultForm.append(resultItem);
		resultForm.addCommand(exitCommand);
		resultForm.addCommand(startCommand);
		display.setCurrent(resultForm);
	}

	/**
	 * Runs from start on the restore form; start is removed and only exit is put back, so the
	 * action cannot be started twice from that form.
	 */
	private void restoreDefaults() {
		resultForm.removeCommand(exitCommand);
		resultForm.removeCommand(startCommand);
		SettingsStore.restoreDefaults();
		resultForm.addCommand(exitCommand);
		notifyBrowser();
		resultItem.setText("Has been restored!");
	}

	/**
	 * Cleans the store's storage and memory while the result form has no commands. On success the
	 * text changes to the finished message; on an exception only exit is restored and the text
	 * stays as it was.
	 */
	private void collateData() {
		resultForm.removeCommand(exitCommand);
		resultForm.removeCommand(startCommand);
		resultItem.setLabel("Collating, please do not withdraw from!");
		try {
		    String finishedMessage = "Completed!";
		    resultItem.setLabel("Being collated....");
			SettingsStore.cleanStorage();
			SettingsStore.cleanMemory();
			resultItem.setText(finishedMessage);
			resultForm.addCommand(exitCommand);
		} catch (Exception e) {
			resultForm.addCommand(exitCommand);
		}
	}
	/**
	 * remind browser Settings have changed
	 */
	public final void notifyBrowser() {
		// True when neither the hidden task bar setting nor the full-screen choice differs from
		// the values loaded at construction; it is passed on to rebuildAllPages.
		boolean fullScreenUnchanged = hiddenTaskBar == initialHiddenTaskBar  && initialFullScreen == fullScreenChoice.isSelected(0);
		browser.controller.rebuildAllPages( fullScreenUnchanged );
	}
	/** Returns the index of the current background color in the list, or 0 if it is not a standard color. */
	private int indexOfBgColor() {
		// Linear scan of the presets; the first match wins.
		for (int i=0; i<bgColors.length; i++ ) {
			if ( bgColor==bgColors[i] ) return i;
		}
		return 0;
	}
	/** Returns the index of the current sub-text size in the list, or 0 if it is not a standard size. */
	private int indexOfSubText() {
		for (int i=0; i<subTextSizes.length; i++ ) {
			if ( SettingsStore.subTextSize==subTextSizes[i] ) return i;
		}
		return 0;
	}


}
