package unnamed;

/**
 * Starts a paragraph with its margins, first-line indent and alignment: 1 left, 2 centre, 3 right.
 */
public final class ParagraphElement extends TextElement {
	public int leftMargin;
	public int rightMargin;
	public int firstIndent;
	public byte alignment;

	public ParagraphElement(int offset) {
		super(offset);
		// Left unless changed; TextLine.draw shifts the line only for 2 and 3.
		this.alignment = 1;
	}

	public int getType() {
		return 5;
	}
}
