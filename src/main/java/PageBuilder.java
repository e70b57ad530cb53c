/*
 * Lays out a page by appending positioned items to the browser's item list and advancing a cursor
 * (x, y) together with the height of the current line. Each add method measures its content with
 * the given Font, then either keeps it on the current line (growLine) or starts a new one
 * (newLine), creates an item at the cursor and moves x past it. Form methods also register
 * Settings with a Form2 or SettingList and push a control whose component index is the position
 * its item takes in browser.rows. Images of unknown size are recorded as pending, and flushImages
 * later re-flows the items, slots and anchors after them. reset returns all of this state to its
 * starting values for a new layout pass.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Lays out page content into the browser's item list, tracking the current
 * cursor position and the height of the current line.
 */
public final class PageBuilder {
    /**
     * Layout target: its rows, pageItems, slots, anchorMap, images and pageHeight are read and
     * changed by almost every method.
     */
    private Browser browser;
    /**
     * Cursor position: x is the next free horizontal pixel and y is the top of the current line;
     * newLine puts x back at marginX.
     */
    public int x;
    public int y;
    /**
     * Height of the current line; newLine advances y by it plus SettingsStore.lineGap, while growLine
     * only ever increases it.
     */
    private int lineHeight;
    public int width;
    private int marginX;
    public String pendingAnchor;
    /**
     * A value of -1 means no link colour; otherwise addText uses it for control text when the
     * caller passes a negative color.
     */
    public int linkColor = -1;
    /**
     * Most recent slot from beginSlot; every item created afterwards is attached to it through
     * setSlot.
     */
    private Slot slot;
    /**
     * Stays 0 until the cursor first passes browser.canvasHeight, then becomes 1, so that reason
     * triggers browser.repaintCanvas once per layout pass.
     */
    private int refreshState;
    /**
     * May be null; when present, its font gives the starting line height and its cancelled flag
     * makes addText return early.
     */
    private WapPageLoader loader;
    /**
     * When true, plain text is treated like a control: it may be moved whole to the next line and
     * gets a 2-pixel gap after it.
     */
    public boolean padded;
    /**
     * Entries have the form "itemIndex#src#w,h", one for each image added with a 0x0 size, where
     * itemIndex is the ImageRef's position in browser.rows.
     */
    private Vector pendingImages;
    /**
     * Images delivered for pending entries, keyed by name, held back from browser.images until
     * flushImages has re-flowed the page.
     */
    private Hashtable loadedImages;
    /**
     * Gates the refresh in putImage; it is set back to 0 by reset.
     */
    private int imageCount;

    /**
     * If the line holds content, it is closed and a new line of the given height starts; otherwise
     * the empty line just takes that height. The second newLine then moves y past the blank line.
     * For example, at the margin with height 10 and a gap of 2, y grows by 12.
     */
    public final void addVerticalSpace(int height) {
        if (this.x > this.marginX) {
            newLine(height);
        } else {
            this.lineHeight = height;
        }
        newLine(this.browser.font.getHeight());
    }

    /**
     * Copies the margin and content width from the browser, and the cursor starts at the left
     * margin at y 0.
     */
    public PageBuilder(Browser page, WapPageLoader loader) {
        this.browser = page;
        this.y = 0;
        this.marginX = page.pageMarginX;
        this.x = this.marginX;
        this.width = page.contentWidth;
        this.loader = loader;
        // The loader's font sets the first line's height when a loader is given; otherwise the
        // browser font does.
        this.lineHeight = loader != null ? loader.currentFont.getHeight() : page.font.getHeight();
    }

    /**
     * One space width of the given font is added, and it is skipped only when x is exactly 0.
     */
    public final void appendSpace(Font font) {
        if (this.x > 0) {
            this.x += font.charWidth(' ');
        }
    }

