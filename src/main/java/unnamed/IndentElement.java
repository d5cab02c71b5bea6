package unnamed;

/**
 * Advances to the next tab stop, where the paragraph's later lines start.
 */
public final class IndentElement extends TextElement {
	public int amount;

	public IndentElement(int offset, int amount) {
		super(offset);
		this.amount = amount;
	}

	/**
	 * TextLine.draw handles types 13 and 14 alike and ignores amount.
	 */
	public int getType() {
		return 14;
	}
}
