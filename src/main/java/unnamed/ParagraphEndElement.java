package unnamed;

/**
 * The paragraph ends, and the next line is a first line again.
 */
public final class ParagraphEndElement extends TextElement {
	public ParagraphEndElement(int offset) {
		super(offset);
	}

	/**
	 * StyleState.apply has no case for type 6, so the style carries on.
	 */
	public int getType() {
		return 6;
	}
}