    /**
     * Adds a text item at the cursor, recording where it wraps, and returns the
     * new cursor x position.
     */
    public final int addText(String text, byte[] textBytes, Screen control, int color, int styleFlags, Font font) {
        int startX = this.x;
        int length = text.length();
        // The control's index is set before any early return, so it always names the slot where
        // this text item is, or would have been, appended.
        if (control != null) {
            control.addRow(this.browser.rows.size());
        }
        // Empty text adds no item and leaves the cursor where it is.
        if (length <= 0) {
            return startX;
        }
        int endX = this.x;
        int charIndex = 0;
        int textWidth = font.stringWidth(text);
        // Scratch array for the character offsets where the text wraps; only the first breakCount
        // entries are copied to the item.
        int[] lineBreaks = new int[text.length()];
        int breakCount = 0;
        if (length > 50) {
            this.browser.ensureMemory(0L);
        }
        // The text is laid out unless it is shorter than 5 characters, all whitespace (per
        // BrowserUtils.isBlank), and either starts the line or does not fit in the rest of it;
        // such short whitespace falls through to the end of the method and adds no item.
        if (startX > this.marginX && textWidth < this.width - startX || length >= 5 || !BrowserUtils.isBlank(text)) {
            // Controls take linkColor only when the caller gave no color (a negative value).
            if (control != null && this.linkColor >= 0 && color < 0) {
                color = this.linkColor;
            }
            if (this.loader != null && this.loader.cancelled) {
                return startX;
            }
            // A control or padded text that would overrun the line, yet fits on a whole line, is
            // moved whole to a new line when the cursor is past mid-width. For example, with width
            // 240, startX 150 and textWidth 100: 250 >= 240, 100 < 240 and 150 > 120, so it wraps.
            if ((this.padded || control != null) && textWidth + startX >= this.width && textWidth < this.width && startX > this.width / 2) {
                newLine(font.getHeight());
                startX = this.x;
                endX = this.x;
            }
            // The item is anchored at the first piece's position; later pieces are placed by
            // TextItem2 using lineBreaks.
            int startY = this.y;
            int itemX = startX;
            if (length > 0) {
                // Text wider than the remaining space is cut into pieces: each pass fits one piece
                // on the current line, records the offset where it ends, and then continues on a
                // new line.
                if (textWidth >= this.width - startX) {
                    do {
                        if (this.loader != null && this.loader.cancelled) {
                            return startX;
                        }
                        // First guess at how many characters fit: the remaining width divided by
                        // 12. Measuring below then grows or shrinks the guess.
                        int maxChars = (this.width - startX) / 12;
                        if (charIndex >= length) {
                            break;
                        }
                        // With no room even for the guess, only the first piece gets a fresh line
                        // and a new estimate; later pieces stop the loop.
                        if (maxChars <= 0) {
                            if (charIndex != 0) {
                                break;
                            }
                            newLine(font.getHeight());
                            startX = this.marginX;
                            startY = this.y;
                            itemX = startX;
                            maxChars = (this.width - startX) / 12;
                        }
                        // Clamps the guess so the substring never runs past the end of the text.
                        if (charIndex + maxChars > length) {
                            maxChars = length - charIndex;
                        }
                        String substring = text.substring(charIndex, charIndex + maxChars);
                        int partWidth = font.stringWidth(substring);
                        // The guessed piece fits, so it is grown one character at a time until it
                        // overflows or the text ends.
                        if (partWidth < this.width - startX) {
                            // grow the piece until it no longer fits
                            while (true) {
                                // On an overflow exit, the measured piece has maxChars-1
                                // characters. The decrement below makes maxChars equal that
                                // overflowing length, so adding maxChars-1 lands on the last
                                // length that fits. On an end-of-text exit, maxChars-1 is already
                                // the full remaining length.
                                maxChars++;
                                if (charIndex + maxChars > length || partWidth > this.width - startX) {
                                    break;
                                }
                                substring = text.substring(charIndex, charIndex + maxChars);
                                partWidth = font.stringWidth(substring);
                            }
                            if (partWidth > this.width - startX) {
                                maxChars--;
                            }
                            // 32 is the space character. The piece is cut at its last space only
                            // when text remains after it and the trailing word passes both
                            // BrowserUtils.matchesInputMode checks; otherwise the cut falls mid-word.
                            int lastSpace = substring.lastIndexOf(32);
                            if (lastSpace > 0 && charIndex + maxChars < length) {
                                String word = substring.substring(lastSpace);
                                if (BrowserUtils.matchesInputMode(word, 2) && BrowserUtils.matchesInputMode(word, 1)) {
                                    charIndex += lastSpace;
                                } else {
                                    charIndex += maxChars - 1;
                                }
                            } else {
                                charIndex += maxChars - 1;
                            }
                            // If more text follows, the next piece starts on a new line at the
                            // margin. Otherwise this piece ends the text and the cursor stays
                            // after it, capped at the full width.
                            if (charIndex < length - 1) {
                                newLine(font.getHeight());
                                endX = this.marginX;
                            } else {
                                endX = startX + (partWidth > this.width - startX ? this.width : partWidth);
                            }
                            lineBreaks[breakCount++] = charIndex;
                            startX = endX;
                        } else {
                            // shrink the piece until it fits
                            while (--maxChars > 0 && partWidth > this.width - startX) {
                                substring = text.substring(charIndex, charIndex + maxChars);
                                partWidth = font.stringWidth(substring);
                            }
                            int lastSpace = substring.lastIndexOf(32);
                            if (lastSpace > 0 && charIndex + maxChars < length) {
                                String word = substring.substring(lastSpace);
                                if (BrowserUtils.matchesInputMode(word, 2) && BrowserUtils.matchesInputMode(word, 1)) {
                                    charIndex += lastSpace;
                                } else {
                                    charIndex += maxChars + 1;
                                }
                            } else {
                                charIndex += maxChars + 1;
                            }
                            // In the shrink case the piece filled the line, so a new line always
                            // follows.
                            newLine(font.getHeight());
                            endX = this.marginX;
                            lineBreaks[breakCount++] = charIndex;
                            startX = endX;
                        }
                    } while (charIndex < length);
                } else {
                    // Text that fits whole only raises the line to the font height when needed,
                    // and the cursor moves by the text width.
                    growLine(font.getHeight());
                    endX = startX + textWidth;
                }
            }
            TextItem2 textItem;
            // When textBytes is given, the item is built from those bytes; otherwise it is built
            // from the string.
            if (textBytes != null) {
                textItem = new TextItem2(textBytes, itemX, startY, font, styleFlags, color);
            } else {
                textItem = new TextItem2(text, itemX, startY, font, styleFlags, color);
            }
            textItem.setSlot(this.slot);
            // The breaks are copied only when wrapping happened; unwrapped text leaves the item's
            // lineBreaks untouched.
            if (breakCount > 0) {
                int[] indexes = new int[breakCount];
                System.arraycopy(lineBreaks, 0, indexes, 0, breakCount);
                textItem.lineBreaks = indexes;
            }
            this.browser.rows.addElement(textItem);
            if (control != null && control instanceof Bubble) {
                this.lineHeight += 2;
                adjustForButton(control);
            }
            // The first time the cursor goes below the screen height, the page is refreshed once
            // so the visible part can be drawn while layout continues.
            if (this.refreshState == 0 && this.y > this.browser.canvasHeight && this.refreshState == 0) {
                this.refreshState = 1;
                this.browser.repaintCanvas();
            }
            this.x = endX;
            // Controls and padded text leave a 2-pixel gap, which is included in the returned x.
            if (this.padded || control != null) {
                endX += 2;
                this.x = endX;
            }
            return endX;
        }
        // Skipped short whitespace still forces a line break when it would not fit; the returned x
        // is unchanged.
        if (textWidth >= this.width - startX) {
            newLine(font.getHeight());
        }
        return startX;
    }

    /**
     * A Bubble spanning more than one row ends the line, and the next line starts with the current
     * line height.
     */
    private void adjustForButton(Screen control) {
        if (((Bubble) control).rowCount > 1) {
            newLine(this.lineHeight);
        }
    }

    public final void putFullImage(String name, Image img) {
        putImage(name, img, true);
    }

    public final void putImage(String name, Image image) {
        // Names starting with "fullimg" are shown full-screen; other names are not.
        putImage(name, image, name.startsWith("fullimg"));
    }

