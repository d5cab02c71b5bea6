package unnamed;

/**
 * Told the target of a link that the user follows; the caller sets it as TextLayout.listener.
 */
public interface LinkListener {
	/**
	 * Receives the link's own text when the link's target is empty.
	 */
	void linkActivated(String target);
}
