package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One line that TextLayout laid out: the text from start to end, placed between the left and right
 * margins of the view, and the elements from elementIndex on that take effect within it.
 */
public final class TextLine {
	public int start;
	public int end;
	public int top;
	public int height;
	public int contentWidth;
	public int indent;
	public int elementIndex;
	public byte alignment;
	public StyleState style;
	private int viewWidth;
	private int left;
	private int right;
	private int descent;

	public TextLine(int viewWidth, int left, int right) {
		this.viewWidth = viewWidth;
		this.left = left;
		this.right = right;
	}

	public final void setStart(int start) {
		// end equals start, so isEmpty holds until text or width is added.
		this.start = start;
		this.end = start;
	}

	/**
	 * descent is the distance from the baseline to the bottom of the line.
	 */
	public final void setDescent(int descent) {
		this.descent = descent;
	}

	/**
	 * Keeps a copy of the style at the start of the line.
	 */
	public final void setStyle(StyleState style) {
		this.style = new StyleState();
		style.copyTo(this.style);
	}

	public final boolean isEmpty() {
		// A line holding only a square or a tab stop has width, so it is not empty.
		return this.end == this.start && this.contentWidth == 0;
	}

	public final void paint(TextLayout layout, Graphics graphics, int x, int y, String text, Vector elements) {
		// With -1 and -1 no offset can fall in the range, so nothing is highlighted.
		this.draw(layout, graphics, x, y, text, elements, -1, -1);
	}

	/**
	 * Draws the text of the link that starts at element groupIndex white on blue.
	 */
	public final void paintHighlighted(TextLayout layout, Graphics graphics, int x, int y, String text, Vector elements, int groupIndex) {
		int linkStart = ((TextElement)elements.elementAt(groupIndex)).offset;
		// Without a type-8 element after the start, the link runs to the end of the text.
		int linkEnd = text.length();
		for(int index = groupIndex + 1; index < elements.size(); ++index) {
			TextElement element = (TextElement)elements.elementAt(index);
			if (element.getType() == 8) {
				linkEnd = element.offset;
				break;
			}
		}
		this.draw(layout, graphics, x, y, text, elements, linkStart, linkEnd);
	}

	/**
	 * Walks the elements as the text reaches them, the same way layout measured the line. A square
	 * at the end of the line is drawn only when the line reserved its width, since otherwise it
	 * starts the next line.
	 */
	private void draw(TextLayout layout, Graphics graphics, int x, int y, String text, Vector elements, int linkStart, int linkEnd) {
		// Example: a view 176 wide, margins of 4 and 4, indent 0 and content 100 leave 68 free;
		// centring adds 34, right alignment adds 68.
		int free = this.viewWidth - this.left - this.right - this.indent - this.contentWidth;
		int left = x + this.left + this.indent;
		if (this.alignment == 3) {
			left += free;
		} else if (this.alignment == 2) {
			left += free / 2;
		}
		// The baseline sits descent above the line bottom, so runs in different fonts share it.
		int baseline = y + this.top + this.height - this.descent;
		StyleState state = new StyleState();
		// A copy, so applying elements while drawing leaves the line's start style intact for the
		// next paint.
		this.style.copyTo(state);
		int pos = this.start;
		int advance = 0;
		for(int index = this.elementIndex; ; ++index) {
			TextElement element = index < elements.size() ? (TextElement)elements.elementAt(index) : null;
			// Each run of text ends at the next element or at the line end, whichever comes first.
			int stop = element == null || element.offset > this.end ? this.end : element.offset;
			if (stop > pos) {
				// Selection is judged at the run's first offset; runs split at every element, so a
				// run lies wholly in or out of the link.
				advance += this.drawText(graphics, text, pos, stop, left + advance, baseline, state, pos >= linkStart && pos < linkEnd);
				pos = stop;
			}
			// Elements exactly at end are still handled; only an element past end stops the walk.
			if (element == null || element.offset > this.end) {
				return;
			}
			int type = element.getType();
			if (type == 9 && advance < this.contentWidth) {
				Font font = state.getFont();
				int size = font.getHeight();
				if (state.list) {
					// The dot is a third of the font height, inset by a third: a height of 15
					// gives a 5-pixel dot 5 pixels in from the square's left and top.
					int dot = size / 3;
					graphics.setColor(0);
					graphics.fillArc(left + advance + dot, baseline - font.getBaselinePosition() + dot, dot, dot, 0, 360);
				}
				advance += size;
			} else if (type == 13 || type == 14) {
				// Rounds up to the next multiple of the space width, always moving forward: with a
				// width of 4, 10 becomes 12 and 12 becomes 16.
				advance = (advance + layout.spaceWidth) / layout.spaceWidth * layout.spaceWidth;
			} else {
				state.apply(element);
			}
		}
	}

	/**
	 * Draws text from one offset to another in the state's font and returns its width: black, a
	 * link blue, the selected link white on blue, struck text with a line through it.
	 */
	private int drawText(Graphics graphics, String text, int from, int to, int x, int baseline, StyleState state, boolean selected) {
		Font font = state.getFont();
		int width = font.substringWidth(text, from, to - from);
		int top = baseline - font.getBaselinePosition();
		int color = state.link ? 0x0000FF : 0;
		if (selected) {
			graphics.setColor(0x0000FF);
			// The background goes first so the white text is drawn over it.
			graphics.fillRect(x, top, width, font.getHeight());
			color = 0xFFFFFF;
		}
		graphics.setColor(color);
		graphics.setFont(font);
		graphics.drawSubstring(text, from, to - from, x, baseline, Graphics.BASELINE | Graphics.LEFT);
		if ((state.flags & 16) != 0) {
			int middle = top + font.getHeight() / 2;
			// Ending at width - 1 keeps the line on the run's own last pixel.
			graphics.drawLine(x, middle, x + width - 1, middle);
		}
		return width;
	}
}