    /**
     * An image whose name is the suffix of a pending entry is held in loadedImages for
     * flushImages; any other image goes straight into browser.images. When fullImage is true, the
     * browser switches to full-screen media and takes the image's width and height as its page
     * size.
     */
    public final void putImage(String name, Image img, boolean fullImage) {
        if (this.pendingImages != null && isPending(name)) {
            if (this.loadedImages == null) {
                this.loadedImages = new Hashtable();
            }
            this.loadedImages.put(name, img);
        } else {
            this.browser.images.put(name, img);
        }
        if (fullImage) {
            this.browser.horizontalMode = true;
            this.browser.horizontalScrollMax = img.getWidth();
            this.browser.pageHeight = img.getHeight();
        }
        if (this.imageCount > 5) {
            this.imageCount = 0;
        }
        // The page is refreshed only while imageCount is 0, after which it becomes 1, so later
        // images are stored without a refresh until reset clears the count.
        if (this.imageCount == 0) {
            this.browser.repaintCanvas();
            this.imageCount++;
        }
    }

    public final Setting addTextField(String name, String value, int rows, int columns, int maxLength, int constraints, Form2 form2, SettingList settings, Font font, boolean sensitive) {
        // Single-line field: display mode 1, with no click or blur actions.
        return addTextInput(name, value, rows, columns, maxLength, constraints, form2, settings, font, 1, false, false, null, sensitive);
    }

    /**
     * Saves the current control count and cursor y in the browser, then refreshes the page.
     */
    public final void markForm() {
        this.browser.itemIndex = this.browser.pageItems.size();
        this.browser.scrollY = this.y;
        this.browser.repaintCanvas();
    }

    public final Setting addTextArea(String name, String value, int rows, int columns, int maxLength, int constraints, Form2 form2, SettingList settings, Font font, boolean submittable, boolean hasBlurAction, String actionId, boolean sensitive) {
        // Multi-line area: display mode 0, which sits on its own line.
        return addTextInput(name, value, rows, columns, maxLength, constraints, form2, settings, font, 0, submittable, hasBlurAction, actionId, sensitive);
    }

    public final Setting addTextInput(String name, String value, int rows, int columns, int maxLength, int constraints, Form2 form2, SettingList settings, Font font, boolean submittable, boolean hasBlurAction, String actionId, boolean sensitive) {
        // One-line input with click and blur actions: display mode 1, inline.
        return addTextInput(name, value, rows, columns, maxLength, constraints, form2, settings, font, 1, submittable, hasBlurAction, actionId, sensitive);
    }

    /**
     * Missing sizes default to 3 rows and 20 columns; a maxLength of 0 becomes -1.
     */
    private Setting addTextInput(String name, String value, int rows, int columns, int maxLength, int constraints, Form2 form2, SettingList settings, Font font, int displayMode, boolean submittable, boolean hasBlurAction, String actionId, boolean sensitive) {
        if (rows <= 0) {
            rows = 3;
        }
        if (columns <= 0) {
            columns = 20;
        }
        if (maxLength == 0) {
            maxLength = -1;
        }
        // Mode 0 spans the content width minus 6. Mode 1 is columns times the space width, capped
        // at the rest of the line minus 3. For example, 20 columns with a 4-pixel space gives 80,
        // but at x 200 with width 240 the cap makes it 37.
        int w = this.width - 6;
        if (displayMode == 1) {
            w = columns * font.charWidth(' ');
            if (w >= (this.width - this.x) - 3) {
                w = (this.width - this.x) - 3;
            }
        }
        // A block input on a non-empty line starts a new line tall enough for all rows (font 12
        // with 3 rows gives 41); otherwise only the current line grows to that height.
        if (this.x > this.marginX && displayMode == 0) {
            newLine((font.getHeight() * rows) + 5);
        } else if (this.lineHeight < (font.getHeight() * rows) + 5) {
            this.lineHeight = (font.getHeight() * rows) + 5;
        }
        Setting textField = new Setting(name, value, true);
        Setting onClickActionSetting = null;
        Setting onChangeActionSetting = null;
        // The click and blur actions are separate Settings named "clientAction", whose values are
        // actionId with ".click" or ".blur" appended.
        if (submittable) {
            onClickActionSetting = new Setting("clientAction", actionId + ".click", false);
        }
        if (hasBlurAction) {
            onChangeActionSetting = new Setting("clientAction", actionId + ".blur", false);
        }
        // The editor's index is rows.size() taken before the TextItem is appended next, so the
        // two stay paired.
        this.browser.pageItems.addElement(new TextEditor(textField, this.browser.rows.size(), maxLength, constraints, onClickActionSetting, onChangeActionSetting, form2, submittable, hasBlurAction, actionId, sensitive));
        TextItem textItem = new TextItem(textField, this.x, this.y + 1, w, (font.getHeight() * rows) + 1, constraints, font);
        textItem.setSlot(this.slot);
        this.browser.rows.addElement(textItem);
        // A SettingList takes precedence over the form; the action settings are added to the form
        // only when no SettingList is given.
        if (settings != null) {
            settings.addSetting(textField);
        } else if (form2 != null) {
            form2.addField(textField);
            if (onClickActionSetting != null) {
                form2.addField(onClickActionSetting);
            }
            if (onChangeActionSetting != null) {
                form2.addField(onChangeActionSetting);
            }
        }
        // A block input closes its line with an extra gap, while an inline field advances x past
        // its box plus 4.
        if (displayMode == 0) {
            newLine(font.getHeight() + 3);
            this.y += SettingsStore.lineGap;
        } else if (displayMode == 1) {
            this.x += w + 4;
        }
        if (this.refreshState == 0 && this.y > this.browser.canvasHeight && this.refreshState == 0) {
            this.refreshState = 1;
            this.browser.repaintCanvas();
        }
        return textField;
    }

