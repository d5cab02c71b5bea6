package unnamed;

/**
 * A quote begins: its text is italic.
 */
public final class QuoteStartElement extends TextElement {
	public QuoteStartElement(int offset) {
		super(offset);
	}

	/**
	 * Type 11 sets StyleState.quote, which makes getFont italic whatever the flags.
	 */
	public int getType() {
		return 11;
	}
}
