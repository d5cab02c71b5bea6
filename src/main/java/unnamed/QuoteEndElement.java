/*
 * Marks where a quote ends; type 12 switches off quote italics.
 */
package unnamed;

/**
 * The quote ends.
 */
public final class QuoteEndElement extends TextElement {
	public QuoteEndElement(int offset) {
		super(offset);
	}

	public int getType() {
		return 12;
	}
}