    public final void addChoice(String name, String value, Form2 form2, boolean checked, int type, Font font, String actionId, boolean submitOnClick, boolean disabled) {
        // A choice without a value submits "on".
        if (value == null) {
            value = "on";
        }
        Setting srcChoice = null;
        // Type 2 builds a CheckField and type 3 a DeferredItem.
        if (type == 2) {
            srcChoice = new CheckField(name, value, checked, disabled);
        } else if (type == 3) {
            srcChoice = new DeferredItem(form2, name, value, checked, disabled);
        }
        if (form2 != null) {
            form2.addField(srcChoice);
            // When submitOnClick is set, a "clientAction" setting with actionId plus ".click" is also
            // added to the form.
            if (submitOnClick) {
                form2.addField(new Setting("clientAction", actionId + ".click", false));
            }
        }
        this.browser.pageItems.addElement(new ChoiceHolder(form2, srcChoice, this.browser.rows.size(), submitOnClick, actionId, disabled));
        // The box is a square whose side is the font height minus 4; it wraps when it does not fit
        // in the rest of the line, and otherwise raises the line to its size plus the gap.
        int boxSize = font.getHeight() - 4;
        if (boxSize > this.width - this.x) {
            newLine(boxSize + SettingsStore.lineGap);
        } else {
            growLine(boxSize + SettingsStore.lineGap);
        }
        TextItem box = new TextItem(srcChoice, this.x, this.y, boxSize, boxSize, 0, null);
        box.setSlot(this.slot);
        this.browser.rows.addElement(box);
        this.x += boxSize + 1;
    }

    /**
     * Adds only a form field and no visible item; a null value is stored as an empty string, and a
     * missing form or name adds nothing.
     */
    public final void addHiddenField(String name, String value, Form2 form) {
        if (form != null && name != null) {
            if (value == null) {
                value = "";
            }
            form.addField(new Setting(name, value, true));
        }
    }

    public final void addButton(String name, String value, Form2 form2, int type, int color, byte[] valueBytes, int styleFlags, Font font, String actionId) {
        Setting field = null;
        Setting setting = null;
        // Type 5 only labels the button and creates no settings. Type 4 fills in a default label
        // when none is given. Every other type submits its name and value plus a ".click" action.
        if (type == 5) {
            value = (value != null && value.length() != 0) ? value : "Replacement";
        } else if (type == 4) {
            value = (value != null && value.length() != 0) ? value : "Submitted";
            field = new Setting(name, value, false);
            if (form2 != null) {
                form2.addField(field);
            }
            setting = new Setting("clientAction", actionId + ".click", false);
            if (form2 != null) {
                form2.addField(setting);
            }
        } else {
            field = new Setting(name, value, false);
            if (form2 != null) {
                form2.addField(field);
            }
            setting = new Setting("clientAction", actionId + ".click", false);
            if (form2 != null) {
                form2.addField(setting);
            }
        }
        // The label is padded with a space on each side.
        String label = " " + value + " ";
        Bubble bubble = new Bubble(form2, field, setting);
        // The label moves to a new line when it does not fit, unless x is 0. addText already adds
        // 2 pixels after a control, so with the extra 2 the next item starts 4 pixels after the
        // button.
        if (font.stringWidth(label) >= this.width - this.x && this.x > 0) {
            newLine(font.getHeight() + SettingsStore.lineGap + 2);
        }
        this.x = addText(label, null, bubble, color, styleFlags, font) + 2;
        // The bubble joins the controls after addText, which has already set its index to that of
        // its label item.
        this.browser.pageItems.addElement(bubble);
    }

    public final void addLinkButton(String name, String value, Form2 form2, int type, int color, byte[] valueBytes, int styleFlags, Font font, String actionId) {
        Setting field = null;
        Setting setting = null;
        // Only type 0 creates settings, and these go into browser.buttonSettings rather than into the
        // form.
        if (type == 0) {
            field = new Setting(name, value, false);
            setting = new Setting("clientAction", actionId + ".click", false);
            if (this.browser.buttonSettings != null) {
                this.browser.buttonSettings.addElement(field);
                this.browser.buttonSettings.addElement(setting);
            }
        }
        String label = " " + value + " ";
        Bubble bubble = new Bubble(form2, field, setting);
        if (font.stringWidth(label) >= this.width - this.x && this.x > 0) {
            newLine(font.getHeight() + SettingsStore.lineGap + 2);
        }
        this.x = addText(label, null, bubble, color, styleFlags, font) + 2;
        this.browser.pageItems.addElement(bubble);
    }

    public final void addSelect(SelectField selectField, SettingList settings, Form2 form2, Font font, boolean submitOnClick, String actionId, SettingList choiceSetting) {
        // Trims the options vector's capacity before the field is stored.
        if (selectField.options != null) {
            selectField.options.trimToSize();
        }
        // A SettingList takes precedence over the form; a missing actionId falls back to the
        // field's name.
        if (settings != null) {
            settings.addSetting(selectField);
        } else if (form2 != null) {
            form2.addField(selectField);
            if (submitOnClick) {
                if (actionId == null) {
                    actionId = selectField.name;
                }
                form2.addField(new Setting("clientAction", actionId + ".click", false));
            }
        }
        // The control's index is the position of the TextItem appended below.
        this.browser.pageItems.addElement(new ChoiceScreen(selectField, this.browser.rows.size(), font, submitOnClick, form2, actionId, choiceSetting));
        // The widest option title plus 2 is capped at the width minus the font height. The box
        // adds the font height to that, so at most it spans the full width. For example, titles 50
        // and 70 wide with font 12 give 72 + 12 = 84.
        int maxOptionWidth = 0;
        if (selectField.options != null) {
            Enumeration elements = selectField.options.elements();
            while (elements.hasMoreElements()) {
                int optionWidth = font.stringWidth(((Tab) elements.nextElement()).title) + 2;
                if (optionWidth > maxOptionWidth) {
                    maxOptionWidth = optionWidth;
                    if (optionWidth > this.width - font.getHeight()) {
                        maxOptionWidth = this.width - font.getHeight();
                        break;
                    }
                }
            }
        }
        int boxWidth = maxOptionWidth + font.getHeight();
        if (boxWidth > this.width - this.x) {
            newLine(font.getHeight() + SettingsStore.lineGap + 2);
        } else {
            growLine(font.getHeight() + SettingsStore.lineGap + 2);
        }
        TextItem box = new TextItem(selectField, this.x, this.y, boxWidth, font.getHeight() + 1, 0, null);
        box.setSlot(this.slot);
        this.browser.rows.addElement(box);
        this.x += boxWidth + 3;
    }

