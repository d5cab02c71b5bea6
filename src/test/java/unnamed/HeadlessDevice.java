/*
 * Sets up a MicroEmulator device that has no window, so tests can create MIDP fonts and images and
 * draw on them. install builds the device only once, from this context and the test class loader,
 * and makes it the current device. The context then serves a display created on first request, a
 * J2SE font manager and the class path's resources.
 */
package unnamed;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/**
 * Installs MicroEmulator's default device without a window, so that MIDP fonts, images and their
 * Graphics work in tests.
 */
final class HeadlessDevice implements EmulatorContext {
	private static boolean installed;
	private final FontManager fontManager = new J2SEFontManager();
	private DeviceDisplay display;

	/**
	 * synchronized together with the static flag, so concurrent test classes install the device
	 * only once.
	 */
	static synchronized void install() throws Exception {
		if (installed) {
			return;
		}
		HeadlessDevice context = new HeadlessDevice();
		ClassLoader loader = HeadlessDevice.class.getClassLoader();
		DeviceFactory.setDevice(DeviceImpl.create(context, loader, DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		installed = true;
	}

	public DisplayComponent getDisplayComponent() {
		// No window and no input method exist; tests draw only into images.
		return null;
	}

	public InputMethod getDeviceInputMethod() {
		return null;
	}

	public DeviceDisplay getDeviceDisplay() {
		if (this.display == null) {
			this.display = new J2SEDeviceDisplay(this);
		}
		return this.display;
	}

	public FontManager getDeviceFontManager() {
		return this.fontManager;
	}

	/**
	 * A name without a leading slash is resolved against this class's package.
	 */
	public InputStream getResourceAsStream(String name) {
		return HeadlessDevice.class.getResourceAsStream(name);
	}

	/**
	 * No platform request, such as opening a URL, is ever carried out.
	 */
	public boolean platformRequest(String url) {
		return false;
	}
}
