package com.velsavia.util;

import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.ImageIcon;

/**
 * Scales the user interface for the screen's resolution.
 */
public class UIScaling
{
	/**
	 * The resolution, in dots per inch, at which fonts and images have their designed size.
	 */
	private static final double DESIGN_RESOLUTION = 96.0;

	/**
	 * Gets the factor by which fonts and images are scaled for the screen.
	 *
	 * @return the screen resolution over 96 dots per inch, and never below 1, so that nothing is
	 * shrunk on coarse screens.
	 * @throws java.awt.HeadlessException if there is no display.
	 */
	public static double getScaleFactor()
	{
		return Math.max(1.0, Toolkit.getDefaultToolkit().getScreenResolution() / DESIGN_RESOLUTION);
	}

	/**
	 * Scales an icon by the screen's factor.
	 *
	 * @param icon the icon.
	 * @return the scaled icon, or the same icon when the factor is 1.
	 */
	public static ImageIcon scaleImage(final ImageIcon icon)
	{
		final double factor = getScaleFactor();
		if (factor == 1.0)
			return icon;
		return new ImageIcon(icon.getImage().getScaledInstance((int)Math.round(icon.getIconWidth() * factor),
			(int)Math.round(icon.getIconHeight() * factor),
			Image.SCALE_SMOOTH));
	}
}
