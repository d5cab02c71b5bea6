package unnamed;

/**
 * A link begins. An empty target means the link's own text is its target.
 */
public final class LinkElement extends TextElement {
	public String target;
	public int kind;

	public LinkElement(int offset, String target, int kind) {
		super(offset);
		this.target = target;
		this.kind = kind;
	}

	public final void setTarget(String target) {
		this.target = target;
	}

	/**
	 * Type 7 sets StyleState.link, which underlines the text and draws it blue until type 8.
	 */
	public int getType() {
		return 7;
	}
}
