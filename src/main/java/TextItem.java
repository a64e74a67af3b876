/*
 * A render item that draws its text with one of two FontRenderer fonts, either as a single centred
 * line or wrapped to maxWidth. highlighted picks font 0 with an 11-pixel line step, otherwise font
 * 1 with 9. render wraps the text with wrapText, or reuses ScreenManager.listItems for the
 * description and title texts, and hands each line to drawLine, which drops lines that fall
 * outside 0 to clipHeight. measureHeight wraps again to size the item.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextItem extends RenderItem {

    public String text;
    public int originX;
    public int originY;
    /**
     * A negative value draws the text as one unwrapped line.
     */
    public int maxWidth;
    /**
     * Lines whose bottom passes this value are not drawn; -1 turns this bound off.
     */
    public int clipHeight;
    public boolean highlighted;
    public int padding;

    public TextItem() {
    }

    public TextItem(String text, int originX, int originY, int maxWidth, boolean highlighted, int padding, int clipHeight) {
        super();
        this.text = text;
        this.originX = originX;
        this.originY = originY;
        this.maxWidth = maxWidth;
        this.highlighted = highlighted;
        this.padding = padding;
        this.clipHeight = clipHeight;
    }

    /**
     * Resets the item to one unwrapped, unclipped, unhighlighted line.
     */
    public final void setContent(String text, int originX, int originY) {
        this.text = text;
        this.originX = originX;
        this.originY = originY;
        this.maxWidth = -1;
        this.clipHeight = -1;
        this.highlighted = false;
        this.padding = 0;
    }

    public final void setContent(String text, int originX, int originY, int maxWidth) {
        this.text = text;
        this.originX = originX;
        this.originY = originY;
        this.maxWidth = maxWidth;
        this.clipHeight = -1;
        this.highlighted = false;
        this.padding = 0;
    }

    public final void highlight() {
        this.highlighted = true;
    }

    public final void render(Graphics graphics, GameCanvas canvas) {
        int fontIndex = 1;
        if (this.highlighted) {
            fontIndex = 0;
        }

        String[] wrappedLines = null;
        if (this.maxWidth < 0) {
            this.drawLine(fontIndex, this.text, this.originX, this.originY, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        // The description and title texts reuse a shared cache of wrapped lines
        if (!this.text.equals(GameCanvas.description)
                && !this.text.equals(GameCanvas.title)) {
            wrappedLines = TextItem.wrapText(this.text, this.maxWidth, fontIndex);
        } else if (ScreenManager.listItems != null) {
            // Once stored, these lines are reused without wrapping again for as long as listItems
            // is non-null.
            wrappedLines = ScreenManager.listItems;
        } else {
            wrappedLines = TextItem.wrapText(this.text, this.maxWidth, fontIndex);
            ScreenManager.listItems = wrappedLines;
        }

        int yCursor = this.originY;
        // Must match the step drawLine uses for its bounds and measureHeight uses for sizing.
        int lineStep = this.highlighted ? 11 : 9;

        for (int lineIdx = 0; lineIdx < wrappedLines.length; ++lineIdx) {
            this.drawLine(fontIndex, wrappedLines[lineIdx], this.originX, yCursor, Graphics.TOP | Graphics.HCENTER);
            yCursor += lineStep;
        }
    }

    public final void drawLine(int glyphId, String line, int x, int y, int flags) {
        if (this.highlighted) {
            // A line is skipped when its bottom, y plus the line step, is above 0 or below
            // clipHeight. With clipHeight 100 and highlighting, a line at y 90 ends at 101 and is
            // skipped.
            if (y + 11 < 0) {
                return;
            }

            if (y + 11 > this.clipHeight && this.clipHeight > -1) {
                return;
            }
        } else {
            if (y + 9 < 0) {
                return;
            }

            if (y + 9 > this.clipHeight && this.clipHeight > -1) {
                return;
            }
        }

        int variant = 1;
        if (this.highlighted) {
            variant = 0;
        }

        FontRenderer.drawString(variant, line, x, y, flags);
    }

    public final int measureWidth(String string, GameCanvas canvas) {
        int variant = 1;
        if (this.highlighted) {
            variant = 0;
        }

        // Measures the item's own text with the item's font.
        return FontRenderer.stringWidth(variant, this.text);
    }

    public final int measureHeight(String string, GameCanvas canvas) {
        int lineStep = this.highlighted ? 11 : 9;
        if (this.maxWidth < 0) {
            return lineStep;
        } else {
            int variant = 1;
            if (this.highlighted) {
                variant = 0;
            }

            String[] wrappedLines = TextItem.wrapText(string, this.maxWidth, variant);
            // Two extra line steps are added to the wrapped lines; 3 unhighlighted lines give (3 +
            // 2) * 9 = 45. Empty text wraps to no lines and gives 18.
            return (wrappedLines.length + 2) * lineStep;
        }
    }

    public final RenderItem copy() {
        return new TextItem(this.text, this.originX, this.originY, this.maxWidth, this.highlighted, this.padding, this.clipHeight);
    }

    // Splits text into lines no wider than maxWidth; '|' forces a line break.
    public static final String[] wrapText(String text, int maxWidth, int font) {
        Vector<String> lines = new Vector<>();
        // scanIdx is the start of the current line, charIdx the character being measured, and
        // wordBreak the last space seen, which carries over from earlier lines.
        int scanIdx = 0;
        int wordEnd = 0;
        int wordBreak = -1;
        int charIdx = 0;
        int xCursor = 0;

        while (scanIdx < text.length()) {
            boolean lineBreak = false;
            if (charIdx < text.length()) {
                if (text.charAt(charIdx) == '|') {
                    lineBreak = true;
                }

                if (text.charAt(charIdx) == ' ') {
                    wordBreak = charIdx;
                }

                // Each character adds its charWidth plus the letter spacing, and a space's width
                // counts toward the overflow.
                xCursor += FontRenderer.charWidth(font, text.charAt(charIdx))
                        + FontRenderer.letterSpacing[font];
            }

            // With widths of 4, maxWidth 10 and "ab cd", the space brings the total to 12, so the
            // line ends at that space: "ab" is emitted and the next line starts at 'c'.
            if (xCursor > maxWidth || lineBreak || charIdx >= text.length()) {
                int lineEnd = charIdx;
                if (xCursor > maxWidth) {
                    lineEnd = wordBreak;
                }

                // If no space has been seen since the line start, the word is broken before the
                // character that overflowed (at least one character a line), and that character
                // starts the next line instead of being skipped as a space would be.
                int next = lineEnd + 1;
                if (scanIdx > lineEnd) {
                    // For "abcd" with widths of 4 and maxWidth 10, 'c' overflows with no space
                    // seen, so lineEnd is max(2, 1) = 2, "ab" is emitted and the next line starts
                    // at 'c'.
                    lineEnd = next = Math.max(charIdx, scanIdx + 1);
                }

                String segment = text.substring(scanIdx, lineEnd);
                lines.addElement(segment);
                // next is one past a '|' or space, so the break character is dropped; a trailing
                // '|' ends the text without adding an empty line.
                scanIdx = next;
                charIdx = next - 1;
                xCursor = 0;
            }

            ++charIdx;
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
