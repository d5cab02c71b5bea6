package unnamed;

/**
 * Reserves a square one font height wide; inside a list it is the item's bullet.
 */
public final class BlockStartElement extends TextElement {
	public BlockStartElement(int offset) {
		super(offset);
	}

	/**
	 * TextLine.draw reserves a font-height square for type 9, with a bullet dot inside lists.
	 */
	public int getType() {
		return 9;
	}
}
