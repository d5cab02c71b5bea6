package unnamed;

/**
 * Turns the style flags on: 1 bold, 2 italic, 8 underline, 16 strike.
 */
public final class StyleStartElement extends TextElement {
	/**
	 * ORed into StyleState.flags, so starts of different styles add up.
	 */
	public byte flags;

	public StyleStartElement(int offset, byte flags) {
		super(offset);
		this.flags = flags;
	}

	public int getType() {
		return 1;
	}
}
