/*
 * Marks a line break at a text offset; its type is 10.
 */
package unnamed;

/**
 * A line break.
 */
public final class BreakElement extends TextElement {
	public BreakElement(int offset) {
		super(offset);
	}

	public int getType() {
		return 10;
	}
}
