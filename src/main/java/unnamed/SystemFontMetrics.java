package unnamed;

/**
 * The metrics of a system font, as TextLayout.createFontMetrics builds them.
 */
public class SystemFontMetrics extends FontMetrics {
}
