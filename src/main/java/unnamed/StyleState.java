package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The style at one text offset: the style flags that are on (1 bold, 2 italic, 8 underline, 16
 * strike) and whether the text lies in a link, a list or a quote.
 */
public final class StyleState {
	public int offset;
	public boolean sharedMetrics;
	public byte flags;
	public boolean link;
	public boolean list;
	public boolean quote;

	/**
	 * Plain text outside any link, list or quote.
	 */
	public final void reset() {
		this.flags = 0;
		this.link = false;
		this.list = false;
		this.quote = false;
	}

	/**
	 * Takes the element's offset and its effect on the style; other types change nothing.
	 */
	public final void apply(TextElement element) {
		// The offset is taken for every element, including types that change nothing.
		this.offset = element.offset;
		switch(element.getType()) {
		case 1:
			// Bits are ORed in: bold (1) and then italic (2) give 3.
			this.flags = (byte)(this.flags | ((StyleStartElement)element).flags);
			break;
		case 4:
			// Clears only this element's bits: flags 3 with an end of 1 leave 2.
			this.flags = (byte)(this.flags & ~((StyleEndElement)element).flags);
			break;
		case 2:
		case 3:
			// One boolean: a start sets it and any end clears it, with no count of nesting.
			this.list = element.getType() == 2;
			break;
		case 7:
		case 8:
			this.link = element.getType() == 7;
			break;
		case 11:
		case 12:
			this.quote = element.getType() == 11;
			break;
		default:
			break;
		}
	}

	public final Font getFont() {
		int style = Font.STYLE_PLAIN;
		if ((this.flags & 1) != 0) {
			style |= Font.STYLE_BOLD;
		}
		// A quote forces italic and a link forces underline, whatever the flags say.
		if ((this.flags & 2) != 0 || this.quote) {
			style |= Font.STYLE_ITALIC;
		}
		if ((this.flags & 8) != 0 || this.link) {
			style |= Font.STYLE_UNDERLINED;
		}
		// Strike (16) has no MIDP font style; TextLine.drawText draws it as a line.
		return Font.getFont(Font.FACE_PROPORTIONAL, style, this.getSize());
	}

	public final int getSize() {
		return Font.SIZE_MEDIUM;
	}

	/**
	 * No element selects a font of its own, so layout measures with the MIDP font.
	 */
	public final boolean isCustomFont() {
		return false;
	}

	public final void copyTo(StyleState other) {
		other.offset = this.offset;
		other.sharedMetrics = this.sharedMetrics;
		other.flags = this.flags;
		other.link = this.link;
		other.list = this.list;
		other.quote = this.quote;
	}
}
