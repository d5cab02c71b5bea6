package unnamed;

/**
 * An int that a method hands back through its argument.
 */
public final class IntHolder {
	/**
	 * Mutable, so the called method can store a second result here.
	 */
	public int value;

	public IntHolder(int value) {
		this.value = value;
	}
}
