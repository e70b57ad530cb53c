/*
 * Holds text as either a String (mode 0) or UTF-8 bytes decoded on each use (mode 1) and draws it
 * in one font and colour. When lineBreaks is set, height, width, hit testing and painting all walk
 * those offsets; otherwise the text is one line. Each line is font height plus
 * SettingsStore.lineGap tall, and colours go through the graphics object's contrast choice against
 * the background.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem2 extends Component {
    public byte[] textBytes;
    private String text;
    public Font font;
    public int flags;
    public int color;
    /**
     * End offset of each wrapped line in the text; the next line starts where the previous one
     * ends.
     */
    public int[] lineBreaks;
    /**
     * 0 means text holds the content; 1 means textBytes does and getText decodes it.
     */
    private int mode;

    public TextItem2(String content, int x, int y, Font font, int flags, int color) {
        super(x, y);
        this.mode = 0;
        this.text = content;
        this.font = font;
        this.flags = flags;
        this.color = color;
    }

    public TextItem2(byte[] utf8, int x, int y, Font font, int flags, int color) {
        super(x, y);
        this.mode = 1;
        this.textBytes = utf8;
        this.font = font;
        this.flags = flags;
        this.color = color;
    }

    /**
     * Decodes again on every call; a decoding error yields "" instead of an exception.
     */
    public final String getText() {
        if (this.mode == 1) {
            try {
                return BrowserUtils.decodeUtf8(this.textBytes);
            } catch (IOException e) {
                return "";
            }
        } else {
            return this.text;
        }
    }

    public final boolean hitTest(int x, int y) {
        if (y >= this.y && y <= this.y + this.getPreferredHeight() && x >= this.x
                && x <= this.x + this.getWidth()) {
            return true;
        } else {
            if (this.lineBreaks != null && y >= this.y && y <= this.y + this.getPreferredHeight()) {
                int lineIndex = (y - this.y) / this.getLineHeight();
                if (lineIndex > 0 && lineIndex < this.lineBreaks.length) {
                    String s = this.getText();
                    int lStart = 0;

                    for (int m = 0; m < this.lineBreaks.length; m++) {
                        if (m == lineIndex) {
                            int lineWidth = this.font.stringWidth(s.substring(lStart, this.lineBreaks[m]));
                            // Both bounds run from 0, the lineGap value to the line's width, not
                            // from this.x, matching continuation lines drawn near the left edge.
                            if (x >= SettingsStore.lineGap && x <= lineWidth) {
                                return true;
                            }
                        }

                        lStart = this.lineBreaks[m];
                    }
                }
            }

            return false;
        }
    }

    /**
     * Example: 3 lines, font height 12, lineGap 2 give 42.
     */
    public final int getPreferredHeight() {
        if (this.lineBreaks != null) {
            return (this.font.getHeight() + SettingsStore.lineGap) * this.lineBreaks.length;
        } else {
            return this.font.getHeight() + SettingsStore.lineGap;
        }
    }

    public final int getLineHeight() {
        return this.font.getHeight() + SettingsStore.lineGap;
    }

    /**
     * Wrapped byte text measures only its first line; String text always measures the whole
     * string.
     */
    public final int getWidth() {
        if (this.mode == 1) {
            return this.lineBreaks != null
                    ? this.font.stringWidth(this.getText().substring(0, this.lineBreaks[0]))
                    : this.font.stringWidth(this.getText());
        } else {
            return this.font.stringWidth(this.text);
        }
    }

    public final void paint(OffsetGraphics g, boolean highlight, int bgColor) {
        // The caller's colour is saved here and restored after drawing.
        int origColor = g.getColor();
        g.setFont(this.font);
        int y = this.y;
        int x = this.x;
        int lStart = 0;
        String s = this.getText();
        if (this.lineBreaks != null) {
            for (int k = 0; k < this.lineBreaks.length; k++) {
                int lEnd = this.lineBreaks[k];
                // Stops at the first empty or backward range; an end past the text is clamped to
                // its length.
                if (lStart >= lEnd) {
                    break;
                }

                if (lEnd > s.length()) {
                    lEnd = s.length();
                }

                this.drawLine(g, highlight, s.substring(lStart, lEnd), x, y, bgColor);
                // Continuation lines start at x 2, not at this.x.
                x = 2;
                y += this.font.getHeight() + SettingsStore.lineGap;
                lStart = lEnd;
            }
        } else {
            this.drawLine(g, highlight, s, x, y, bgColor);
        }

        g.setColor(origColor);
    }

    /**
     * Colour order: a highlight fills the text box with colors[11] contrasted against bgColor and
     * draws with colors[12] contrasted against that fill; otherwise a colour of 0 or more is used;
     * otherwise flag bit 1 picks colors[13]; otherwise black. A negative colour therefore means
     * none was set.
     */
    private void drawLine(OffsetGraphics g, boolean highlight, String segment, int drawX, int drawY, int bgColor) {
        if (highlight) {
            int fill = g.pickContrastingColor(BrowserController.colors[11], bgColor);
            g.setColor(fill);
            g.fillRect(drawX, drawY, this.font.stringWidth(segment) + 1, this.font.getHeight() + SettingsStore.lineGap);
            g.setColor(g.pickContrastingColor(BrowserController.colors[12], fill));
        } else if (this.color >= 0) {
            g.setColor(g.pickContrastingColor(this.color, bgColor));
        } else if ((this.flags & 1) != 0) {
            g.setColor(g.pickContrastingColor(BrowserController.colors[13], bgColor));
        } else {
            g.setColor(g.pickContrastingColor(0, bgColor));
        }

        g.drawString(segment, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    public final int getColor() {
        return this.color;
    }

    /**
     * Size comes from the text and font, so the given width and height are ignored.
     */
    public final void setWidth(int w) {
    }

    public final void setHeight(int h) {
    }

    /**
     * Stores the slot in the parent field inherited from Component.
     */
    public final void setSlot(Slot s) {
        this.parent = s;
    }
}
