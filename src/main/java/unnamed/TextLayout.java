/*
 * Lays out and draws styled text with selectable links on a MIDP canvas. Callers build content
 * with appendText and the style, run, link, list, quote, indent, break and spacing methods, which
 * add offset-tagged TextElement objects to elements while the text grows in one string. The first
 * paint after most building calls, or after setBounds, runs layout, which walks the elements in
 * order and wraps the text into TextLine objects using the current style's font. After layout,
 * handleAction and handleScroll move the view and a link selection over those lines, and FIRE
 * hands the selected link's target or text to listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {
	/**
	 * All text appended so far, as one string; element offsets index into it, and it is null until
	 * the first appendText.
	 */
	public String text = null;
	/**
	 * Content elements; the binary search in findElementIndex assumes their offsets never decrease
	 * along the vector.
	 */
	public Vector elements;
	/**
	 * TextLine objects built by layout; they only match the content while laidOut is true.
	 */
	private Vector lines;
	/**
	 * Length of the text appended so far, used as the offset of every element created next.
	 */
	private int position;
	/**
	 * A style start or end held back instead of being added, so that several starts, or several
	 * ends, at the same offset merge their flags into one element.
	 */
	private TextElement pending;
	/**
	 * A paragraph element prepared by setRunFlag or setRunMetrics, which ensureRunOpen adds to
	 * elements when the next content arrives.
	 */
	private ParagraphElement pendingRun;
	/**
	 * Cleared by building calls and setBounds; paint runs layout whenever it is false.
	 */
	private boolean laidOut;
	/**
	 * True while a link is open during building, and after layout while a link is selected for
	 * navigation.
	 */
	public boolean inGroup;
	/**
	 * Text offset of the open or selected link.
	 */
	private int groupStart;
	/**
	 * Element index of the selected link, used for highlighting and by activateLink.
	 */
	private int groupIndex;
	/**
	 * First and last line index of the selected link, set by updateSelection and read by paint.
	 */
	private int selectStart;
	private int selectEnd;
	/**
	 * Text offset from which the next link search by moveUp or moveDown starts.
	 */
	private int selectOrigin;
	private byte lastDirection;
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Whether a paragraph, list or quote element is open, so that repeated opens or closes are
	 * skipped.
	 */
	private boolean runOpen;
	private boolean blockOpen;
	private boolean quoteOpen;
	/**
	 * Index of the top line in view; all scrolling changes only this value.
	 */
	private int firstVisible;
	public LinkListener listener;
	/**
	 * Shared per-size metrics, returned by fontFor for styles that share metrics.
	 */
	private FontMetrics smallFont;
	private FontMetrics mediumFont;
	private FontMetrics largeFont;
	// characters at which a line may be broken
	private static final char[] whitespaceChars = {' ','\n','\t','\u00a0'};
	public int spaceWidth;

	/**
	 * createFonts and measureSpace query MIDP fonts, so each instance measures the fonts once, at
	 * construction.
	 */
	public TextLayout() {
		this.position = 0;
		this.pending = null;
		this.lines = new Vector();
		this.elements = new Vector();
		this.laidOut = false;
		this.runOpen = false;
		this.firstVisible = 0;
		this.inGroup = false;
		this.groupStart = 0;
		this.groupIndex = 0;
		this.selectStart = 0;
		this.selectEnd = 0;
		this.lastDirection = 0;
		this.listener = null;
		this.blockOpen = false;
		this.quoteOpen = false;
		createFonts();
		measureSpace();
	}

	/**
	 * Each FontMetrics is initialised only with the height of the proportional plain font of its
	 * size.
	 */
	private void createFonts() {
		this.smallFont = new FontMetrics();
		this.mediumFont = new FontMetrics();
		this.largeFont = new FontMetrics();
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int height = font.getHeight();
		this.smallFont.init(height);
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		height = font.getHeight();
		this.mediumFont.init(height);
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		height = font.getHeight();
		this.largeFont.init(height);
	}

	/**
	 * spaceWidth is the tab stop step: the width of four M characters in the medium font.
	 */
	private void measureSpace() {
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		this.spaceWidth = font.stringWidth("MMMM");
	}

	/**
	 * Maps MIDP font size constants to the shared metrics; an unknown size falls back to the
	 * medium one.
	 */
	public final FontMetrics fontFor(int size) {
		switch(size) {
		case Font.SIZE_MEDIUM:
			return this.mediumFont;
		case Font.SIZE_SMALL:
			return this.smallFont;
		case Font.SIZE_LARGE:
			return this.largeFont;
		default:
			return this.mediumFont;
		}
	}

	/**
	 * Builds a new metrics object on every call, unlike fontFor, which returns the shared ones.
	 */
	public static FontMetrics createFontMetrics(int size) {
		SystemFontMetrics metrics = new SystemFontMetrics();
		metrics.init(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size).getHeight());
		return metrics;
	}

	/**
	 * Drops the text, the elements, the lines and the scroll position, so building starts again at
	 * offset 0.
	 */
	public final void clear() {
		this.position = 0;
		this.text = null;
		this.pending = null;
		this.lines.removeAllElements();
		this.elements.removeAllElements();
		this.laidOut = false;
		this.firstVisible = 0;
		this.inGroup = false;
	}

	/**
	 * Opens a run if needed and flushes any pending style element before position advances, so
	 * that element keeps the offset where the new text starts.
	 */
	public final void appendText(String text) {
		this.laidOut = false;
		this.ensureRunOpen();
		if (this.pending != null) {
			this.elements.addElement(this.pending);
			this.pending = null;
		}
		this.text = this.text != null ? this.text + text : text;
		this.position += text.length();
	}

	/**
	 * A pending start at the same offset is replaced by one carrying both sets of flags; any other
	 * pending element is added first. For example, startBold then startItalic with no text between
	 * them give one start with flags 1|2 = 3.
	 */
	private void addStyleStart(byte flags) {
		this.laidOut = false;
		this.ensureRunOpen();
		if (this.pending != null) {
			if(this.pending.getType() != 1) {
				this.elements.addElement(this.pending);
			} else {
				flags = (byte)(flags | ((StyleStartElement)this.pending).flags);
			}
		}
		this.pending = new StyleStartElement(this.position, flags);
	}

	/**
	 * The mirror of addStyleStart: consecutive ends merge their flags, and a pending start is
	 * added before the new pending end.
	 */
	private void addStyleEnd(byte flags) {
		this.laidOut = false;
		this.ensureRunOpen();
		if (this.pending != null) {
			if(this.pending.getType() != 4) {
				this.elements.addElement(this.pending);
			} else {
				flags = (byte)(flags | ((StyleEndElement)this.pending).flags);
			}
		}
		this.pending = new StyleEndElement(this.position, flags);
	}

	public final void startBold() {
		this.addStyleStart((byte)1);
	}

	public final void startItalic() {
		this.addStyleStart((byte)2);
	}

	public final void endBold() {
		this.addStyleEnd((byte)1);
	}

	public final void endItalic() {
		this.addStyleEnd((byte)2);
	}

	/**
	 * Merging with a pending start sets flag 8 and clears flag 16, the flag startStrike uses, so
	 * one merged start never carries both underline and strike.
	 */
	public final void startUnderline() {
		this.laidOut = false;
		this.ensureRunOpen();
		byte flags = 8;
		if(this.pending != null) {
			if(this.pending.getType() != 1) {
				this.elements.addElement(this.pending);
			} else {
				byte combined = (byte)(8 | ((StyleStartElement)this.pending).flags);
				flags = (byte)(combined & ~16);
			}
		}
		this.pending = new StyleStartElement(this.position, flags);
	}

	public final void endUnderline() {
		this.addStyleEnd((byte)8);
	}

	/**
	 * Sets flag 16 and clears flag 8 when it merges, the reverse of startUnderline.
	 */
	public final void startStrike() {
		this.laidOut = false;
		this.ensureRunOpen();
		byte flags = 16;
		if(this.pending != null) {
			if(this.pending.getType() != 1) {
				this.elements.addElement(this.pending);
			} else {
				byte combined = (byte)(16 | ((StyleStartElement)this.pending).flags);
				flags = (byte)(combined & ~8);
			}
		}
		this.pending = new StyleStartElement(this.position, flags);
	}

	public final void endStrike() {
		this.addStyleEnd((byte)16);
	}

	/**
	 * The new run starts at the current offset with the element's default settings until
	 * setRunFlag or setRunMetrics changes them.
	 */
	private void openRun() {
		this.pendingRun = new ParagraphElement(this.position);
	}

	/**
	 * Adds pendingRun, or a fresh paragraph element, only when no run is open, and clears the list
	 * and quote flags so that a new run starts outside any list or quote.
	 */
	private void ensureRunOpen() {
		if (this.runOpen) {
			return;
		}
		this.laidOut = false;
		if (this.pendingRun == null) {
			this.openRun();
		}
		this.elements.addElement(this.pendingRun);
		this.runOpen = true;
		this.pendingRun = null;
		this.blockOpen = false;
		this.quoteOpen = false;
	}

	/**
	 * If no run is pending, any open run is closed at the current offset and a new pending run is
	 * prepared, so the alignment applies from the next content onward and never changes a run
	 * already emitted.
	 */
	public final void setRunFlag(byte alignment) {
		if (this.pendingRun == null) {
			if (this.runOpen) {
				ParagraphEndElement end = new ParagraphEndElement(this.position);
				this.elements.addElement(end);
				this.runOpen = false;
			}
			this.openRun();
		}
		this.pendingRun.alignment = alignment;
	}

	/**
	 * Works the same way as setRunFlag, and shares the same pending run, so calling both before
	 * any content sets alignment and margins on one paragraph element.
	 */
	public final void setRunMetrics(int leftMargin, int rightMargin, int firstIndent) {
		if (this.pendingRun == null) {
			if (this.runOpen) {
				ParagraphEndElement end = new ParagraphEndElement(this.position);
				this.elements.addElement(end);
				this.runOpen = false;
			}
			this.openRun();
		}

		this.pendingRun.leftMargin = leftMargin;
		this.pendingRun.rightMargin = rightMargin;
		this.pendingRun.firstIndent = firstIndent;
	}

	/**
	 * Calls ensureRunOpen first, so an empty run still gets both a start and an end element.
	 */
	public final void endRun() {
		this.laidOut = false;
		this.ensureRunOpen();
		ParagraphEndElement end = new ParagraphEndElement(this.position);
		this.elements.addElement(end);
		this.runOpen = false;
	}

	private void resetLines() {
		this.lines.removeAllElements();
		this.laidOut = false;
		this.firstVisible = 0;
	}

	/**
	 * Linear scan of whitespaceChars; only these four characters count as break points.
	 */
	private static boolean isWhitespace(char ch) {
		for(int index = 0; index < whitespaceChars.length; ++index) {
			if (ch == whitespaceChars[index]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Discards the lines and the scroll position, so the next paint lays the content out again at
	 * the new size.
	 */
	public final void setBounds(int x, int y, int width, int height) {
		this.viewX = x;
		this.viewY = y;
		this.viewWidth = width;
		this.viewHeight = height;
		this.resetLines();
	}

	/**
	 * Returns how many leading characters of chunk fit in maxWidth and puts their width into
	 * measured. It grows the prefix one word at a time, each word measured with its trailing
	 * whitespace character, and returns the last prefix that fit. If the first word alone is too
	 * wide, it shrinks that word one character at a time. For example, with "ab cd" where "ab "
	 * fits but the whole chunk does not, it returns 3.
	 */
	private static int breakWithFont(String chunk, int maxWidth, Font font, IntHolder measured) {
		int length = chunk.length();
		int pos = 0;
		int lastBreak = 0;
		if (measured != null) {
			measured.value = 0;
		}

		while(true) {
			if (pos < length && !isWhitespace(chunk.charAt(pos))) {
				++pos;
				continue;
			}

			int partWidth;
			if (pos == length) {
				partWidth = font.stringWidth(chunk);
			} else {
				partWidth = font.substringWidth(chunk, 0, pos + 1);
			}
			if (maxWidth < partWidth) {
				if (lastBreak != 0) {
					return lastBreak;
				}
				// no word boundary fits, so break inside the word
				do {
					--pos;
					partWidth = font.substringWidth(chunk, 0, pos + 1);
					if (partWidth > maxWidth) {
						continue;
					}
					if (measured != null) {
						measured.value = partWidth;
					}
					return pos + 1;
				} while(pos > 0);

				// Even one character is too wide; layout turns this result into 1 so that wrapping
				// still advances.
				return 0;
			}

			if (pos < length) {
				++pos;
			}
			lastBreak = pos;
			if (measured != null) {
				measured.value = partWidth;
			}
			if (pos >= length) {
				return lastBreak;
			}
		}
	}

	/**
	 * Same algorithm as breakWithFont, measured with FontMetrics instead of a MIDP Font; the two
	 * must stay in step.
	 */
	private static int breakWithMetrics(String chunk, int maxWidth, FontMetrics metrics, IntHolder measured) {
		int length = chunk.length();
		int pos = 0;
		int lastBreak = 0;
		if (measured != null) {
			measured.value = 0;
		}

		while(true) {
			if (pos < length && !isWhitespace(chunk.charAt(pos))) {
				++pos;
				continue;
			}

			int partWidth;
			if (pos == length) {
				partWidth = metrics.stringWidth(chunk);
			} else {
				partWidth = metrics.substringWidth(chunk, 0, pos + 1);
			}

			if (maxWidth < partWidth) {
				if (lastBreak != 0) {
					return lastBreak;
				}
				// no word boundary fits, so break inside the word
				do {
					--pos;
					partWidth = metrics.substringWidth(chunk, 0, pos + 1);
					if (partWidth <= maxWidth) {
						if (measured != null) {
							measured.value = partWidth;
						}

						return pos + 1;
					}
				} while(pos > 0);

				return 0;
			}

			if (pos < length) {
				++pos;
			}
			lastBreak = pos;
			if (measured != null) {
				measured.value = partWidth;
			}
			if (pos >= length) {
				return lastBreak;
			}
		}
	}

	/**
	 * Like breakWithFont, but it never breaks inside a word: if the first word does not fit it
	 * returns 0, which tells layout to move the whole chunk to a fresh line.
	 */
	private static int measureWithFont(String chunk, int maxWidth, Font font, IntHolder measured) {
		int length = chunk.length();
		int pos = 0;
		int lastBreak = 0;
		if (measured != null) {
			measured.value = 0;
		}

		while(true) {
			if (pos < length && !isWhitespace(chunk.charAt(pos))) {
				++pos;
				continue;
			}

			// The final word counts only if the whole chunk fits; otherwise the result is the
			// previous word boundary, and measured keeps that boundary's width.
			if (pos == length) {
				int fullWidth = font.stringWidth(chunk);
				if (measured != null && fullWidth <= maxWidth) {
					measured.value = fullWidth;
				}
				return fullWidth > maxWidth ? lastBreak : length;
			}

			int partWidth = font.substringWidth(chunk, 0, pos + 1);
			if (maxWidth < partWidth) {
				return lastBreak;
			}

			++pos;
			lastBreak = pos;
			if (measured != null) {
				measured.value = partWidth;
			}

			if (pos >= length) {
				return lastBreak;
			}
		}
	}


	/**
	 * Same as measureWithFont, measured with FontMetrics; keep the two in step.
	 */
	private static int measureWithMetrics(String chunk, int maxWidth, FontMetrics metrics, IntHolder measured) {
		int length = chunk.length();
		int pos = 0;
		int lastBreak = 0;
		if (measured != null) {
			measured.value = 0;
		}

		while(true) {
			if (pos < length && !isWhitespace(chunk.charAt(pos))) {
				++pos;
				continue;
			}

			int partWidth;
			if (pos == length) {
				partWidth = metrics.stringWidth(chunk);
				if (measured != null && partWidth <= maxWidth) {
					measured.value = partWidth;
				}
				return partWidth > maxWidth ? lastBreak : length;
			}

			partWidth = metrics.substringWidth(chunk, 0, pos + 1);
			if (maxWidth < partWidth) {
				return lastBreak;
			}

			++pos;
			lastBreak = pos;
			if (measured != null) {
				measured.value = partWidth;
			}

			if (pos >= length) {
				return lastBreak;
			}
		}
	}

	public final void addIndent(int amount) {
		this.laidOut = false;
		this.ensureRunOpen();
		IndentElement element = new IndentElement(this.position, amount);
		this.elements.addElement(element);
	}

	public final void addBreak() {
		this.laidOut = false;
		this.ensureRunOpen();
		BreakElement element = new BreakElement(this.position);
		this.elements.addElement(element);
	}

	public final void addSpacing(int amount) {
		this.laidOut = false;
		this.ensureRunOpen();
		SpacingElement element = new SpacingElement(this.position, amount);
		this.elements.addElement(element);
	}

	/**
	 * A link still open is closed first, so links never nest; groupStart records where this link's
	 * text begins, so closeGroup can detect an empty link.
	 */
	public final void openGroup(String target, int kind) {
		if (this.inGroup) {
			this.closeGroup();
		}

		this.laidOut = false;
		this.ensureRunOpen();
		LinkElement link = new LinkElement(this.position, target, kind);
		this.elements.addElement(link);
		this.inGroup = true;
		this.groupStart = this.position;
	}

	/**
	 * ensureRunOpen runs even when no link is open. When text followed the link start, a link end
	 * is added at the current offset.
	 */
	public final void closeGroup() {
		this.laidOut = false;
		this.ensureRunOpen();
		if (!this.inGroup) {
			return;
		}
		this.inGroup = false;
		if (this.position == this.groupStart) {
			// an empty link is dropped again
			int index = this.elements.size() - 1;

			do {
				if (((TextElement)this.elements.elementAt(index)).getType() == 7) {
					this.elements.removeElementAt(index);
					return;
				}
			} while(--index >= 0);
		} else {
			this.groupStart = 0;
			LinkEndElement end = new LinkEndElement(this.position);
			this.elements.addElement(end);
		}

	}

	public final void addBlockStart() {
		this.laidOut = false;
		this.ensureRunOpen();
		BlockStartElement element = new BlockStartElement(this.position);
		this.elements.addElement(element);
	}

	/**
	 * Only one list start is emitted until closeList, and a close with no open list adds nothing.
	 */
	public final void openList() {
		this.laidOut = false;
		this.ensureRunOpen();
		if (this.blockOpen) {
			return;
		}
		ListStartElement element = new ListStartElement(this.position);
		this.elements.addElement(element);
		this.blockOpen = true;
	}

	public final void closeList() {
		this.laidOut = false;
		this.ensureRunOpen();
		if (!this.blockOpen) {
			return;
		}
		ListEndElement element = new ListEndElement(this.position);
		this.elements.addElement(element);
		this.blockOpen = false;
	}

	/**
	 * Same single-open rule as openList, tracked by quoteOpen.
	 */
	public final void openQuote() {
		this.laidOut = false;
		this.ensureRunOpen();
		if (this.quoteOpen) {
			return;
		}
		QuoteStartElement element = new QuoteStartElement(this.position);
		this.elements.addElement(element);
		this.quoteOpen = true;
	}

	public final void closeQuote() {
		this.laidOut = false;
		this.ensureRunOpen();
		if (!this.quoteOpen) {
			return;
		}
		QuoteEndElement element = new QuoteEndElement(this.position);
		this.elements.addElement(element);
		this.quoteOpen = false;
	}

	/**
	 * Scrolls up one line, only after layout and never above the first line.
	 */
	private void stepBackLine() {
		if (!this.laidOut) {
			return;
		}

		if (this.firstVisible <= 0) {
			return;
		}

		--this.firstVisible;
	}

	/**
	 * Scrolls down one line only if some line from the top one on reaches the bottom of the view,
	 * less the 5-pixel inset paint uses; content that already fits does not scroll.
	 */
	private void stepForwardLine() {
		if (!this.laidOut) {
			return;
		}

		int lastIndex = this.lines.size() - 1;
		if (this.firstVisible > lastIndex) {
			return;
		}

		TextLine first = (TextLine)this.lines.elementAt(this.firstVisible);
		int count = this.lines.size();
		int firstTop = first.top;
		boolean overflows = false;

		for(int index = this.firstVisible; index < count; ++index) {
			TextLine line = (TextLine)this.lines.elementAt(index);
			if (line.top + line.height - firstTop >= this.viewHeight - 5) {
				overflows = true;
				break;
			}
		}

		if (overflows) {
			++this.firstVisible;
		}
	}

	private void stepBackPage() {
		if (!this.laidOut) {
			return;
		}

		if (this.firstVisible < 0 || this.lines.size() <= 0) {
			return;
		}

		TextLine line = (TextLine)this.lines.elementAt(this.firstVisible);
		int firstTop = line.top;
		boolean reached = false;

		for(int index = this.firstVisible; index >= 0; --index) {
			line = (TextLine)this.lines.elementAt(index);
			if (firstTop - line.top > this.viewHeight - 5) {
				reached = true;
				break;
			}
			this.firstVisible = index;
		}

		if (!reached) {
			this.firstVisible = 0;
		}
	}

	/**
	 * Advances the top line to the last line whose top is within one view height, less the inset,
	 * of the current top, so the line that was at the bottom becomes the first; near the end, the
	 * last line becomes the top.
	 */
	private void stepForwardPage() {
		if (!this.laidOut) {
			return;
		}

		int lastIndex = this.lines.size() - 1;
		if (this.firstVisible > lastIndex) {
			return;
		}

		TextLine line = (TextLine)this.lines.elementAt(this.firstVisible);
		int count = this.lines.size();
		int firstTop = line.top;
		for(int index = this.firstVisible; index < count; ++index) {
			line = (TextLine)this.lines.elementAt(index);
			if (line.top - firstTop > this.viewHeight - 5) {
				return;
			}
			this.firstVisible = index;
		}
	}

	// binary search for the first element at the given text offset
	private int findElementIndex(int offset) {
		if (this.elements.size() <= 0) {
			return 0;
		}

		int low = 0;
		int high = this.elements.size() - 1;

		TextElement element;
		while(true) {
			// low moves up on smaller offsets and high moves down on larger ones. With no exact
			// match the result is a nearby index: for offsets [0, 5, 10] and target 7, the search
			// settles on low = 1 and returns 1.
			int half = (high - low) / 2;
			int middle = low + half;
			element = (TextElement)this.elements.elementAt(middle);
			if (element.offset < offset) {
				low = middle;
			}

			if (element.offset > offset) {
				high = middle;
			}

			if (element.offset == offset) {
				int found = middle;

				// Several elements can share one offset, so the scan walks back to the first of
				// them.
				for(int index = middle; index >= 0; --index) {
					element = (TextElement)this.elements.elementAt(index);
					if (element.offset != offset) {
						break;
					}
					found = index;
				}

				return found;
			}

			if (half <= 0) {
				return middle;
			}
		}
	}

	// binary search for the line that contains the given text offset
	private int findLineIndex(int offset) {
		if (this.lines.size() <= 0) {
			return 0;
		}

		int low = 0;
		int high = this.lines.size() - 1;
		int half;
		int middle;

		TextLine line;
		do {
			if (high - low <= 1) {
				line = (TextLine)this.lines.elementAt(high);
				if (line.start > offset) {
					return low;
				}

				return high;
			}

			half = (high - low + 1) / 2;
			middle = low + half;
			line = (TextLine)this.lines.elementAt(middle);
			if (line.start > offset) {
				high = middle;
			} else {
				if (line.end >= offset) {
					return middle;
				}
				low = middle;
			}
		} while(half > 0);

		return middle;
	}

	/**
	 * Selects the first link element, from index from on, whose offset lies at or after selectOrigin
	 * and within the text of the fully visible lines. Without a match, inGroup stays false.
	 */
	private void searchForwardGroup(int from) {
		this.inGroup = false;
		this.groupStart = 0;
		int count = this.elements.size();
		if (from >= count) {
			return;
		}

		if (from < 0) {
			from = 0;
		}

		// Without laid-out lines, the limit is the last element's offset, so every element is in
		// range.
		TextElement element = (TextElement)this.elements.lastElement();
		int limit = element.offset;
		int lineCount = this.lines.size();
		if (this.laidOut && lineCount > 0) {
			TextLine first = (TextLine)this.lines.elementAt(this.firstVisible);
			int firstTop = first.top;

			// Lines count as visible only while their bottom, measured from the top line, stays
			// within viewHeight.
			for(int index = this.firstVisible; index < lineCount; ++index) {
				TextLine line = (TextLine)this.lines.elementAt(index);
				if (line.top + line.height - firstTop > this.viewHeight) {
					break;
				}

				limit = line.end;
			}
		}

		for(int index = from; index < count; ++index) {
			element = (TextElement)this.elements.elementAt(index);
			if (element.offset > limit) {
				return;
			}

			if (element.getType() == 7 && this.selectOrigin <= element.offset) {
				this.inGroup = true;
				this.groupStart = element.offset;
				this.groupIndex = index;
				return;
			}
		}

	}

	/**
	 * Counterpart of searchForwardGroup, scanning backward from index from for the nearest link
	 * that starts before selectOrigin and no earlier than the start of the top visible line.
	 */
	private void searchBackwardGroup(int from) {
		this.inGroup = false;
		this.groupStart = 0;
		if (from >= this.elements.size()) {
			return;
		}

		// Index 0 itself is never examined.
		if (from <= 0) {
			return;
		}

		int limit = 0;
		int lineCount = this.lines.size();
		if (this.laidOut && lineCount > 0) {
			TextLine first = (TextLine)this.lines.elementAt(this.firstVisible);
			limit = first.start;
		}

		for(int index = from; index >= 0; --index) {
			TextElement element = (TextElement)this.elements.elementAt(index);
			if (element.offset < limit) {
				return;
			}

			if (element.getType() == 7 && this.selectOrigin > element.offset) {
				this.inGroup = true;
				this.groupStart = element.offset;
				this.groupIndex = index;
				return;
			}
		}

	}

	/**
	 * Text offset where the last fully visible line ends, or 0 before layout or with no lines.
	 */
	private int visibleTextEnd() {
		int lineCount = this.lines.size();
		int result = 0;
		if (this.laidOut && lineCount > 0) {
			TextLine first = (TextLine)this.lines.elementAt(this.firstVisible);
			int firstTop = first.top;

			for(int index = this.firstVisible; index < lineCount; ++index) {
				TextLine line = (TextLine)this.lines.elementAt(index);
				if (line.top + line.height - firstTop > this.viewHeight) {
					break;
				}

				result = line.end;
			}
		}

		return result;
	}

	/**
	 * Text offset where the top visible line starts, or 0 before layout or with no lines.
	 */
	private int visibleTextStart() {
		int lineCount = this.lines.size();
		int result = 0;
		if (this.laidOut && lineCount > 0) {
			TextLine first = (TextLine)this.lines.elementAt(this.firstVisible);
			result = first.start;
		}

		return result;
	}

	/**
	 * Works out the line range of the selected link and scrolls so it can be seen. It returns
	 * false and clears the selection if the range is inverted.
	 */
	private boolean updateSelection() {
		if (!this.inGroup) {
			return false;
		}

		int startLine = this.findLineIndex(this.groupStart);
		int endOffset = this.groupStart;
		int count = this.elements.size();

		// The link ends at the first end element at or after groupIndex; with none, the range
		// collapses to the link's start.
		for(int index = this.groupIndex; index < count; ++index) {
			TextElement element = (TextElement)this.elements.elementAt(index);
			if (element.getType() == 8) {
				endOffset = element.offset;
				break;
			}
		}

		int endLine = this.findLineIndex(endOffset);
		if (endLine < startLine) {
			this.inGroup = false;
			return false;
		}

		int lineCount = this.lines.size();
		int lastVisible = lineCount - 1;
		TextLine first = (TextLine)this.lines.elementAt(this.firstVisible);
		int firstTop = first.top;

		for(int index = this.firstVisible; index < lineCount; ++index) {
			TextLine line = (TextLine)this.lines.elementAt(index);
			// A link that ends exactly where a later line starts has no text on that line, so the
			// range stops one line earlier.
			if (index == endLine && line.start == endOffset && endLine > startLine) {
				--endLine;
			}

			// lastVisible becomes the first line starting a full view height below the top line,
			// or the last line if there is none.
			if (line.top - firstTop >= this.viewHeight) {
				lastVisible = index;
				break;
			}
		}

		// scroll so that the selected link becomes visible
		if (endLine < this.firstVisible) {
			this.firstVisible = startLine;
		} else if (startLine > lastVisible) {
			this.firstVisible += endLine - lastVisible;
			if (startLine < this.firstVisible) {
				this.firstVisible = startLine;
			}
		}

		this.selectStart = startLine;
		this.selectEnd = endLine;
		this.selectOrigin = this.groupStart;
		return true;
	}

	/**
	 * Walks back from the newest element: the target goes to a link that has no end after it, and
	 * meeting an end element first means no link is open, so nothing changes.
	 */
	public final void setLinkTarget(String target) {
		if (this.elements.size() <= 0) {
			return;
		}

		int index = this.elements.size() - 1;
		boolean done = false;

		TextElement element;
		do {
			element = (TextElement)this.elements.elementAt(index);
			switch(element.getType()) {
			case 7:
				((LinkElement)element).setTarget(target);
				done = true;
				break;
			case 8:
				done = true;
				break;
			}

			--index;
		} while(!done && index >= 0);

	}

	/**
	 * Rebuilds lines from elements when laidOut is false. Text before each element is wrapped
	 * first, and then the element changes the style, margins or line state for what follows.
	 */
	private void layout() {
		if (this.laidOut) {
			return;
		}
		// closeGroup comes before endRun because closeGroup calls ensureRunOpen; in the other
		// order it would reopen a run that nothing closes.
		if(inGroup) {
			closeGroup();
		}
		if(runOpen) {
			endRun();
		}

		if (this.elements.size() <= 0) {
			this.laidOut = true;
			return;
		}
		this.laidOut = true;
		// state tracks the active style; textPos counts how much text has been placed; top is the
		// y of the next line; tabIndent is the indent that later lines keep after a type 14 tab.
		StyleState state = new StyleState();
		int leftMargin = 0;
		int rightMargin = 0;
		int firstIndent = 0;
		byte alignment = 1;
		TextLine line = null;
		int width = this.viewWidth;
		int textPos = 0;
		int tabIndent = 0;
		int top = 0;
		int count = this.elements.size();
		boolean firstLine = true;
		IntHolder measured = new IntHolder(0);
		this.lines.removeAllElements();

		FontMetrics metrics = null;
		for(int index = 0; index < count; ++index) {
			boolean needsText = false;
			TextElement element = (TextElement)this.elements.elementAt(index);
			switch(element.getType()) {
			// A paragraph element sets the margins and alignment, resets the style and tab indent,
			// and closes any open line at its offset.
			case 5:
				leftMargin = ((ParagraphElement)element).leftMargin;
				rightMargin = ((ParagraphElement)element).rightMargin;
				firstIndent = ((ParagraphElement)element).firstIndent;
				alignment = ((ParagraphElement)element).alignment;
				tabIndent = 0;
				state.reset();
				state.offset = element.offset;
				if (line != null) {
					line.end = element.offset;
					this.lines.addElement(line);
					line = null;
				}
				break;
			case 6:
				// Cases 6, 9, 10, 13 and 14 act only once textPos has reached the element.
				// Otherwise the needsText block below first lays out the text before it and then
				// repeats the element's action.
				if (textPos < element.offset) {
					needsText = true;
					break;
				}

				// Type 6 closes the current line, or emits an empty line of the current font
				// height so a blank line takes space, and the next line gets the first-line
				// indent.
				if (line != null) {
					line.end = element.offset;
				} else {
					int left = leftMargin;
					if (firstLine) {
						left = firstIndent + leftMargin;
					}

					line = new TextLine(this.viewWidth, left, rightMargin);
					Font font = state.getFont();
					int height = font.getHeight();
					line.setDescent(height - font.getBaselinePosition());
					line.height = height;
					line.indent = tabIndent;
					line.top = top;
					top += line.height;
					line.setStyle(state);
					line.setStart(element.offset);
					line.end = element.offset;
					line.alignment = alignment;
					line.contentWidth = 0;
					line.elementIndex = index;
				}

				this.lines.addElement(line);
				line = null;
				firstLine = true;
				break;
			// Type 9 reserves horizontal space equal to the font height, starting a new line when
			// that space does not fit.
			case 9:
				if (textPos < element.offset) {
					needsText = true;
					break;
				}

				if (line != null) {
					int available = width - leftMargin - rightMargin - line.indent;
					if (firstLine) {
						available -= firstIndent;
					}

					int height = state.getFont().getHeight();
					if (line.height < height) {
						top += height - line.height;
						line.height = height;
					}

					// For example, height 12 with contentWidth 100 and available 105 gives 112,
					// which wraps onto a new line that starts with contentWidth 12.
					int advanced = line.contentWidth + height;
					if (advanced > available) {
						line.end = element.offset;
						this.lines.addElement(line);
						firstLine = false;
						line = null;
					} else {
						line.contentWidth = advanced;
					}
				}

				if (line == null) {
					int left = leftMargin;
					if (firstLine) {
						left = firstIndent + leftMargin;
					}

					line = new TextLine(this.viewWidth, left, rightMargin);
					Font font = state.getFont();
					int height = font.getHeight();
					line.setDescent(height - font.getBaselinePosition());
					line.height = height;
					line.indent = tabIndent;
					line.top = top;
					top += line.height;
					line.setStyle(state);
					line.setStart(element.offset);
					line.end = element.offset;
					line.alignment = alignment;
					line.contentWidth = height;
					line.elementIndex = index;
				}
				break;
			// Type 10 ends the current line without making the next one a first line; unlike type
			// 6, it adds no blank line when no line is open.
			case 10:
				if (textPos < element.offset) {
					needsText = true;
					break;
				}

				if (line != null) {
					line.end = element.offset;
					this.lines.addElement(line);
					firstLine = false;
					line = null;
				}
				break;
			case 13:
			case 14:
				if (textPos == element.offset) {
					if (line != null) {
						int available = width - leftMargin - rightMargin - line.indent;
						if (firstLine) {
							available -= firstIndent;
						}

						// advance to the next tab stop
						int tabbed = (line.contentWidth + this.spaceWidth) / this.spaceWidth * this.spaceWidth;
						// The step always moves past the current width. With spaceWidth 40, a
						// contentWidth of 0, 40 or 55 becomes 40, 80 or 80; a stop beyond the line
						// is clamped, and a clamped stop does not update tabIndent.
						if (tabbed > available) {
							tabbed = available;
						} else if (element.getType() == 14) {
							tabIndent = tabbed;
						}

						line.contentWidth = tabbed;
						break;
					}

					int left = leftMargin;
					if (firstLine) {
						left = firstIndent + leftMargin;
					}

					line = new TextLine(this.viewWidth, left, rightMargin);
					Font font = state.getFont();
					int height = font.getHeight();
					line.setDescent(height - font.getBaselinePosition());
					line.height = height;
					line.indent = tabIndent;
					line.top = top;
					top += line.height;
					line.setStyle(state);
					line.setStart(element.offset);
					line.end = element.offset;
					line.alignment = alignment;
					line.contentWidth = this.spaceWidth;
					line.elementIndex = index;
					if (element.getType() == 14) {
						tabIndent = this.spaceWidth;
					}
					break;
				}

				needsText = true;
				break;
			// Other element types change the style only when textPos has reached them, so text is
			// drawn with the style in force before them.
			default:
				if (textPos == element.offset) {
					state.apply(element);
					break;
				}

				needsText = true;
				break;
			}

			if (needsText) {
				// lay out the text that precedes this element
				int available = width - leftMargin - rightMargin - (line != null ? line.indent : tabIndent);
				if (firstLine) {
					available -= firstIndent;
				}

				Font font = state.getFont();
				int lineHeight;
				// Styles with a custom font are measured with FontMetrics, shared per size or
				// built fresh, instead of the MIDP Font.
				if (!state.isCustomFont()) {
					lineHeight = font.getHeight();
				} else {
					metrics = state.sharedMetrics ? this.fontFor(state.getSize()) : createFontMetrics(state.getSize());
					lineHeight = metrics.height;
				}

				// Taller text raises the line's height and pushes top down by the difference, so
				// later lines stay below it.
				if (line != null) {
					if (line.height < lineHeight) {
						top += lineHeight - line.height;
						line.height = lineHeight;
					}
				} else {
					if (firstLine) {
						line = new TextLine(this.viewWidth, leftMargin + firstIndent, rightMargin);
					} else {
						line = new TextLine(this.viewWidth, leftMargin, rightMargin);
					}

					line.elementIndex = index;
					line.height = lineHeight;
					line.alignment = alignment;
					line.indent = tabIndent;
					line.top = top;
					top += line.height;
					line.setStyle(state);
					line.setStart(textPos);
				}

				if (!state.isCustomFont()) {
					line.setDescent(lineHeight - font.getBaselinePosition());
				} else {
					line.setDescent(lineHeight - metrics.getBaselinePosition());
				}

				int used;
				// Each pass places as much of the text before the element as fits, either on a
				// line that is still empty or on one that already has content, and then wraps. The
				// loop ends only when textPos reaches the element's offset.
				do {
					String chunk = this.text.substring(textPos, element.offset);
					measured.value = 0;
					int advance;
					if (line.isEmpty()) {
						advance = !state.isCustomFont() ? breakWithFont(chunk, available - line.contentWidth, font, measured) : breakWithMetrics(chunk, available - line.contentWidth, metrics, measured);
						// Forcing one character keeps the loop advancing even when a single
						// character is wider than the line.
						if (advance == 0) {
							advance = 1;
						}
					} else {
						advance = !state.isCustomFont() ? measureWithFont(chunk, available - line.contentWidth, font, measured) : measureWithMetrics(chunk, available - line.contentWidth, metrics, measured);
					}

					used = line.contentWidth + measured.value;
					line.contentWidth = used;
					textPos += advance;
					line.end = textPos;
					if (textPos == element.offset) {
						break;
					}

					// Continuation lines get no first-line indent and keep tabIndent as their
					// indent.
					this.lines.addElement(line);
					available = width - leftMargin - rightMargin - tabIndent;
					firstLine = false;
					line = new TextLine(this.viewWidth, leftMargin, rightMargin);
					if (!state.isCustomFont()) {
						line.setDescent(lineHeight - font.getBaselinePosition());
					} else {
						line.setDescent(lineHeight - metrics.getBaselinePosition());
					}

					line.elementIndex = index;
					line.height = lineHeight;
					line.indent = tabIndent;
					line.top = top;
					top += line.height;
					line.setStyle(state);
					line.setStart(textPos);
					line.alignment = alignment;
				} while(textPos <= element.offset);

				// Once the text is placed, the element's own action runs, as in the cases above.
				if (element.getType() == 6) {
					if (line != null) {
						this.lines.addElement(line);
						line = null;
					}

					firstLine = true;
				} else if (element.getType() == 10) {
					if (line != null) {
						this.lines.addElement(line);
						firstLine = false;
						line = null;
					}
				} else if (element.getType() == 9) {
					if (line != null) {
						// The reserved space goes on the current line only if it fits in what the
						// text left; otherwise the line ends and a new one starts holding just
						// that space.
						if (available - used < lineHeight) {
							line.end = element.offset;
							this.lines.addElement(line);
							firstLine = false;
							line = null;
						} else {
							line.contentWidth += lineHeight;
						}
					}

					if (line == null) {
						line = new TextLine(this.viewWidth, leftMargin, rightMargin);
						if (!state.isCustomFont()) {
							line.setDescent(lineHeight - font.getBaselinePosition());
						} else {
							line.setDescent(lineHeight - metrics.getBaselinePosition());
						}

						line.height = lineHeight;
						line.indent = tabIndent;
						line.top = top;
						top += line.height;
						line.setStyle(state);
						line.setStart(element.offset);
						line.end = element.offset;
						line.alignment = alignment;
						line.contentWidth = lineHeight;
						line.elementIndex = index;
					}
				} else if (element.getType() != 13 && element.getType() != 14) {
					state.apply(element);
				} else if (line != null) {
					// advance to the next tab stop
					int tabbed = (used + this.spaceWidth) / this.spaceWidth * this.spaceWidth;
					// Here a tab stop past the line's end closes the line instead of clamping it,
					// unlike the tab case above.
					if (tabbed > available) {
						line.contentWidth = available;
						line.end = element.offset;
						this.lines.addElement(line);
						firstLine = false;
						line = null;
					} else {
						line.contentWidth = tabbed;
						if (element.getType() == 14) {
							tabIndent = tabbed;
						}
					}
				}
			}
		}

		// Line indices have changed, so any link selection and search origin are dropped.
		this.inGroup = false;
		this.groupStart = 0;
		this.selectOrigin = 0;
		this.lastDirection = 0;
	}

	/**
	 * Lays out when needed, clears the view to white and draws the lines from firstVisible down,
	 * stopping at the first line that starts more than the view height, less 5, below the top
	 * line.
	 */
	public final void paint(Graphics graphics) {
		if (!this.laidOut) {
			this.layout();
		}

		int lineCount = this.lines.size();
		if (lineCount <= 0) {
			return;
		}

		graphics.setColor(0xFFFFFF);
		graphics.fillRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
		TextLine first = (TextLine)this.lines.elementAt(this.firstVisible);
		int firstTop = first.top;
		// Shifts line coordinates so the top visible line is drawn 5 pixels below viewY.
		int offsetY = this.viewY + 5 - firstTop;
		TextLine line;
		int index;
		if (!this.inGroup) {
			for(index = this.firstVisible; index < lineCount; ++index) {
				line = (TextLine)this.lines.elementAt(index);
				if (line.top - firstTop >= this.viewHeight - 5) {
					break;
				}

				line.paint(this, graphics, this.viewX, offsetY, this.text, this.elements);
			}

		} else {
			for(index = this.firstVisible; index < lineCount; ++index) {
				line = (TextLine)this.lines.elementAt(index);
				if (line.top - firstTop >= this.viewHeight - 5) {
					break;
				}

				// Lines in the selected link's range are drawn with paintHighlighted, which
				// receives groupIndex to mark the link.
				if (index >= this.selectStart && index <= this.selectEnd) {
					line.paintHighlighted(this, graphics, this.viewX, offsetY, this.text, this.elements, this.groupIndex);
				} else {
					line.paint(this, graphics, this.viewX, offsetY, this.text, this.elements);
				}
			}

		}
	}

	/**
	 * lastDirection records the last move: 1 for up, 0 for down. When no link is found in view,
	 * selectOrigin moves to the top of the view and the view scrolls back one line.
	 */
	private void moveUp() {
		int index;
		// With a link selected, after a downward move or when the origin is not above the link,
		// the search continues from the element before it; a link at index 0 just loses the
		// selection.
		if (this.inGroup && (this.lastDirection == 0 || this.selectOrigin >= this.groupStart)) {
			if (this.groupIndex == 0) {
				this.inGroup = false;
			} else {
				index = this.groupIndex - 1;
				this.searchBackwardGroup(index);
			}
		} else {
			// Otherwise the search starts at the end of the visible text, or at selectOrigin if
			// the previous move was also up and the origin lies above that end.
			index = this.visibleTextEnd();
			if (this.lastDirection == 1 && this.selectOrigin < index) {
				index = this.selectOrigin;
			}

			index = this.findElementIndex(index);
			this.searchBackwardGroup(index);
		}

		this.lastDirection = 1;
		if (!this.inGroup) {
			this.selectOrigin = this.visibleTextStart();
			this.stepBackLine();
		} else {
			this.updateSelection();
		}

	}

	/**
	 * Mirror of moveUp: searches forward from just after the selected link, or from the visible
	 * start (or a lower selectOrigin after a downward move). With no link found, selectOrigin
	 * moves to the end of the visible text and the view scrolls down one line.
	 */
	private void moveDown() {
		int index;
		if (this.inGroup) {
			index = this.groupIndex + 1;
			if (index >= this.elements.size()) {
				this.inGroup = false;
			} else {
				this.searchForwardGroup(index);
			}
		} else {
			index = this.visibleTextStart();
			if (this.lastDirection == 0 && this.selectOrigin > index) {
				index = this.selectOrigin;
			}

			index = this.findElementIndex(index);
			this.searchForwardGroup(index);
		}

		this.lastDirection = 0;
		if (!this.inGroup) {
			this.selectOrigin = this.visibleTextEnd();
			this.stepForwardLine();
		} else {
			this.updateSelection();
		}

	}

	/**
	 * Does nothing without a listener or a selection, or if the selected index does not hold a
	 * link element.
	 */
	public final void activateLink() {
		if (this.listener == null) {
			return;
		}

		if (!this.inGroup) {
			return;
		}

		TextElement element = (TextElement)this.elements.elementAt(this.groupIndex);
		if (element.getType() != 7) {
			return;
		}

		String target = this.linkText((LinkElement)element);
		this.listener.linkActivated(target);
	}

	/**
	 * Scrolls one line without touching the link selection; other actions are ignored.
	 */
	public final void handleScroll(int action) {
		switch(action) {
		case Canvas.UP:
			this.stepBackLine();
			return;
		case Canvas.DOWN:
			this.stepForwardLine();
			return;
		default:
			break;
		}
	}

	/**
	 * UP and DOWN move the link selection and scroll when there is none, LEFT and RIGHT scroll by
	 * a page, and FIRE activates the selected link.
	 */
	public final void handleAction(int action) {
		switch(action) {
		case Canvas.UP:
			this.moveUp();
			return;
		case Canvas.LEFT:
			this.stepBackPage();
			return;
		case Canvas.RIGHT:
			this.stepForwardPage();
			break;
		case Canvas.DOWN:
			this.moveDown();
			return;
		case Canvas.FIRE:
			this.activateLink();
			return;
		default:
			break;
		}
	}

	/**
	 * Returns the link's explicit target when it is non-empty, and otherwise the link's own text.
	 */
	private String linkText(LinkElement link) {
		if (link == null) {
			return null;
		}
		if (link.target.length() > 0) {
			return link.target;
		}

		int start = link.offset;
		// The scan for the link end starts just after the first element at the link's offset. With
		// no end element, end stays at start and the result is empty.
		int from = this.findElementIndex(start) + 1;
		int count = this.elements.size();
		int end = start;

		// without an explicit target the link text itself is used
		for(int index = from; index < count; ++index) {
			TextElement element = (TextElement)this.elements.elementAt(index);
			if (element.getType() == 8) {
				end = element.offset;
				break;
			}
		}

		return this.text.substring(start, end);
	}
}
