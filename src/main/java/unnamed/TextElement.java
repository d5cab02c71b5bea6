package unnamed;

/**
 * A mark in TextLayout's element list at a text offset. getType() gives the number that
 * TextLayout.layout() switches on.
 */
public abstract class TextElement {
	/**
	 * TextLine.draw stops at the first element past the line end, so offsets must not decrease
	 * along the list.
	 */
	public int offset;

	public TextElement(int offset) {
		this.offset = offset;
	}

	public abstract int getType();
}
