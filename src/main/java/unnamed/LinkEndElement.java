package unnamed;

/**
 * The link text ends here.
 */
public final class LinkEndElement extends TextElement {
	public LinkEndElement(int offset) {
		super(offset);
	}

	/**
	 * Type 8 clears StyleState.link; paintHighlighted ends the selected link here.
	 */
	public int getType() {
		return 8;
	}
}
