package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The metrics of the proportional MIDP font of a given height.
 */
public class FontMetrics {
	public int height;
	private Font font;

	/**
	 * Takes the small, medium or large font whose height this is, and the medium one when none is.
	 */
	public void init(int height) {
		this.height = height;
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		// Medium is the default; small or large replaces it only when that font has this height
		// and medium does not.
		int[] sizes = {Font.SIZE_SMALL, Font.SIZE_LARGE};
		for(int index = 0; index < sizes.length; ++index) {
			Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, sizes[index]);
			// The second test keeps the first match, so small wins if small and large both have
			// this height.
			if (font.getHeight() == height && this.font.getHeight() != height) {
				this.font = font;
			}
		}
	}

	public int getBaselinePosition() {
		return this.font.getBaselinePosition();
	}

	public int stringWidth(String text) {
		return this.font.stringWidth(text);
	}

	public int substringWidth(String text, int offset, int length) {
		return this.font.substringWidth(text, offset, length);
	}
}