    /**
     * Only raises the line. The new bottom goes to pageHeight, and items already on the line
     * are shifted down so they stay bottom-aligned.
     */
    private void growLine(int height) {
        if (height > this.lineHeight) {
            this.lineHeight = height;
            this.browser.pageHeight = this.y + this.lineHeight;
            if (this.x > this.marginX) {
                realignLine();
            }
        }
    }

    // Moves the items of the current line down so that they stay bottom-aligned.
    private void realignLine() {
        // The scan runs backwards from the newest item and stops at the first one whose top is at
        // or above the line top, so only the trailing items placed below y move.
        for (int i = this.browser.rows.size() - 1; i >= 0; i--) {
            Component component = (Component) this.browser.rows.elementAt(i);
            if (component.y <= this.y) {
                return;
            }
            component.y = alignBottom(component.getPreferredHeight());
        }
    }

    /**
     * Gives the top y at which an item of this height ends at the bottom of the current line; for
     * example, y 100, lineHeight 20 and height 12 give 108.
     */
    private int alignBottom(int height) {
        return this.y + this.lineHeight - height;
    }

    public final void addRegion(LinkElement region) {
        // Regions with no entries are not registered as controls.
        if (region.getRowCount() > 0) {
            this.browser.pageItems.addElement(region);
        }
    }

    /**
     * Anchor names are stored in lower case, and the original name is kept if lowercasing throws.
     * The anchor maps to the current y. If it is the anchor the page is waiting for, the browser
     * scrolls to it and the wait ends. Nothing is stored when browser.anchorMap is null.
     */
    public final void addAnchor(String anchor) {
        String name = anchor;
        try {
            name = anchor.toLowerCase();
        } catch (Exception e) {
        }
        if (this.browser.anchorMap != null) {
            this.browser.anchorMap.put(name, new Integer(this.y));
            if (this.pendingAnchor != null && this.pendingAnchor.equals(name)) {
                this.browser.scrollToAnchorName(name);
                this.pendingAnchor = null;
            }
        }
    }

    public final void addOpenButton(String name, Form2 form2, Font font, int color, int styleFlags) {
        TextEntry textEntry = new TextEntry(name);
        VisitItem visitLink = new VisitItem(textEntry);
        if (form2 != null) {
            form2.addField(textEntry);
            // The button starts on its own line. Its x places "Open" 8 pixels short of the right
            // edge, and the line closes afterwards if x ends past 7.
            if (this.x > 0) {
                newLine(font.getHeight() + 4);
                this.y += SettingsStore.lineGap;
            }
            this.x = (this.width - font.stringWidth("Open")) - 8;
            this.x = addText("Open", null, visitLink, color, styleFlags, font);
            if (this.x > 7) {
                newLine(font.getHeight());
            }
            this.y += 3;
            this.browser.pageItems.addElement(visitLink);
        }
    }

    /**
     * The slot spans the canvas width starting at the current y, with a height of 1 until endSlot
     * sets it; items added from now on are attached to it.
     */
    public final Slot beginSlot(int color) {
        this.slot = new Slot(0, this.y, this.browser.canvasWidth, 1, color);
        return this.slot;
    }

    /**
     * The value given to setHeight is an absolute y. If the slot began on the current line, it is
     * the line's bottom plus the gap when the line has content, or y+1 when it does not. If it
     * began earlier, it is y+1 at the margin, or else the bottom of the current line.
     */
    public final void endSlot(Slot slot) {
        if (slot != null) {
            int bottom = this.y;
            if (slot.y == this.y) {
                if (this.x > this.marginX) {
                    bottom += this.lineHeight + SettingsStore.lineGap;
                } else {
                    bottom++;
                }
            } else if (this.marginX == this.x) {
                bottom++;
            } else {
                bottom += this.lineHeight;
            }
            slot.setHeight(bottom);
            this.browser.slots.addElement(slot);
        }
    }

    public final void addRule(int color) {
        if (this.x > this.marginX) {
            newLine(SettingsStore.lineGap);
        } else {
            this.lineHeight = SettingsStore.lineGap;
        }
        this.browser.rows.addElement(new ImageItem(0, this.y + SettingsStore.lineGap, this.browser.canvasWidth, 0, color));
        newLine(this.browser.font.getHeight());
        this.y += 3;
    }

    public final void addEntry(String name, int id, String value) {
        // Same as the full form, with no icon and no parent entry.
        addEntry(name, id, value, null, null);
    }

    public final void addEntry(String name, int id, String value, String icon, DataEntry parent) {
        // Every entry is built with the fixed type 5. browser.addMenuItem receives the new entry
        // before it is added, and the value is stored in entryValues under name.
        DataEntry entry = new DataEntry(name, 5, id, parent, icon);
        this.browser.addMenuItem(entry);
        this.browser.entryValues.put(name, value);
        this.browser.menuItems.addElement(entry);
    }

    public final void flushImages() {
        // Re-flow runs only when images have arrived for pending entries. Any failure there is
        // ignored, and the finally block still moves the loaded images into browser.images; both
        // tables are dropped afterwards.
        if (this.loadedImages != null && this.pendingImages != null && !this.pendingImages.isEmpty()) {
            // relayout is best effort; the loaded images are stored either way
            try {
                relayoutImages();
            } catch (OutOfMemoryError e) {
            } catch (Exception e) {
            } finally {
                try {
                    storeImages();
                } catch (OutOfMemoryError | Exception e) {
                }
            }
        }
        if (this.loadedImages != null) {
            this.loadedImages.clear();
        }
        this.loadedImages = null;
        this.pendingImages = null;
    }

