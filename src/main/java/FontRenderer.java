/*
 * Loads a bitmap font resource chosen by the current language, then draws and measures text with
 * it on a shared Graphics. applyLocale picks the resource path and the uppercase and lowercase
 * letter code ranges. loadFont opens the resource only when that choice changed, and readFont
 * fills parallel per-slot arrays (images, glyph tables, spacing, offsets) from the stream.
 * drawChars maps each character to a 5-byte entry in its slot's glyph table and draws that region
 * plus an optional accent entry, using charsWidth for horizontal anchors. charWidth repeats the
 * character lookup for measuring, and wrapping elsewhere builds on it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {

    /**
     * Target of every drawRegion call in drawChars; it must be assigned before drawString or
     * drawChars runs.
     */
    public static Graphics graphics;
    /**
     * Number of image slots read from the resource; after readFont every per-slot array below has
     * this length, and the glyphIdx argument of the methods selects one slot.
     */
    public static int glyphCount;
    public static Image[] glyphImages;
    /**
     * Written by readImageFrames at the first slot of each image record; readFont steps over the
     * slots by these counts.
     */
    public static byte[] frameCounts;
    /**
     * First and last code points of the uppercase and lowercase letter ranges; these defaults
     * equal what applyLocale sets for any language other than "el" and "ru".
     */
    public static int upperStart = 65;
    public static int upperEnd = 90;
    public static int lowerStart = 97;
    public static int lowerEnd = 122;
    /**
     * Spans are last minus first, so a range holds span+1 letters; with the defaults each span is
     * 25 and totalSpan is 50. applyLocale recomputes all three whenever the ranges change.
     */
    private static int upperSpan = FontRenderer.upperEnd - FontRenderer.upperStart;
    private static int lowerSpan = FontRenderer.lowerEnd - FontRenderer.lowerStart;
    private static int totalSpan = FontRenderer.upperSpan + FontRenderer.lowerSpan;
    /**
     * Parallel to extraMapped and extraFlags: extraChars[k] is drawn as the letter extraMapped[k]
     * with accent flag extraFlags[k], where 0 means no accent.
     */
    public static char[] extraChars;
    private static char[] extraMapped;
    private static byte[] extraFlags;
    /**
     * Per slot, the characters whose glyph entries follow the letter entries, in this order.
     */
    private static char[][] glyphChars;
    private static byte[] extraSpacing;
    private static byte[] heights;
    private static byte[] xOffsets;
    private static byte[] yOffsets;
    private static byte[] baseline;
    /**
     * Per slot, 5 bytes per entry: x and y in the image, width, height and vertical offset.
     * Uppercase entries come first, then lowercase, then the glyphChars entries, with accent
     * entries at the end.
     */
    private static byte[][] glyphData;
    /**
     * True for a slot whose table has uppercase entries only; lowercase letters are drawn with the
     * uppercase glyphs.
     */
    private static boolean[] caseFolded;
    private static boolean[] italic;
    private static byte[] spaceWidths;
    public static byte[] letterSpacing;
    public static String resourcePath;
    /**
     * Scratch buffer shared by all drawString calls; it grows to the longest string seen and never
     * shrinks.
     */
    private static char[] textBuffer = new char[64];

    /**
     * Reads only when applyLocale reports a different resource path, so a repeated call for the
     * same language does nothing. Any exception while reading is discarded, leaving whatever
     * readFont had assigned before it stopped.
     */
    public static final void loadFont(Class clazz) {
        if (applyLocale()) {
            InputStream resourceStream = clazz.getResourceAsStream(resourcePath);

            try {
                FontRenderer.readFont(new DataInputStream(resourceStream));
            } catch (Exception e) {
            } finally {
                try {
                    resourceStream.close();
                } catch (Exception e) {
                }

            }
        }
    }

    // Selects the font resource and letter ranges for the current language; returns true if the font changed.
    public static final boolean applyLocale() {
        byte langIdx;
        // A languageIndex of -1 falls back to the first language code.
        if ((langIdx = GameCanvas.languageIndex) == -1) {
            langIdx = 0;
        }

        String langCode;
        String fontPath;
        // The code is lowercased before comparing, so "EL" and "el" both select the same resource.
        if ((langCode = GameCanvas.languageCodes[langIdx].toLowerCase()).equals("el")) {
            fontPath = "/font__el";
            FontRenderer.upperStart = 913;
            FontRenderer.upperEnd = 937;
            FontRenderer.lowerStart = 945;
            FontRenderer.lowerEnd = 969;
        } else if (langCode.equals("ru")) {
            fontPath = "/font__ru";
            FontRenderer.upperStart = 1040;
            FontRenderer.upperEnd = 1071;
            FontRenderer.lowerStart = 1072;
            FontRenderer.lowerEnd = 1103;
        } else {
            fontPath = "/font";
            FontRenderer.upperStart = 65;
            FontRenderer.upperEnd = 90;
            FontRenderer.lowerStart = 97;
            FontRenderer.lowerEnd = 122;
        }

        // Every glyph index computed in drawChars and charWidth depends on these spans, so they
        // must follow each range change.
        FontRenderer.upperSpan = FontRenderer.upperEnd - FontRenderer.upperStart;
        FontRenderer.lowerSpan = FontRenderer.lowerEnd - FontRenderer.lowerStart;
        FontRenderer.totalSpan = FontRenderer.upperSpan + FontRenderer.lowerSpan;
        boolean changed = false;
        // Only a path change counts as a change. The old images are dropped because
        // readImageFrames creates an image only for a null slot.
        if (!fontPath.equals(resourcePath)) {
            changed = true;
            if (glyphImages != null && glyphImages.length > 0) {
                for (int idx = glyphImages.length - 1; idx > -1; --idx) {
                    glyphImages[idx] = null;
                }
            }
        }

        // Stored after the comparison, so the applyLocale call at the start of readFont, made
        // right after loadFont's own call, returns false and keeps the new ranges.
        FontRenderer.resourcePath = fontPath;
        return changed;
    }

    public static final void readFont(DataInputStream stream) throws IOException {
        // Makes the letter ranges match the current language even when readFont is called without
        // loadFont.
        FontRenderer.applyLocale();
        glyphCount = stream.readShort();
        glyphImages = new Image[glyphCount];
        frameCounts = new byte[glyphCount];
        // With -1, readImageFrames builds every frame of one record into consecutive slots and
        // stores the count at the record's first slot, so frameIdx jumps past them; a record of 2
        // frames at slot 0 fills slots 0 and 1, and the next record starts at 2.
        for (int frameIdx = 0; frameIdx < glyphCount; frameIdx += frameCounts[frameIdx]) {
            GMIDlet.readImageFrames(stream, glyphImages, frameCounts, frameIdx, -1);
        }

        extraChars = stream.readUTF().toCharArray();
        extraMapped = stream.readUTF().toCharArray();
        // The flag count is read as its own short rather than taken from the two strings above.
        extraFlags = new byte[stream.readShort()];
        if (extraFlags.length > 0) {
            stream.readFully(extraFlags, 0, extraFlags.length);
        }

        // The value of this short is not used; reading it keeps the stream at the next field, as
        // does the read after the arrays are allocated.
        stream.readShort();
        glyphChars = new char[glyphCount][];
        heights = new byte[glyphCount];
        extraSpacing = new byte[glyphCount];
        xOffsets = new byte[glyphCount];
        yOffsets = new byte[glyphCount];
        baseline = new byte[glyphCount];
        caseFolded = new boolean[glyphCount];
        italic = new boolean[glyphCount];
        glyphData = new byte[glyphCount][];
        letterSpacing = new byte[glyphCount];
        spaceWidths = new byte[glyphCount];
        stream.readShort();

        for (int i = 0; i < glyphCount; ++i) {
            int frameCount = frameCounts[i];
            glyphChars[i] = stream.readUTF().toCharArray();
            // Defaults for the first slot of a record; the tags below overwrite them.
            caseFolded[i] = false;
            glyphData[i] = null;
            letterSpacing[i] = 0;
            // Each tag is a type byte followed by its value. A later tag of the same type
            // overwrites an earlier one, so a tag 4 after tag 1 replaces the height derived from
            // the table, and a tag 1 after tag 4 replaces the given height.
            int tagCount = stream.readShort();

            // Tagged properties of this font
            while (--tagCount >= 0) {
                switch (stream.readByte()) {
                    case 0 ->
                        caseFolded[i] = stream.readBoolean();
                    case 1 -> {
                        short nvert = stream.readShort();
                        glyphData[i] = new byte[nvert];
                        if (nvert > 0) {
                            stream.readFully(glyphData[i]);
                        }
                        // The derived height is the first entry's height plus its vertical offset;
                        // a height of 9 with offset 2 gives 11.
                        heights[i] = (byte) (glyphData[i][3] + glyphData[i][4]);
                    }
                    case 2 ->
                        letterSpacing[i] = stream.readByte();
                    case 3 ->
                        baseline[i] = stream.readByte();
                    case 4 ->
                        heights[i] = stream.readByte();
                    case 5 ->
                        xOffsets[i] = stream.readByte();
                    case 6 ->
                        yOffsets[i] = stream.readByte();
                    case 7 ->
                        italic[i] = stream.readByte() != 0;
                    case 8 ->
                        spaceWidths[i] = stream.readByte();
                }
            }

            // When no space width is given, it falls back to the first glyph's width byte.
            if (spaceWidths[i] <= 0) {
                spaceWidths[i] = glyphData[i][2];
            }

            // Further frames of the same font share its settings
            for (; frameCount > 1; --frameCount) {
                // i advances inside this loop, so the outer loop resumes after the last copied
                // slot. The copies refer to the same glyphChars and glyphData arrays as the first
                // slot instead of duplicating them.
                ++i;
                glyphChars[i] = glyphChars[i - 1];
                heights[i] = heights[i - 1];
                extraSpacing[i] = extraSpacing[i - 1];
                caseFolded[i] = caseFolded[i - 1];
                glyphData[i] = glyphData[i - 1];
                letterSpacing[i] = letterSpacing[i - 1];
                spaceWidths[i] = spaceWidths[i - 1];
                xOffsets[i] = xOffsets[i - 1];
                yOffsets[i] = yOffsets[i - 1];
                baseline[i] = baseline[i - 1];
                italic[i] = italic[i - 1];
            }
        }

    }

    /**
     * Draws len characters from chars[start] left to right, advancing x by each glyph. Nothing is
     * drawn when no font is loaded or glyphIdx is past the last slot.
     */
    public static final void drawChars(int glyphIdx, char[] chars, int start, int len, int x, int y, int anchor) {
        if (glyphData != null && glyphIdx < glyphData.length) {
            Image glyphImage = glyphImages[glyphIdx];
            byte extraLeft = xOffsets[glyphIdx];
            byte extraRight = yOffsets[glyphIdx];
            byte extraTop = baseline[glyphIdx];
            boolean folded = caseFolded[glyphIdx];
            // Count of 5-byte entries, used to reach the last entry for vertical anchors and the
            // accent entries at the end.
            int entryCount = glyphData[glyphIdx].length / 5;
            // RIGHT shifts x by the full width, and HCENTER shifts it by half. The vertical anchors
            // BOTTOM, VCENTER and TOP use the derived height and the last glyph entry's height.
            if ((anchor & Graphics.RIGHT) != 0) {
                // charsWidth gets 0 and len, so it measures chars[0] to chars[len-1]; this is the
                // drawn range when start is 0, as drawString passes.
                x -= FontRenderer.charsWidth(glyphIdx, chars, 0, len);
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x -= FontRenderer.charsWidth(glyphIdx, chars, 0, len) >> 1;
            }

            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= heights[glyphIdx];
            } else if ((anchor & Graphics.VCENTER) != 0) {
                // For height 11, last entry height 9 and baseline 2, VCENTER moves y by -5 + 7 =
                // +2.
                y = y - (heights[glyphIdx] >> 1) + (glyphData[glyphIdx][(entryCount - 1) * 5 + 3] - extraTop);
            } else if ((anchor & Graphics.TOP) != 0) {
                y += glyphData[glyphIdx][(entryCount - 1) * 5 + 3] - extraTop;
            }

            byte spacing = spaceWidths[glyphIdx];
            int glyphIndex = 0;
            byte letterSpace = letterSpacing[glyphIdx];
            // Index where the glyphChars entries begin: after the totalSpan+2 letter entries of
            // both cases, or after the lowerSpan+1 entries of a folded font. With Latin ranges
            // these are 52 and 26.
            int glyphOffset = FontRenderer.totalSpan + 2;
            if (folded) {
                glyphOffset = FontRenderer.lowerSpan + 1;
            }

            int count = start + len;

            for (int charIdx = start; charIdx < count; ++charIdx) {
                char currentChar = chars[charIdx];
                // A folded font sends letters of either range, and Latin a to z while the active
                // range is not Latin, through normalizeChar onto uppercase.
                if (folded && (currentChar >= FontRenderer.upperStart && currentChar <= FontRenderer.upperEnd || currentChar >= FontRenderer.lowerStart && currentChar <= FontRenderer.lowerEnd || FontRenderer.lowerStart != 97 && currentChar >= 'a' && currentChar <= 'z')) {
                    currentChar = FontRenderer.normalizeChar(currentChar);
                }

                byte variantFlag = 0;
                boolean isUpper = currentChar >= FontRenderer.upperStart && currentChar <= FontRenderer.upperEnd;
                boolean isLower = false;
                // A folded font never classes a character as lowercase, since its table has no
                // lowercase entries.
                if (!isUpper && !folded) {
                    isLower = currentChar >= FontRenderer.lowerStart && currentChar <= FontRenderer.lowerEnd;
                }

                if (!isUpper && !isLower) {
                    // Map special characters to a base letter plus an accent
                    int extraCount = FontRenderer.extraChars.length;

                    for (int extraIdx = 0; extraIdx < extraCount; ++extraIdx) {
                        if (FontRenderer.extraChars[extraIdx] == currentChar) {
                            // The first match replaces the character with its base letter and sets
                            // the accent flag; a folded font normalizes that base letter as well.
                            currentChar = FontRenderer.extraMapped[extraIdx];
                            variantFlag = FontRenderer.extraFlags[extraIdx];
                            if (folded) {
                                currentChar = FontRenderer.normalizeChar(currentChar);
                            }
                            break;
                        }
                    }

                    isUpper = currentChar >= FontRenderer.upperStart && currentChar <= FontRenderer.upperEnd;
                    isLower = false;
                    if (!isUpper && !folded) {
                        isLower = currentChar >= FontRenderer.lowerStart && currentChar <= FontRenderer.lowerEnd;
                    }
                }

                if (isUpper) {
                    glyphIndex = currentChar - FontRenderer.upperStart;
                } else if (isLower) {
                    // With Latin ranges, 'c' (99) gives 99 - 97 + 25 + 1 = 27, just after the 26
                    // uppercase entries.
                    glyphIndex = currentChar - FontRenderer.lowerStart + FontRenderer.upperSpan + 1;
                    if (currentChar == 'i' && variantFlag == 0) {
                        // An 'i' without another accent gets flag 10, which draws the table's last
                        // entry over it.
                        variantFlag = 10;
                    }
                } else if (currentChar != ' ' && currentChar != 160) {
                    // A character the font lacks draws glyph 0, the one charWidth measures for it.
                    glyphIndex = 0;
                    int glyphVariantCount = FontRenderer.glyphChars[glyphIdx].length;
                    int variantedChar = currentChar;
                    if (folded) {
                        // In a folded font these four characters also match a second code point
                        // when glyphChars is searched.
                        if (currentChar == 231) {
                            variantedChar = 199;
                        } else if (currentChar == 261) {
                            variantedChar = 260;
                        } else if (currentChar == 281) {
                            variantedChar = 280;
                        } else if (currentChar == 322) {
                            variantedChar = 321;
                        }
                    }

                    for (int glyphVariant = 0; glyphVariant < glyphVariantCount; ++glyphVariant) {
                        char glyphChar = FontRenderer.glyphChars[glyphIdx][glyphVariant];
                        if (glyphChar != currentChar) {
                            if (!folded) {
                                continue;
                            }

                            if (glyphChar != variantedChar) {
                                continue;
                            }
                        }

                        glyphIndex = glyphVariant + glyphOffset;
                        break;
                    }
                } else {
                    // A space or character 160 draws nothing and advances by the slot's space
                    // width plus letter spacing.
                    x += spacing + letterSpace;
                    continue;
                }

                int glyphPos = glyphIndex * 5;
                // Masking reads x and y as 0 to 255; width, height and vertical offset stay
                // signed.
                int glyphX = FontRenderer.glyphData[glyphIdx][glyphPos++] & 255;
                int glyphY = FontRenderer.glyphData[glyphIdx][glyphPos++] & 255;
                byte glyphWidth = FontRenderer.glyphData[glyphIdx][glyphPos++];
                byte glyphHeight = FontRenderer.glyphData[glyphIdx][glyphPos++];
                byte glyphYOffset = FontRenderer.glyphData[glyphIdx][glyphPos];
                FontRenderer.graphics.drawRegion(glyphImage, glyphX, glyphY, glyphWidth, glyphHeight, 0, x, y + glyphYOffset, Graphics.TOP | Graphics.LEFT);
                if (variantFlag > 0) {
                    // Accent glyphs are stored at the end of the glyph table
                    int idx = (entryCount - 10 + (variantFlag > 1 ? variantFlag - 1 : 1)) * 5;
                    int accentX = FontRenderer.glyphData[glyphIdx][idx++] & 255;
                    int accentY = FontRenderer.glyphData[glyphIdx][idx++] & 255;
                    byte accentWidth = FontRenderer.glyphData[glyphIdx][idx++];
                    byte accentHeight = FontRenderer.glyphData[glyphIdx][idx];
                    int variantYOffset = glyphYOffset;
                    int variantXOffset;
                    if (variantFlag == 1) {
                        // Flag 1 centres rounding up, flag 2 aligns right edges, other flags
                        // centre rounding down. For glyph width 7 and accent width 3, flag 1 gives
                        // 3, flag 2 gives 4, others give 2.
                        variantXOffset = glyphWidth - accentWidth + 2 >> 1;
                    } else if (variantFlag == 2) {
                        variantXOffset = glyphWidth - accentWidth;
                    } else {
                        variantXOffset = glyphWidth - accentWidth + 1 >> 1;
                    }

                    variantXOffset += extraLeft;
                    // Lowercase letters raise or lower the accent by yOffsets, all others by
                    // baseline; since accentHeight is subtracted below, this value places the
                    // accent's bottom edge.
                    if (isLower) {
                        variantYOffset = variantYOffset + extraRight;
                    } else {
                        variantYOffset = variantYOffset + extraTop;
                    }

                    FontRenderer.graphics.drawRegion(glyphImage, accentX, accentY, accentWidth, accentHeight, 0, x + variantXOffset, y + variantYOffset - accentHeight, Graphics.TOP | Graphics.LEFT);
                }

                // Letter spacing is added after every glyph, the last one included.
                x += glyphWidth + letterSpace;
            }
        }

    }

    /**
     * Returns the string length; characters beyond it in textBuffer are left from earlier strings,
     * which drawChars never reads since it stops at start + len.
     */
    private static int copyToBuffer(String string) {
        int stringLength = string.length();
        if (textBuffer.length < stringLength) {
            textBuffer = new char[stringLength];
        }

        string.getChars(0, stringLength, textBuffer, 0);
        return stringLength;
    }

    /**
     * Since textBuffer is shared, the array handed to drawChars holds this string only until the
     * next drawString call.
     */
    public static final void drawString(int glyphIdx, String string, int x, int y, int anchor) {
        int textLength = copyToBuffer(string);
        FontRenderer.drawChars(glyphIdx, textBuffer, 0, textLength, x, y, anchor);
    }

    /**
     * Each charWidth includes the letter spacing after its character, so one spacing is subtracted
     * to leave out the last; widths 5 and 6 with spacing 1 give 6 + 7 - 1 = 12. Returns -1 when no
     * font is loaded or glyphIdx is past the last slot.
     */
    public static final int stringWidth(int glyphIdx, String string) {
        if (glyphData != null && glyphIdx < glyphData.length) {
            int totalWidth = 0;
            int length = string.length();

            for (int i = 0; i < length; ++i) {
                totalWidth += FontRenderer.charWidth(glyphIdx, string.charAt(i));
            }

            return totalWidth - letterSpacing[glyphIdx];
        }

        return -1;
    }

    /**
     * length acts as an end index: characters start to length - 1 are summed. A start past the
     * array end gives 0.
     */
    public static final int charsWidth(int glyphIdx, char[] charArray, int start, int length) {
        if (start > charArray.length) {
            return 0;
        }

        int totalWidth = 0;

        for (int i = start; i < length; ++i) {
            char c = charArray[i];
            totalWidth += FontRenderer.charWidth(glyphIdx, c);
        }

        return totalWidth - letterSpacing[glyphIdx];
    }

    /**
     * Classifies characters like drawChars, but maps extraChars before folding and ignores
     * accents. The result is the entry's width plus letter spacing, or -1 when no font is loaded
     * or glyphIdx is past the last slot.
     */
    public static final int charWidth(int glyphIdx, char character) {
        if (glyphData != null && glyphIdx < glyphData.length) {
            boolean folded = caseFolded[glyphIdx];
            int glyphPos = 0;
            boolean isUpper = character >= FontRenderer.upperStart && character <= FontRenderer.upperEnd;
            boolean isLower = false;
            if (!isUpper && !folded) {
                isLower = character >= FontRenderer.lowerStart && character <= FontRenderer.lowerEnd;
            }

            if (!isUpper && !isLower) {
                int extraCount = FontRenderer.extraChars.length;

                for (int i = 0; i < extraCount; ++i) {
                    if (FontRenderer.extraChars[i] == character) {
                        character = FontRenderer.extraMapped[i];
                        break;
                    }
                }
            }

            if (folded && (character >= FontRenderer.upperStart && character <= FontRenderer.upperEnd || character >= FontRenderer.lowerStart && character <= FontRenderer.lowerEnd || FontRenderer.lowerStart != 97 && character >= 'a' && character <= 'z')) {
                character = FontRenderer.normalizeChar(character);
            }

            if (character >= FontRenderer.upperStart && character <= FontRenderer.upperEnd) {
                glyphPos = character - FontRenderer.upperStart;
            } else if (character >= FontRenderer.lowerStart && character <= FontRenderer.lowerEnd) {
                glyphPos = character - FontRenderer.lowerStart + FontRenderer.upperSpan + 1;
                if (folded) {
                    glyphPos -= FontRenderer.upperSpan + 1;
                }
            } else {
                if (character == ' ' || character == 160) {
                    // A space or character 160 measures as the slot's space width plus letter
                    // spacing.
                    return spaceWidths[glyphIdx] + letterSpacing[glyphIdx];
                }

                int charCount = FontRenderer.glyphChars[glyphIdx].length;

                for (int j = 0; j < charCount; ++j) {
                    char glyphChar = FontRenderer.glyphChars[glyphIdx][j];
                    if (glyphChar == character) {
                        if (folded) {
                            // The folded start here is upperSpan + 1, which equals the lowerSpan +
                            // 1 that drawChars uses for all three range sets applyLocale assigns.
                            glyphPos = j + FontRenderer.totalSpan - FontRenderer.lowerSpan + 1;
                        } else {
                            glyphPos = j + FontRenderer.totalSpan + 2;
                        }

                        return glyphData[glyphIdx][glyphPos * 5 + 2] + letterSpacing[glyphIdx];
                    }
                }
            }

            // A character found in no range and not in glyphChars measures as entry 0, the glyph
            // drawChars draws for it.
            return glyphData[glyphIdx][glyphPos * 5 + 2] + letterSpacing[glyphIdx];
        }

        return -1;
    }

    public static final char normalizeChar(char character) {
        if (character >= FontRenderer.upperStart && character <= FontRenderer.upperEnd) {
            return character;
        } else if (character == '\u03c2') {
            return '\u03a3';
        } else {
            return (char) (character + FontRenderer.upperStart - FontRenderer.lowerStart);
        }
    }
}
