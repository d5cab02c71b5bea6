package unnamed;

/**
 * Advances to the next tab stop.
 */
public final class SpacingElement extends TextElement {
	public int amount;

	public SpacingElement(int offset, int amount) {
		super(offset);
		this.amount = amount;
	}

	public int getType() {
		return 13;
	}
}