    // Tallest item on the line at lineY, scanning back from index.
    private int lineHeightBefore(int lineY, int index) {
        int maxHeight = 0;
        for (int i = index; i >= 0; i--) {
            Component comp = (Component) this.browser.rows.elementAt(i);
            // For text, the top of its last line (bottom minus line height) is compared with
            // lineY. Other items compare their top. Within 4 pixels counts as the same line, and
            // the first item outside that range ends the scan. Whitespace-only text never sets the
            // height.
            if (comp instanceof TextItem2) {
                int diff = comp.y + comp.getPreferredHeight() - ((TextItem2) comp).getLineHeight() - lineY;
                if (diff >= 5 || diff <= -5) {
                    return maxHeight;
                }
                if ((!(comp instanceof TextItem2) || comp.getText().trim().length() != 0) && maxHeight < ((TextItem2) comp).getLineHeight()) {
                    maxHeight = ((TextItem2) comp).getLineHeight();
                }
            } else {
                int diff = comp.y - lineY;
                if (diff >= 5 || diff <= -5) {
                    return maxHeight;
                }
                if ((!(comp instanceof TextItem2) || comp.getText().trim().length() != 0) && maxHeight < comp.getPreferredHeight()) {
                    maxHeight = comp.getPreferredHeight();
                }
            }
        }
        return maxHeight;
    }

