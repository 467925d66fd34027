package com.velsavia.platform;

import com.velsavia.util.UIScaling;

import java.awt.Font;
import java.io.File;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Facts about the JVM, and the setting of Swing's fonts for the screen.
 */
public class Platform
{
	/**
	 * Scales Swing's default fonts by the screen resolution's factor, so that text keeps its size on
	 * screens finer than 96 dots per inch.
	 *
	 * @throws java.awt.HeadlessException if there is no display.
	 */
	public static void setUIFontSize()
	{
		final double factor = UIScaling.getScaleFactor();
		for (final Object key : UIManager.getLookAndFeelDefaults().keySet().toArray())
		{
			final Object value = UIManager.get(key);
			if (value instanceof Font)
			{
				final Font font = (Font)value;
				UIManager.put(key, new FontUIResource(font.deriveFont((float)(font.getSize2D() * factor))));
			}
		}
	}

	/**
	 * Gets the version of the running Java.
	 *
	 * @return the java.version property, e.g. 1.8.0_392 or 17.0.15.
	 */
	public static String getJavaVersion()
	{
		return System.getProperty("java.version");
	}

	/**
	 * Gets the major version of the running Java.
	 *
	 * @return the major version: 8 for 1.8.0_392, 17 for 17.0.15.
	 */
	public static int getJavaVersionMajor()
	{
		String version = getJavaVersion();
		// Up to Java 8 the major version follows "1.".
		if (version.startsWith("1."))
			version = version.substring(2);
		int end = 0;
		while (end < version.length() && Character.isDigit(version.charAt(end)))
			end++;
		return Integer.parseInt(version.substring(0, end));
	}

	/**
	 * Determines whether the JVM is a 64-bit one.
	 *
	 * @return true if the JVM's architecture is a 64-bit one.
	 */
	public static boolean is64BitJVM()
	{
		return System.getProperty("os.arch").contains("64");
	}

	/**
	 * Gets the home folder of the running Java.
	 *
	 * @return the java.home folder.
	 */
	public static File getJVMHomeDir()
	{
		return new File(System.getProperty("java.home"));
	}
}
