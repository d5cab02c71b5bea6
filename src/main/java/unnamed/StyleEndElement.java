package unnamed;

/**
 * Turns the style flags off: 1 bold, 2 italic, 8 underline, 16 strike.
 */
public final class StyleEndElement extends TextElement {
	/**
	 * Only these bits are cleared; any other flag that is on stays on.
	 */
	public byte flags;

	public StyleEndElement(int offset, byte flags) {
		super(offset);
		this.flags = flags;
	}

	public int getType() {
		return 4;
	}
}
