/*
 * Starts the game once and ticks it to the language list so the font and texts are loaded, then
 * checks the text, width and drawing helpers against the live font. The image-frame tests build
 * records in memory: a PNG made with java.awt, then patch lists that each rewrite one palette byte
 * and the PLTE chunk's CRC. Each record ends in the marker 0x12345678, so reading it back proves
 * the reader consumed exactly the record.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** TextItem.wrapText, FontRenderer's widths and accents, GMIDlet's resource readers. */
public class TextAndDataRulesTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameDriver.start();
		GameDriver.tickUntilState(12, 200); // the font and texts are loaded
	}

	@Test(timeout = 10000)
	public void wrapTextBreaksAtSpacesWithinTheWidthAndAtBars() {
		String text = "one two three four five six seven eight";
		String[] lines = TextItem.wrapText(text, 40, 1);
		assertTrue(lines.length > 2);
		// Joining with single spaces gives back the text, so each break drops exactly one space.
		assertEquals(text, String.join(" ", lines));
		for (String line : lines) {
			assertTrue(line, FontRenderer.stringWidth(1, line) <= 40);
		}
		// A bar forces a break even where width 400 would fit both words, and two bars give an
		// empty line between.
		assertArrayEquals(new String[] { "one two", "three" }, TextItem.wrapText("one two|three", 400, 1));
		assertArrayEquals(new String[] { "a", "", "b" }, TextItem.wrapText("a||b", 400, 1));
		String word = "Geschwindigkeitsbegrenzung";
		for (String wide : new String[] { word, "go " + word + " now" }) {
			lines = TextItem.wrapText(wide, 40, 1);
			// The word is split mid-word, and the joined lines equal the text without spaces, so
			// only break spaces are dropped.
			assertEquals("a word wider than the line is split, no letter lost", wide.replace(" ", ""), String.join("", lines));
			for (String line : lines) {
				assertTrue(line, FontRenderer.stringWidth(1, line) <= 40);
			}
		}
	}

	@Test(timeout = 10000)
	public void widthsAddUpAndAccentedLettersTakeTheirBaseLettersWidth() {
		int spacing = FontRenderer.letterSpacing[1];
		// The sum of the two char widths is one spacing more than the string width; e.g. widths 5
		// and 6 with spacing 1 give 10 for "ab".
		assertEquals(FontRenderer.charWidth(1, 'a') + FontRenderer.charWidth(1, 'b') - spacing,
				FontRenderer.stringWidth(1, "ab"));
		assertEquals(FontRenderer.charWidth(1, 'a'), FontRenderer.charWidth(1, '\u00e4'));
		assertEquals(FontRenderer.charWidth(1, 'U'), FontRenderer.charWidth(1, '\u00dc'));
		// A space must advance further than the letter gap alone.
		assertTrue(FontRenderer.charWidth(1, ' ') > spacing);
		assertTrue(FontRenderer.charWidth(1, 'W') > FontRenderer.charWidth(1, 'i'));
		assertEquals(FontRenderer.stringWidth(1, "Grun"), FontRenderer.stringWidth(1, "Gr\u00fcn"));
	}

	/** Lit pixels of a text drawn white on black, and the topmost row with one. */
	static int[] draw(String text) {
		// Anchor 20 is Graphics.TOP | LEFT (16 | 4), so the text's top-left corner sits at (5, 5).
		Image image = Image.createImage(40, 20);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 40, 20);
		// FontRenderer draws through its static graphics field, so it is swapped in and restored
		// afterwards, leaving the game's own target in place.
		Graphics before = FontRenderer.graphics;
		FontRenderer.graphics = g;
		FontRenderer.drawString(1, text, 5, 5, 20);
		FontRenderer.graphics = before;
		int[] rgb = new int[40 * 20];
		image.getRGB(rgb, 0, 40, 0, 0, 40, 20);
		int lit = 0, top = 20;
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xffffff) != 0) {
				lit++;
				// Rows are 40 pixels wide, so i / 40 is the row of pixel i.
				top = Math.min(top, i / 40);
			}
		}
		return new int[] { lit, top };
	}

	@Test(timeout = 10000)
	public void accentIsDrawnAboveItsLetter() {
		int[] a = draw("a"), umlaut = draw("\u00e4");
		assertTrue(a[0] > 0);
		assertTrue(umlaut[0] > a[0]);
		// More lit pixels and a higher top row mean the marks are drawn above the base letter.
		assertTrue(umlaut[1] < a[1]);
	}

	@Test(timeout = 10000)
	public void readStringArrayReadsTheCountedStrings() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Three arrays: a count of 2 and two UTF strings, a count of 0, then a count of -1.
		out.writeShort(2);
		out.writeUTF("en");
		out.writeUTF("d\u00e9");
		out.writeShort(0);
		out.writeShort(-1);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertArrayEquals(new String[] { "en", "d\u00e9" }, GMIDlet.readStringArray(in));
		assertEquals(0, GMIDlet.readStringArray(in).length);
		try {
			// The negative count reaches the array allocation and throws.
			GMIDlet.readStringArray(in);
			fail("a negative count");
		} catch (NegativeArraySizeException e) {
		}
	}

	/** A 2x1 PNG with a two-colour palette: (10, 30, 50) and (20, 40, 60). */
	static byte[] png() throws IOException {
		// Pixel 0 keeps palette index 0, (10, 30, 50) or 0x0a1e32; pixel 1 is set to index 1.
		java.awt.image.IndexColorModel cm = new java.awt.image.IndexColorModel(8, 2, new byte[] { 10, 20 },
				new byte[] { 30, 40 }, new byte[] { 50, 60 });
		java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(2, 1,
				java.awt.image.BufferedImage.TYPE_BYTE_INDEXED, cm);
		bi.getRaster().setSample(1, 0, 0, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(bi, "png", out);
		return out.toByteArray();
	}

	/** The patches (offset, value) that set one byte of the first palette colour, with the chunk's CRC. */
	static int[][] patch(byte[] png, int channel, int value) {
		// ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset; +4 skips the
		// chunk type to its 6 data bytes.
		int data = new String(png, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("PLTE") + 4;
		byte[] copy = png.clone();
		copy[data + channel] = (byte) value;
		CRC32 crc = new CRC32();
		// The CRC covers the chunk type and its data; the four CRC bytes follow the data
		// big-endian, and writeByte keeps only each value's low 8 bits.
		crc.update(copy, data - 4, 4 + 6);
		long c = crc.getValue();
		int end = data + 6;
		return new int[][] { { data + channel, value }, { end, (int) (c >> 24) }, { end + 1, (int) (c >> 16) },
				{ end + 2, (int) (c >> 8) }, { end + 3, (int) c } };
	}

	static void writePatches(DataOutputStream out, int[][] patches, boolean escape) throws IOException {
		// Escaped form: a zero byte, then a short count; otherwise one count byte.
		if (escape) {
			out.writeByte(0);
			out.writeShort(patches.length);
		} else {
			out.writeByte(patches.length);
		}
		for (int[] p : patches) {
			out.writeShort(p[0]);
			out.writeByte(p[1]);
		}
	}

	/** A record of three frames: the base, red 200, green 201; then a marker int. */
	static DataInputStream record(int flags, boolean escapeFirst) throws IOException {
		byte[] png = png();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Flags byte, PNG length as a short, the PNG, then with flag 2 a frame count of 3 and
		// patch lists for frames 1 and 2.
		out.writeByte(flags);
		out.writeShort(png.length);
		out.write(png);
		if ((flags & 2) != 0) {
			out.writeShort(3);
			writePatches(out, patch(png, 0, 200), escapeFirst);
			writePatches(out, patch(png, 1, 201), false);
		}
		out.writeInt(0x12345678);
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	static int pixel(Image image) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test(timeout = 10000)
	public void readImageFramesBuildsEveryFrameFromTheBaseOrPicksOne() throws IOException {
		Image[] images = new Image[6];
		byte[] counts = new byte[6];
		Image kept = Image.createImage(1, 1);
		images[2] = kept;
		DataInputStream in = record(2 | 4, false);
		GMIDlet.readImageFrames(in, images, counts, 1, -1);
		// Start slot 1 and pick -1 fill slots 1 to 3; frame 3 is green 201 with red still 10, so
		// its patch applies to the base, not to frame 2.
		assertEquals(0x0a1e32, pixel(images[1]));
		assertSame("a filled slot is kept", kept, images[2]);
		assertEquals("patches do not add up", 0x0ac932, pixel(images[3]));
		// With flag 4 the stored count carries the 0x80 bit.
		assertEquals((byte) (3 | 0x80), counts[1]);
		assertEquals("the stream ends after the record", 0x12345678, in.readInt());

		images = new Image[6];
		in = record(2, true);
		// Pick 2 builds only the third frame into slot 4, and the count has no 0x80 bit without
		// flag 4.
		GMIDlet.readImageFrames(in, images, counts, 4, 2);
		assertEquals(0x0ac932, pixel(images[4]));
		assertNull(images[5]);
		assertEquals(3, counts[4]);
		assertEquals(0x12345678, in.readInt());

		in = record(2, true);
		// Pick 0 needs no patches, yet the stream still ends at the marker.
		GMIDlet.readImageFrames(in, images, counts, 0, 0);
		assertEquals("an escaped patch count is skipped whole", 0x12345678, in.readInt());
		in = record(2, true);
		GMIDlet.readImageFrames(in, images, counts, 1, -1);
		assertEquals("and read whole when every frame is built", 0xc81e32, pixel(images[2]));
		assertEquals(0x12345678, in.readInt());

		in = record(0, false);
		GMIDlet.readImageFrames(in, images, counts, 0, -1);
		assertEquals("one frame without the frames flag", 1, counts[0]);
		assertEquals(0x0a1e32, pixel(images[0]));
		assertEquals(0x12345678, in.readInt());

		counts[5] = 7;
		in = new DataInputStream(new ByteArrayInputStream(new byte[] { 2, 0, 0, 1, 2 }));
		GMIDlet.readImageFrames(in, images, counts, 5, -1);
		assertEquals("an empty record changes nothing", 7, counts[5]);
		assertEquals(1, in.readByte());
	}
}