    /**
     * A suffix match is used because each pending entry is prefixed with its item index and a '#'.
     */
    private boolean isPending(String name) {
        if (this.pendingImages != null) {
            for (int i = 0; i < this.pendingImages.size(); i++) {
                if (((String) this.pendingImages.elementAt(i)).endsWith(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Re-flows the page after images whose size was unknown at layout time
     * have been loaded, shifting the following items, slots and anchors.
     */
    private void relayoutImages() throws IOException, OutOfMemoryError {
        System.gc();
        Enumeration entries = this.pendingImages.elements();
        int[] contentItemOffset = new int[this.pendingImages.size()];
        int contentIndex = 0;
        while (entries.hasMoreElements()) {
            String entry = (String) entries.nextElement();
            // The item index is the part before the first '#'.
            int hashIndex = entry.indexOf("#");
            contentItemOffset[contentIndex++] = Integer.parseInt(entry.substring(0, hashIndex));
        }
        // Sorted ascending so the walk starts at the earliest pending item; every item from there
        // on may need shifting.
        int[] sortedOffsets = sort(contentItemOffset);
        if (sortedOffsets != null && sortedOffsets.length > 0) {
            int extraHeight = 0;
            int slotShift = 0;
            int anchorShift = 0;
            // extraHeight is the height inserted so far, and every later item is moved down by it.
            // slotShift and anchorShift record how much of it has already been applied to slots
            // and anchors.
            for (int i = sortedOffsets[0]; i < this.browser.rows.size() && i >= 0; i++) {
                Component component = (Component) this.browser.rows.elementAt(i);
                if (contains(i, sortedOffsets) && component instanceof ImageRef) {
                    Image image = (Image) this.loadedImages.get(((ImageRef) component).src);
                    // A pending image that has not arrived keeps its size and only shifts down.
                    if (image == null) {
                        component.y += extraHeight;
                    } else {
                        int imageWidth = image.getWidth();
                        int imageHeight = image.getHeight();
                        int startY = component.y;
                        int lineBefore = 0;
                        boolean isFirst = true;
                        // An image that does not start the line measures the tallest content
                        // before it on the same line, so overflow becomes the amount by which the
                        // image is taller.
                        if (component.x > this.marginX) {
                            lineBefore = lineHeightBefore(component.y + extraHeight, i - 1);
                        }
                        component.y += extraHeight;
                        component.setHeight(imageHeight);
                        component.setWidth(imageWidth);
                        int prevLineHeight = lineBefore;
                        int overflow = 0;
                        int textLineHeight = 0;
                        boolean wrapped = false;
                        int lastImageHeight = imageHeight;
                        if (lineBefore > 0) {
                            overflow = imageHeight > lineBefore ? imageHeight - lineBefore : 0;
                        }
                        int rowHeight;
                        int addedHeight;
                        // An image too wide for the rest of the line moves to the margin below the
                        // earlier content, and its whole height is inserted.
                        if (component.x + imageWidth > this.width) {
                            rowHeight = imageHeight;
                            component.x = this.marginX;
                            component.y += lineBefore;
                            addedHeight = imageHeight;
                            overflow = 0;
                        } else {
                            rowHeight = lineBefore > imageHeight ? lineBefore : imageHeight;
                            addedHeight = 0;
                        }
                        int nextX = component.x + imageWidth + 2;
                        long bottom = component.y + component.getPreferredHeight();
                        int lastIndex = i;
                        Component nextItem;
                        // Walks the following items whose original y is within 4 pixels of the
                        // image's original y, i.e. the same line, and re-places them left to right
                        // after the image with 2-pixel gaps.
                        for (int j = i + 1; j < this.browser.rows.size() && (nextItem = (Component) this.browser.rows.elementAt(j)).y - startY < 5
                                && nextItem.y - startY > -5; j++) {
                            if (nextItem instanceof TextItem2) {
                                if (((TextItem2) nextItem).getLineHeight() > textLineHeight) {
                                    textLineHeight = ((TextItem2) nextItem).getLineHeight();
                                }
                                if (((TextItem2) nextItem).getLineHeight() > rowHeight) {
                                    rowHeight = ((TextItem2) nextItem).getLineHeight();
                                }
                            } else if (nextItem instanceof ImageRef && (nextItem.getWidth() == 0 || nextItem.getPreferredHeight() == 0)) {
                                Image nextImage = (Image) this.loadedImages.get(((ImageRef) nextItem).src);
                                if (nextImage != null) {
                                    nextItem.setWidth(nextImage.getWidth());
                                    nextItem.setHeight(nextImage.getHeight());
                                    wrapped = false;
                                    lastImageHeight = nextImage.getHeight();
                                }
                                if (nextItem.getPreferredHeight() > rowHeight && nextItem.getWidth() + nextX <= this.width) {
                                    overflow = overflow > nextItem.getPreferredHeight() - rowHeight ? overflow : nextItem.getPreferredHeight() - rowHeight;
                                    rowHeight = nextItem.getPreferredHeight();
                                }
                            } else if (nextItem.getPreferredHeight() > rowHeight || nextItem.getPreferredHeight() > textLineHeight) {
                                if (nextItem.getPreferredHeight() > rowHeight) {
                                    rowHeight = nextItem.getPreferredHeight();
                                } else {
                                    textLineHeight = nextItem.getPreferredHeight();
                                }
                            }
                            lastIndex++;
                            nextItem.x = nextX;
                            int prevY = nextItem.y;
                            nextItem.y += extraHeight + addedHeight;
                            // An item that now overruns the width wraps to the margin: it drops by
                            // the row height, the inserted height grows by that row plus its
                            // overflow, and the item starts a new row. On the first wrap after the
                            // image itself moved down, the row height is zeroed so that height is
                            // not counted twice.
                            if (nextItem.getWidth() + nextItem.x > this.width) {
                                if (isFirst && prevY >= startY - 5 && prevY <= startY + 5 && addedHeight == rowHeight) {
                                    rowHeight = 0;
                                }
                                isFirst = false;
                                nextItem.y += rowHeight;
                                addedHeight += rowHeight + overflow;
                                rowHeight = nextItem.getPreferredHeight();
                                nextItem.x = this.marginX;
                                overflow = 0;
                                wrapped = true;
                                textLineHeight = 0;
                            }
                            if (bottom < nextItem.y + nextItem.getPreferredHeight()) {
                                bottom = nextItem.y + nextItem.getPreferredHeight();
                            }
                            nextX = nextItem.x + nextItem.getWidth() + 2;
                        }
                        // An image alone on the line, with nothing after it and nothing inserted,
                        // adds its own full height.
                        if (prevLineHeight == 0 && i == lastIndex && addedHeight == 0) {
                            addedHeight = imageHeight;
                        }
                        // When the last row did not wrap and the image is taller than the text on
                        // it, the difference is inserted.
                        if (!wrapped && i != lastIndex && lastImageHeight - textLineHeight > 0) {
                            addedHeight += lastImageHeight - textLineHeight;
                        }
                        // Items already placed by the inner walk are skipped by the outer loop.
                        i = lastIndex;
                        Component following;
                        // If the next item would still sit above the lowest bottom of the
                        // re-flowed line, the inserted height is raised just enough to clear it.
                        if (lastIndex + 1 < this.browser.rows.size()
                                && (following = (Component) this.browser.rows.elementAt(i + 1)).y + extraHeight + addedHeight + overflow < bottom) {
                            addedHeight = (int) bottom - following.y - extraHeight - overflow;
                        }
                        extraHeight += addedHeight + overflow;
                        // Only the height added since the last update is applied, to slots and
                        // anchors lying below the image's original y (offset by what has already
                        // been applied).
                        shiftSlots(extraHeight - slotShift, startY + slotShift);
                        shiftAnchors(extraHeight - anchorShift, startY + anchorShift);
                        anchorShift = extraHeight;
                        slotShift = extraHeight;
                        // A parent taller than 2 pixels is grown when height was inserted.
                        if (addedHeight > 0 && component.parent != null && component.parent.height > 2) {
                            component.parent.setHeight(component.parent.height + component.parent.y + (addedHeight + imageHeight));
                        }
                    }
                } else {
                    component.y += extraHeight;
                }
            }
            this.browser.pageHeight += extraHeight;
        }
        this.browser.repaintCanvas();
    }

    /**
     * Moves every slot whose top is strictly below start down by delta.
     */
    private void shiftSlots(int delta, int start) {
        if (this.browser.slots != null) {
            for (int i = 0; i < this.browser.slots.size(); i++) {
                Component component = (Component) this.browser.slots.elementAt(i);
                if (component.y > start) {
                    component.y += delta;
                }
            }
        }
    }

    private void shiftAnchors(int delta, int start) {
        // Updates are gathered first and written afterwards, so the Hashtable is not changed while
        // its keys are being enumerated; any exception leaves the remaining anchors as they are.
        try {
            if (this.browser.anchorMap != null) {
                Enumeration aKeys = this.browser.anchorMap.keys();
                Vector v = new Vector();
                while (aKeys.hasMoreElements()) {
                    String aname = (String) aKeys.nextElement();
                    Integer anchorY = (Integer) this.browser.anchorMap.get(aname);
                    if (anchorY.intValue() > start) {
                        String[] vs = new String[2];
                        vs[0] = aname;
                        vs[1] = String.valueOf(anchorY.intValue() + delta);
                        v.addElement(vs);
                    }
                }
                for (int i = 0; i < v.size(); i++) {
                    String[] vs2 = (String[]) v.elementAt(i);
                    this.browser.anchorMap.put(vs2[0], Integer.valueOf(vs2[1]));
                }
            }
        } catch (Exception e) {
        }
    }

    private boolean contains(int value, int[] array) {
        for (int i = 0; i < array.length; i++) {
            if (value == array[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts in place in ascending order by comparing each position with all later ones, and
     * returns the same array.
     */
    private int[] sort(int[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                for (int j = i + 1; array.length - j > 0; j++) {
                    if (array[i] > array[j]) {
                        int temp = array[i];
                        array[i] = array[j];
                        array[j] = temp;
                    }
                }
            }
        }
        return array;
    }

    /**
     * Copies every loaded image into browser.images under the same key.
     */
    private void storeImages() throws IOException, OutOfMemoryError {
        System.gc();
        Enumeration aKeys = this.loadedImages.keys();
        while (aKeys.hasMoreElements()) {
            String name = (String) aKeys.nextElement();
            this.browser.images.put(name, this.loadedImages.get(name));
        }
    }

    public final void addImage(ByteText[] attributes, int[] intAttrs, byte[] byteAttrs, boolean[] flagAttrs, Screen control) {
        // attributes[0] holds the source and attributes[1] the optional properties, which default
        // to "".
        String source = attributes[0].text();
        String props = "";
        if (attributes[1] != null && attributes[1].data != null) {
            props = attributes[1].text();
        }
        addImage(source, intAttrs, byteAttrs, flagAttrs, control, props);
    }

    public final void addImage(String src, int[] intAttrs, byte[] byteAttrs, boolean[] flagAttrs, Screen control, String props) {
        // intAttrs[0] and intAttrs[1] give the width and height, flagAttrs[0] the centring flag;
        // byteAttrs is not used.
        addImage(src, intAttrs[0], intAttrs[1], flagAttrs[0], control, props);
    }

    public final void addImage(String src, int imageWidth, int imageHeight, boolean centred, Screen control, String props) {
        // Images with a null source or a negative size are ignored. The key records the declared
        // size before any scaling.
        if (src != null && imageWidth >= 0 && imageHeight >= 0) {
            String key = src + '#' + imageWidth + ',' + imageHeight;
            // Images wider than the content are scaled to fit while keeping their ratio, with a
            // minimum height of 1; for example, 480x200 at width 240 becomes 240x100.
            if (imageWidth > this.width) {
                imageHeight = (imageHeight * this.width) / imageWidth;
                imageWidth = this.width;
                if (imageHeight == 0) {
                    imageHeight = 1;
                }
            }
            if (control != null) {
                control.addRow(this.browser.rows.size());
            }
            // A centred image closes any content, takes a line of its own height and starts at x =
            // (width - imageWidth) / 2.
            if (centred) {
                if (this.x > this.marginX) {
                    newLine(this.browser.font.getHeight());
                }
                this.lineHeight = imageHeight;
                this.x = (this.width - imageWidth) / 2;
            } else if (imageWidth > this.width - this.x) {
                newLine(imageHeight);
            } else {
                growLine(imageHeight);
            }
            int h = imageHeight;
            // size unknown yet: remember the item so it can be re-flowed later
            if (imageWidth == 0 && imageHeight == 0) {
                if (this.pendingImages == null) {
                    this.pendingImages = new Vector();
                }
                // The entry's index is the position the ImageRef is about to take. Its placeholder
                // uses the line height, so it sits at the line top.
                this.pendingImages.addElement(String.valueOf(this.browser.rows.size()) + "#" + key);
                h = this.lineHeight;
            }
            ImageRef imageItem = new ImageRef(this.browser.images, key, this.x, alignBottom(h), imageWidth, imageHeight, props);
            imageItem.setSlot(this.slot);
            this.browser.rows.addElement(imageItem);
            // After a centred image, y moves past it plus the gap, and the next line starts at the
            // margin with the browser font height.
            if (centred) {
                this.y += imageHeight + SettingsStore.lineGap;
                this.browser.pageHeight += this.lineHeight;
                this.lineHeight = this.browser.font.getHeight();
                this.x = this.marginX;
            } else {
                // Inline images wider than 5 pixels advance x by their width plus marginX;
                // narrower ones leave x where it is.
                this.x += imageWidth > 5 ? imageWidth + this.marginX : 0;
            }
            if (this.refreshState == 0 && this.y > this.browser.canvasHeight && this.refreshState == 0) {
                this.refreshState = 1;
                this.browser.repaintCanvas();
            }
        }
    }

    /**
     * y grows by the old line height plus the gap; pageHeight reaches the bottom of the new
     * line, whose height is the one given.
     */
    public final void newLine(int height) {
        this.y += this.lineHeight + SettingsStore.lineGap;
        this.x = this.marginX;
        this.browser.pageHeight = this.y + height;
        this.lineHeight = height;
    }

    /**
     * End of a text block: the lists are trimmed and the text is shown. The photos follow the
     * text block, so images still waiting for their size stay pending until display.
     */
    public final void endPage() {
        trim();
        this.browser.repaintCanvas();
    }

    /**
     * Called once the whole page has been read: the images that waited for their size are laid
     * out, then the page is trimmed and shown.
     */
    public final void display() {
        flushImages();
        endPage();
    }

    /**
     * Shrinks the capacity of the browser's vectors to their sizes once layout is done.
     */
    public final void trim() {
        if (this.browser.menuItems != null) {
            this.browser.menuItems.trimToSize();
        }
        if (this.browser.slots != null) {
            this.browser.slots.trimToSize();
        }
        if (this.browser.pageItems != null) {
            this.browser.pageItems.trimToSize();
        }
        if (this.browser.rows != null) {
            this.browser.rows.trimToSize();
        }
    }

    public final void beginBlock(boolean breakLine, boolean inPre, SettingList settings, byte tag, Font font) {
        // Breaks only when asked and the line has content. It is skipped for tag 13, and for tag
        // 3 when a SettingList is given. Tags other than 1 add a sixth of the font height first
        // (3 pixels for font 18).
        if (breakLine && this.x > this.marginX && (this.x > this.marginX || inPre) && (settings == null || settings != null && tag != 3) && tag != 13) {
            if (tag != 1) {
                this.y += font.getHeight() / 6;
            }
            newLine(font.getHeight());
        }
    }

    public final void endBlock(boolean open, SettingList settings, byte tag, Font font) {
        // Breaks only on a closing tag (open false) and when x is past 3. Tags 19 and 13 are
        // skipped, as is tag 3 with a SettingList. Tags other than 1 add a sixth of the font
        // height first.
        if (!open && this.x > 3 && tag != 19 && tag != 13 && (settings == null || settings != null && tag != 3)) {
            if (tag != 1) {
                this.y += font.getHeight() / 6;
            }
            newLine(font.getHeight());
        }
    }

    public final void reset() {
        this.y = 0;
        // Unlike the constructor, x goes back to 0 rather than the margin.
        this.x = 0;
        this.marginX = this.browser.pageMarginX;
        this.width = this.browser.contentWidth;
        this.lineHeight = this.loader != null ? this.loader.currentFont.getHeight() : this.browser.font.getHeight();
        this.refreshState = 0;
        this.padded = false;
        // Pending and loaded image tables are emptied and dropped, so images from an earlier pass
        // are not re-flowed into the new one.
        if (this.pendingImages != null) {
            this.pendingImages.removeAllElements();
        }
        this.pendingImages = null;
        if (this.loadedImages != null) {
            this.loadedImages.clear();
        }
        this.loadedImages = null;
        this.imageCount = 0;
        this.pendingAnchor = null;
        this.linkColor = -1;
    }
}
