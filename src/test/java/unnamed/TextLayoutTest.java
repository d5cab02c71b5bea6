/*
 * Tests TextLayout by painting it into an offscreen image on the headless device and reading the
 * pixels back. Checks use the bounds of the ink, the bands of single lines, or whole-image
 * equality with a reference layout built in the expected way. Keys are given to handleAction as
 * MIDP game action numbers. The band and bottom checks assume the first line starts 5 pixels down
 * and every line is one plain medium font height tall.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextLayoutTest {
	private static final int WIDTH = 176;
	private static final int HEIGHT = 180;
	/**
	 * Height of the plain medium proportional font; it is set once the device exists and sizes
	 * every band.
	 */
	private static int lineHeight;

	@BeforeClass
	public static void installDevice() throws Exception {
		// This must come before any Font or Image call, since those need an installed device.
		HeadlessDevice.install();
		lineHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
	}

	private static TextLayout layout(int width, int height) {
		TextLayout layout = new TextLayout();
		layout.setBounds(0, 0, width, height);
		return layout;
	}

	private static int[] paint(TextLayout layout) {
		// The image is always WIDTH by HEIGHT, even for a narrower or shorter layout. A new
		// mutable MIDP image is white, so anything ink finds was painted.
		Image image = Image.createImage(WIDTH, HEIGHT);
		layout.paint(image.getGraphics());
		int[] rgb = new int[WIDTH * HEIGHT];
		image.getRGB(rgb, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
		return rgb;
	}

	private static boolean ink(int[] rgb, int x, int y) {
		// The alpha byte is masked off, so any colour other than white counts as ink, blue link
		// text included.
		return (rgb[y * WIDTH + x] & 0xFFFFFF) != 0xFFFFFF;
	}

	// {leftmost, rightmost, bottom} of what is drawn
	private static int[] inkBounds(int[] rgb) {
		// With no ink the result stays {WIDTH, -1, -1}. Rows are scanned from the top, so
		// bounds[2] ends on the lowest inked row.
		int[] bounds = {WIDTH, -1, -1};
		for(int y = 0; y < HEIGHT; ++y) {
			for(int x = 0; x < WIDTH; ++x) {
				if (ink(rgb, x, y)) {
					bounds[0] = Math.min(bounds[0], x);
					bounds[1] = Math.max(bounds[1], x);
					bounds[2] = y;
				}
			}
		}
		return bounds;
	}

	private static int[] paintWord(byte alignment, int leftMargin) {
		TextLayout layout = layout(WIDTH, HEIGHT);
		layout.setRunFlag(alignment);
		layout.setRunMetrics(leftMargin, 0, 0);
		layout.appendText("word");
		return paint(layout);
	}

	@Test
	public void wrapsTextWithinTheViewWidth() {
		TextLayout layout = layout(100, HEIGHT);
		layout.appendText("one two three four five six seven eight nine ten");
		int[] bounds = inkBounds(paint(layout));
		assertTrue(bounds[1] < 100);
		// A bottom below row 5 + 2 * lineHeight means the words spilled onto a third line.
		assertTrue(bounds[2] > 5 + 2 * lineHeight);
	}

	// "word" in the given style flags (1 bold, 2 italic, 8 underline, 16 strike), then "tail" on the
	// next line
	private static int[] paintStyled(int flags) {
		TextLayout layout = layout(WIDTH, HEIGHT);
		if ((flags & 1) != 0) {
			layout.startBold();
		}
		if ((flags & 2) != 0) {
			layout.startItalic();
		}
		if ((flags & 8) != 0) {
			layout.startUnderline();
		}
		if ((flags & 16) != 0) {
			layout.startStrike();
		}
		layout.appendText("word");
		if ((flags & 1) != 0) {
			layout.endBold();
		}
		if ((flags & 2) != 0) {
			layout.endItalic();
		}
		if ((flags & 8) != 0) {
			layout.endUnderline();
		}
		if ((flags & 16) != 0) {
			layout.endStrike();
		}
		layout.addBreak();
		layout.appendText("tail");
		return paint(layout);
	}

	// the pixels of one line of text at the top of the view
	private static int[] band(int[] rgb, int line) {
		int from = (5 + line * lineHeight) * WIDTH;
		return Arrays.copyOfRange(rgb, from, from + lineHeight * WIDTH);
	}

	@Test
	public void stylesChangeWhatIsDrawn() {
		int[] plain = paintStyled(0);
		int[] bold = paintStyled(1);
		int[] underline = paintStyled(8);
		int[] strike = paintStyled(16);
		assertFalse(Arrays.equals(plain, bold));
		assertFalse(Arrays.equals(plain, underline));
		assertFalse(Arrays.equals(plain, strike));
		// Comparing underline with strike shows that the strike is not drawn as a second
		// underline.
		assertFalse(Arrays.equals(underline, strike));
	}

	@Test
	public void alignmentAndMarginsMoveTheText() {
		int[] left = inkBounds(paintWord((byte)1, 0));
		int[] margin = inkBounds(paintWord((byte)1, 40));
		int[] centre = inkBounds(paintWord((byte)2, 0));
		int[] right = inkBounds(paintWord((byte)3, 0));
		int width = left[1] - left[0];
		assertTrue(left[0] < 5);
		assertTrue(margin[0] >= 40 && margin[0] < 45);
		// For a word 30 pixels wide, the centred left edge must lie within 5 pixels of (176 - 30)
		// / 2 = 73.
		assertTrue(Math.abs(centre[0] - (WIDTH - width) / 2) < 5);
		assertTrue(right[1] > WIDTH - 15 && right[0] > WIDTH / 2);
	}

	@Test
	public void keysSelectAndFollowLinks() {
		TextLayout layout = layout(WIDTH, HEIGHT);
		final StringBuffer reported = new StringBuffer();
		layout.listener = new LinkListener() {
			public void linkActivated(String target) {
				reported.append(target).append('|');
			}
		};
		layout.appendText("See ");
		layout.openGroup("first", 0);
		layout.appendText("one");
		layout.closeGroup();
		layout.appendText(" and ");
		layout.openGroup("", 0);
		layout.appendText("two");
		layout.closeGroup();
		paint(layout);
		// Game actions: 8 is FIRE, 6 is DOWN, 1 is UP. Four FIREs are expected to give only three
		// reports.
		layout.handleAction(8);
		layout.handleAction(6);
		layout.handleAction(8);
		layout.handleAction(6);
		layout.handleAction(8);
		layout.handleAction(1);
		layout.handleAction(8);
		// The second link has an empty target, so its text "two" is reported.
		assertEquals("first|two|first|", reported.toString());
	}

	// the line of the reference whose pixels stand first in the view
	private static int firstLineShown(int[] rgb, int[] reference) {
		// Only the top band is compared; -1 means no line of the reference matches it.
		for(int line = 0; line < 10; ++line) {
			if (Arrays.equals(band(rgb, 0), band(reference, line))) {
				return line;
			}
		}
		return -1;
	}

	private static TextLayout tenLines(int height) {
		TextLayout layout = layout(WIDTH, height);
		for(int line = 0; line < 10; ++line) {
			layout.appendText("Line " + line);
			layout.addBreak();
		}
		return layout;
	}

	@Test
	public void scrollingAndPagingMoveTheFirstVisibleLine() {
		int[] reference = paint(tenLines(HEIGHT));
		TextLayout layout = tenLines(60);
		assertEquals(0, firstLineShown(paint(layout), reference));
		layout.handleScroll(6);
		assertEquals(1, firstLineShown(paint(layout), reference));
		layout.handleScroll(1);
		assertEquals(0, firstLineShown(paint(layout), reference));
		layout.handleAction(5);
		assertTrue(firstLineShown(paint(layout), reference) > 1);
		layout.handleAction(2);
		assertEquals(0, firstLineShown(paint(layout), reference));
	}

	@Test
	public void clearEmptiesTheView() {
		TextLayout layout = layout(WIDTH, HEIGHT);
		layout.appendText("Old text that goes");
		paint(layout);
		layout.clear();
		layout.appendText("New");
		TextLayout fresh = layout(WIDTH, HEIGHT);
		fresh.appendText("New");
		// After clear, nothing of the old text may remain, so the pixels must equal those of a
		// fresh layout.
		assertTrue(Arrays.equals(paint(fresh), paint(layout)));
	}

	@Test
	public void italicAndBoldStartAndEndTheirOwnStyle() {
		int[] plain = paintStyled(0);
		assertFalse(Arrays.equals(band(plain, 0), band(paintStyled(2), 0)));
		assertFalse(Arrays.equals(band(paintStyled(1), 0), band(paintStyled(3), 0)));
		assertTrue(Arrays.equals(band(plain, 1), band(paintStyled(1), 1)));
		assertTrue(Arrays.equals(band(plain, 1), band(paintStyled(2), 1)));
	}

	private static void addParagraph(TextLayout layout, String text) {
		layout.appendText(text + " ");
		layout.startBold();
		layout.appendText("bold");
		layout.endBold();
		layout.openGroup("", 0);
		layout.appendText(" link");
		layout.closeGroup();
		layout.endRun();
	}

	@Test
	public void sizeChangeLaysTheContentOutAgain() {
		// Content goes in before setBounds, and again after a resize to 100 pixels; both must
		// match a layout that had its size from the start.
		TextLayout early = new TextLayout();
		addParagraph(early, "Content before the size is known");
		early.setBounds(0, 0, WIDTH, HEIGHT);
		TextLayout reference = layout(WIDTH, HEIGHT);
		addParagraph(reference, "Content before the size is known");
		assertTrue(Arrays.equals(paint(reference), paint(early)));
		early.setBounds(0, 0, 100, HEIGHT);
		reference = layout(100, HEIGHT);
		addParagraph(reference, "Content before the size is known");
		assertTrue(Arrays.equals(paint(reference), paint(early)));
	}

	@Test
	public void contentAppendedAfterPaintIsLaidOut() {
		TextLayout layout = layout(WIDTH, HEIGHT);
		addParagraph(layout, "First paragraph of text");
		paint(layout);
		addParagraph(layout, "Second paragraph");
		TextLayout reference = layout(WIDTH, HEIGHT);
		addParagraph(reference, "First paragraph of text");
		addParagraph(reference, "Second paragraph");
		assertTrue(Arrays.equals(paint(reference), paint(layout)));
	}

	/**
	 * The timeout fails the test if laying out the zero-width layout below never finishes.
	 */
	@Test(timeout = 10000)
	public void aWordThatJustFitsStaysWhole() {
		// The view is exactly as wide as "abcdef", so "ghi" must wrap and the first band must
		// match "abcdef" alone.
		int width = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth("abcdef");
		TextLayout layout = layout(width, HEIGHT);
		layout.appendText("abcdef ghi");
		TextLayout reference = layout(width, HEIGHT);
		reference.appendText("abcdef");
		assertTrue(Arrays.equals(band(paint(reference), 0), band(paint(layout), 0)));
		// before setBounds the view is zero wide, and a line that starts with a space must end
		layout = new TextLayout();
		layout.appendText("two words");
		paint(layout);
	}

	@Test
	public void firstLineIndentHoldsAcrossStyleChanges() {
		TextLayout layout = layout(120, HEIGHT);
		layout.setRunMetrics(0, 0, 30);
		layout.appendText("Some words ");
		layout.startBold();
		layout.appendText("bold");
		layout.endBold();
		layout.appendText(" and more words that fill the lines");
		// With the 30-pixel first-line indent, no ink may pass the 120-pixel width, including on
		// the line where bold starts.
		assertTrue(inkBounds(paint(layout))[1] < 120);
	}

	@Test
	public void indentIsCountedOnce() {
		TextLayout layout = layout(WIDTH, HEIGHT);
		layout.appendText("indent:");
		layout.addIndent(0);
		layout.appendText("text after");
		// "text after" must stay on the first line beside the indent, so the bottom ink lies
		// within one line height.
		assertTrue(inkBounds(paint(layout))[2] < 5 + lineHeight);
		// a bullet that does not fit beside the indent of a later line starts the next line
		int width = layout.spaceWidth + Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM).stringWidth("word") + 2;
		layout = layout(width, HEIGHT);
		layout.openList();
		// From advance 0 the indent rounds up to the next multiple of spaceWidth, which is
		// spaceWidth itself. The line after the break starts there, so the underlined link leaves
		// only 2 pixels, too few for a square one font height wide.
		layout.addIndent(0);
		layout.appendText("x");
		layout.addBreak();
		layout.openGroup("", 0);
		layout.appendText("word");
		layout.closeGroup();
		layout.addBlockStart();
		layout.closeList();
		assertTrue(inkBounds(paint(layout))[1] < width);
	}

	@Test
	public void bulletAfterTextStaysOnTheLineWhenItFits() {
		TextLayout layout = layout(WIDTH, HEIGHT);
		layout.openList();
		layout.addBlockStart();
		layout.appendText("one");
		layout.addBlockStart();
		layout.appendText("two");
		layout.closeList();
		// Both bullets and both items fit on one line.
		assertTrue(inkBounds(paint(layout))[2] < 5 + lineHeight);
		int width = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth("word") + 2;
		layout = layout(width, HEIGHT);
		layout.openList();
		layout.appendText("word");
		layout.addBlockStart();
		layout.closeList();
		// The square after "word" does not fit into the remaining 2 pixels, so nothing may be
		// drawn past the width.
		assertTrue(inkBounds(paint(layout))[1] < width);
	}

	@Test
	public void downSelectsALinkAtTheStartOfTheText() {
		TextLayout layout = layout(WIDTH, HEIGHT);
		final StringBuffer reported = new StringBuffer();
		layout.listener = new LinkListener() {
			public void linkActivated(String target) {
				reported.append(target);
			}
		};
		// The link starts at offset 0, so DOWN must be able to select an element at the very start
		// of the text.
		layout.openGroup("start", 0);
		layout.appendText("Start");
		layout.closeGroup();
		layout.appendText(" then text");
		paint(layout);
		layout.handleAction(6);
		layout.handleAction(8);
		assertEquals("start", reported.toString());
	}
}
