/*
 * Tests the settings screens by reading SettingsForm's private fields by reflection, setting
 * choices and text in them, and then running the form's commands on the display's event thread as
 * the phone would. Results are checked in SettingsStore, in the rendered page and after a
 * quit-and-launch cycle, so persistence is covered too. The @After method restores defaults and
 * clears the key map, so each test starts from the same stored state. ScreenTest reuses several of
 * the static helpers.
 */
import static org.junit.Assert.*;

import com.nokia.mid.ui.DeviceControl;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Settings (Installed > System, both pages): change, keep after a restart, restore defaults, "Debris
 * collate", password asked at start, backlight; key mapping (Setup > "Press set up"); clear data
 * (Tool > Removal).
 */
public class SettingsTest {
    @Before
    public void browserShown() throws Exception {
        Phone.home();
    }

    @After
    public void defaults() {
        // Runs even when a test fails part way, so changed settings and key mappings never carry
        // over to the next test.
        SettingsStore.restoreDefaults();
        SettingsStore.setKeyMap("");
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so the field must be declared by the
        // object's own class and not a superclass. T is inferred at the call site, and a wrong
        // type shows up there as a ClassCastException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** Runs on the event thread, as the phone delivers commands and keys. */
    interface Action {
        void run() throws Exception;
    }

    static void run(Action r) throws Exception {
        // The latch of one lets the test thread block until the queued action has run.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // callSerially queues the action on the event thread, where the phone delivers commands
        // and keys, so a command runs as it would on the device.
        Display.getDisplay(WebClient.instance).callSerially(() -> {
            try {
                r.run();
            } catch (Exception e) {
                // Checked exceptions are wrapped and thrown on the event thread, not here; the
                // finally block still counts down, so await always returns.
                throw new RuntimeException(e);
            } finally {
                done.countDown();
            }
        });
        // Waits without a timeout for the action to finish.
        done.await();
    }

    /** The form's own command (a field of SettingsForm) given to its commandAction. */
    static void command(SettingsForm form, String name, Displayable on) throws Exception {
        // The command is read by field name, and on is the screen it is delivered from, either the
        // main form or the advanced page.
        Command c = get(form, name);
        run(() -> form.commandAction(c, on));
    }

    static void alert(String text) throws Exception {
        // Waits until an Alert is current whose text contains the given text.
        Phone.waitFor("alert " + text, () -> Phone.current() instanceof Alert
                && ((Alert) Phone.current()).getString().contains(text));
    }

    static SettingsForm settings() throws Exception {
        // systemItem opens the settings, and Phone.shown returns the form once it is on screen.
        Phone.menu(Phone.controller().systemItem);
        return Phone.shown(SettingsForm.class);
    }

    static Form advanced(SettingsForm form) throws Exception {
        command(form, "advancedCommand", form);
        // advancedForm belongs to SettingsForm, and its controls such as skinChoice and
        // passwordChoice are fields of SettingsForm, which is why the tests read them from form.
        Form advanced = get(form, "advancedForm");
        Phone.waitFor("the advanced page", () -> Phone.current() == advanced);
        return advanced;
    }

    static Form result(SettingsForm form) throws Exception {
        // resultForm serves both the confirmation before restore or collate and the result shown
        // after it.
        Form result = get(form, "resultForm");
        Phone.waitFor("the confirmation", () -> Phone.current() == result);
        return result;
    }

    @Test
    public void settingsChangeKeepAfterRestartRestoreAndCollate() throws Exception {
        // Font index 2 is expected to give a large font, and the cache size is entered as text.
        SettingsForm form = settings();
        ((ChoiceGroup) get(form, "fontChoice")).setSelectedIndex(2, true);
        ((TextField) get(form, "cacheSizeField")).setString("3");
        Form advanced = advanced(form);
        ((ChoiceGroup) get(form, "skinChoice")).setSelectedIndex(3, true);
        // Confirming the advanced page returns to the main form, and apply then saves both pages.
        command(form, "confirmCommand", advanced);
        Phone.shown(SettingsForm.class);
        command(form, "applyCommand", form);
        alert("Success!");
        // The applied values are checked only once the page is showing again.
        Phone.waitFor("the page", () -> Phone.current() == Phone.page());
        assertEquals(Font.SIZE_LARGE, Phone.page().font.getSize());
        assertEquals(3, Phone.page().cacheCapacity);
        assertSame(BrowserUtils.themeColors[3], BrowserController.colors);

        // Overwriting the values in memory means the checks after relaunch can pass only if they
        // come from what was saved.
        SettingsStore.fontSize = 0;
        SettingsStore.maxEntries = 6;
        SettingsStore.skinIndex = 0;
        Phone.quit();
        Phone.launch();
        Phone.startPage();
        assertEquals(2, SettingsStore.fontSize);
        assertEquals(Font.SIZE_LARGE, Phone.page().font.getSize());
        assertEquals(3, Phone.page().cacheCapacity);
        assertSame(BrowserUtils.themeColors[3], BrowserController.colors);

        form = settings();
        // Restore first shows a confirmation page titled Reinstated, and startCommand carries it
        // out.
        command(form, "restoreCommand", form);
        Form confirm = result(form);
        assertEquals("Reinstated", confirm.getTitle());
        command(form, "startCommand", confirm);
        assertEquals("Has been restored!", ((StringItem) get(form, "resultItem")).getText());
        assertEquals(Font.SIZE_SMALL, Phone.page().font.getSize());
        // Reloading overwrites the 2 with the stored 0, proving the restored defaults were saved
        // and not only applied in memory.
        SettingsStore.fontSize = 2;
        SettingsStore.loadSettings();
        assertEquals(0, SettingsStore.fontSize);
        assertEquals(6, SettingsStore.maxEntries);

        // Two bookmarks are stored so collating has records to compact; both must survive in order
        // with label and address intact.
        SettingsStore.saveBookmark(-1, "First", "http://a.example/", "", false);
        SettingsStore.saveBookmark(-1, "Second", "http://b.example/", "", false);
        command(form, "collateCommand", form);
        confirm = result(form);
        assertEquals("Debris collate", confirm.getTitle());
        command(form, "startCommand", confirm);
        assertEquals("Completed!", ((StringItem) get(form, "resultItem")).getText());
        ItemState[] kept = SettingsStore.loadBookmarks();
        assertEquals(2, kept.length);
        assertEquals("First", kept[0].label);
        assertEquals("http://b.example/", kept[1].value);
        command(form, "backCommand", form);
        Phone.waitFor("the page", () -> Phone.current() == Phone.page());
        // The bookmark store is removed so later tests start without bookmarks.
        SettingsStore.deleteBookmarkStore();
    }

    @Test
    public void passwordIsAskedAtStartAndAWrongOneDoesNotOpenTheBrowser() throws Exception {
        SettingsForm form = settings();
        Form advanced = advanced(form);
        ((ChoiceGroup) get(form, "passwordChoice")).setSelectedIndex(0, true);
        ((TextField) get(form, "passwordField")).setString("2468");
        command(form, "confirmCommand", advanced);
        Phone.shown(SettingsForm.class);
        command(form, "applyCommand", form);
        alert("Success!");

        // The flag is cleared in memory, so the prompt at launch must come from the saved setting.
        SettingsStore.passwordEnabled = false;
        Phone.quit();
        Phone.launch();
        // At launch a TextBox asks for the password before any browser controller exists.
        TextBox box = Phone.shown(TextBox.class);
        assertEquals("Password protection procedures", box.getTitle());
        WebClient client = WebClient.instance;
        Command ok = Phone.command(box, "Determined");
        box.setString("1111");
        // A wrong PIN gives an alert, leaves controller null and brings the password box back.
        run(() -> client.commandAction(ok, box));
        alert("Wrong password");
        assertNull(get(client, "controller"));
        Phone.waitFor("the password box again", () -> Phone.current() == box);
        box.setString("2468");
        // The right PIN creates the controller and moves off the password box.
        run(() -> client.commandAction(ok, box));
        assertNotNull(Phone.controller());
        Phone.waitFor("the password box to go", () -> Phone.current() != box);
        Phone.startPage();
    }

    @Test
    public void backlightFollowsTheSettingOnAPhoneWithTheNokiaApi() throws Exception {
        SettingsForm form = settings();
        ChoiceGroup backlight = get(form, "backlightChoice");
        // The backlight choice sits second from the end of the form.
        assertSame(backlight, form.get(form.size() - 2));
        backlight.setSelectedIndex(0, true);
        ((TextField) get(form, "brightnessField")).setString("40");
        command(form, "applyCommand", form);
        alert("Success!");
        // The brightness entered on the form, 40, reaches DeviceControl as the light level.
        assertEquals(40, DeviceControl.lightLevel);
    }

    @Test
    public void advancedPageKeepsTheChosenBackgroundAndAClockSetBack() throws Exception {
        SettingsStore.timeOffset = -1; // a time zone one hour behind, chosen before
        // Saved before the form opens, so the form reads the offset from storage.
        SettingsStore.saveSettings();
        SettingsForm form = settings();
        Form advanced = advanced(form);
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        // The time choice shows the local hour shifted by the offset: at hour 0 with offset -1, (0
        // + 23) % 24 gives 23, and the +23 keeps the index from going negative.
        assertEquals((hour + 23) % 24, ((ChoiceGroup) get(form, "timeChoice")).getSelectedIndex());
        ((ChoiceGroup) get(form, "bgColorChoice")).setSelectedIndex(2, true); // "Green", on the default white
        command(form, "confirmCommand", advanced);
        Phone.shown(SettingsForm.class);
        command(form, "applyCommand", form);
        alert("Success!");
        assertEquals(0xDFFFFF, SettingsStore.backColor);
        // The offset may be stored as -1 or 23; normalising with +24 and %24 accepts both, for
        // example -1 + 24 = 23.
        assertEquals(23, (SettingsStore.timeOffset + 24) % 24);
    }

    @Test
    public void settingsFormsRejectValuesOutOfRange() throws Exception {
        SettingsForm form = settings();
        ((TextField) get(form, "cacheSizeField")).setString("12");
        command(form, "applyCommand", form);
        alert("Cache can not exceed 9 or less 0!");
        SettingsStore.loadSettings();
        assertEquals(6, SettingsStore.maxEntries);

        Form advanced = advanced(form);
        ((ChoiceGroup) get(form, "passwordChoice")).setSelectedIndex(0, true);
        ((TextField) get(form, "passwordField")).setString(" ");
        command(form, "confirmCommand", advanced);
        alert("PIN air!");
        ((ChoiceGroup) get(form, "passwordChoice")).setSelectedIndex(0, false);
        ((TextField) get(form, "memoryField")).setString("1");
        command(form, "confirmCommand", advanced);
        alert("Memory beyond!");
        assertFalse(SettingsStore.passwordEnabled);
        command(form, "backCommand", form);
    }

    @Test
    public void keyMappingIsSetKeptAfterRestartAndReset() throws Exception {
        SettingsForm form = settings();
        command(form, "setupCommand", form);
        KeyMapCanvas keys = Phone.shown(KeyMapCanvas.class);
        // Keys are pressed on the mapping canvas through run so they arrive on the event thread.
        run(() -> keys.keyPressed(Canvas.KEY_NUM9)); // the selected first row, "Menu", on key 9
        run(() -> keys.commandAction(Phone.command(keys, "Preservation"), keys));
        alert("Successful preservation!");
        command(form, "backCommand", form);
        Phone.waitFor("the page", () -> Phone.current() == Phone.page());
        // With the mapping saved, key 9 opens the menu (mode 1) and a second press moves it to
        // mode 2.
        Phone.key(Canvas.KEY_NUM9);
        assertEquals(1, Phone.page().menu.mode);
        Phone.key(Canvas.KEY_NUM9);
        assertEquals(2, Phone.page().menu.mode);

        // The page's in-memory mapping is dropped, so after the relaunch it must be reloaded from
        // storage.
        Phone.page().keyMappings = null;
        Phone.quit();
        Phone.launch();
        Phone.startPage();
        // After the restart key 0 no longer opens the menu while 9 does; the second 9 moves the
        // menu on again.
        Phone.key(Canvas.KEY_NUM0);
        assertNotEquals(1, Phone.page().menu.mode);
        Phone.key(Canvas.KEY_NUM9);
        assertEquals(1, Phone.page().menu.mode);
        Phone.key(Canvas.KEY_NUM9);

        form = settings();
        command(form, "setupCommand", form);
        KeyMapCanvas again = Phone.shown(KeyMapCanvas.class);
        // Resetting to the defaults and then saving stores the default mapping, so key 0 opens the
        // menu again.
        run(() -> again.commandAction(Phone.command(again, "Resumption of acquiescence"), again));
        run(() -> again.commandAction(Phone.command(again, "Preservation"), again));
        alert("Successful preservation!");
        command(form, "backCommand", form);
        Phone.waitFor("the page", () -> Phone.current() == Phone.page());
        Phone.key(Canvas.KEY_NUM0);
        assertEquals(1, Phone.page().menu.mode);
        Phone.key(Canvas.KEY_NUM0);
    }

    @Test
    public void removalClearsHistoryTrafficCacheAndRecentlyTyped() throws Exception {
        BrowserController c = Phone.controller();
        Phone.menu(c.addressItem);
        AddressForm address = Phone.shown(AddressForm.class);
        ((TextField) get(address, "addressField")).setString(Phone.site + "/set-page.html");
        run(() -> address.commandAction((Command) get(address, "okCommand"), address));
        Browser page = Phone.loaded();
        assertTrue(Phone.text(page), Phone.text(page).contains("Settings test page"));
        // The stored data size has grown from loading the page, and the recent addresses now
        // include it.
        assertTrue(SettingsStore.getDataSize() > 0);
        assertTrue(SettingsStore.getRecentUrls().contains("set-page.html"));
        // The home page lists the visited page, labelled Set page.
        Phone.menu(c.homePageItem);
        assertTrue(Phone.text(page).contains("Set page"));
        PageData cached = null;
        // Keeps the last cache entry whose url contains set-page, so the test can later check that
        // removal freed its items.
        for (PageData d : page.cache) {
            cached = d != null && String.valueOf(d.url).contains("set-page") ? d : cached;
        }
        assertNotNull(cached.pageItems);

        Phone.menu(c.removalItem);
        List remove = Phone.shown(List.class);
        // Selects the first four rows of the multiple-choice removal list before confirming.
        for (int i = 0; i < 4; i++) {
            remove.setSelectedIndex(i, true);
        }
        // The controller handles the list's Determined command and then returns to the page.
        run(() -> c.commandAction(Phone.command(remove, "Determined"), remove));
        Phone.waitFor("the page", () -> Phone.current() == page);
        // History, data size, the cached items and the recent addresses are all cleared.
        assertFalse(Phone.text(page).contains("Set page"));
        assertEquals("", SettingsStore.getHistory());
        assertEquals(0, SettingsStore.getDataSize());
        assertNull(cached.pageItems);
        assertEquals("", SettingsStore.getRecentUrls());
        Phone.menu(c.addressItem);
        // After removal the address form's recent choices hold just one entry.
        assertEquals(1, ((ChoiceGroup) get(Phone.shown(AddressForm.class), "recentChoices")).size());
    }
}
