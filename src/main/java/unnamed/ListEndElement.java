/*
 * Marks where a list ends; type 3 clears StyleState.list.
 */
package unnamed;

/**
 * The list ends.
 */
public final class ListEndElement extends TextElement {
	public ListEndElement(int offset) {
		super(offset);
	}

	public int getType() {
		return 3;
	}
}
