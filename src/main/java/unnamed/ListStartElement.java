package unnamed;

/**
 * A list begins: blocks inside it are painted as bullets.
 */
public final class ListStartElement extends TextElement {
	public ListStartElement(int offset) {
		super(offset);
	}

	/**
	 * Type 2 sets StyleState.list; type-9 squares after it get a bullet dot.
	 */
	public int getType() {
		return 2;
	}
}
